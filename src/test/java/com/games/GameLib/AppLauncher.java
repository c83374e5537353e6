package com.games.GameLib;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The start, not a test: the host (Robolectric) launches AppActivity with the game server stand-in
 * running, and this prints what the app did. Run it with: mvn -q test -Dtest=AppLauncher
 */
public class AppLauncher extends GameTestBase {
    @Test
    public void start() throws Exception {
        launch();
        // Only permissions the app lacks are asked, so this lists what is missing at start.
        System.out.println("AppActivity started; permissions asked: "
                + Arrays.toString(shadowOf(activity).getLastRequestedPermission().requestedPermissions));
        // The server holds version 2, newer than the manifest's 1, so the update notice must
        // appear; the wait also lets the check request arrive.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        System.out.println("game server received: " + server.received);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The buttons exist only once the dialog is shown.
        System.out.println("update dialog shown: " + shadowOf(dialog).getTitle() + " / " + shadowOf(dialog).getMessage()
                + " [" + dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText() + "] ["
                + dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText() + "]");
    }
}
