/*
 * Builds JavaScript snippets from Java values and runs them through the Cocos2d-x JavaScript
 * bridge on the GL thread, and shows toasts on the UI thread. Both helpers fetch the running
 * Cocos2dxActivity from the static context.
 */
package com.games.GameLib;

import android.util.Log;
import android.widget.Toast;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;

public class Js {
    static public void call(String func, Object... values) {
        if (func == null || func.isEmpty())
            return;
        // Example: call("onPay", 1, "ok") builds js_native_cb('onPay', 1, 'ok', undefined).
        // Strings get single quotes, other values use toString, and the closing undefined absorbs
        // the trailing comma.
        String evalStr = "js_native_cb('" + func + "', ";

        for (Object obj : values) {
            evalStr += obj instanceof String ? "'" + obj.toString() + "', " : obj.toString() + ", ";
        }
        evalStr += "undefined)";
        eval(evalStr);
    }

    static public void eval(String script) {
        final String fscript = script;
        // The script is queued onto the engine's GL thread, so the caller returns before it is
        // evaluated.
        getCtx().runOnGLThread(new Runnable() {
            @Override
            public void run() {
                print(fscript);
                Cocos2dxJavascriptJavaBridge.evalString(fscript);
            }
        });
    }



    static private Cocos2dxActivity getCtx() {
        return (Cocos2dxActivity) Cocos2dxActivity.getContext();
    }

    static public void print(String str) {
        Log.e("@.@", str);
    }

    static public void tip(String text) {
        final String fmsg = text;
        getCtx().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getCtx(),
                        fmsg,
                        Toast.LENGTH_LONG).show();
            }
        });
    }


}
