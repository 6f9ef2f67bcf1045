/*
 * Gives every screen that extends it a slide-up opening, an optional slide-down closing, two
 * dialog helpers and a step that stores the app id and a language code. The mode-taking start
 * methods and finish each call overridePendingTransition right after the platform call, which is
 * when the platform applies it. Subclasses opt into the closing slide by overriding
 * isFinishAnimation.
 */
package com.valbelia.sp.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import androidx.appcompat.app.AppCompatActivity;

import com.valbelia.sp.AppConfig;
import com.valbelia.sp.NpfApplication;
import com.valbelia.sp.R;
import com.valbelia.sp.util.EmtgPreferenceHelper;

import java.util.Arrays;
import java.util.Locale;

/**
 * 画面の基底クラス: 画面遷移のアニメーション、ダイアログ、UserAgent の準備
 */
public abstract class AbstractBaseActivity extends AppCompatActivity {

    /** NORMAL: 通常の遷移, MODAL: 下からせり上がる遷移 */
    public enum ActivityMode {
        NORMAL,
        MODAL
    }

    public void startActivity(final Intent intent, final ActivityMode mode) {
        startActivity(intent);
        overrideOpenTransition(mode);
    }

    public void startActivityForResult(final Intent intent, final ActivityMode mode, final int requestCode) {
        startActivityForResult(intent, requestCode);
        overrideOpenTransition(mode);
    }

    /**
     * MODAL slides the new screen up and gives the current screen no exit animation (0); NORMAL
     * keeps the platform default transition.
     */
    private void overrideOpenTransition(final ActivityMode mode) {
        if (mode == ActivityMode.MODAL) {
            overridePendingTransition(R.anim.slide_in_up, 0);
        }
    }

    /**
     * @return true to close this screen by sliding it down.
     */
    protected boolean isFinishAnimation() {
        return false;
    }

    @Override
    public void finish() {
        super.finish();
        // The check comes after super.finish because the transition override only takes effect
        // once the finish is pending.
        if (isFinishAnimation()) {
            overridePendingTransition(0, R.anim.slide_out_down);
        }
    }

    /**
     * 確認ダイアログを表示します。キャンセルした場合は BUTTON_NEGATIVE で listener を呼びます。
     *
     * @param negativeRes 0 なら android.R.string.cancel
     */
    public void showConfirm(final int titleRes, final int positiveRes, final int negativeRes,
                            final DialogInterface.OnClickListener listener) {
        // listener must not be null: the cancel lambda calls it with no check, and both buttons
        // share it, so callers tell the choices apart by the button argument.
        new AlertDialog.Builder(this)
                .setTitle(titleRes)
                .setPositiveButton(positiveRes, listener)
                .setNegativeButton(negativeRes != 0 ? negativeRes : android.R.string.cancel, listener)
                .setOnCancelListener(dialog -> listener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE))
                .show();
    }

    /**
     * メッセージだけのダイアログを表示します。
     */
    public void showAlert(final int messageRes, final DialogInterface.OnClickListener listener) {
        new AlertDialog.Builder(this)
                .setMessage(messageRes)
                .setPositiveButton(android.R.string.ok, listener)
                .show();
    }

    /**
     * Builds the app's user agent and saves what the ticket SDK adds to its own: the app id and
     * the language code.
     */
    protected void ensureUserAgent() {
        // The returned text is dropped, so the call matters only for its effect; it runs here on
        // the activity's UI thread, which has a Looper.
        NpfApplication.getUserAgent();
        EmtgPreferenceHelper.saveAppId(this, getString(R.string.app_id));
        final String language = Locale.getDefault().getLanguage();
        // Example: a device language missing from SUPPORTED_LANG_CODE is saved as
        // DEFAULT_LANG_CODE. The match is on the bare language from getLanguage, so a ja_JP locale
        // compares as "ja".
        EmtgPreferenceHelper.saveLangCode(this, Arrays.asList(AppConfig.SUPPORTED_LANG_CODE).contains(language)
                ? language : AppConfig.DEFAULT_LANG_CODE);
    }
}
