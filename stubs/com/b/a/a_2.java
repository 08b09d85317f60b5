// Replacement for the asynchronous HTTP client library (obfuscated as com.b.a.a_2): a GET on a
// background thread, answered on the main thread.
package com.b.a;

import android.os.Handler;
import android.os.Looper;

import com.b.a.a.d;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Runs one GET per call on a new thread; handler.a(Object) gets the UTF-8 body only for status
 * 200, and any other status or exception brings handler.a() instead.
 */
public class a_2 {

    private String url;

    public a_2 a(String url) {
        this.url = url;
        return this;
    }

    public void a(final d handler) {
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                String body = null;
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    if (connection.getResponseCode() == 200) {
                        try (InputStream in = connection.getInputStream()) {
                            ByteArrayOutputStream out = new ByteArrayOutputStream();
                            byte[] buffer = new byte[4096];
                            for (int n; (n = in.read(buffer)) != -1; ) {
                                out.write(buffer, 0, n);
                            }
                            body = new String(out.toByteArray(), StandardCharsets.UTF_8);
                        }
                    }
                    connection.disconnect();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                final String result = body;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (result != null) {
                            handler.a(result);
                        } else {
                            handler.a();
                        }
                    }
                });
            }
        }).start();
    }
}
