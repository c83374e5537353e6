/*
 * Builds WeChat OpenSDK requests for sharing, login and payment, and sends each one through an
 * IWXAPI that getApi creates and registers anew on every call. Share and login take their app id
 * from the manifest through getWxAppID, which reads it with AppActivity's context. Payment uses
 * the app id its caller passes in. shareWx returns WeChat's send flag to its caller, while login
 * and pay only log it. A login answer comes back later through WXEntryActivity.
 */
package com.games.GameLib;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.cocos2dx.javascript.AppActivity;

/**
 * 微信分享、登录、支付
 */
public class WeixinManager {
    private static final String TAG = "WeixinManager";

    // 微信开放平台appid，在AndroidManifest的meta-data wx_appid中
    static public String getWxAppID() {
        // Failure gives the empty string rather than null: an absent wx_appid key gives the
        // default "", and an unknown package name gives "" from the catch below.
        Context context = AppActivity.getContext();
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA);
            return info.metaData.getString("wx_appid", "");
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return "";
        }
    }

    static private IWXAPI getApi(String appId) {
        // A new API object is made for each request, with the SDK's signature check turned off, so
        // this class keeps no API object between calls.
        IWXAPI api = WXAPIFactory.createWXAPI(AppActivity.getContext(), appId, false);
        api.registerApp(appId);
        return api;
    }

    // 分享：tShareType 为 0 时分享网页 tH5Url，为 1 时分享图片 tImgPath
    static public boolean shareWx(int tScene, int tShareType, String tTitle, String tDetail, String tImgPath, String tH5Url) {
        WXMediaMessage msg = new WXMediaMessage();
        // Only type 1 shares the image; 0 and every other value fall through to the web page, and
        // the other argument is left unused.
        if (tShareType == 1) {
            WXImageObject image = new WXImageObject();
            image.setImagePath(tImgPath);
            msg.mediaObject = image;
        } else {
            WXWebpageObject webpage = new WXWebpageObject();
            webpage.webpageUrl = tH5Url;
            msg.mediaObject = webpage;
        }
        msg.title = tTitle;
        msg.description = tDetail;

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // Tags the request as "share" followed by the current epoch milliseconds.
        req.transaction = "share" + System.currentTimeMillis();
        req.message = msg;
        req.scene = tScene;
        return getApi(getWxAppID()).sendReq(req);
    }

    // 登录：tStr 是JS回调函数名，放在state中随微信的应答回到WXEntryActivity
    static public void WxLoginAction(String tStr) {
        SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo";
        req.state = tStr;
        Log.v(TAG, "WxLoginAction sent " + getApi(getWxAppID()).sendReq(req));
    }

    static public void weixinPay(int aUserID, String aSelfOrderID, String aAppId, String aMchId) {
        PayReq req = new PayReq();
        req.appId = aAppId;
        req.partnerId = aMchId;
        req.prepayId = aSelfOrderID;
        req.packageValue = "Sign=WXPay";
        // PayReq takes seconds, so the epoch milliseconds are divided by 1000; for example,
        // 12345678 ms becomes "12345".
        req.timeStamp = String.valueOf(System.currentTimeMillis() / 1000);
        // Registers the API with the caller's aAppId, not the manifest id that share and login
        // use.
        Log.v(TAG, "weixinPay sent " + getApi(aAppId).sendReq(req));
    }
}
