/*
 * Shows the tutorial and passes a Uri through to the main tab. The start button records the
 * tutorial as seen, opens MainTabActivity with the Uri from the launching intent, and finishes so
 * Back does not return here.
 */
package com.valbelia.sp.activity.tutorial;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.valbelia.sp.R;
import com.valbelia.sp.activity.AbstractBaseActivity;
import com.valbelia.sp.activity.MainTabActivity;
import com.valbelia.sp.util.PreferenceHelper;

/**
 * チュートリアル画面。「Start」でメインタブへ進み、以後は表示しません。
 */
public class TutorialActivity extends AbstractBaseActivity {
    private static final String ARG_URI = "ARG_URI";

    /**
     * @param uri メインタブに渡す値
     */
    public static void start(final Activity activity, final Uri uri) {
        Intent intent = new Intent(activity, TutorialActivity.class);
        intent.putExtra(ARG_URI, uri);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tutorial);

        findViewById(R.id.tutorial_start_button).setOnClickListener(v -> {
            PreferenceHelper.setTutorialViewed(this, true);
            // getParcelableExtra gives null when start was given null; that null is passed on
            // unchanged.
            MainTabActivity.start(this, (Uri) getIntent().getParcelableExtra(ARG_URI));
            finish();
        });
    }
}
