/*
 * Hosts the app's main web page in a WebView and adds a share bar, image saving and an update
 * check around it. When a page starts loading, its URL decides whether the share bar is shown and
 * which share flow the button runs. As requests and callbacks arrive, they fill the share fields
 * (title, content, image URL). Tapping the button fetches share data, optionally downloads and
 * shrinks an image, and sends it all in an Intent to ShareActivity. At the same time, a JSON
 * response from the API is checked against the installed version code and may offer a download
 * through UpdateService.
 */
package com.garrelia.garrelia;

import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.g;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.b.a.a.d;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import me.shenfan.updateapp.UpdateService;

public class MainActivityFragment extends g {

    /**
     * Set in a(LayoutInflater, ViewGroup); every later WebView step and callback uses it, so
     * nothing here works before that method runs.
     */
    WebView     webView;
    /**
     * Default download address, replaced by the "url" field of the API response before the update
     * dialog can use it.
     */
    String      downloadUrl = "http://u.vendor.example/down/zhushou.apk";
    Context     activity;
    /**
     * True while the current page URL contains "detail" or "Invite/index". It turns on content
     * scraping in onPageFinished and share-image capture in shouldInterceptRequest.
     */
    boolean     onDetailPage = false;
    View        rootView;
    LinearLayout shareLayout;
    Button      btn_main_share_open;
    /**
     * Set by the first matching image request on a detail page; once true, later requests are not
     * checked.
     */
    boolean     imageFound = false;
    /**
     * Image URL from the last long-press hit test, read by SaveImageTask on its worker thread.
     */
    String      imageUrl;
    String      shareTitle;
    String      shareContent;
    String      shareImgUrl;
    String      shareUrl;
    /**
     * URL of the last page that started loading with the share bar visible; the share button
     * rewrites it to build the share data request.
     */
    String      pageUrl;
    OnFragmentInteractionListener listener;
    /**
     * Shown when the share button is tapped and cancelled on each outcome path of the share flow.
     */
    ProgressDialog progressDialog;
    String  shareUrlCircle;
    private PackageManager packageManager;
    String  versionName = "";
    String  updateDesc = "";
    /**
     * Update mode from the API; a value of 1 makes either dialog answer call i().finish().
     */
    int     updateType = 0;

    /**
     * Removes tags with three regex passes: script blocks with their bodies first, then style
     * blocks, then any remaining <...> tag. The first two passes must come first so the text
     * inside script and style is dropped and not kept. For example,
     * "<p>Hi<script>x()</script></p>" becomes "Hi".
     */
    public static String stripHtml(String htmlStr) {
        Pattern p_script = Pattern.compile("<script[^>]*?>[\\s\\S]*?<\\/script>",
                Pattern.CASE_INSENSITIVE);
        Matcher m_script = p_script.matcher(htmlStr);
        htmlStr = m_script.replaceAll(""); // 过滤script标签

        Pattern p_style = Pattern
                .compile("<style[^>]*?>[\\s\\S]*?<\\/style>", Pattern.CASE_INSENSITIVE);
        Matcher m_style = p_style.matcher(htmlStr);
        htmlStr = m_style.replaceAll(""); // 过滤style标签

        Pattern p_html = Pattern.compile("<[^>]+>", Pattern.CASE_INSENSITIVE);
        Matcher m_html = p_html.matcher(htmlStr);
        htmlStr = m_html.replaceAll(""); // 过滤html标签

        return htmlStr.trim(); // 返回文本字符串
    }

    /**
     * Builds the share token by AES-encrypting word + "com.share.shareplugin" + url and
     * hex-encoding the result. If any step throws, it returns the fixed string
     * "com.share.shareplugin3967" instead.
     */
    private static String encryptToken(String word, String url) {
        String       str       = word + "com.share.shareplugin" + url;
        StringBuffer sb        = new StringBuffer();
        int          sharemode = 3967;
        try {
            String sKey   = "com.share.shareplugin";
            // The AES key comes from CryptoUtil.generateAesKey applied to the bytes of the same
            // plugin string. Cipher.getInstance("AES") leaves the mode and padding to the provider
            // default.
            byte[] raw    = CryptoUtil.generateAesKey(sKey.getBytes());
            byte[] sbytes = str.getBytes();
            SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
            Cipher        cipher   = Cipher.getInstance("AES");
            cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
            byte[] encrypted = cipher.doFinal(sbytes);
            return CryptoUtil.toHex(encrypted);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Fallback only reached after an exception: the plugin name followed by sharemode.
        sb.append("com.share.shareplugin").append(sharemode);
        return sb.toString();
    }

    /**
     * Scales the bitmap to 100x100 and recycles the source, so the caller must not use the source
     * afterward. It then re-encodes as PNG, dropping quality by 10 while the output is 32768 bytes
     * or more. For example, quality goes 100, 90, ... 10, 0, and the loop stops at 0, so there are
     * at most ten re-encodings. It returns a new bitmap decoded from the last encoding.
     */
    private static Bitmap compressBitmap(Bitmap source) {
        //采用缩放法将图片压缩到100x100
        Bitmap scaled   = Bitmap.createScaledBitmap(source, 100, 100, true);
        int    quality  = 100;
        source.recycle();
        ByteArrayOutputStream baos   = new ByteArrayOutputStream();
        scaled.compress(Bitmap.CompressFormat.PNG, quality, baos);
        //如果指定的格式中没有压缩方法（例如PNG 为无损的方式），则压缩方法会忽略压缩质量设置参数quality
        while (baos.toByteArray().length >= 32768) {
            baos.reset();
            quality = quality - 10;
            if (quality < 0) {
                //quality属于[0,100]，如果太小则取0
                quality = 0;
            }
            scaled.compress(Bitmap.CompressFormat.PNG, quality, baos);
            if (quality == 0) {
                break;
            }
        }
        byte[] bytes = baos.toByteArray();
        ByteArrayInputStream bais       = new ByteArrayInputStream(bytes);
        Bitmap               compressed = BitmapFactory.decodeStream(bais);

        try {
            baos.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            bais.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return compressed;
    }

    /**
     * Returns the installed versionCode for the package, or 0 if it is not found. It creates
     * packageManager lazily from activity, so activity must already be set.
     */
    private int getVersionCode(String packageName) {
        if (packageManager == null) {
            packageManager = activity.getPackageManager();
        }
        int result = 0;
        try {
            PackageInfo packageInfo = packageManager
                    .getPackageInfo(packageName, PackageManager.GET_META_DATA);
            result = packageInfo.versionCode;

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return result;
    }

    @Override
    public final View a(LayoutInflater inflater, ViewGroup container) {
        rootView = inflater.inflate(R.layout.fragment_main, container, false);
        webView = rootView.findViewById(R.id.wv_main_webView);
        shareLayout = rootView.findViewById(R.id.ll_main_share_ll);
        btn_main_share_open = rootView
                .findViewById(R.id.btn_main_share_open);
        btn_main_share_open.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog is not cancelable by the user (last argument false); only the
                // callbacks below dismiss it.
                progressDialog = ProgressDialog
                        .show(activity, "", "正在获取分享信息...", false);
                // Invite pages take a separate path: the rewritten AppInvite URL's response text
                // is used directly as the share title, and the other share fields are blanked.
                if (pageUrl.contains("Invite/index")) {
                    shareUrl = pageUrl.replace("Invite/index", "AppInvite/index");
                    com.b.a.a_2 client = new com.b.a.a_2();
                    client.a(shareUrl).a(new d() {
                        @Override
                        public void a(Object r) {
                            String result = (String) r;
                            shareTitle = result;
                            shareUrl = "";
                            shareContent = "";
                            shareImgUrl = "";
                            shareUrlCircle = "";
                            if (progressDialog != null) {
                                progressDialog.cancel();
                            }
                            // This path offers "WX|QQ", while the image path in ImageDownloadTask
                            // offers "WX|Circle".
                            String           platform = "WX|QQ";
                            try {
                                Intent intent = new Intent(activity, ShareActivity.class);
                                intent.putExtra("ShareUrl", shareUrl);
                                intent.putExtra("ShareTitle", shareTitle);
                                intent.putExtra("ShareImgUrl", shareImgUrl);
                                intent.putExtra("ShareContent", shareContent);
                                intent.putExtra("ShareUrlCircle", shareUrlCircle);
                                // The token is computed from the values already stored in the
                                // fields, after they have been reset above.
                                intent.putExtra("token", encryptToken(shareTitle, shareUrl));
                                intent.putExtra("platform", platform);
                                // the fragment's host starts the share screen
                                if (MainActivityFragment.this.C == null) {
                                    throw new IllegalStateException("Fragment " + MainActivityFragment.this
                                            + " not attached to Activity");
                                }
                                MainActivityFragment.this.C.a(intent);
                            } catch (Exception e) {
                                e.printStackTrace();
                                Toast.makeText(activity, "分享失败", Toast.LENGTH_LONG).show();
                            }

                        }

                        @Override
                        public void a() {
                            if (progressDialog != null) {
                                progressDialog.cancel();
                            }
                            Toast.makeText(activity, "获取信息失败", Toast.LENGTH_LONG).show();
                        }

                    });
                } else {
                    // Detail pages: swapping "mod=index" for "mod=app" in the URL gives the
                    // address of the JSON share data. For example, "...?mod=index&id=5" becomes
                    // "...?mod=app&id=5".
                    shareUrl = pageUrl.replace("mod=index", "mod=app");

                    com.b.a.a_2 client = new com.b.a.a_2();
                    client.a(shareUrl).a(new d() {
                        @Override
                        public void a(Object r) {
                            String result = (String) r;
                            try {
                                // Reads furl, title, desc, img and qurl into the share fields. A
                                // missing key throws JSONException, and the catch dismisses the
                                // dialog instead of sharing.
                                JSONObject json = new JSONObject(result);
                                shareUrl = json.getString("furl");
                                shareTitle = json.getString("title");
                                shareContent = json.getString("desc");
                                shareImgUrl = json.getString("img");
                                shareUrlCircle = json.getString("qurl");
                                final ImageDownloadTask imageDownloadTask = new ImageDownloadTask();
                                // The dialog stays open here; ImageDownloadTask.onPostExecute
                                // cancels it once the image step ends.
                                imageDownloadTask.execute(new String[]{shareImgUrl});
                            } catch (JSONException e) {
                                e.printStackTrace();
                                if (progressDialog != null) {
                                    progressDialog.cancel();
                                }
                                Toast.makeText(activity, "获取信息出错", Toast.LENGTH_LONG).show();
                            }
                        }

                        @Override
                        public void a() {
                            if (progressDialog != null) {
                                progressDialog.cancel();
                            }
                            Toast.makeText(activity, "获取信息失败", Toast.LENGTH_LONG).show();
                        }
                    });
                }

            }
        });

        webView.setFocusable(true);
        webView.setFocusableInTouchMode(true);
        webView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int code, KeyEvent event) {
                // The back key moves through WebView history while it can. Returning false at the
                // root lets the key pass on to the host.
                if (code == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (webView.canGoBack()) {
                        webView.goBack();
                        return true;
                    }
                }
                return false;
            }
        });

        webView.setHttpAuthUsernamePassword("10.0.0.172", "", "", "");
        WebSettings settings = webView.getSettings();
        // Appends an app marker to the default user agent so pages can tell they run inside this
        // app.
        settings.setUserAgentString(
                settings.getUserAgentString() + " kuaizhuanapp_android 1.5");
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        settings.setLoadWithOverviewMode(true);
        settings.setJavaScriptEnabled(true);
        settings.setDefaultTextEncodingName("utf8");

        webView.setTag("webView");
        // Exposes InJavaScriptLocalObj to page scripts as window.local_obj; onPageFinished calls
        // its showSource method.
        webView.addJavascriptInterface(new InJavaScriptLocalObj(), "local_obj");
        webView.setWebChromeClient(new WebChromeClient() {

            //获取title属性
            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);

                // The page title becomes the default share title, and the detail-page share data
                // later overwrites it.
                shareTitle = title;
            }
        });
        webView.setWebViewClient(new WebViewClient() {

            //页面加载完成调用

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                //html加载完成之后，获取与分享内容信息
                if (onDetailPage) {
                    // On detail pages, injected script sends the inner HTML of the first element
                    // with class "content" to showSource, wrapped in "<head>" text. If there is no
                    // such element, the script fails in the page and shareContent is left
                    // unchanged.
                    view.loadUrl("javascript:window.local_obj.showSource('<head>'+" +
                            "document.getElementsByClassName" +
                            "('content')[0].innerHTML+'</head>');");
                }

            }

            //页面开始加载调用
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                if (listener != null) {
                    // Lets the listener update its UI, for example a back button, each time
                    // navigation starts.
                    listener.onPageStateChanged(view, view.canGoBack());
                }
                // The URL decides the share mode: it sets pageUrl, the flag and the button label
                // for invite or detail pages, and hides the bar for any other page.
                if (url.contains("detail") || url.contains("Invite/index")) {
                    shareLayout.setVisibility(View.VISIBLE);
                    onDetailPage = true;
                    pageUrl = url;
                    if (url.contains("Invite/index")) {
                        btn_main_share_open.setText("马上邀请");
                    } else {
                        btn_main_share_open.setText("点击分享");
                    }
                } else {
                    shareLayout.setVisibility(View.GONE);
                    onDetailPage = false;
                }
            }

            @Override
            public void onReceivedError(
                    WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
            }

            @Override
            public void onReceivedError(
                    WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
            }

            //拦截加载的请求

            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            @Override
            public WebResourceResponse shouldInterceptRequest(
                    WebView view, WebResourceRequest request) {
                if (onDetailPage && !imageFound) {
                    String url = request.getUrl().toString().toLowerCase();
                    if (url.endsWith("?id=0")) {
                        url = url.substring(0, url.length() - 5);
                    }
                    boolean result = url.endsWith(".jpg") || url.endsWith(".jpeg") || url
                            .endsWith(".png") || url.endsWith(".gif") || url.endsWith(".bmp");

                    if (result) {
                        shareImgUrl = request.getUrl().toString();
                        imageFound = true;
                    }
                }
                return super.shouldInterceptRequest(view, request);
            }

            // the first image request of a detail page becomes the share image
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                // The version check keeps this legacy overload from repeating the work on Lollipop
                // and newer, where the request-based overload already handles it.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    if (onDetailPage && !imageFound) {
                        String lowerUrl = url.toLowerCase();
                        if (lowerUrl.endsWith("?id=0")) {
                            lowerUrl = lowerUrl.substring(0, lowerUrl.length() - 5);
                        }
                        boolean result = lowerUrl.endsWith(".jpg") || lowerUrl.endsWith(".jpeg") || lowerUrl
                                .endsWith(".png") || lowerUrl.endsWith(".gif") || lowerUrl.endsWith(".bmp");

                        if (result) {
                            shareImgUrl = url;
                            imageFound = true;
                        }
                    }
                }

                return super.shouldInterceptRequest(view, url);
            }

            @TargetApi(Build.VERSION_CODES.N)
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Returning false keeps every link inside this WebView instead of handing it to
                // another app.
                return false;
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return false;
            }

        });
        webView.setLongClickable(true);
        webView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // Only long presses on images or image links offer saving. Returning false in all
                // cases still lets the WebView's default long-press handling run.
                if (view instanceof WebView) {
                    WebView.HitTestResult hitTestResult = ((WebView) view).getHitTestResult();
                    if (hitTestResult == null) {
                        return false;
                    }
                    int type = hitTestResult.getType();
                    if (type == WebView.HitTestResult.IMAGE_TYPE || type == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE) {
                        // For these hit types, getExtra() holds the image source URL, which
                        // SaveImageTask later downloads.
                        imageUrl = hitTestResult.getExtra();
                        new android.support.v7.app.b.a_2(activity).b("是否保存图片？")
                                .a("是", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(
                                            DialogInterface dialog, int which) {
                                        Toast.makeText(activity, "图片开始下载", Toast.LENGTH_SHORT)
                                                .show();
                                        SaveImageTask saveImageTask = new SaveImageTask();
                                        saveImageTask.execute();
                                    }
                                }).b("否", null).b();
                    }
                }
                return false;
            }
        });
        webView.loadUrl("http://x.vendor.example");

        com.b.a.a_2 client = new com.b.a.a_2();
        // Update check: the callback's a(Object) receives the API's JSON text. Any missing
        // required key makes the outer catch return without a dialog.
        client.a("http://x.vendor.example/api.php").a(new d() {

            @Override
            public void a() {}

            @Override
            public void a(Object r) {
                String    result = (String) r;
                JSONObject json;
                try {
                    json = new JSONObject(result);

                    try {
                        // "app" is optional: if it is missing, only this inner catch runs, and the
                        // version fields below are still read.
                        String fakePlatformInfo = json.getString("app");
                        Prefs.putString(activity, "fakePlatformInfo", fakePlatformInfo);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    downloadUrl = json.getString("url");
                    String versionCode = json.getString("versioncode");
                    versionName = json.getString("versionname");
                    updateDesc = json.getString("updatedesc");
                    updateType = json.getInt("updatetype");
                    int newVersionCode = 0;
                    // For example, "15" parses to 15; "1.5" throws, stays 0, and so never offers
                    // an update.
                    try {
                        newVersionCode = Integer.parseInt(versionCode);
                    } catch (NumberFormatException e) {
                        // an unparsable version code counts as 0
                    }
                    // An update is offered only when the installed code is strictly lower than the
                    // server's code; when the package is not found, the installed code is 0.
                    int oldVersionCode = getVersionCode("com.garrelia.garrelia");
                    if (oldVersionCode < newVersionCode) {

                        String title = "版本更新";
                        String versionDesc =
                                "最新版本：" + versionName + "\r\n" + "更新内容：\r\n" + updateDesc;
                        android.support.v7.app.b.a_2 builder = new android.support.v7.app.b.a_2(activity);
                        builder.a(title).b(versionDesc);
                        // The dialog is built only while i() is non-null and not finishing,
                        // because an AlertDialog needs a live window.
                        if (i() != null && !i().isFinishing()) {
                            builder.a("是", new DialogInterface
                                    .OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Toast.makeText(activity, "已经开始下载，通知栏查看进度", Toast.LENGTH_LONG)
                                            .show();
                                    if (downloadUrl == null) {
                                        throw new NullPointerException("downloadUrl == null");
                                    }
                                    // Fills the builder's defaults by hand and copies each one
                                    // into the Intent extras that UpdateService reads. When b is
                                    // -1 it is resolved from the context, and c then falls back to
                                    // b.
                                    UpdateService.a_2 updateBuilder = new UpdateService.a_2(downloadUrl);
                                    updateBuilder.g = -1;
                                    updateBuilder.h = -1;
                                    Context context = activity;
                                    if (context == null) {
                                        throw new NullPointerException("context == null");
                                    }
                                    Intent intent = new Intent();
                                    intent.setClass(context, UpdateService.class);
                                    intent.putExtra("downloadUrl", updateBuilder.a);
                                    if (updateBuilder.b == -1) {
                                        updateBuilder.b = UpdateService.a_2.a(context);
                                    }
                                    if (updateBuilder.c == -1) {
                                        updateBuilder.c = updateBuilder.b;
                                    }
                                    intent.putExtra("icoResId", updateBuilder.b);
                                    intent.putExtra("storeDir", updateBuilder.e);
                                    intent.putExtra("icoSmallResId", updateBuilder.c);
                                    intent.putExtra("updateProgress", updateBuilder.d);
                                    intent.putExtra("downloadNotificationFlag", updateBuilder.f);
                                    intent.putExtra("downloadSuccessNotificationFlag", updateBuilder.g);
                                    intent.putExtra("downloadErrorNotificationFlag", updateBuilder.h);
                                    intent.putExtra("isSendBroadcast", updateBuilder.i);
                                    context.startService(intent);
                                    // With updateType 1, accepting the update also closes the host
                                    // after the download service starts.
                                    if (updateType == 1) {
                                        i().finish();
                                    }
                                }
                            }).b("否", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                    // Declining closes the host too when updateType is 1, so the
                                    // old version cannot keep running.
                                    if (updateType == 1) {
                                        i().finish();
                                    }

                                }
                            });
                            builder.a.r = false;
                            builder.b();
                        }

                    }
                } catch (JSONException e) {
                    return;
                }
            }

        });

        return rootView;
    }

    @Override
    public final void a(Context context) {
        super.a(context);
        if (context instanceof OnFragmentInteractionListener) {
            listener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(
                    context.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public final void a(Bundle savedInstanceState) {
        super.a(savedInstanceState);
        // Sets activity, which dialogs, toasts, intents and getVersionCode use as their Context.
        activity = i();
    }

    @Override
    public final void q() {
        super.q();
        // Passes this class's name to com.c.a.b.a after the superclass call; r() below does the
        // same with com.c.a.b.b.
        com.c.a.b.a(getClass().getName());
    }

    @Override
    public final void r() {
        super.r();
        com.c.a.b.b(getClass().getName());
    }

    /**
     * Implemented by the attaching context to hear when a page starts loading and whether the
     * WebView can go back.
     */
    public interface OnFragmentInteractionListener {
        void onPageStateChanged(WebView webView, boolean canGoBack);
    }

    final class InJavaScriptLocalObj {
        @JavascriptInterface
        public void showSource(String html) {
            // Called from page script on a WebView worker thread, not the UI thread. Content
            // longer than 30 characters is cut to its first 30 and trimmed again; for example, 45
            // characters of text become at most 30.
            shareContent = stripHtml(html);
            shareContent = shareContent.trim();
            if (shareContent.length() > 30) {
                shareContent = shareContent.substring(0, 30);
                shareContent = shareContent.trim();
            }

        }
    }

    /**
     * Downloads the share image on a worker thread, then builds and sends the share Intent on the
     * UI thread. When no image is available, the share still goes out without the "bitmap" extra.
     */
    final class ImageDownloadTask extends AsyncTask {

        /**
         * Only a 200 response is decoded and compressed; any other code or any exception returns
         * null. The 20-second connect and 300-second read timeouts limit how long the share dialog
         * can wait.
         */
        private Bitmap downloadBitmap(String... params) {
            HttpURLConnection connection;
            Bitmap            result = null;
            try {
                URL url = new URL(params[0]);
                connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("GET");
                connection.setConnectTimeout(20000);
                connection.setReadTimeout(300000);
                int responseCode = connection.getResponseCode();
                if (responseCode == 200) {
                    InputStream inputStream = connection.getInputStream();
                    Bitmap      bitmap      = BitmapFactory.decodeStream(inputStream);
                    inputStream.close();
                    // compressBitmap keeps the extra small (100x100, under 32768 bytes when the
                    // encoder allows it), so a Bitmap can travel in the Intent.
                    result = compressBitmap(bitmap);
                }
                connection.disconnect();
            } catch (Exception e) {
                e.printStackTrace();
            }

            return result;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // params holds the single image URL passed to execute().
            return downloadBitmap((String[]) params);
        }

        @Override
        protected void onPostExecute(Object r) {
            Bitmap bitmap = (Bitmap) r;
            // Cancels the dialog opened by the share button, whether or not the image arrived.
            if (progressDialog != null) {
                progressDialog.cancel();
            }
            String platform = "WX|Circle";
            try {
                Intent intent = new Intent(activity, ShareActivity.class);
                intent.putExtra("ShareUrl", shareUrl);
                intent.putExtra("ShareTitle", shareTitle);
                intent.putExtra("ShareImgUrl", shareImgUrl);
                intent.putExtra("ShareContent", shareContent);
                intent.putExtra("ShareUrlCircle", shareUrlCircle);
                if (bitmap != null) {
                    intent.putExtra("bitmap", bitmap);
                }
                intent.putExtra("token", encryptToken(shareTitle, shareUrl));
                intent.putExtra("platform", platform);
                // the fragment's host starts the share screen
                if (MainActivityFragment.this.C == null) {
                    throw new IllegalStateException("Fragment " + MainActivityFragment.this
                            + " not attached to Activity");
                }
                MainActivityFragment.this.C.a(intent);
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(activity, "分享失败", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Downloads imageUrl into a Download folder on external storage and returns a status message,
     * which onPostExecute shows as a toast.
     */
    final class SaveImageTask extends AsyncTask {

        //根据图片路经写入文件到SDCard
        private String saveImage() {
            // Start text for failure; when an exception occurs, its message is appended to it.
            String state = "保存失败！";
            try {
                File path        = Environment.getExternalStorageDirectory();
                File storageFile = new File(path + "/Download");
                if (!storageFile.exists()) {
                    storageFile.mkdirs();
                }
                int    startExt  = imageUrl.lastIndexOf(".");
                String extension = imageUrl.substring(startExt);
                if (extension.endsWith("?id=0")) {
                    extension = extension.replace("?id=0", "");
                }
                File             imageFile;
                InputStream      inputStream = null;
                HttpURLConnection connection;
                URL url = new URL(imageUrl);
                connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("GET");
                connection.setConnectTimeout(20000);
                int responseCode = connection.getResponseCode();
                if (responseCode == 200) {
                    inputStream = connection.getInputStream();
                }
                // Naming the file by the current time in milliseconds avoids clashes between saves
                // made in different milliseconds.
                imageFile = new File(path + "/Download/" + new Date().getTime() + extension);
                byte[]           buffer           = new byte[1024 * 4];
                int              readSize         = 0;
                FileOutputStream fileOutputStream = new FileOutputStream(imageFile);
                try {
                    while ((readSize = inputStream.read(buffer)) != -1) {
                        fileOutputStream.write(buffer, 0, readSize);
                    }
                    inputStream.close();
                } finally {
                    fileOutputStream.close();
                    connection.disconnect();
                }
                state = "图片已保存至：" + imageFile.getAbsolutePath();
            } catch (Exception e) {
                state += e.getLocalizedMessage();
            }
            return state;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return saveImage();
        }

        @Override
        protected void onPostExecute(Object r) {
            String msg = (String) r;
            try {
                // A cancelled task shows no toast; otherwise the status is shown through the
                // application context.
                if (isCancelled()) {
                    return;
                }
                Toast.makeText(activity.getApplicationContext(), msg, Toast.LENGTH_SHORT).show();

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
