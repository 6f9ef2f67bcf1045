/*
 * Hosts a tab's web page and decides, for each link, whether it stays in the tab, goes to the
 * subclass or opens in another app. A URL may be requested before onCreateView; it is then kept in
 * mPendingUrl and loaded in place of the argument or default page once the view exists.
 * Full-screen video is wired to MainTabActivity when that is the host. A shared preference flag
 * makes the visible tab reload once when it resumes.
 */
package com.valbelia.sp.activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.valbelia.sp.AppConfig;
import com.valbelia.sp.NpfApplication;
import com.valbelia.sp.R;
import com.valbelia.sp.activity.web.VideoEnabledWebView;
import com.valbelia.sp.classesArtist.WidgettaUtil;
import com.valbelia.sp.fragment.AbstractBaseFragment;
import com.valbelia.sp.util.PreferenceHelper;

import jp.soltara.tixpluslib.helper.SoltaraHelper;

/**
 * タブの WebView 画面の基底クラス
 */
public abstract class EmtgWebViewFragment extends AbstractBaseFragment {
    private static final String TAG = "EmtgWebViewFragment";

    public enum ArgumentKeys {
        URI("ARG_URI");

        public final String key;

        ArgumentKeys(final String key) {
            this.key = key;
        }
    }

    protected SoltaraHelper emtgHelper;
    protected VideoEnabledWebView mWebView;
    private View mProgressOverlay;
    /** A URL asked for before the view exists, loaded once it is made. */
    private String mPendingUrl;

    /**
     * @return 初期表示ページURLの文字列リソースID
     */
    protected abstract int getDefaultPageUrlStringResId();

    @Override
    public void onCreate(@Nullable final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Made before the view exists so the WebViewClient can tell it about each finished page.
        emtgHelper = new SoltaraHelper(requireContext());
    }

    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater, @Nullable final ViewGroup container,
                             @Nullable final Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_emtg_web_view, container, false);
        mProgressOverlay = view.findViewById(R.id.progress_overlay);
        mWebView = view.findViewById(R.id.web_view);
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(final WebView webView, final String url) {
                return overrideUrlLoading(url);
            }

            @Override
            public void onPageFinished(final WebView webView, final String url) {
                emtgHelper.pageFinished();
            }
        });
        // Under any other host setVideoContainer is not called, so the web view gets no
        // full-screen video handling.
        if (getActivity() instanceof MainTabActivity) {
            mWebView.setVideoContainer(view.findViewById(R.id.video_container),
                    ((MainTabActivity) getActivity())::setFullscreen);
        }

        // A URL requested earlier wins over the arguments; clearing it means a later recreated
        // view falls back to onLoadWebView and the arguments.
        if (mPendingUrl != null) {
            mWebView.loadUrl(mPendingUrl);
            mPendingUrl = null;
        } else {
            onLoadWebView();
        }
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Hidden tabs are resumed too: only the shown one takes the reload.
        if (!isHidden() && PreferenceHelper.getRequiredForceReload(requireContext())) {
            // The flag is cleared before the reload, so each time it is set only one tab reloads.
            PreferenceHelper.setRequiredForceReload(requireContext(), false);
            mWebView.reload();
        }
    }

    public void setProgressOverlayVisible(final boolean visible) {
        // The overlay exists only after onCreateView; earlier calls do nothing.
        if (mProgressOverlay != null) {
            mProgressOverlay.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * 引数の URI があればそれを、なければ初期表示ページを読み込みます
     */
    public void onLoadWebView() {
        loadUrlOrDefaultPage(getArguments() != null ? getArguments().getString(ArgumentKeys.URI.key) : null);
    }

    /**
     * url を、空なら初期表示ページを読み込みます (アタッチ前にも呼ばれます)
     */
    protected void loadUrlOrDefaultPage(final String url) {
        // Example: a null or empty url loads the string behind getDefaultPageUrlStringResId; any
        // other text is loaded as given.
        onLoadWebView(TextUtils.isEmpty(url) ? NpfApplication.getStringResource(getDefaultPageUrlStringResId()) : url);
    }

    public void onLoadWebView(final String url) {
        // Before onCreateView the URL waits in mPendingUrl; a second early call replaces the
        // first.
        if (mWebView == null) {
            mPendingUrl = url;
        } else {
            mWebView.loadUrl(url);
        }
    }

    /**
     * アプリのスキームのURLで、この画面が処理した場合は true
     */
    protected boolean onAppSchemeUrl(final Uri uri) {
        return false;
    }

    /**
     * アプリのスキームはシステムへ、アーティストサイト (外部指定を除く) はこのタブで、それ以外は外部で開きます
     */
    private boolean overrideUrlLoading(final String url) {
        final Uri uri = Uri.parse(url);
        // This check runs first, so app-scheme links never reach the site checks; returning true
        // stops the WebView from loading them.
        if (AppConfig.SCHEMES.contains(uri.getScheme())) {
            if (!onAppSchemeUrl(uri)) {
                startView(uri);
            }
            return true;
        }
        // Returning false lets the WebView load the page in this tab; an artist-site URL also
        // marked exterior falls through and opens outside.
        if (WidgettaUtil.checkEmtgArtistSite(requireContext(), url)
                && !WidgettaUtil.checkEmtgExteriorSite(requireContext(), url)) {
            return false;
        }
        startView(uri);
        return true;
    }

    private void startView(final Uri uri) {
        try {
            // When no installed app handles the uri the error is only logged, and the link is
            // still reported as handled.
            startActivity(new Intent(Intent.ACTION_VIEW, uri));
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, "no app for " + uri, e);
        }
    }
}
