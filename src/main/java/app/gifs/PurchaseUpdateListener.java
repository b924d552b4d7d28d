package app.gifs;

import app.media.PrefsHelper;

import code.devil.gifhomewidget.MainActivity;

import com.android.billingclient.api.Purchase;

import java.util.List;

public class PurchaseUpdateListener implements d.a.a.a.h {
    public final MainActivity activity;

    public PurchaseUpdateListener(final MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void a(final d.a.a.a.g_2 billingResult, final List<Purchase> purchases) {
        // Purchases are examined only when billingResult.a is 0 and the list is non-null;
        // otherwise ads are shown and the stored value is reset.
        if (billingResult.a == 0 && purchases != null) {
            // An empty list shows ads, and the loop below then does nothing.
            if (purchases.size() == 0) {
                this.activity.showAds();
            }
            for (final Purchase purchase : purchases) {
                MainActivity activity = this.activity;
                // Purchases with any other id are skipped and change nothing.
                if (purchase.a().equals("code.devil.gifhomewidget")) {
                    if (purchase.b() == 1) {
                        activity.removeAds();
                        // Acknowledge the purchase if that has not happened yet
                        if (!purchase.d()) {
                            String token = purchase.c();
                            if (token == null) {
                                // Throws rather than sending acknowledge params without a token.
                                throw new IllegalArgumentException("Purchase token must be set");
                            }
                            d.a.a.a.a_2 params = new d.a.a.a.a_2();
                            params.a = token;
                            // The activity is passed as the callback for the result.
                            activity.billingClient.a(params, activity);
                        }
                        // Skips the show-ads-and-reset path below for this purchase.
                        continue;
                    }
                    purchase.b();
                    activity.showAds();
                    PrefsHelper.resetValue(activity, b.g.b.b_2.G(activity));
                }
            }
        } else {
            this.activity.showAds();
            PrefsHelper.resetValue(activity, b.g.b.b_2.G(activity));
        }
    }

}
