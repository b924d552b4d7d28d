/*
 * Applies billing results to the help screen. A successful result with no purchases shows the
 * purchase offer. For purchases of this app's package, a purchased one marks the app as purchased
 * and is acknowledged if needed, while any other state shows the offer and clears the stored
 * purchase key. A failed result, or a null list, also shows the offer and clears the key.
 */
package app.gifs;

import app.media.PrefsHelper;

import billing.AcknowledgeParams;
import billing.BillingOutcome;
import billing.PurchasesUpdatedCallback;

import code.devil.gifhomewidget.HelpActivity;

import com.android.billingclient.api.Purchase;

import java.util.List;

public class PurchaseUpdateListener implements PurchasesUpdatedCallback {
    public final HelpActivity activity;

    public PurchaseUpdateListener(final HelpActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onPurchasesUpdated(final BillingOutcome billingResult, final List<Purchase> purchases) {
        // Purchases are examined only when billingResult.responseCode is 0 and the list is non-null;
        // otherwise ads are shown and the stored value is reset.
        if (billingResult.responseCode == 0 && purchases != null) {
            // An empty list shows the offer but, unlike the other paths, leaves the stored key as
            // it is.
            if (purchases.size() == 0) {
                this.activity.showPurchaseOffer();
            }
            for (final Purchase purchase : purchases) {
                HelpActivity activity = this.activity;
                // Purchases whose package name differs are skipped without any effect.
                if (purchase.getPackageName().equals("code.devil.gifhomewidget")) {
                    if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                        activity.markAsPurchased();
                        // Acknowledge the purchase if that has not happened yet
                        if (!purchase.isAcknowledged()) {
                            String token = purchase.getPurchaseToken();
                            // A purchased, unacknowledged entry without a token aborts the whole
                            // callback with an exception, so later entries are not processed.
                            if (token == null) {
                                throw new IllegalArgumentException("Purchase token must be set");
                            }
                            AcknowledgeParams params = new AcknowledgeParams();
                            params.purchaseToken = token;
                            // The activity is passed as the callback that receives the
                            // acknowledgement result.
                            activity.billingClient.acknowledgePurchase(params, activity);
                        }
                        // Skipping ahead keeps a purchased entry from reaching the offer-and-clear
                        // steps below. A later non-purchased entry for the same package can still
                        // clear the key after it was marked.
                        continue;
                    }
                    purchase.getPurchaseState();
                    // Reached for every state other than PURCHASED, such as pending.
                    activity.showPurchaseOffer();
                    PrefsHelper.clearKey(activity, PrefsHelper.getPurchaseKey(activity));
                }
            }
        } else {
            this.activity.showPurchaseOffer();
            PrefsHelper.clearKey(activity, PrefsHelper.getPurchaseKey(activity));
        }
    }

}
