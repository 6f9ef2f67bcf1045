/*
 * Shows a web page describing a subscription and turns marked links in it into billing requests.
 * onInitialLoad picks the page URL and the result code, then onCreate passes that code to a
 * BillingRepository. shouldOverrideUrlLoading routes each navigation: offline shows an alert, and
 * URLs accepted by checkEmtgArtistSite but not checkEmtgExteriorSite either start a purchase or
 * restore or are left to the page. Every other URL opens in an outside app. The billing callbacks
 * hide the progress overlay and show a dialog, and after a success its OK button returns the
 * result code to the caller and closes the screen.
 */
package com.valbelia.sp.activity.web;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;

import com.valbelia.sp.NpfApplication;
import com.valbelia.sp.R;
import com.valbelia.sp.classesArtist.BillingRepository;
import com.valbelia.sp.classesArtist.BillingRepositoryListener;
import com.valbelia.sp.classesArtist.WidgettaUtil;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.glpgs.bootstrap.utils.SystemInfo;

public class PblDescriptionActivity extends AbstractBaseWebActivity implements BillingRepositoryListener {

    /**
     * Result codes handed back through setResult: 100 is the default and 101 is used when the
     * intent's iap_site_id is "3".
     */
    public static final int RESULT_CODE_REGISTERED_FC = 100;
    public static final int RESULT_CODE_REGISTERED_FS = 101;
    /**
     * Set in onInitialLoad, read in onCreate for the repository and in the success dialogs to
     * choose what setResult sends back.
     */
    public int result_code;
    private BillingRepository mBillingRepository;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // super.onCreate has already run onInitialLoad, so result_code holds the site's code here.
        mBillingRepository = new BillingRepository(getApplicationContext(), this, this, result_code);
    }

    @Override
    protected void onDestroy() {
        // Ends the billing connection before the base teardown, since mBillingRepository was
        // opened in onCreate and lives as long as this screen.
        mBillingRepository.endConnection();
        super.onDestroy();
    }

    /**
     * 初期画面の読み込み
     */
    @Override
    void onInitialLoad() {
        Intent intent = getIntent();
        // view_url is only a fallback choice: site id "3" replaces it below whatever it holds.
        String iap_url = intent.getStringExtra("view_url");
        String iap_site_id = intent.getStringExtra("iap_site_id");
        if (iap_url == null) {
            iap_url = NpfApplication.getStringResource(R.string.pbl_url_fc);
        }

        Log.d("PblDescriptionActivity","iap_url = "+iap_url);

        // Reset on every call, so a later call without site "3" goes back to 100 instead of
        // keeping 101.
        result_code = RESULT_CODE_REGISTERED_FC;
        if ("3".equals(iap_site_id)) {
            iap_url = NpfApplication.getStringResource(R.string.pbl_url_fs);
            result_code = RESULT_CODE_REGISTERED_FS;
        }
        load(iap_url, false);
    }

    /**
     * 遷移制御
     */
    @Override
    protected boolean shouldOverrideUrlLoading(final WebView webview, final String url) {
        // The base result is discarded; only the checks below decide the return value.
        super.shouldOverrideUrlLoading(webview, url);

        // ネットワークアラートを表示
        if (!SystemInfo.isConnectInternet(this)) {
            showAlert(R.string.alert_message_network_error, null);
            return true;
        }

        // アーティストサイト内では購入・復元を処理し、それ以外は外部で開く
        if (WidgettaUtil.checkEmtgArtistSite(this, url) && !WidgettaUtil.checkEmtgExteriorSite(this, url)) {
            // matches() with leading and trailing ".*" finds the text anywhere in the URL, so
            // "page?a=2&subscribe=1" matches. Subscribe is tested before restore, so a URL
            // carrying both only purchases.
            Pattern pattern1 = Pattern.compile(".*subscribe=1.*");
            Matcher matcher1 = pattern1.matcher(url);
            if (matcher1.matches()) {
                // The overlay stays visible until one of the billing callbacks hides it again.
                mProgressOverlay.setVisibility(View.VISIBLE);
                mBillingRepository.purchase();
                return true;
            }
            Pattern pattern2 = Pattern.compile(".*restore=1.*");
            Matcher matcher2 = pattern2.matcher(url);
            if (matcher2.matches()) {
                mProgressOverlay.setVisibility(View.VISIBLE);
                mBillingRepository.restore();
                return true;
            }
            // False marks the URL as not handled here, unlike the other branches, which all return
            // true after acting on it.
            return false;
        } else {
            // Anything outside the accepted site range goes to the outside-app path, and true
            // stops the WebView from loading it here.
            startNormalWeb(url);
            return true;
        }
    }

    /**
     * URLを外部アプリで開く
     *
     * @param url 開くURL
     */
    private void startNormalWeb(String url) {
        // Any exception from parsing or starting, such as no installed app handling ACTION_VIEW,
        // falls through to a plain OK dialog instead of crashing.
        try {
            Uri uri   = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(intent);
        } catch (Exception e) {
            // 開けるアプリがない場合
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
            alertDialog.setMessage(getString(R.string.no_app_install));
            alertDialog.setPositiveButton("OK", null);
            alertDialog.show();
        }
    }

    /**
     * BillingRepositoryの購入成功リスナー
     */
    @Override
    public void onPurchaseSuccess() {
        // runOnUiThread posts the overlay and dialog work to the main thread, where Android allows
        // views to be changed.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mProgressOverlay.setVisibility(View.GONE);
                new AlertDialog.Builder(PblDescriptionActivity.this)
                        .setMessage(R.string.pbl_success)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Any code other than 101 is reported as 100.
                                if(result_code == RESULT_CODE_REGISTERED_FS) {
                                    setResult(RESULT_CODE_REGISTERED_FS);
                                } else {
                                    setResult(RESULT_CODE_REGISTERED_FC);
                                }
                                finish();
                            }
                        })
                        .setCancelable(false)
                        .show();
            }
        });
    }

    /**
     * BillingRepositoryの購入失敗リスナー
     *
     * @param errorMessageRes リソースid
     */
    @Override
    public void onPurchaseFailed(final int errorMessageRes) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mProgressOverlay.setVisibility(View.GONE);
                // Failure dialogs leave the screen open, so the user can tap the link again.
                new AlertDialog.Builder(PblDescriptionActivity.this)
                        .setMessage(errorMessageRes)
                        .setPositiveButton("OK", null)
                        .show();
            }
        });
    }

    /**
     * BillingRepositoryの購入失敗リスナー
     *
     * @param errorMessage 文字列
     */
    @Override
    public void onPurchaseFailed(final String errorMessage) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mProgressOverlay.setVisibility(View.GONE);
                new AlertDialog.Builder(PblDescriptionActivity.this)
                        .setMessage(errorMessage)
                        .setPositiveButton("OK", null)
                        .show();
            }
        });
    }

    /**
     * BillingRepositoryの復元成功リスナー
     */
    @Override
    public void onRestoreSuccess() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mProgressOverlay.setVisibility(View.GONE);
                new AlertDialog.Builder(PblDescriptionActivity.this)
                        .setMessage(R.string.pbl_success)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Same result choice as in onPurchaseSuccess: 101 only when
                                // onInitialLoad picked site "3", otherwise 100.
                                if(result_code == RESULT_CODE_REGISTERED_FS) {
                                    setResult(RESULT_CODE_REGISTERED_FS);
                                } else {
                                    setResult(RESULT_CODE_REGISTERED_FC);
                                }
                                finish();
                            }
                        })
                        .setCancelable(false)
                        .show();
            }
        });
    }

    /**
     * BillingRepositoryの復元失敗リスナー
     *
     * @param errorMessageRes リソースid
     */
    @Override
    public void onRestoreFailed(final int errorMessageRes) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mProgressOverlay.setVisibility(View.GONE);
                new AlertDialog.Builder(PblDescriptionActivity.this)
                        .setMessage(errorMessageRes)
                        .setPositiveButton("OK", null)
                        .show();
            }
        });
    }

    /**
     * BillingRepositoryの復元失敗リスナー
     *
     * @param errorMessage 文字列
     */
    @Override
    public void onRestoreFailed(final String errorMessage) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mProgressOverlay.setVisibility(View.GONE);
                new AlertDialog.Builder(PblDescriptionActivity.this)
                        .setMessage(errorMessage)
                        .setPositiveButton("OK", null)
                        .show();
            }
        });
    }

    @Override
    protected boolean isFinishAnimation() {
        return true;
    }
}
