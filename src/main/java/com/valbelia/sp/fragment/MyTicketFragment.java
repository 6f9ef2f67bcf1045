/*
 * Shows the my-ticket web screen through EmtgWebViewFragment, with its own default URL resource or
 * a URI passed to a factory method. When the view is created a progress overlay appears and a
 * fallback is posted that hides it after 20 seconds. When the helper reports a loaded page, the
 * overlay is hidden and the fallback is cancelled. Activity results go to the base class first and
 * then to the helper. Back presses are ignored.
 */
package com.valbelia.sp.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.valbelia.sp.R;
import com.valbelia.sp.activity.EmtgWebViewFragment;

import jp.soltara.tixpluslib.helper.SoltaraHelperInterface;

/**
 * マイチケット画面
 */
public class MyTicketFragment extends EmtgWebViewFragment {

    /**
     * Hides the overlay if no page load is reported within the delay.
     */
    private final Runnable disappearProgressByForce = new Runnable() {
        @Override
        public void run() {
            setProgressOverlayVisible(false);
        }
    };

    /** Posts the fallback and removes it again, so a finished load cancels it. */
    private final Handler handler = new Handler();

    public static MyTicketFragment newInstance() {
        return new MyTicketFragment();
    }

    public static MyTicketFragment newInstance(String uri) {
        Bundle args = new Bundle();
        // The URI is stored under the base class's URI argument key; the no-argument factory sets
        // no arguments, leaving the default page resource below.
        args.putString(EmtgWebViewFragment.ArgumentKeys.URI.key, uri);

        MyTicketFragment fragment = new MyTicketFragment();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        setProgressOverlayVisible(true);
        // 20000 ms gives the page 20 seconds to report loading before the overlay is forced away.
        handler.postDelayed(disappearProgressByForce, 20000);

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Set in onStart, after the overlay and fallback from onCreateView are in place.
        emtgHelper.setOnLoadInterface(new SoltaraHelperInterface.OnLoadInterface() {
            @Override
            public void pageLoaded() {
                setProgressOverlayVisible(false);
                // Cancels the pending fallback so it cannot run again after the page is shown.
                handler.removeCallbacks(disappearProgressByForce);
            }
        });
    }

    @Override
    protected int getDefaultPageUrlStringResId() {
        return R.string.tab_act_myticket_tab_url;
    }

    /**
     * Empty, so a back press does not navigate within this screen.
     */
    public void onBackPressed() {
        //NOP
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, @Nullable final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result, whatever its code, is also handed to the helper after the base class has
        // seen it.
        emtgHelper.onActivityResult(requestCode, resultCode, data);
    }

}
