/*
 * Routes both ends of an interstitial, a dismissal or a failed show, into one path. That path
 * drops the ad from the configure screen and runs its handleNavigation.
 */
package code.devil.gifhomewidget.ads;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.FullScreenContentCallback;

import code.devil.gifhomewidget.widget.GifhomewidgetConfigureActivity;

/**
 * Once the interstitial is gone, whether dismissed or never shown, the screen drops it and goes on
 * to the destination kept in pendingNavigation.
 */
public class InterstitialCallback extends FullScreenContentCallback {
    public final GifhomewidgetConfigureActivity activity;

    public InterstitialCallback(final GifhomewidgetConfigureActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onAdDismissedFullScreenContent() {
        continueNavigation();
    }

    @Override
    public void onAdFailedToShowFullScreenContent(AdError adError) {
        continueNavigation();
    }

    public void continueNavigation() {
        // The ad is cleared before navigating, because an interstitial is shown only once.
        activity.interstitialAd = null;
        activity.handleNavigation();
    }
}
