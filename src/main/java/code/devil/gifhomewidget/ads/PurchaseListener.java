/*
 * A thin adapter that lets the configure screen receive purchase updates without implementing the
 * callback interface itself. Both arguments are passed on unchanged.
 */
package code.devil.gifhomewidget.ads;

import billing.BillingOutcome;
import billing.PurchasesUpdatedCallback;

import code.devil.gifhomewidget.widget.GifhomewidgetConfigureActivity;

import com.android.billingclient.api.Purchase;

import java.util.List;

/**
 * Hands the configure screen's purchase query answer to its purchase handler.
 */
public class PurchaseListener implements PurchasesUpdatedCallback {
    public final GifhomewidgetConfigureActivity activity;

    public PurchaseListener(final GifhomewidgetConfigureActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onPurchasesUpdated(BillingOutcome billingResult, List<Purchase> purchases) {
        activity.onPurchasesUpdated(billingResult, purchases);
    }
}
