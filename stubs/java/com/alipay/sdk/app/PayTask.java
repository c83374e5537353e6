// Stand-in for Alipay's SDK (a billing service that no registry serves): it pays nothing and
// answers every order unpaid (6001, cancelled), handing back the order it was given. Only a
// test's own call to answerPaid makes it answer paid (9000).
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class PayTask {
    private static boolean paid;

    public static void answerPaid(boolean value) {
        paid = value;
    }

    public PayTask(Activity activity) {
    }

    public Map<String, String> payV2(String orderInfo, boolean showPayLoading) {
        Map<String, String> result = new HashMap<>();
        result.put("resultStatus", paid ? "9000" : "6001");
        result.put("result", orderInfo);
        return result;
    }
}
