package com.valbelia.sp.classesArtist;

/**
 * Results of {@link BillingRepository}. They may arrive on any thread.
 */
public interface BillingRepositoryListener {
    void onPurchaseSuccess();

    void onPurchaseFailed(int errorMessageRes);

    void onPurchaseFailed(String errorMessage);

    void onRestoreSuccess();

    void onRestoreFailed(int errorMessageRes);

    void onRestoreFailed(String errorMessage);
}
