/*
 * Runs the app once against a site folder and prints what it shows, asserting nothing. The site
 * property defaults to "example", resolved against the working directory.
 */
package com.garrelia.garrelia;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import vendor.VendorServer;

/**
 * The app's start on these machines: launches MainActivity under Robolectric, the vendor stand-in
 * serving the folder -Dsite names, lets it settle and prints what the screen holds.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        HttpServer server = VendorServer.start(new File(System.getProperty("site", "example")));
        // Only the http.* properties are set, so plain-HTTP requests go through the local server
        // and HTTPS ones do not.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // A hundred rounds of looper idling with 20 ms sleeps give background requests about two
        // seconds to finish and post their results.
        for (int n = 0; n < 100; n++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // The server stops before printing, so the output shows only what settled within the wait.
        server.stop(0);
        System.out.println("WebView: " + shadowOf((WebView) activity.findViewById(R.id.wv_main_webView)).getLastLoadedUrl());
        Button share = activity.findViewById(R.id.btn_main_share_open);
        System.out.println("Share bar: " + (activity.findViewById(R.id.ll_main_share_ll).getVisibility() == View.VISIBLE
                ? share.getText() : "hidden"));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The latest dialog may already be dismissed; only a showing one is printed.
        if (dialog != null && dialog.isShowing()) {
            System.out.println("Dialog: " + shadowOf(dialog).getTitle() + "\n" + shadowOf(dialog).getMessage()
                    + "\n[" + dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText() + "] ["
                    + dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText() + "]");
        }
        // No toast at all gives null, and nothing is printed.
        if (ShadowToast.getTextOfLatestToast() != null) {
            System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
        }
    }
}
