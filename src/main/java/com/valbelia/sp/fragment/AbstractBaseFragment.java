/*
 * Base fragment that prepares web cookies and a ticket helper. On create it closes any open
 * confirm dialog, starts cookie syncing, accepts cookies and drops expired ones. On every resume
 * it builds a fresh helper and asks it to stamp delayed tickets at a URL made from the stored
 * domain and the project code. On destroy cookie syncing stops, and a result for request 257 with
 * RESULT_OK sets the force-reload preference.
 */
package com.valbelia.sp.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.valbelia.sp.R;
import com.valbelia.sp.util.EmtgPreferenceHelper;
import com.valbelia.sp.util.PreferenceHelper;

import java.util.Objects;

import jp.glpgs.bootstrap.fragment.GlpgsConfirmDialogFragment;
import jp.soltara.tixpluslib.helper.SoltaraHelper;

public abstract class AbstractBaseFragment extends Fragment {
    private SoltaraHelper emtgHelper;

    @Override
    public void onCreate(@Nullable final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requireNonNull throws if the fragment is not attached to an activity at this point.
        GlpgsConfirmDialogFragment.dismiss(Objects.requireNonNull(getActivity()).getSupportFragmentManager());

        // createInstance has to run before getInstance is called on the next line.
        CookieSyncManager.createInstance(requireContext());

        CookieSyncManager.getInstance().startSync();

        CookieManager.getInstance().setAcceptCookie(true);
        CookieManager.getInstance().removeExpiredCookie();
        //eMTG
        emtgHelper = new SoltaraHelper(requireContext());
    }

    @Override
    public void onResume() {
        super.onResume();
        // Replaces the helper made in onCreate, so each resume works with a new instance.
        emtgHelper = new SoltaraHelper(requireContext());
        // The URL is the stored domain, then the fixed path, then the project code string.
        String url = EmtgPreferenceHelper.getNpfDomain(requireContext()) +
                "/api/stamp_ticket_delay_for_app/" + getString(R.string.ProjectCode);
        emtgHelper.setValueProjectCode(getString(R.string.ProjectCode));
        emtgHelper.stampTicketsDelay(url);

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        CookieSyncManager.getInstance().stopSync();
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, @Nullable final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only this request code with RESULT_OK sets the flag; every other result passes through
        // super alone.
        if (requestCode == 257 && resultCode == Activity.RESULT_OK) {
            PreferenceHelper.setRequiredForceReload(requireContext(), true);
        }
    }
}
