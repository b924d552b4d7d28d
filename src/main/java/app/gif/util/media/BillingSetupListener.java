/*
 * Starts a purchase once the billing connection finishes setting up, using the activity it was
 * given when the buy click arrived early. A disconnect does nothing.
 */
package app.gif.util.media;

import android.app.Activity;

import billing.BillingConnection;
import billing.BillingOutcome;
import billing.ConnectionListener;

/**
 * Used when billing was not ready at a buy click: starts the purchase flow once setup succeeds.
 */
public class BillingSetupListener implements ConnectionListener {
    public final BillingConnection billingClient;
    public final Activity activity;

    public BillingSetupListener(final BillingConnection billingClient, final Activity activity) {
        this.billingClient = billingClient;
        this.activity = activity;
    }

    @Override
    public void onBillingServiceDisconnected() {
    }

    @Override
    public void onBillingSetupFinished(BillingOutcome billingResult) {
        // Only a zero response code launches the flow; any other outcome leaves the earlier click
        // with no effect.
        if (billingResult.responseCode == 0) {
            billingClient.launchPurchaseFlow(activity);
        }
    }
}
