/*
 * Checks what the started AppActivity and JsbGame's helpers do under Robolectric. It covers the
 * permissions asked at launch and later, the update request, values from the manifest, device ids,
 * the clipboard, dial and mail intents, scripts sent to the engine and toasts.
 */
package com.games.GameLib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.ShadowToast;

public class StartTest extends GameTestBase {
    @Test
    public void startAsksOnlyMissingPermissionsAndChecksUpdate() throws Exception {
        // CAMERA is granted before launch, so the launch request holds only the two storage
        // permissions, showing that only missing permissions are asked.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        launch();
        assertArrayEquals(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        // The request carries version 1 and partner 10101 from the manifest; the trailing space is
        // GameServer's separator before an empty body.
        waitFor(() -> server.received.contains("GET /update/checkupdate?version=1&PartnerID=10101 "));

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // READ_PHONE_STATE and CAMERA are both granted now, so neither call asks again and the
        // last request is still the two-entry one from launch.
        JsbGame.requestPermission(Manifest.permission.READ_PHONE_STATE);
        JsbGame.requestPermission(Manifest.permission.CAMERA);
        assertEquals(2, shadowOf(activity).getLastRequestedPermission().requestedPermissions.length);
        // Storage is still not granted, so this call makes a fresh request for that permission
        // alone.
        JsbGame.requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        assertArrayEquals(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void channelAndVersionComeFromTheManifest() {
        launch();
        assertEquals("10101", JsbGame.getPartnerID());
        assertEquals("1", JsbGame.getVersionCode());
    }

    @Test
    public void deviceNameImeiAndOaid() {
        launch();
        assertEquals(Build.MODEL, JsbGame.getAndroidDeviceName());
        ShadowTelephonyManager phone = shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE));
        phone.setDeviceId("861234567890123");
        // Without the read-phone-state permission getIMEI gives null instead of the device id.
        phone.setReadPhoneStatePermission(false);
        assertNull(JsbGame.getIMEI());
        phone.setReadPhoneStatePermission(true);
        assertEquals("861234567890123", JsbGame.getIMEI());
        // The OAID is the ANDROID_ID set here, as AppActivity.getOAID reads it.
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        assertEquals("a1b2c3d4e5f60718", JsbGame.getOAID());
    }

    @Test
    public void clipboardKeepsTheText() throws Exception {
        launch();
        JsbGame.setCopyZoneString("邀请码 8848");
        assertEquals("邀请码 8848", JsbGame.getCopyZoneString());
        JsbGame.setCopyZoneString("邀请码 9527");
        String[] read = new String[1];
        // Reads the clipboard from a thread other than the main one; waitFor keeps idling the main
        // looper, so the read can finish even if it is handed to the UI thread.
        Thread script = new Thread(() -> read[0] = JsbGame.getCopyZoneString());
        script.start();
        waitFor(() -> !script.isAlive());
        assertEquals("邀请码 9527", read[0]);
    }

    @Test
    public void dialAndMailStartTheirIntents() {
        launch();
        JsbGame.callPhone("tel:4008001234");
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // The dial intent carries the tel: URI exactly as given.
        assertEquals("tel:4008001234", dial.getDataString());
        JsbGame.sendEmail("kefu@fish.example");
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
    }

    @Test
    public void scriptsReachTheEngineAndTipsShowToasts() {
        launch();
        JsbGame.testReturnCall("onTestReturn");
        // Each script sent to the engine is logged under the tag that scripts() reads, in the form
        // js_native_cb('name', value, undefined).
        assertEquals("js_native_cb('onTestReturn', 'testReturnCall', undefined)", scripts().get(0));
        Js.tip("网络断开");
        assertEquals("网络断开", ShadowToast.getTextOfLatestToast());
    }
}
