/*
 * Tests HelpActivity under Robolectric: the launcher entry, the tab switching with its background
 * colours, the back button, the overflow menu's three intents, and the purchase offer. Billing
 * goes through BillingConnection's static purchase store. Tests fill it with placePurchase before
 * starting the activity, and it is cleared after every test so a purchase never leaks into the
 * next one. The start helper idles the main looper after setup so work the activity posts while
 * starting has run before anything is asserted.
 */
package code.devil.gifhomewidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;

import app.media.PrefsHelper;

import billing.BillingConnection;

import com.android.billingclient.api.Purchase;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class HelpActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void clearPurchases() {
        BillingConnection.clearPurchases();
    }

    private HelpActivity start() {
        HelpActivity activity = Robolectric.buildActivity(HelpActivity.class).setup().get();
        // Idling here lets any posted startup work finish, including the purchase check that
        // assertOffered depends on.
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /**
     * When the app is offered for sale, both the buy button and the ad view are visible and
     * nothing is stored under the purchase key. When it is paid, both views are GONE and the
     * stored value is "76".
     */
    private void assertOffered(HelpActivity activity, boolean offered) {
        int visibility = offered ? View.VISIBLE : View.GONE;
        assertEquals(visibility, activity.findViewById(R.id.buy_app).getVisibility());
        assertEquals(visibility, activity.findViewById(R.id.adHelpView).getVisibility());
        assertEquals(offered ? null : "76", PrefsHelper.getPref(app, PrefsHelper.getPurchaseKey(app)));
    }

    @Test
    public void launcherEntryOpensHowTo() throws Exception {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The launcher intent's component is resolved to a class, and the cast on the next line
        // makes the test fail unless that class is HelpActivity.
        Class<? extends Activity> type = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        HelpActivity activity = (HelpActivity) Robolectric.buildActivity(type, launch).setup().get();
        assertEquals(View.VISIBLE, activity.helpInformation.getVisibility());
        assertEquals(View.INVISIBLE, activity.tenorHelpView.getVisibility());
    }

    @Test
    public void tabsSwapViewsAndColours() {
        HelpActivity activity = start();
        // The selected tab has a gray background and the other tab a white one.
        assertEquals(Color.GRAY, ((ColorDrawable) activity.navBarHowTo.getBackground()).getColor());
        activity.navBarTenor.performClick();
        assertEquals(View.INVISIBLE, activity.helpInformation.getVisibility());
        assertEquals(View.VISIBLE, activity.tenorHelpView.getVisibility());
        assertEquals(Color.GRAY, ((ColorDrawable) activity.navBarTenor.getBackground()).getColor());
        assertEquals(Color.WHITE, ((ColorDrawable) activity.navBarHowTo.getBackground()).getColor());
        activity.navBarHowTo.performClick();
        assertEquals(View.VISIBLE, activity.helpInformation.getVisibility());
        assertEquals(View.INVISIBLE, activity.tenorHelpView.getVisibility());
        assertEquals(Color.GRAY, ((ColorDrawable) activity.navBarHowTo.getBackground()).getColor());
    }

    @Test
    public void backClosesTheScreen() {
        HelpActivity activity = start();
        activity.findViewById(R.id.back).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void menuItemsShareRateAndMail() {
        HelpActivity activity = start();
        String[] actions = {Intent.ACTION_SEND, Intent.ACTION_VIEW, Intent.ACTION_SENDTO};
        // The menu is reopened on every pass, and item index 0, 1 and 2 must start ACTION_SEND,
        // ACTION_VIEW and ACTION_SENDTO respectively.
        for (int item = 0; item < actions.length; item++) {
            activity.findViewById(R.id.menu).performClick();
            ShadowLooper.idleMainLooper();
            PopupWindow popup = shadowOf(app).getLatestPopupWindow();
            ListView list = (ListView) popup.getContentView().findViewById(android.R.id.list);
            // The popup's content is either a layout holding the list under android.R.id.list or
            // the ListView itself, so both cases are handled.
            list = list != null ? list : (ListView) popup.getContentView();
            list.performItemClick(null, item, item);
            assertEquals(actions[item], shadowOf(activity).getNextStartedActivity().getAction());
        }
    }

    @Test
    public void unpaidKeepsTheOfferAndAds() {
        HelpActivity activity = start();
        assertOffered(activity, true);
        // With no purchase placed, tapping buy must leave the offer and the ads in place.
        activity.findViewById(R.id.buy_app).performClick();
        ShadowLooper.idleMainLooper();
        assertOffered(activity, true);
    }

    @Test
    public void paidPurchaseRemovesOfferAndIsAcknowledged() {
        Purchase purchase = new Purchase("code.devil.gifhomewidget", Purchase.PurchaseState.PURCHASED, "token");
        // The purchase is placed before start so the activity finds it on its first query.
        BillingConnection.placePurchase(purchase);
        HelpActivity activity = start();
        assertOffered(activity, false);
        // The activity must also acknowledge a purchase that is already paid.
        assertTrue(purchase.isAcknowledged());
    }
}
