/*
 * Opens a trade web-view bottom sheet for an order and, when the sheet reports back, sends an
 * empty list-load result from the owning fragment and pops its parent back stack. Each step calls
 * through the fragment, so it must be attached when the sheet is opened and when the result
 * arrives.
 */
package jp.soltara.tixpluslib.ticket.trade

import android.app.Activity
import android.os.Bundle
import androidx.core.os.bundleOf
import androidx.fragment.app.setFragmentResult
import androidx.lifecycle.DefaultLifecycleObserver
import jp.soltara.tixpluslib.R
import jp.soltara.tixpluslib.ticket.BaseFragment
import jp.soltara.tixpluslib.ticket.web.TradeWebViewBottomSheet

class TradeLifecycleObserver(val fragment: BaseFragment) : DefaultLifecycleObserver {
    /**
     * The request key is ignored; every result, whatever its code, posts the list-load request
     * and pops the parent back stack once.
     */
    private val tradeWebViewResultListener = listener@{ _: String, bundle: Bundle ->
        if (bundle.getInt("result") == Activity.RESULT_OK) {
            // The flag's key comes from a string resource; a missing, null or empty value falls
            // through to the same request-and-pop below.
            if (bundle.getString(fragment.getString(R.string.callback_result_request_list_load))?.isNotEmpty() == true) {
                fragment.setFragmentResult(
                    fragment.getString(R.string.fragment_result_request_list_load),
                    bundleOf()
                )
                fragment.parentFragmentManager.popBackStack()
                return@listener
            }
        }
        fragment.setFragmentResult(
            fragment.getString(R.string.fragment_result_request_list_load),
            bundleOf()
        )
        fragment.parentFragmentManager.popBackStack()
    }

    fun startTradeWebView(orderNo: String) {
        // requireActivity throws if the fragment is detached; the activity then serves as this@run
        // for building the sheet's arguments.
        fragment.requireActivity().run {
            val sheet = TradeWebViewBottomSheet().apply {
                arguments = getDefaultArguments(this@run, orderNo)
            }
            sheet.show(fragment.parentFragmentManager)
            // The listener goes onto the same sheet instance that was just shown.
            sheet.setResultListener(tradeWebViewResultListener)
        }
    }
}
