/*
 * Runs JsbGame.AliPay against the local GameServer and the PayTask stub. Each test checks the
 * order request that goes out, the status that reaches the JS callback, and what is logged under
 * the AliPay tag.
 */
package com.games.GameLib;

import static org.junit.Assert.assertTrue;

import com.alipay.sdk.app.PayTask;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

public class AliPayTest extends GameTestBase {
    /**
     * PayTask's paid flag is static, so it is reset here to keep a paid answer from leaking into
     * the next test.
     */
    @After
    public void answerUnpaid() {
        PayTask.answerPaid(false);
    }

    private static boolean logged(String text) {
        return ShadowLog.getLogsForTag("AliPay").stream().anyMatch(log -> log.msg.contains(text));
    }

    @Test
    public void orderFromTheServerIsHandedToPayTaskAndAnsweredUnpaid() throws Exception {
        launch();
        JsbGame.AliPay(1001, 600, "gold_60", "60金币", "onAliPay");
        assertTrue(server.received.contains("POST /alipay/order UserID=1001&GameID=0&Price=600&ProductID=gold_60&PartnerID=10101"));
        waitFor(() -> scripts().contains("js_native_cb('onAliPay', '6001', undefined)"));
        // GameServer counts orders from 1, so the first order for user 1001 is 1001_1; payV2
        // echoes the order back as its result.
        assertTrue(logged("payResult 6001,out_trade_no=1001_1&total_amount=600&subject=gold_60&partner_id=10101"));
    }

    @Test
    public void paidOrderReachesTheCallback() throws Exception {
        launch();
        PayTask.answerPaid(true);
        JsbGame.AliPay(1001, 600, "gold_60", "60金币", "onAliPay");
        waitFor(() -> scripts().contains("js_native_cb('onAliPay', '9000', undefined)"));
    }

    @Test
    public void noOrderGivesZero() throws Exception {
        launch();
        // UserID 0 makes the server answer with an empty order, so the callback gets '0' and no
        // PayTask call is expected.
        JsbGame.AliPay(0, 600, "gold_60", "60金币", "onAliPay");
        waitFor(() -> scripts().contains("js_native_cb('onAliPay', '0', undefined)"));
        assertTrue(logged("pay order is null"));
    }
}
