/*
 * Drives the app's update flow against GameServer, which holds version 2 while the manifest says
 * 1. The notice dialog comes from the check answer; pressing 更新 downloads the APK into the app's
 * external files while a progress dialog shows. The installer starts only when the downloaded
 * APK's signature matches the app's. Other tests cover 稍后更新, an answer that arrives in pieces, and
 * no dialog when the app is up to date.
 */
package com.games.GameLib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Looper;
import android.widget.ProgressBar;

import com.shengsheng.fish.R;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageManager;

import stubs.GameServer;

public class UpdateTest extends GameTestBase {
    /**
     * The download's target path, set by noticeDialog and read by download and the tests.
     */
    private File apk;

    /** The started app's notice dialog, with the app signed by "0a0b" and the download by apkSigner. */
    private AlertDialog noticeDialog(String apkSigner) throws Exception {
        launch();
        // Cleared so that the only started activity the tests later find is the installer.
        shadowOf(activity).clearNextStartedActivities();
        // The file name carries partner 10101 and the installed version 1.
        apk = new File(activity.getExternalFilesDir(null), "download/PlatformUpdate_10101_1.apk");
        ShadowPackageManager packages = shadowOf(activity.getPackageManager());
        packages.getInternalMutablePackageInfo(activity.getPackageName()).signatures = new Signature[] {new Signature("0a0b")};
        PackageInfo download = new PackageInfo();
        download.packageName = activity.getPackageName();
        download.signatures = new Signature[] {new Signature(apkSigner)};
        // Makes the file at the APK path report apkSigner as its signature, the value compared
        // with the app's "0a0b".
        packages.setPackageArchiveInfo(apk.getPath(), download);
        // The update check answers off the main thread, so the dialog appears only after waitFor
        // has idled the looper a few times.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Title and message are the second and third '|'-separated fields of the server's check
        // answer.
        assertEquals("发现新版本 2", shadowOf(dialog).getTitle());
        assertEquals("渠道 10101 的新版本 2 已发布", shadowOf(dialog).getMessage());
        return dialog;
    }

    /** Clicks 更新 and waits for the whole APK to be downloaded. */
    private void download(AlertDialog notice) throws Exception {
        assertEquals("更新", notice.getButton(DialogInterface.BUTTON_POSITIVE).getText());
        notice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work the click posted, so the progress dialog exists before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog progress = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("取消", progress.getButton(DialogInterface.BUTTON_NEGATIVE).getText());
        ProgressBar bar = progress.findViewById(R.id.progress);
        waitFor(() -> bar.getProgress() == 100);
        // This matches GameServer's APK body: the 29-byte line repeated 100 times, 2900 bytes in
        // all.
        byte[] served = "placeholder APK of version 2\n".repeat(100).getBytes(StandardCharsets.UTF_8);
        assertArrayEquals(served, Files.readAllBytes(apk.toPath()));
    }

    @Test
    public void downloadWithTheAppsSignatureStartsTheInstaller() throws Exception {
        download(noticeDialog("0a0b"));
        // The installer starts only after the whole download, so the test waits for it rather than
        // checking at once.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        // The APK goes to the installer through the FileProvider authority, under its download
        // path, not as a file: URI.
        assertEquals("content://com.shengsheng.fish.fileprovider/download/PlatformUpdate_10101_1.apk", install.getDataString());
        assertEquals("application/vnd.android.package-archive", install.getType());
    }

    @Test
    public void downloadWithOtherSignaturesIsNotInstalled() throws Exception {
        download(noticeDialog("0c0d"));
        // Gives an install start time to happen and runs it, so its absence means it was refused.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void laterDownloadsNothing() throws Exception {
        AlertDialog notice = noticeDialog("0a0b");
        assertEquals("稍后更新", notice.getButton(DialogInterface.BUTTON_NEGATIVE).getText());
        notice.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(notice.isShowing());
        // No further dialog follows the click.
        assertSame(notice, ShadowAlertDialog.getLatestAlertDialog());
        assertFalse(apk.exists());
    }

    @Test
    public void answerArrivingInTwoPartsIsReadWhole() throws Exception {
        // Frees port 8088 for a server that sends its answer in two pieces.
        server.stop();
        HttpServer parts = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 8088), 0);
        parts.createContext("/", exchange -> {
            byte[] answer = ("1|发现新版本 2|渠道 10101 的新版本 2 已发布|http://update.example:8088/update/PlatformUpdate_2.apk")
                    .getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, answer.length);
            OutputStream out = exchange.getResponseBody();
            // The first 20 bytes are exactly "1|发现新版本 2|" (2 + 15 + 1 + 1 + 1 UTF-8 bytes); the
            // rest follows 200 ms later, so a reader that stops early would get an empty message.
            out.write(answer, 0, 20);
            out.flush();
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            out.write(answer, 20, answer.length - 20);
            out.close();
        });
        parts.start();
        try {
            noticeDialog("0a0b");
        } finally {
            parts.stop(0);
            // GameTestBase's @After stops the server, so it is restarted here.
            server.start();
        }
    }

    @Test
    public void noNewerVersionShowsNoDialog() throws Exception {
        server.stop();
        // Version 1 equals the app's own, so checkUpdate answers "0|||".
        server = new GameServer(1);
        server.start();
        launch();
        waitFor(() -> server.received.contains("GET /update/checkupdate?version=1&PartnerID=10101 "));
        // Waits long enough that a late dialog would have appeared.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
