/*
 * Tests MainActivity's page handling under Robolectric, with the local vendor server from
 * VendorTest answering HTTP. The tests cover the start URL and WebView settings, going back by key
 * and by up arrow, the share bar per page, the share data a detail page yields, and saving
 * long-pressed images. Robolectric's WebView only records calls, so the helpers call the app's
 * WebViewClient and WebChromeClient directly to play the browser's part.
 */
package com.garrelia.garrelia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;

public class MainActivityTest extends VendorTest {

    static WebView webView(MainActivity activity) {
        // Only valid after setup, once the fragment has created its views.
        return activity.findViewById(R.id.wv_main_webView);
    }

    static MainActivityFragment fragment(MainActivity activity) {
        // Takes the first fragment, which is the only one MainActivity adds on a first creation.
        return (MainActivityFragment) activity.getFragmentManager().getFragments().get(0);
    }

    /** The page starts loading url, as the WebView tells its client. */
    static void pageStarted(MainActivity activity, String url) {
        WebView webView = webView(activity);
        // The favicon argument is null. This direct call is what runs the app's page-start logic,
        // such as the share bar and the up arrow.
        shadowOf(webView).getWebViewClient().onPageStarted(webView, url, null);
    }

    static WebResourceRequest request(String url) {
        // The proxy answers every method with the parsed Uri, so only getUrl works; a method with
        // another return type would throw ClassCastException.
        return (WebResourceRequest) Proxy.newProxyInstance(VendorTest.class.getClassLoader(),
                new Class<?>[]{WebResourceRequest.class}, (proxy, method, args) -> Uri.parse(url));
    }

    @Test
    public void startLoadsTheSiteInTheWebView() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        WebView webView = webView(controller.get());
        ShadowWebView shadow = shadowOf(webView);
        assertEquals("http://x.vendor.example", shadow.getLastLoadedUrl());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        // The app appends its own suffix to the default user agent, and the test checks only that
        // ending.
        assertTrue(webView.getSettings().getUserAgentString().endsWith(" kuaizhuanapp_android 1.5"));
        assertNotNull(shadow.getJavascriptInterface("local_obj"));
        // Resume logged the page start and pause logs the page end, so the Analytics log holds
        // them at index 0 and 1.
        controller.pause();
        assertEquals("page start: " + MainActivityFragment.class.getName(),
                ShadowLog.getLogsForTag("Analytics").get(0).msg);
        assertEquals("page end: " + MainActivityFragment.class.getName(),
                ShadowLog.getLogsForTag("Analytics").get(1).msg);
    }

    @Test
    public void backKeyAndUpArrowGoBackInTheWebView() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        WebView webView = webView(activity);
        ShadowWebView shadow = shadowOf(webView);
        ActionBar actionBar = activity.getActionBar();
        shadow.pushEntryToHistory("http://x.vendor.example");
        pageStarted(activity, "http://x.vendor.example");
        // With one history entry canGoBack is false, so the up arrow stays hidden.
        assertEquals(0, actionBar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);

        shadow.pushEntryToHistory("http://x.vendor.example/list");
        pageStarted(activity, "http://x.vendor.example/list");
        // A second entry makes canGoBack true and turns the arrow on.
        assertTrue((actionBar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        // the WebView hands key events to its provider, which Robolectric's leaves unused
        View.OnKeyListener keys = ReflectionHelpers.getField(
                ReflectionHelpers.getField(webView, "mListenerInfo"), "mOnKeyListener");
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        assertTrue(keys.onKey(webView, KeyEvent.KEYCODE_BACK, back));
        assertEquals(1, shadow.getGoBackInvocations());
        // The first press steps back from /list and leaves one entry, so the second press finds
        // nothing to go back to and returns false, leaving the key to the activity.
        assertFalse(keys.onKey(webView, KeyEvent.KEYCODE_BACK, back));

        // The entry is pushed again so that goBack has a page to leave. The up arrow reaches the
        // WebView that onPageStateChanged stored earlier.
        shadow.pushEntryToHistory("http://x.vendor.example/list");
        assertTrue(activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        assertEquals(2, shadow.getGoBackInvocations());
    }

    @Test
    public void shareBarShowsOnDetailAndInvitePagesOnly() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        View bar = activity.findViewById(R.id.ll_main_share_ll);
        Button button = activity.findViewById(R.id.btn_main_share_open);
        // The bar stays hidden until a page start classifies the URL.
        assertEquals(View.GONE, bar.getVisibility());
        pageStarted(activity, "http://x.vendor.example/plugin.php?id=detail&mod=index");
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals("点击分享", button.getText().toString());
        pageStarted(activity, "http://x.vendor.example/index.php/Invite/index");
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals("马上邀请", button.getText().toString());
        pageStarted(activity, "http://x.vendor.example/list");
        assertEquals(View.GONE, bar.getVisibility());
    }

    /**
     * Only the first image requested after the page start counts. before.png comes too early,
     * style.css is not an image, and A.JPG?id=0 wins despite its uppercase extension and query, so
     * b.png is ignored.
     */
    @Test
    public void detailPageGivesTitleFirstImageAndContent() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        WebView webView = webView(activity);
        WebViewClient client = shadowOf(webView).getWebViewClient();
        MainActivityFragment fragment = fragment(activity);
        client.shouldInterceptRequest(webView, request("http://x.vendor.example/before.png"));
        pageStarted(activity, "http://x.vendor.example/plugin.php?id=detail");
        shadowOf(webView).getWebChromeClient().onReceivedTitle(webView, "文章标题");
        client.shouldInterceptRequest(webView, request("http://x.vendor.example/style.css"));
        client.shouldInterceptRequest(webView, request("http://x.vendor.example/pic/A.JPG?id=0"));
        client.shouldInterceptRequest(webView, request("http://x.vendor.example/pic/b.png"));
        client.onPageFinished(webView, "http://x.vendor.example/plugin.php?id=detail");
        // At page finish the app injects JavaScript that hands the page source to the local_obj
        // interface. The test then calls that interface directly with its own HTML.
        assertTrue(shadowOf(webView).getLastLoadedUrl().startsWith("javascript:window.local_obj.showSource("));
        ((MainActivityFragment.InJavaScriptLocalObj) shadowOf(webView).getJavascriptInterface("local_obj"))
                .showSource("<head><script>x()</script><p> 一二三四五六七八九十一二三四五六七八九十一二三四五六七八九十尾巴</p></head>");
        assertEquals("文章标题", fragment.shareTitle);
        assertEquals("http://x.vendor.example/pic/A.JPG?id=0", fragment.shareImgUrl);
        assertEquals("一二三四五六七八九十一二三四五六七八九十一二三四五六七八九十", fragment.shareContent);
    }

    /** The WebView hands its long-click listener to its provider, which Robolectric's leaves unused. */
    @Implements(WebView.class)
    public static class LongPressWebView extends ShadowWebView {
        /**
         * Set when the fragment registers its long-click listener; null before that.
         */
        View.OnLongClickListener onLongClick;

        @Implementation
        protected void setOnLongClickListener(View.OnLongClickListener listener) {
            onLongClick = listener;
        }
    }

    /** Long-presses an image of the given URL and answers 是; gives the toast that ends the saving. */
    static String saveImage(MainActivity activity, String url) throws Exception {
        WebView webView = webView(activity);
        // The listener reads the hit-test result, so this makes the press land on an image with
        // this URL.
        shadowOf(webView).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.IMAGE_TYPE, url));
        ((LongPressWebView) Shadow.extract(webView)).onLongClick.onLongClick(webView);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("是否保存图片？", shadowOf(dialog).getMessage().toString());
        // The count is taken before the click so that the wait can require two new toasts: the
        // start toast and the one that ends the saving.
        int toasts = ShadowToast.shownToastCount();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The download runs off the main thread, and waitFor keeps idling the main looper until
        // both toasts are posted.
        waitFor(() -> ShadowToast.shownToastCount() == toasts + 2);
        assertTrue(ShadowToast.showedToast("图片开始下载"));
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    @Config(shadows = LongPressWebView.class)
    public void longPressedImagesAreSavedUnderDownload() throws Exception {
        byte[] jpg = {1, 2, 3};
        byte[] png = {4, 5, 6, 7};
        // The query stays in the served path, yet the saved name must end in .jpg, so the app
        // takes the extension without the query.
        serve("http://x.vendor.example/pic/a.jpg?id=0", jpg);
        serve("http://x.vendor.example/pic/b.png", png);
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        String[] saved = {saveImage(activity, "http://x.vendor.example/pic/a.jpg?id=0"),
                saveImage(activity, "http://x.vendor.example/pic/b.png")};
        byte[][] bodies = {jpg, png};
        for (int n = 0; n < 2; n++) {
            assertTrue(saved[n], saved[n].startsWith("图片已保存至："));
            // The saved file's path follows the fixed prefix in the toast.
            File file = new File(saved[n].substring("图片已保存至：".length()));
            assertEquals("Download", file.getParentFile().getName());
            assertTrue(file.getName().endsWith(n == 0 ? ".jpg" : ".png"));
            assertArrayEquals(bodies[n], Files.readAllBytes(file.toPath()));
        }
        // Nothing is served for missing.gif, so the save ends in the failure toast.
        assertTrue(saveImage(activity, "http://x.vendor.example/pic/missing.gif").startsWith("保存失败！"));
    }
}
