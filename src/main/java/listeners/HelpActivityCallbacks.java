/*
 * Ties the help screen to its billing connection and popup menu. Once setup finishes, the
 * activity's shared client queries in-app purchases, and a new PurchaseUpdateListener handles the
 * answer each time.
 */
package listeners;

import android.view.MenuItem;

import androidx.appcompat.widget.PopupMenu;

import app.gifs.PurchaseUpdateListener;

import billing.BillingOutcome;
import billing.ConnectionListener;

import code.devil.gifhomewidget.HelpActivity;

/**
 * Queries the in-app purchases once billing is set up, and answers the popup menu's items.
 */
public class HelpActivityCallbacks implements ConnectionListener, PopupMenu.OnMenuItemClickListener {
    public final HelpActivity activity;

    public HelpActivityCallbacks(final HelpActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onBillingServiceDisconnected() {
    }

    @Override
    public void onBillingSetupFinished(BillingOutcome billingResult) {
        activity.billingClient.queryPurchases("inapp", new PurchaseUpdateListener(activity));
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // Popup items reach the activity's options handler, so both menus share one switch and one
        // return value.
        return activity.onOptionsItemSelected(item);
    }
}
