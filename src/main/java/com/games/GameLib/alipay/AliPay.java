/*
 * Runs a payment flow: doPay asks an order server for an order string by HTTP POST, passes it to
 * the Alipay SDK's PayTask on a new background thread, and returns the result status to a script
 * callback on the GL thread. The activity and callback name live in static fields that doPay sets,
 * so nativePay and payV2 depend on doPay having run first. A failed order request reports status
 * "0" and starts no payment.
 */
package com.games.GameLib.alipay;

import android.util.Log;

import com.alipay.sdk.app.PayTask;
import com.games.GameLib.Js;
import com.games.GameLib.JsbGame;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.cocos2dx.javascript.AppActivity;

public class AliPay {
    public static final String PID = "";
    public static final String TARGET_ID = "";
    public static final String RSA_PRIVATE = "";
    private static final int SDK_PAY_FLAG = 1;
    private static final String ORDER_URL = "http://orders.example:8088/alipay/order";
    private static final String NOTIFY_URL = "";
    /**
     * Set on each doPay call and read later by nativePay and the pay thread, so a newer doPay
     * replaces them for any payment still in progress.
     */
    private static AppActivity m_activity;
    private static String m_payCallbackFunc;
    public static final String TAG = "AliPay";

    public static void doPay(AppActivity activity, String payCallbackFunc, int UserID, int Price, String ProductID)
    {
        m_activity = activity;
        m_payCallbackFunc = payCallbackFunc;

        // genOrder blocks on the network request on the calling thread.
        String genPayOrder = genOrder(UserID, Price, ProductID);

        // An empty string marks any genOrder failure: a non-200 status, a protocol or I/O error,
        // or a body that is empty after tag stripping.
        if(genPayOrder.equals("")) {
            Log.v(TAG, "pay order is null");
            nativePay("0");
        }
        else {
            payV2(genPayOrder);
        }
    }

    private static String genOrder(int UserID, int Price, String ProductID) {
        String Ret = "";
        HttpPost httppost = new HttpPost(ORDER_URL);
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("UserID", String.valueOf(UserID)));
        // GameID is always sent as 0.
        params.add(new BasicNameValuePair("GameID", String.valueOf(0)));
        params.add(new BasicNameValuePair("Price", String.valueOf(Price)));
        params.add(new BasicNameValuePair("ProductID", ProductID));
        params.add(new BasicNameValuePair("PartnerID", JsbGame.getPartnerID()));
        try {
            httppost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
            HttpResponse resp = new DefaultHttpClient().execute(httppost);
            int nStatus = resp.getStatusLine().getStatusCode();
            // A non-200 response returns the empty Ret without reading the body.
            if (nStatus != HttpStatus.SC_OK) {
                Log.v(TAG, "genOrder failed StatusCode:" + resp.getStatusLine().getStatusCode());
                return Ret;
            }
            Ret = EntityUtils.toString(resp.getEntity(), "UTF-8");
            Log.v(TAG, "genOrder result:" + Ret);
        }
        catch (ClientProtocolException e) {
            e.printStackTrace();
            return "";
        }
        catch (IOException e) {
            e.printStackTrace();
            return "";
        }
        // strip markup tags from the server response
        Ret = Ret.replaceAll("<[.[^<]]*>", "");
        return Ret;
    }

    /**
     * runOnGLThread queues the script call onto the GL thread instead of running it on the
     * caller's thread, such as the pay thread.
     */
    public static void nativePay(final String payResultStatus) {
        m_activity.runOnGLThread(new Runnable(){
                public void run(){
                    Js.call(m_payCallbackFunc, payResultStatus);
                }
            }
        );
    }

    public static void payV2(final String orderInfo) {
        Runnable payRunnable = new Runnable() {
            @Override
            public void run() {
                // PayTask.payV2 blocks until the payment finishes, so it runs on the thread
                // started below rather than on the caller's thread.
                PayTask alipay = new PayTask(m_activity);
                Map<String, String> result = alipay.payV2(orderInfo, true);
                Log.i(TAG, result.toString());
                PayResult payResult = new PayResult(result);
                String resultInfo = payResult.getResult();
                String resultStatus = payResult.getResultStatus();
                Log.v(TAG, "payResult " + resultStatus + "," + resultInfo);
                // Only the status string reaches the script callback, and resultInfo is only
                // logged.
                nativePay(resultStatus);
            }
        };
        Thread payThread = new Thread(payRunnable);
        payThread.start();
    }
}
