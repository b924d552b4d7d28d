/*
 * Lets one listener class serve three header buttons, each instance fixed to an action by which.
 * Any other value makes a click do nothing.
 */
package listeners;

import android.view.View;

import code.devil.gifhomewidget.HelpActivity;

/**
 * The help screen's header buttons: 0 buy_app, 1 back, 2 menu.
 */
public class HelpClickListener implements View.OnClickListener {
    public final HelpActivity activity;
    public final int which;

    public HelpClickListener(final HelpActivity activity, final int which) {
        this.activity = activity;
        this.which = which;
    }

    @Override
    public void onClick(View view) {
        if (which == 0) {
            // The purchase flow runs on the help screen's shared billing client.
            activity.billingClient.launchPurchaseFlow(activity);
        } else if (which == 1) {
            activity.finish();
        } else if (which == 2) {
            activity.showPopup(view);
        }
    }
}
