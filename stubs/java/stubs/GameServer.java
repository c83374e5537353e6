// Stand-in for the game's server (orders.example and update.example, port 8088, pointed at this
// machine by stubs/hosts): answers the order and update requests from what each request carries.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class GameServer {
    /** Each request as "METHOD path?query body", for the launcher's report and the tests. */
    public final List<String> received = Collections.synchronizedList(new ArrayList<>());
    private final int latestVersion;
    private final AtomicInteger orders = new AtomicInteger();
    private HttpServer server;

    /** A server whose newest APK is of versionCode latestVersion. */
    public GameServer(int latestVersion) {
        this.latestVersion = latestVersion;
    }

    public void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 8088), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String path = exchange.getRequestURI().getPath();
        received.add(exchange.getRequestMethod() + " " + path + (query == null ? "" : "?" + query) + " " + body);
        Map<String, String> form = parse(query == null ? body : query);
        String answer;
        if (path.equals("/update/checkupdate")) {
            answer = checkUpdate(Integer.parseInt(form.getOrDefault("version", "0")), form.get("PartnerID"));
        } else if (path.equals("/update/PlatformUpdate_" + latestVersion + ".apk")) {
            answer = ("placeholder APK of version " + latestVersion + "\n").repeat(100);
        } else if (path.equals("/alipay/order") || path.equals("/wxpay/order")) {
            answer = order(path, form);
        } else {
            exchange.sendResponseHeaders(404, -1);
            return;
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private String checkUpdate(int version, String partnerId) {
        if (version >= latestVersion)
            return "0|||";
        return "1|发现新版本 " + latestVersion + "|渠道 " + partnerId + " 的新版本 " + latestVersion + " 已发布"
                + "|http://update.example:8088/update/PlatformUpdate_" + latestVersion + ".apk";
    }

    /** An order for a user and a price; nothing for a request without them. */
    private String order(String path, Map<String, String> form) {
        String user = form.get("UserID");
        String price = form.get("Price");
        if (user == null || price == null || Integer.parseInt(user) <= 0 || Integer.parseInt(price) <= 0)
            return "";
        int number = orders.incrementAndGet();
        if (path.startsWith("/wxpay"))
            return "wx" + form.get("wxmchid") + "_" + user + "_" + number;
        return "out_trade_no=" + user + "_" + number + "&total_amount=" + price + "&subject=" + form.get("ProductID")
                + "&partner_id=" + form.get("PartnerID");
    }

    private static Map<String, String> parse(String form) {
        Map<String, String> values = new HashMap<>();
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0)
                values.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return values;
    }
}
