/*
 * Receives WeChat's answers. onCreate passes the launching intent to a WXAPI built with the
 * manifest app id, which calls onReq or onResp, and then closes the activity. Only login answers
 * are used; requests and every other kind of response are dropped.
 */
package com.shengsheng.fish.wxapi;

import android.app.Activity;
import android.os.Bundle;

import com.games.GameLib.Js;
import com.games.GameLib.WeixinManager;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * 微信回调入口：登录的应答带着JS回调名(state)和code回到这里
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // finish follows straight after, so this activity never stays open as a screen of its own.
        WXAPIFactory.createWXAPI(this, WeixinManager.getWxAppID(), false).handleIntent(getIntent(), this);
        finish();
    }

    @Override
    public void onReq(BaseReq req) {
    }

    @Override
    public void onResp(BaseResp resp) {
        if (resp instanceof SendAuth.Resp) {
            SendAuth.Resp auth = (SendAuth.Resp) resp;
            // 拒绝或取消时没有code，回调得到空字符串
            Js.call(auth.state, auth.errCode == BaseResp.ErrCode.ERR_OK ? auth.code : "");
        }
    }
}
