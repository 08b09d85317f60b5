/*
 * Tests the share flow. On an article or invite page, MainActivity's share button fetches share
 * data from the local vendor server and starts ShareActivity with it as extras. Bad JSON and
 * missing pages end in different error toasts. The tests then press ShareActivity's platform
 * buttons, inspect the send intents, and check the failure toast when no app takes the send.
 */
package com.garrelia.garrelia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.HexFormat;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

public class ShareTest extends VendorTest {

    static final String ARTICLE = "http://x.vendor.example/plugin.php?id=article:detail&mod=index&aid=7";
    /**
     * The app fetches this mod=app variant of the article URL to get the share JSON, so the tests
     * serve data under this URL.
     */
    static final String ARTICLE_APP = "http://x.vendor.example/plugin.php?id=article:detail&mod=app&aid=7";

    /** Opens the page in a started app and presses its share button. */
    static MainActivity pressShare(String pageUrl) {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // The page start shows the share bar and sets which kind of share the button makes.
        MainActivityTest.pageStarted(activity, pageUrl);
        activity.findViewById(R.id.btn_main_share_open).performClick();
        return activity;
    }

    static Intent nextStarted(MainActivity activity) throws InterruptedException {
        Intent[] started = new Intent[1];
        // The share data arrives in the background. The array lets the lambda hand back the intent
        // it polls.
        waitFor(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return started[0];
    }

    static void waitForToast(String text) throws InterruptedException {
        waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void articleShareOpensShareActivityWithThePageData() throws Exception {
        // The cover is 300×200 but the bitmap extra must be 100×100, so the app scales to a fixed
        // square whatever the aspect ratio.
        BufferedImage image = new BufferedImage(300, 200, BufferedImage.TYPE_INT_RGB);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        serve("http://x.vendor.example/pic/cover.png", png.toByteArray());
        serve(ARTICLE_APP, "{\"furl\":\"http://x.vendor.example/f/7\",\"title\":\"标题\",\"desc\":\"摘要\","
                + "\"img\":\"http://x.vendor.example/pic/cover.png\",\"qurl\":\"http://x.vendor.example/q/7\"}");
        Intent intent = nextStarted(pressShare(ARTICLE));
        assertEquals(ShareActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("http://x.vendor.example/f/7", intent.getStringExtra("ShareUrl"));
        assertEquals("标题", intent.getStringExtra("ShareTitle"));
        assertEquals("摘要", intent.getStringExtra("ShareContent"));
        assertEquals("http://x.vendor.example/pic/cover.png", intent.getStringExtra("ShareImgUrl"));
        assertEquals("http://x.vendor.example/q/7", intent.getStringExtra("ShareUrlCircle"));
        Bitmap bitmap = intent.getParcelableExtra("bitmap");
        assertEquals(100, bitmap.getWidth());
        assertEquals(100, bitmap.getHeight());
        // The token is hex of AES/ECB/PKCS5Padding over the title, then "com.share.shareplugin",
        // then furl. The key is generateAesKey of that same string, so decrypting must give their
        // plain concatenation.
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE,
                new SecretKeySpec(CryptoUtil.generateAesKey("com.share.shareplugin".getBytes()), "AES"));
        assertEquals("标题com.share.sharepluginhttp://x.vendor.example/f/7",
                new String(cipher.doFinal(HexFormat.of().parseHex(intent.getStringExtra("token")))));
        // Article shares offer WX and Circle; invite shares offer WX and QQ instead.
        assertEquals("WX|Circle", intent.getStringExtra("platform"));
    }

    @Test
    public void inviteShareOpensShareActivityWithTheInviteText() throws Exception {
        // For the invite page the app fetches /AppInvite/index and uses its plain-text body as the
        // share title.
        serve("http://x.vendor.example/index.php/AppInvite/index", "邀请好友一起赚");
        Intent intent = nextStarted(pressShare("http://x.vendor.example/index.php/Invite/index"));
        assertEquals(ShareActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("邀请好友一起赚", intent.getStringExtra("ShareTitle"));
        assertEquals("WX|QQ", intent.getStringExtra("platform"));
    }

    @Test
    public void badOrMissingShareDataToastsTheError() throws Exception {
        serve(ARTICLE_APP, "<html>not json</html>");
        pressShare(ARTICLE);
        // A body that is not JSON gives the parse error toast.
        waitForToast("获取信息出错");
        pressShare(ARTICLE.replace("aid=7", "aid=8"));
        // Nothing is served for aid=8, so the fetch fails and gives the other toast; the invite
        // page's text is likewise missing in this test.
        waitForToast("获取信息失败");
        pressShare("http://x.vendor.example/index.php/Invite/index");
        waitForToast("获取信息失败");
    }

    static ShareActivity shareActivity(String platform) {
        Intent intent = new Intent().putExtra("ShareTitle", "标题").putExtra("ShareContent", "摘要")
                .putExtra("ShareUrl", "http://x.vendor.example/f/7")
                .putExtra("ShareUrlCircle", "http://x.vendor.example/q/7").putExtra("platform", platform);
        // No bitmap extra is given, so the image view is left unset.
        return Robolectric.buildActivity(ShareActivity.class, intent).setup().get();
    }

    static TextView button(ShareActivity activity, int index) {
        // Buttons sit in the order their platforms appear in the "platform" extra.
        return (TextView) ((LinearLayout) activity.findViewById(R.id.ll_share_platforms)).getChildAt(index);
    }

    @Test
    public void shareActivityOffersTheNamedPlatformsAndSends() {
        ShareActivity activity = shareActivity("WX|Circle|Weibo");
        assertEquals("标题", ((TextView) activity.findViewById(R.id.tv_share_title)).getText().toString());
        assertEquals("摘要", ((TextView) activity.findViewById(R.id.tv_share_content)).getText().toString());
        // Weibo is not a known platform, so only two buttons are made.
        assertEquals(2, ((LinearLayout) activity.findViewById(R.id.ll_share_platforms)).getChildCount());
        assertEquals("微信好友", button(activity, 0).getText().toString());
        assertEquals("朋友圈", button(activity, 1).getText().toString());
        button(activity, 1).performClick();
        Intent send = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals("com.tencent.mm", send.getPackage());
        assertEquals("标题", send.getStringExtra(Intent.EXTRA_SUBJECT));
        // The Circle button links ShareUrlCircle.
        assertEquals("标题\n摘要\nhttp://x.vendor.example/q/7", send.getStringExtra(Intent.EXTRA_TEXT));

        activity = shareActivity("WX|QQ");
        assertEquals("QQ", button(activity, 1).getText().toString());
        button(activity, 1).performClick();
        send = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.tencent.mobileqq", send.getPackage());
        // QQ, like WX, links ShareUrl.
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith("\nhttp://x.vendor.example/f/7"));
    }

    @Test
    public void shareToAMissingAppToastsFailure() {
        // With activity checking on, Robolectric throws for an intent that no registered activity
        // resolves. The target package is absent here, so the send fails into the toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        button(shareActivity("WX"), 0).performClick();
        assertEquals("分享失败", ShadowToast.getTextOfLatestToast());
    }
}
