/*
 * A bottom sheet whose WebView shows an order's trade page and reports one result to a listener.
 * getDefaultArguments builds the page URL from a string resource, with the order number
 * URI-encoded; that Bundle has to be set as the sheet's arguments before it is shown. Going to a
 * URL with the callback query key reports RESULT_OK with that key's value and dismisses the sheet.
 * Every dismissal then tries to report RESULT_CANCELED, and the reported flag lets only the first
 * report through.
 */
package jp.soltara.tixpluslib.ticket.web

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.core.os.bundleOf
import androidx.fragment.app.FragmentManager
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import jp.soltara.tixpluslib.R

/**
 * Shows the trade page of an order. A page URL whose query holds the list-load callback key
 * reports RESULT_OK with that value and closes the sheet; closing it otherwise reports
 * RESULT_CANCELED.
 */
class TradeWebViewBottomSheet : BottomSheetDialogFragment() {
    private var resultListener: ((String, Bundle) -> Unit)? = null
    /**
     * Set by the first report, so the onDismiss report that follows a callback URL does nothing.
     * It is a plain field and is not kept in saved state.
     */
    private var reported = false

    fun getDefaultArguments(context: Context, orderNo: String): Bundle =
        bundleOf(ARG_URL to context.getString(R.string.trade_web_view_url, Uri.encode(orderNo)))

    fun show(manager: FragmentManager) = show(manager, TAG)

    fun setResultListener(listener: (String, Bundle) -> Unit) {
        resultListener = listener
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        WebView(requireContext()).apply {
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            webViewClient = object : WebViewClient() {
                override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                    val key = getString(R.string.callback_result_request_list_load)
                    // A URL without the parameter returns false, so the WebView loads it. With it,
                    // say key=1, the listener gets key mapped to "1" and the page is not loaded.
                    val value = Uri.parse(url).getQueryParameter(key) ?: return false
                    report(Activity.RESULT_OK, bundleOf(key to value))
                    dismiss()
                    return true
                }
            }
            // The arguments must hold ARG_URL, as getDefaultArguments builds them; otherwise !!
            // throws when the view is created.
            loadUrl(requireArguments().getString(ARG_URL)!!)
        }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        report(Activity.RESULT_CANCELED, Bundle())
    }

    /**
     * Adds the result code under "result" and passes TAG as the request key. A listener set after
     * the report never hears it.
     */
    private fun report(result: Int, bundle: Bundle) {
        if (reported) return
        reported = true
        bundle.putInt("result", result)
        resultListener?.invoke(TAG, bundle)
    }

    companion object {
        private const val TAG = "TradeWebViewBottomSheet"
        private const val ARG_URL = "url"
    }
}
