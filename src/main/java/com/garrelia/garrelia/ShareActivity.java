/*
 * Builds a share card from the launching intent: its title, its content and an optional bitmap. It
 * then adds one button for each platform named in the "platform" extra. Each button sends a
 * plain-text ACTION_SEND to one app package with the title, the content and a link. The Circle
 * button uses ShareUrlCircle and the others use ShareUrl. The fields keep the title and content so
 * that the click listeners can read them later.
 */
package com.garrelia.garrelia;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

public class ShareActivity extends Activity {

    String shareTitle;
    String shareContent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share);
        Intent intent = getIntent();
        shareTitle = intent.getStringExtra("ShareTitle");
        shareContent = intent.getStringExtra("ShareContent");
        String shareUrl = intent.getStringExtra("ShareUrl");
        String shareUrlCircle = intent.getStringExtra("ShareUrlCircle");
        ((TextView) findViewById(R.id.tv_share_title)).setText(shareTitle);
        ((TextView) findViewById(R.id.tv_share_content)).setText(shareContent);
        Bitmap bitmap = intent.getParcelableExtra("bitmap");
        if (bitmap != null) {
            ((ImageView) findViewById(R.id.iv_share_image)).setImageBitmap(bitmap);
        }
        LinearLayout platforms = findViewById(R.id.ll_share_platforms);
        // String.valueOf turns a missing extra into "null", which matches no platform, so no
        // buttons appear. The pipe is escaped because split takes a regex. Unknown names are
        // skipped and a repeated name gives a repeated button; for example, "WX|Circle|Weibo"
        // gives two buttons.
        for (String platform : String.valueOf(intent.getStringExtra("platform")).split("\\|")) {
            if (platform.equals("WX")) {
                addButton(platforms, "微信好友", "com.tencent.mm", shareUrl);
            } else if (platform.equals("Circle")) {
                addButton(platforms, "朋友圈", "com.tencent.mm", shareUrlCircle);
            } else if (platform.equals("QQ")) {
                addButton(platforms, "QQ", "com.tencent.mobileqq", shareUrl);
            }
        }
    }

    private void addButton(LinearLayout platforms, String label, final String packageName, final String link) {
        Button button = new Button(this);
        button.setText(label);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent send = new Intent(Intent.ACTION_SEND);
                send.setType("text/plain");
                // Fixing the package sends the text to that one app and skips the system chooser.
                send.setPackage(packageName);
                send.putExtra(Intent.EXTRA_SUBJECT, shareTitle);
                send.putExtra(Intent.EXTRA_TEXT, shareTitle + "\n" + shareContent + "\n" + link);
                // startActivity throws when no activity in that package takes the send, for
                // example when the app is not installed, so the user sees a toast instead of a
                // crash.
                try {
                    startActivity(send);
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(ShareActivity.this, "分享失败", Toast.LENGTH_LONG).show();
                }
            }
        });
        platforms.addView(button);
    }
}
