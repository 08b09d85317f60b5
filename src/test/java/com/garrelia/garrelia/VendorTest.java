/*
 * Gives subclasses serve(), which puts a response body at the folder path that mirrors a URL, and
 * waitFor(), which drives the main looper until background results arrive. The @Before and @After
 * methods bracket each test with the server and the proxy properties.
 */
package com.garrelia.garrelia;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import vendor.VendorServer;

/** Runs each test with the vendor stand-in serving a fresh folder as the JVM's HTTP proxy. */
@RunWith(RobolectricTestRunner.class)
public abstract class VendorTest {

    @Rule
    public TemporaryFolder site = new TemporaryFolder();
    HttpServer server;

    @Before
    public void startVendor() throws Exception {
        server = VendorServer.start(site.getRoot());
        System.setProperty("http.proxyHost", "127.0.0.1");
        // Only the http.* properties are set, so HTTPS requests do not reach the server.
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
    }

    @After
    public void stopVendor() {
        // Clearing the properties keeps later tests in the same JVM from sending requests to a
        // stopped server.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        server.stop(0);
    }

    void serve(String url, byte[] body) throws Exception {
        File file = new File(site.getRoot(), url.substring("http://".length()));
        // Creates the host and path folders that the URL implies.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), body);
    }

    void serve(String url, String body) throws Exception {
        serve(url, body.getBytes(StandardCharsets.UTF_8));
    }

    /** Runs the main looper until the condition holds, while background work goes on. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls for up to 10 seconds, sleeping 20 ms after each round.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
        }
        // One last check after the deadline lets a condition that just came true pass; otherwise
        // the test fails with "timed out".
        assertTrue("timed out", condition.getAsBoolean());
    }
}
