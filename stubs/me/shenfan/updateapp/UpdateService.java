// Replacement for the update library's download service: downloads the APK named in the start
// intent, shows the progress in a notification and offers the APK to the system installer.
package me.shenfan.updateapp;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Each start runs one download on a new thread, then calls stopSelf(startId); settings come from
 * the intent's extras, and the file goes in storeDir under external storage, named after the URL's
 * last path segment. An exception shows a failure notification; otherwise the installer opens,
 * then a completion notification whose tap reopens it.
 */
public class UpdateService extends Service {

    public static final String ACTION_PROGRESS = "me.shenfan.updateapp.PROGRESS";
    private static final String CHANNEL = "update";
    private static final int NOTIFICATION_ID = 1;

    /** The download's settings, put into the start intent by the caller. */
    public static class a_2 {
        public String a;
        public int b = -1;
        public int c = -1;
        public int d = 1;
        public String e = "update";
        public int f = 0;
        public int g = 0;
        public int h = 0;
        public boolean i = false;

        public a_2(String url) {
            a = url;
        }

        /** The app's own icon. */
        public static int a(Context context) {
            return context.getApplicationInfo().icon;
        }
    }

    private NotificationManager notificationManager;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(
                    new NotificationChannel(CHANNEL, "update", NotificationManager.IMPORTANCE_LOW));
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                download(intent);
                stopSelf(startId);
            }
        }).start();
        return START_NOT_STICKY;
    }

    private Notification.Builder notification(Intent intent, String title, int defaults) {
        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(this, CHANNEL) : new Notification.Builder(this);
        return builder.setContentTitle(title)
                .setSmallIcon(intent.getIntExtra("icoSmallResId", a_2.a(this)))
                .setLargeIcon(Icon.createWithResource(this, intent.getIntExtra("icoResId", a_2.a(this))))
                .setDefaults(defaults);
    }

    private void download(Intent intent) {
        String url = intent.getStringExtra("downloadUrl");
        String storeDir = intent.getStringExtra("storeDir");
        int step = Math.max(1, intent.getIntExtra("updateProgress", 1));
        boolean broadcast = intent.getBooleanExtra("isSendBroadcast", false);
        Notification.Builder progress = notification(intent, "正在下载", intent.getIntExtra("downloadNotificationFlag", 0));
        File apk = new File(new File(Environment.getExternalStorageDirectory(), storeDir),
                url.substring(url.lastIndexOf('/') + 1));
        try {
            apk.getParentFile().mkdirs();
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            long total = connection.getContentLengthLong();
            long done = 0;
            int shown = -1;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(apk)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                    done += n;
                    int percent = total > 0 ? (int) (done * 100 / total) : 0;
                    // Notifies only when percent/step changes: with step 5, percents 0 to 4 share
                    // bucket 0, so updates come at 0, 5, 10 and so on; an unknown length keeps
                    // percent at 0.
                    if (percent / step != shown) {
                        shown = percent / step;
                        notificationManager.notify(NOTIFICATION_ID, progress.setProgress(100, percent, false).build());
                        if (broadcast) {
                            sendBroadcast(new Intent(ACTION_PROGRESS).putExtra("progress", percent));
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            notificationManager.notify(NOTIFICATION_ID, notification(intent, "下载失败",
                    intent.getIntExtra("downloadErrorNotificationFlag", 0)).build());
            return;
        }
        Intent install = new Intent(Intent.ACTION_VIEW)
                .setDataAndType(Uri.fromFile(apk), "application/vnd.android.package-archive")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(install);
        notificationManager.notify(NOTIFICATION_ID, notification(intent, "下载完成",
                intent.getIntExtra("downloadSuccessNotificationFlag", 0))
                .setContentIntent(PendingIntent.getActivity(this, 0, install, PendingIntent.FLAG_IMMUTABLE))
                .setAutoCancel(true).build());
    }
}
