/*
 * Main activity: once the engine activity is set up, it initialises JsbGame with itself and starts
 * an update check; getOAID answers with the device's Android ID.
 */
package org.cocos2dx.javascript;

import android.os.Bundle;
import android.provider.Settings;

import com.games.GameLib.JsbGame;
import com.games.GameLib.UpdateManager;

import org.cocos2dx.lib.Cocos2dxActivity;

public class AppActivity extends Cocos2dxActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        JsbGame.init(this);
        new UpdateManager(this).checkUpdateInfo();
    }

    // 手机厂商的OAID服务不在，用Android自己的匿名ID
    public static String getOAID() {
        return Settings.Secure.getString(getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
