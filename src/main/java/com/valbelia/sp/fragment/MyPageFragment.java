/*
 * Shows the my-page web screen by giving EmtgWebViewFragment its default URL resource. A progress
 * overlay appears when the view is created. It is hidden by whichever comes first: the helper
 * reporting a loaded page, or a fallback runnable posted for 20 seconds later. Back presses are
 * ignored.
 */
package com.valbelia.sp.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.valbelia.sp.R;
import com.valbelia.sp.activity.EmtgWebViewFragment;

import jp.soltara.tixpluslib.helper.SoltaraHelperInterface;

/**
 * マイページ画面
 */
public class MyPageFragment extends EmtgWebViewFragment {

    /**
     * Fallback that hides the overlay even when no load is ever reported.
     */
    private final Runnable disappearProgressByForce = new Runnable() {
        @Override
        public void run() {
            setProgressOverlayVisible(false);
        }
    };

    /** Posts the fallback and removes it again, so a finished load cancels it. */
    private final Handler handler = new Handler();

    public static MyPageFragment newInstance() {
        return new MyPageFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        setProgressOverlayVisible(true);
        // 20000 ms is 20 seconds before the overlay is forced away.
        handler.postDelayed(disappearProgressByForce, 20000);

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The listener is set in onStart, after onCreateView has shown the overlay and posted the
        // fallback.
        emtgHelper.setOnLoadInterface(new SoltaraHelperInterface.OnLoadInterface() {
            @Override
            public void pageLoaded() {
                setProgressOverlayVisible(false);
                // Removing the pending runnable stops it from firing later, after the page is
                // already shown.
                handler.removeCallbacks(disappearProgressByForce);
            }
        });
    }

    @Override
    protected int getDefaultPageUrlStringResId() {
        return R.string.my_page_url;
    }

    /**
     * Does nothing, so a back press leaves this screen unchanged.
     */
    public void onBackPressed() {
        //NOP
    }

}
