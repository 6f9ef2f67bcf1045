/*
 * Stand-in for the GlpgsConfirmDialogFragment class of the jp.glpgs.bootstrap library, which
 * can't be had here. Only the member the app calls, written from its caller.
 */
package jp.glpgs.bootstrap.fragment;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

public class GlpgsConfirmDialogFragment extends DialogFragment {
    public static final String TAG = GlpgsConfirmDialogFragment.class.getName();

    /** Dismisses the confirm dialog shown under {@link #TAG}, if there is one. */
    public static void dismiss(final FragmentManager manager) {
        final Fragment fragment = manager.findFragmentByTag(TAG);
        if (fragment instanceof DialogFragment) {
            ((DialogFragment) fragment).dismissAllowingStateLoss();
        }
    }
}
