/*
 * Settings screen with two toggles. One turns push notifications on or off on the server through
 * ApiPush, and the other stores a vibration preference that can be changed only while push is on.
 * Both start from values saved through Utility, and the initial setChecked calls do not fire the
 * click listeners, so opening the screen sends no request. A push change is saved locally only
 * after the server call succeeds. On failure an error dialog is shown and the toggle is flipped
 * back.
 */
package com.valbelia.sp.classesArtist;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ToggleButton;

import com.valbelia.sp.R;

public class PushSettingActivity extends Activity {
    private static final String TAG = "PushSettingActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.push_setting);

        Button backButton = findViewById(R.id.back_button);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        final ToggleButton vibrationToggleButton = findViewById(R.id.vibration_toggle_button);
        vibrationToggleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // isChecked already holds the new state when the click listener runs, so that
                // state is saved as is.
                Utility.savePushVibrationFlag(getApplicationContext(), vibrationToggleButton.isChecked());
            }
        });
        vibrationToggleButton.setChecked(Utility.getPushVibrationFlag(getApplicationContext()));
        // Vibration stays disabled while push is off.
        vibrationToggleButton.setEnabled(Utility.getPushFlag(getApplicationContext()));

        final ToggleButton pushToggleButton = findViewById(R.id.push_toggle_button);
        pushToggleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The toggle has already switched when this runs, so isChecked is the requested
                // state sent to the server.
                if (executePushFlag(PushSettingActivity.this, pushToggleButton.isChecked())) {
                    vibrationToggleButton.setEnabled(pushToggleButton.isChecked());
                    if (!pushToggleButton.isChecked()) {
                        // Turning push off also clears and saves the vibration flag, so
                        // re-enabling push starts with vibration off.
                        vibrationToggleButton.setChecked(false);
                        Utility.savePushVibrationFlag(getApplicationContext(), false);
                    }
                } else {
                    // 設定に失敗した場合はトグルを元に戻す
                    pushToggleButton.setChecked(!pushToggleButton.isChecked());
                }
            }
        });
        pushToggleButton.setChecked(Utility.getPushFlag(getApplicationContext()));
    }

    /**
     * Returns the server call's result and writes the local push flag only when it is true, so a
     * failed call leaves the saved flag unchanged.
     */
    protected boolean executePushFlag(Activity activity, boolean flag) {
        boolean result = ApiPush.setting(activity, flag);
        if (result) {
            Utility.savePushFlag(activity, flag);
        } else {
            AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
            dialog.setTitle(getString(R.string.error_dialog_title));
            dialog.setMessage(getString(R.string.error_dialog_message));
            // The dialog cannot be cancelled, so the user must press its button to dismiss it.
            dialog.setCancelable(false);
            dialog.setPositiveButton(getString(R.string.error_dialog_positive_button), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            dialog.show();
        }
        return result;
    }

}
