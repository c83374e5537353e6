/*
 * Checks WeChat share, login, pay and the manifest switch under Robolectric. The OpenSDK's
 * requests come out as activity starts, and each is rebuilt from the intent's extras. Login
 * answers are fed to WXEntryActivity the way WeChat sends them. Pay runs against GameServer, with
 * the result read from the scripts sent to the engine.
 */
package com.games.GameLib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;

import com.shengsheng.fish.wxapi.WXEntryActivity;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Robolectric;

public class WeixinTest extends GameTestBase {
    private Intent sentToWeixin() {
        // Each request the SDK sends comes out as the next activity start, aimed at WeChat's
        // package.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.tencent.mm", intent.getComponent().getPackageName());
        return intent;
    }

    @Test
    public void shareHandsWeixinTheWebPageOrTheImage() throws Exception {
        launch();
        // Type 0 shares the web page; the empty image path is left unused.
        assertTrue(JsbGame.shareWx(SendMessageToWX.Req.WXSceneTimeline, 0, "捕鱼大赛", "快来一起玩", "", "https://fish.example/h5"));
        SendMessageToWX.Req web = new SendMessageToWX.Req(sentToWeixin().getExtras());
        assertEquals(SendMessageToWX.Req.WXSceneTimeline, web.scene);
        assertEquals("捕鱼大赛", web.message.title);
        assertEquals("快来一起玩", web.message.description);
        assertEquals("https://fish.example/h5", ((WXWebpageObject) web.message.mediaObject).webpageUrl);

        File image = new File(activity.getCacheDir(), "share.png");
        // Writes a real 3-byte file so the image path points at an existing file.
        Files.write(image.toPath(), new byte[] {1, 2, 3});
        assertTrue(JsbGame.shareWx(SendMessageToWX.Req.WXSceneSession, 1, "捕鱼大赛", "快来一起玩", image.getPath(), ""));
        SendMessageToWX.Req picture = new SendMessageToWX.Req(sentToWeixin().getExtras());
        assertEquals(image.getPath(), ((WXImageObject) picture.message.mediaObject).imagePath);
    }

    /** WeChat's answer to the login, handed to WXEntryActivity as WeChat hands it. */
    private void answerLogin(String state, int errCode, String code) {
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.state = state;
        resp.errCode = errCode;
        resp.code = code;
        // Packs the response as WeChat's intents carry it: the response bundle, the target
        // package, and the token entry that marks it as a message.
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = activity.getPackageName();
        args.bundle = new Bundle();
        resp.toBundle(args.bundle);
        args.bundle.putString(ConstantsAPI.Token.WX_TOKEN_KEY, ConstantsAPI.Token.WX_TOKEN_VALUE_MSG);
        MMessageActV2.send(activity, args);
        // Starts WXEntryActivity with the intent that MMessageActV2.send produced, as WeChat's
        // answer would.
        Robolectric.buildActivity(WXEntryActivity.class, shadowOf(activity).getNextStartedActivity()).setup();
    }

    @Test
    public void loginSendsTheAuthRequestAndTheAnswerReachesTheCallback() throws Exception {
        launch();
        JsbGame.WxLoginAction("onWxLogin");
        assertEquals("onWxLogin", new SendAuth.Req(sentToWeixin().getExtras()).state);
        answerLogin("onWxLogin", BaseResp.ErrCode.ERR_OK, "081AbCdE");
        // A denial comes with a null code, which WXEntryActivity turns into an empty string for
        // the callback.
        answerLogin("onWxLogin", BaseResp.ErrCode.ERR_AUTH_DENIED, null);
        // Waits for the second answer's callback, then checks that the first, with its code,
        // reached the engine too.
        waitFor(() -> scripts().contains("js_native_cb('onWxLogin', '', undefined)"));
        assertTrue(scripts().contains("js_native_cb('onWxLogin', '081AbCdE', undefined)"));
    }

    @Test
    public void payForFeeOrdersFromTheServerAndReports() throws Exception {
        launch();
        // orders.example reaches the local GameServer, which records the form the server is sent.
        JsbGame.PayForFee("http://orders.example:8088/wxpay/order", 1001, 600, "gold_60", "60金币", "wx5f2d8c1e93a7b640", "1230000109", "onWxPay");
        // An order from the server is reported as the number 1, unquoted, unlike the string
        // results of login.
        waitFor(() -> scripts().contains("js_native_cb('onWxPay', 1, undefined)"));
        assertTrue(server.received.contains("POST /wxpay/order UserID=1001&Price=600&ProductID=gold_60&PartnerID=10101&appid=wx5f2d8c1e93a7b640&wxmchid=1230000109"));

        // GameServer answers /wxpay/none with 404, so no order comes back and the callback gets 0.
        JsbGame.PayForFee("http://orders.example:8088/wxpay/none", 1001, 600, "gold_60", "60金币", "wx5f2d8c1e93a7b640", "1230000109", "onWxPayNone");
        waitFor(() -> scripts().contains("js_native_cb('onWxPayNone', 0, undefined)"));
    }

    @Test
    public void weixinIsEnabledByTheManifestsAppId() throws Exception {
        launch();
        assertTrue(JsbGame.isWxEnabled());
        // With wx_appid removed, getWxAppID gives "" and isWxEnabled turns false.
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName())
                .applicationInfo.metaData.remove("wx_appid");
        assertFalse(JsbGame.isWxEnabled());
    }
}
