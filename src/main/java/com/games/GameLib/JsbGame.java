/*
 * Static entry points the JavaScript side calls for device queries, the clipboard, dialer and mail
 * intents, runtime permissions, and payment or login requests that are passed on to PayManager,
 * AliPay and WeixinManager. Every method reads the activity stored by init, so init must run
 * first. init also sets up PayManager's handler and asks once for phone, storage and camera
 * permissions. Clipboard access and intents are posted to the UI thread, and a clipboard read
 * blocks its caller until the UI thread has answered.
 */
package com.games.GameLib;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.games.GameLib.alipay.AliPay;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.cocos2dx.javascript.AppActivity;

/**
 * 和cocos（JS）交互的函数
 */

public class JsbGame {
    /**
     * Set only by init; the other methods dereference it without a null check.
     */
    static private AppActivity m_activity;

    static public boolean isWxEnabled() {
        return WeixinManager.getWxAppID().length() > 0;
    }

    static public boolean isAliPayEnabled() {
        return true;
    }

    /**
     * Returns null, not an empty string, when the device id is missing or empty, or when reading
     * it throws, for example without the phone-state permission.
     */
    static public String getIMEI() {
        Log.v("", "getIMEI");
        try {
            TelephonyManager tm = (TelephonyManager) m_activity.getSystemService(Context.TELEPHONY_SERVICE);
            if (tm.getDeviceId() != null && !tm.getDeviceId().equals("")) {
                return tm.getDeviceId();
            } else {
                Log.v("", "failed to get imei");
            }
        } catch (SecurityException se) {
            Log.v("", se.toString());
            se.printStackTrace();
        } catch (Exception e) {
            Log.v("", e.toString());
            e.printStackTrace();
        }
        return null;
    }

    public static String getOAID() {
        return AppActivity.getOAID();
    }

    static public boolean shareWx(int tScene, int tShareType, String tTitle, String tDetail, String tImgPath, String tH5Url) {
        return WeixinManager.shareWx(tScene, tShareType, tTitle, tDetail, tImgPath, tH5Url);
    }

    /**
     * Reads the integer meta-data key "qudao" from the manifest and returns it as text; both a
     * missing key and a failed package lookup yield "10101".
     */
    static public String getPartnerID() {
        Log.v("", "getPartnerID");
        ApplicationInfo info = null;
        try {
            info = m_activity.getPackageManager().getApplicationInfo(m_activity.getPackageName(),
                    PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        if (info != null) {
            return "" + info.metaData.getInt("qudao", 10101);
        } else {
            return "10101";
        }
    }

    static public void setCopyZoneString(String tString) {
        final String string = tString;
        try {
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    // 将字符串复制到剪贴板
                    ClipboardManager clipboardManager = (ClipboardManager) AppActivity.getContext()
                            .getSystemService(Context.CLIPBOARD_SERVICE);
                    clipboardManager
                            .setPrimaryClip(ClipData.newPlainText("simple text copy", string));
                }
            };

            // Posting to the UI thread means the clipboard is set after this method has already
            // returned.
            m_activity.runOnUiThread(runnable);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Static so the UI-thread runnable can hand its result back. It keeps the last value read, so
     * an empty clipboard returns the previous text, or null if nothing was ever read.
     */
    private static String clipboardText;

    static public String getCopyZoneString() {
        // The latch holds this call until the UI thread has read the clipboard; if the wait is
        // interrupted, whatever clipboardText holds at that moment is returned.
        final CountDownLatch read = new CountDownLatch(1);
        m_activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // 从剪贴板中获取文本
                ClipboardManager clipboardManager = (ClipboardManager) AppActivity.getContext()
                        .getSystemService(Context.CLIPBOARD_SERVICE);

                ClipData clipData = clipboardManager.getPrimaryClip();
                if (clipData != null) {
                    // Only the first item of the clip is used, and only when it carries text.
                    ClipData.Item fullClipData = clipData.getItemAt(0);
                    if (fullClipData != null) {
                        if (fullClipData.getText() != null) {
                            clipboardText = fullClipData.getText().toString();
                        }
                    }
                }
                read.countDown();
            }
        });
        try {
            read.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return clipboardText;
    }

    static public void callPhone(String phoneNum) {
        final String phoneNumber = phoneNum;
        try {
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    Uri uri = Uri.parse("" + phoneNumber);
                    Intent intent = new Intent(Intent.ACTION_DIAL, uri);
                    m_activity.startActivity(intent);
                }
            };

            m_activity.runOnUiThread(runnable);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 发送电子邮件
    static public void sendEmail(String tMail) {
        final String address = tMail;
        try {
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    Uri uri = Uri.parse("mailto: " + address);// 设置目标邮箱地址
                    Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
                    m_activity.startActivity(intent);
                }
            };

            m_activity.runOnUiThread(runnable);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 请求权限
    static public void requestPermission(String aPermission) {
        // 申请权限
        if (ContextCompat.checkSelfPermission(m_activity, aPermission) != PackageManager.PERMISSION_GRANTED) {
            //没有权限，向用户请求权限
            ActivityCompat.requestPermissions(m_activity, new String[] {aPermission}, 1);
        }
    }

    // 请求权限 多个权限同时弹出 这样只会弹出一次
    static public void requestPermissions(List<String> aPermissionList) {
        // Collects only permissions not yet granted so they go out in one request and the user
        // sees a single prompt; when all are granted, no request is made. Request code 1 is the
        // same one requestPermission uses.
        List<String> quanxianList = new ArrayList<String>();
        for (String aPermission : aPermissionList) {
            // 申请权限
            Log.v("", "requestPermissions:" + aPermission);
            if (ContextCompat.checkSelfPermission(m_activity,
                    aPermission) != PackageManager.PERMISSION_GRANTED) {
                //没有权限，向用户请求权限
                quanxianList.add(aPermission);
            }
        }
        if (!quanxianList.isEmpty()) {
            ActivityCompat.requestPermissions(m_activity,
                    quanxianList.toArray(new String[quanxianList.size()]), 1);
        }
    }

    // 获取手机名称
    static public String getAndroidDeviceName() {
        return Build.MODEL;
    }

    static public String getVersionCode() {
        PackageInfo info = null;
        try {

            info = m_activity.getPackageManager().getPackageInfo(m_activity.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return "0";
        }
        // Returns the package versionCode as text, or "0" when the package lookup fails.
        return "" + info.versionCode;
    }

    // 第三方支付，支付宝支付
    static public void AliPay(int tUserID, int tPrice, String tProductID,
            String tProductName, String aOrderSymbol) {
        // The product name is not passed on; only the order symbol, user, price and product ID go
        // to AliPay.doPay, together with the stored activity.
        AliPay.doPay(m_activity, aOrderSymbol, tUserID, tPrice, tProductID);
    }

    // 第三方支付
    static public void PayForFee(String tOrderUrl, int tUserID, int tPrice, String tProductID,
            String tProductName, String aPayAppID, String aPayPartnerID, String aPayFinishedCallbackFunc) {
        PayManager.PayForFee(tOrderUrl, tUserID, tPrice, tProductID, tProductName, aPayAppID, aPayPartnerID, aPayFinishedCallbackFunc);
    }

    static public boolean exitSdk(String tStr) {
        // Always reports false, whatever the argument.
        return false;
    }

    // 调用微信登录接口
    static public void WxLoginAction(String tStr) {
        WeixinManager.WxLoginAction(tStr);
    }

    static public void testReturnCall(final String tCallFuncName) {
        // Example: testReturnCall("cb") makes the script run js_native_cb('cb', 'testReturnCall',
        // undefined).
        Js.call(tCallFuncName, "testReturnCall");
    }

    static public void init(final AppActivity activity) {
        m_activity = activity;
        // PayManager.onInit must run before any PayForFee call, because PayManager's handler is
        // created there.
        PayManager.onInit(activity);
        // 申请读写权限
        // 申请权限
        List<String> permissionList = new ArrayList<String>();

        // API 28 以下才需要附加申请
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            // READ_PHONE_STATE is added only below API 28 (P); storage and camera permissions are
            // always requested.
            permissionList.add(android.Manifest.permission.READ_PHONE_STATE);
        }
        permissionList.add(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        permissionList.add(android.Manifest.permission.READ_EXTERNAL_STORAGE);
        permissionList.add(android.Manifest.permission.CAMERA);

        requestPermissions(permissionList);
    }
}
