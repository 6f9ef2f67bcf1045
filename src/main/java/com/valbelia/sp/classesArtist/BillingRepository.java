/*
 * Buys or restores one subscription product through Play Billing and reports each outcome to
 * BillingRepositoryListener. Both paths go through connect, which reuses a ready client or starts
 * a connection and runs the step once setup succeeds. A purchase launches the store flow, whose
 * result returns through onPurchasesUpdated; a restore reads the owned subscriptions. A found
 * purchase is acknowledged, and failures are turned into messages by fail.
 */
package com.valbelia.sp.classesArtist;

import android.app.Activity;
import android.content.Context;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.valbelia.sp.AppConfig;
import com.valbelia.sp.R;
import com.valbelia.sp.activity.web.PblDescriptionActivity;

import java.util.Collections;
import java.util.List;

/**
 * アプリ内課金 (定期購入) の購入と復元を Play Billing Library で行います
 */
public class BillingRepository implements PurchasesUpdatedListener {

    private final Activity mActivity;
    private final BillingRepositoryListener mListener;
    private final String mSku;
    private final BillingClient mBillingClient;

    public BillingRepository(Context context, Activity activity, BillingRepositoryListener listener, int resultCode) {
        mActivity = activity;
        mListener = listener;
        // Example: RESULT_CODE_REGISTERED_FS selects PBL_SKU_FS; any other code selects
        // PBL_SKU_FC.
        mSku = resultCode == PblDescriptionActivity.RESULT_CODE_REGISTERED_FS ? AppConfig.PBL_SKU_FS : AppConfig.PBL_SKU_FC;
        // This object is the purchase listener, so the outcome of launchBillingFlow arrives in
        // onPurchasesUpdated.
        mBillingClient = BillingClient.newBuilder(context).setListener(this).enablePendingPurchases().build();
    }

    /** 購入 */
    public void purchase() {
        connect(false, () -> mBillingClient.queryProductDetailsAsync(
                QueryProductDetailsParams.newBuilder().setProductList(Collections.singletonList(
                        QueryProductDetailsParams.Product.newBuilder()
                                .setProductId(mSku)
                                .setProductType(BillingClient.ProductType.SUBS)
                                .build())).build(),
                (billingResult, productDetailsList) -> {
                    // An empty list or a product without subscription offers also goes to fail;
                    // with an OK code fail passes on the library's debug message.
                    if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK
                            || productDetailsList.isEmpty()
                            || productDetailsList.get(0).getSubscriptionOfferDetails() == null) {
                        fail(false, billingResult);
                        return;
                    }
                    ProductDetails productDetails = productDetailsList.get(0);
                    BillingFlowParams params = BillingFlowParams.newBuilder()
                            .setProductDetailsParamsList(Collections.singletonList(
                                    BillingFlowParams.ProductDetailsParams.newBuilder()
                                            .setProductDetails(productDetails)
                                            .setOfferToken(productDetails.getSubscriptionOfferDetails().get(0).getOfferToken())
                                            .build()))
                            .build();
                    // Only a launch error is reported here; the purchase result itself comes
                    // through onPurchasesUpdated.
                    BillingResult launchResult = mBillingClient.launchBillingFlow(mActivity, params);
                    if (launchResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                        fail(false, launchResult);
                    }
                }));
    }

    /** 復元: 購入済みの定期購入があれば成功 */
    public void restore() {
        connect(true, () -> mBillingClient.queryPurchasesAsync(
                QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.SUBS).build(),
                (billingResult, purchases) -> {
                    Purchase owned = findOwned(purchases);
                    // A failed query is reported whatever purchases came with it.
                    if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                        fail(true, billingResult);
                    } else if (owned != null) {
                        // The listener hears of success right away, without waiting for the
                        // acknowledgement to finish.
                        acknowledge(owned);
                        mListener.onRestoreSuccess();
                    } else {
                        mListener.onRestoreFailed(R.string.pbl_error_not_owned);
                    }
                }));
    }

    public void endConnection() {
        mBillingClient.endConnection();
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        // Only an OK result holding a PURCHASED item for mSku counts; a cancel, or a purchase
        // still pending, goes to fail.
        Purchase purchase = billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK ? findOwned(purchases) : null;
        if (purchase != null) {
            acknowledge(purchase);
            mListener.onPurchaseSuccess();
        } else {
            fail(false, billingResult);
        }
    }

    private void connect(final boolean restore, final Runnable onReady) {
        // A ready client skips setup, so repeated purchases and restores share one connection.
        if (mBillingClient.isReady()) {
            onReady.run();
            return;
        }
        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    onReady.run();
                } else {
                    // Setup errors go to the listener method of the path that asked, purchase or
                    // restore.
                    fail(restore, billingResult);
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                // 次の購入・復元で再接続する
            }
        });
    }

    private Purchase findOwned(List<Purchase> purchases) {
        if (purchases != null) {
            for (Purchase purchase : purchases) {
                // The first purchase holding mSku in the PURCHASED state wins; others are not
                // looked at.
                if (purchase.getProducts().contains(mSku) && purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                    return purchase;
                }
            }
        }
        return null;
    }

    private void acknowledge(Purchase purchase) {
        // Purchases already acknowledged are skipped, and the result of acknowledging is not
        // checked.
        if (!purchase.isAcknowledged()) {
            mBillingClient.acknowledgePurchase(AcknowledgePurchaseParams.newBuilder()
                    .setPurchaseToken(purchase.getPurchaseToken()).build(), billingResult -> { });
        }
    }

    /** A store that can't be used, or a cancel, has its own message; other errors pass on the library's. */
    private void fail(boolean restore, BillingResult billingResult) {
        // Example: USER_CANCELED during a purchase calls onPurchaseFailed with pbl_error_canceled;
        // ITEM_ALREADY_OWNED matches no case, so the library's debug message is passed instead.
        int code = billingResult.getResponseCode();
        int messageRes = 0;
        if (code == BillingClient.BillingResponseCode.BILLING_UNAVAILABLE
                || code == BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE) {
            messageRes = R.string.pbl_error_unavailable;
        } else if (code == BillingClient.BillingResponseCode.USER_CANCELED) {
            messageRes = R.string.pbl_error_canceled;
        }
        // 0 means no message of the app's own matched the code.
        if (messageRes != 0) {
            if (restore) {
                mListener.onRestoreFailed(messageRes);
            } else {
                mListener.onPurchaseFailed(messageRes);
            }
        } else if (restore) {
            mListener.onRestoreFailed(billingResult.getDebugMessage());
        } else {
            mListener.onPurchaseFailed(billingResult.getDebugMessage());
        }
    }
}
