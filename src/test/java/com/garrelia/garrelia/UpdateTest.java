/*
 * Tests the update check. The app fetches api.php from the local vendor server and stores its
 * "app" field under the fakePlatformInfo preference. When versioncode 16 arrives a non-cancelable
 * dialog is shown, while 15 shows none. Accepting starts UpdateService, which downloads the APK,
 * updates a notification and starts the installer. Refusing a forced update (updatetype 1)
 * finishes the activity, and an answer that arrives after the activity is destroyed shows nothing.
 */
package com.garrelia.garrelia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNotificationManager;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;

import me.shenfan.updateapp.UpdateService;

public class UpdateTest extends VendorTest {

    static final String APK = "http://u.vendor.example/down/new.apk";

    void serveApi(int versionCode, int updateType) throws Exception {
        // versioncode is sent as a JSON string and updatetype as a number.
        serve("http://x.vendor.example/api.php", "{\"app\":\"platform-7\",\"url\":\"" + APK + "\",\"versioncode\":\""
                + versionCode + "\",\"versionname\":\"1.6\",\"updatedesc\":\"修复问题\",\"updatetype\":" + updateType + "}");
    }

    /** Starts the app and waits for its update check to be answered. */
    static MainActivity startAndCheck() throws InterruptedException {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // The app writes this preference when it handles the answer, so its presence marks a
        // finished check even when no dialog follows.
        waitFor(() -> PreferenceManager.getDefaultSharedPreferences(activity).contains("fakePlatformInfo"));
        return activity;
    }

    static Intent runUpdateService(Application app) throws InterruptedException {
        // Idling runs the posted main-thread work so that the service start is recorded.
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(UpdateService.class.getName(), intent.getComponent().getClassName());
        assertEquals(APK, intent.getStringExtra("downloadUrl"));
        // Robolectric only records started services, so the test builds the service from the
        // intent and calls onStartCommand with flags 0 and startId 1.
        Robolectric.buildService(UpdateService.class, intent).create().startCommand(0, 1);
        return intent;
    }

    static String notificationTitle(Application app) throws InterruptedException {
        ShadowNotificationManager notifications =
                shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        // Waits until the single notification's title has moved past "正在下载" to the end state.
        waitFor(() -> notifications.size() == 1 && !"正在下载".equals(title(notifications.getAllNotifications().get(0))));
        return title(notifications.getAllNotifications().get(0));
    }

    static String title(Notification notification) {
        return notification.extras.getString(Notification.EXTRA_TITLE);
    }

    @Test
    public void newerVersionOffersTheUpdateAndDownloadsIt() throws Exception {
        serveApi(16, 0);
        byte[] apk = {9, 8, 7, 6};
        serve(APK, apk);
        MainActivity activity = startAndCheck();
        assertEquals("platform-7",
                PreferenceManager.getDefaultSharedPreferences(activity).getString("fakePlatformInfo", null));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("版本更新", shadowOf(dialog).getTitle().toString());
        assertTrue(shadowOf(dialog).getMessage().toString().contains("最新版本：1.6"));
        assertTrue(shadowOf(dialog).getMessage().toString().contains("修复问题"));
        assertFalse(shadowOf(dialog).isCancelable());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        Application app = RuntimeEnvironment.getApplication();
        runUpdateService(app);
        assertEquals("下载完成", notificationTitle(app));
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The install intent points at the downloaded file, which must hold exactly the served
        // bytes.
        assertArrayEquals(apk, Files.readAllBytes(new File(install.getData().getPath()).toPath()));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void sameVersionShowsNoDialog() throws Exception {
        serveApi(15, 1);
        startAndCheck();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void answerAfterTheAppIsClosedShowsNoDialog() throws Exception {
        serveApi(16, 0);
        // Reads the body that serveApi wrote so that the handler can send the same answer.
        byte[] api = Files.readAllBytes(new File(site.getRoot(), "x.vendor.example/api.php").toPath());
        CountDownLatch closed = new CountDownLatch(1);
        // The handler holds the answer until the latch opens, so it arrives only after the
        // activity is destroyed.
        server.createContext("/api.php", exchange -> {
            try {
                closed.await();
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            exchange.sendResponseHeaders(200, api.length);
            exchange.getResponseBody().write(api);
            exchange.close();
        });
        Robolectric.buildActivity(MainActivity.class).setup().pause().stop().destroy();
        closed.countDown();
        Context app = RuntimeEnvironment.getApplication();
        // The preference marks that the late answer was handled; only then does the missing dialog
        // prove anything.
        waitFor(() -> PreferenceManager.getDefaultSharedPreferences(app).contains("fakePlatformInfo"));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void forcedUpdateClosesTheAppWhenRefused() throws Exception {
        serveApi(16, 1);
        MainActivity activity = startAndCheck();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Finishing happens on the main thread, so waitFor must keep idling the looper.
        waitFor(activity::isFinishing);
    }

    @Test
    public void failedDownloadEndsInTheFailureNotification() throws Exception {
        // No APK is served, so the download fails.
        serveApi(16, 0);
        startAndCheck();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Application app = RuntimeEnvironment.getApplication();
        runUpdateService(app);
        assertEquals("下载失败", notificationTitle(app));
    }
}
