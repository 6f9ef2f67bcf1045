/*
 * Shows a push notification's message in a dialog-styled window titled with the app name, using
 * the message, url and pushId from the launching intent. Closing resets the stored push id to 0
 * and finishes. The detail button instead relaunches SplashActivity with the url, a
 * boot_notification flag and the pushId, then finishes. A failure during setup is logged and
 * rethrown, so the activity does not open half built.
 */
package com.valbelia.sp.classesArtist;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.valbelia.sp.R;
import com.valbelia.sp.activity.SplashActivity;

public class PushDialogActivity extends Activity {

    private static final String TAG = "PushDialogActivity";

    /**
     * Filled from the intent in onCreate and read later by the detail button's listener.
     */
    private String message;
    private String url;
    /**
     * Defaults to 0 when the intent has no pushId extra, the same value the close button stores to
     * clear it.
     */
    private Integer pushId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            // Must run before setContentView, because requesting a window feature after the
            // content is set throws.
            this.requestWindowFeature(Window.FEATURE_NO_TITLE);
            this.setContentView(R.layout.push_dialog);

            DisplayMetrics metrics = getResources().getDisplayMetrics();
            // The width is 80% of the screen in pixels, truncated; for example, a 1080 px wide
            // display gives 864 px.
            int width = (int) (metrics.widthPixels * 0.8);
            WindowManager.LayoutParams params = getWindow().getAttributes();
            params.width = width;
            getWindow().setAttributes(params);
            // A transparent window background means only the layout's own drawing is visible
            // around the content.
            getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

            Intent intent = getIntent();
            message = intent.getStringExtra("message");
            url = intent.getStringExtra("url");
            pushId = intent.getIntExtra("pushId", 0);

            Log.d(TAG, "message: " + message);
            Log.d(TAG, "url: " + url);
            Log.d(TAG, "pushId: " + pushId);

            TextView dialogTitle = findViewById(R.id.dialog_title);
            dialogTitle.setText(getString(R.string.app_name));
            TextView dialogContent = findViewById(R.id.dialog_content);
            dialogContent.setText(message);

            // 閉じるボタン
            Button closeButton = findViewById(R.id.dialog_close_button);
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // pushIdを削除する
                    Utility.savePushId(getApplicationContext(), 0);
                    finish();
                }
            });

            // 詳細ボタン
            Button detailButton = findViewById(R.id.dialog_detail_button);
            detailButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(PushDialogActivity.this, SplashActivity.class);
                    intent.setAction(Intent.ACTION_MAIN);
                    // The url is passed on under the key widget_url, and boot_notification is set
                    // to true for this launch.
                    intent.putExtra("widget_url", url);
                    intent.putExtra("boot_notification", true);
                    intent.putExtra("pushId", pushId);
                    // NO_HISTORY keeps SplashActivity out of the back stack once the user leaves
                    // it.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                    PushDialogActivity.this.startActivity(intent);

                    // The dialog finishes after starting the splash screen, so it does not stay
                    // underneath it.
                    finish();
                }
            });
            Log.d(TAG, "onCreate end");
        } catch (Exception e) {
            Log.e(TAG, "exception.", e);
            // Wrapping the error in RuntimeException makes setup errors crash the activity after
            // logging, instead of leaving a broken dialog on screen.
            throw new RuntimeException(e);
        }

    }


}
