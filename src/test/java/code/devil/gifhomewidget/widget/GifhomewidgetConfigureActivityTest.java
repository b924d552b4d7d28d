package code.devil.gifhomewidget.widget;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.ImageView;

import app.media.PrefsHelper;

import billing.BillingConnection;

import code.devil.gifhomewidget.R;
import code.devil.gifhomewidget.TenorActivity;
import code.devil.gifhomewidget.services.GifhomeWidgetService;

import com.android.billingclient.api.Purchase;
import com.bumptech.glide.load.resource.gif.GifDrawable;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class GifhomewidgetConfigureActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void clearPurchases() {
        BillingConnection.clearPurchases();
    }

    private GifhomewidgetConfigureActivity start(Intent intent) {
        GifhomewidgetConfigureActivity activity = Robolectric.buildActivity(GifhomewidgetConfigureActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /**
     * The GIF Glide puts into the preview once its background load is done.
     */
    static GifDrawable awaitPreview(GifhomewidgetConfigureActivity activity) throws InterruptedException {
        ImageView preview = activity.findViewById(R.id.image_preview);
        for (int i = 0; i < 250 && !(preview.getDrawable() instanceof GifDrawable); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        return (GifDrawable) preview.getDrawable();
    }

    private GifhomewidgetConfigureActivity startFor(int widgetId) {
        return start(new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId));
    }

    @Test
    public void widgetIdExtraShowsTheMascot() throws Exception {
        GifhomewidgetConfigureActivity activity = startFor(7);
        assertEquals(7, activity.widgetId);
        assertNull(activity.imageBytes);
        assertFalse(activity.isFinishing());
        assertEquals(1, awaitPreview(activity).getFrameCount());
        Intent stop = shadowOf(app).getNextStartedService();
        assertEquals("24", stop.getAction());
        assertEquals(7, stop.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
    }

    @Test
    public void clickedActionShowsTheStoredGif() throws Exception {
        byte[] gif = {'G', 'I', 'F', '8', '9', 'a', 1, 2, 3};
        try (FileOutputStream out = new FileOutputStream(new File(app.getFilesDir(), "gifhomeimage-widget-12.gif"))) {
            out.write(gif);
        }
        GifhomewidgetConfigureActivity activity = start(new Intent("code.devil.gifhomewidget.CLICKED_12"));
        assertEquals(12, activity.widgetId);
        assertArrayEquals(gif, activity.imageBytes);
    }

    @Test
    public void noWidgetIdFinishes() {
        assertTrue(start(new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)).isFinishing());
    }

    @Test
    public void emailRateAndShare() {
        GifhomewidgetConfigureActivity activity = startFor(3);
        int[] buttons = {R.id.email, R.id.rate, R.id.share_app};
        String[] actions = {Intent.ACTION_SENDTO, Intent.ACTION_VIEW, Intent.ACTION_SEND};
        for (int i = 0; i < buttons.length; i++) {
            activity.findViewById(buttons[i]).performClick();
            assertEquals(actions[i], shadowOf(activity).getNextStartedActivity().getAction());
        }
    }

    @Test
    public void firstBackWarnsSecondCloses() {
        GifhomewidgetConfigureActivity activity = startFor(3);
        shadowOf(app).clearStartedServices();
        activity.onBackPressed();
        assertEquals("Press back again to exit", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        assertEquals(GifhomeWidgetService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void interstitialIsShownThenNavigationGoesOn() {
        GifhomewidgetConfigureActivity activity = startFor(4);
        assertEquals(View.GONE, activity.findViewById(R.id.loadingScreen).getVisibility());
        assertTrue(activity.interstitialAd != null);
        activity.findViewById(R.id.tenor_button).performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());
        ShadowLooper.idleMainLooper();
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(TenorActivity.class.getName(), picker.getComponent().getClassName());
        assertEquals("code.devil.gifhomewidget.CLICKED_4", picker.getAction());
    }

    @Test
    public void offlineTheFailedInterstitialLetsNavigationGoOn() {
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        GifhomewidgetConfigureActivity activity = startFor(4);
        assertNull(activity.interstitialAd);
        activity.findViewById(R.id.tenor_button).performClick();
        ShadowLooper.idleMainLooper();
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(TenorActivity.class.getName(), picker.getComponent().getClassName());
    }

    @Test
    public void galleryPickReachesAGalleryApp() throws Exception {
        ComponentName gallery = new ComponentName("gallery.app", "gallery.app.Pick");
        IntentFilter filter = new IntentFilter(Intent.ACTION_GET_CONTENT);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("image/*");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(gallery);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(gallery, filter);
        GifhomewidgetConfigureActivity activity = startFor(4);
        activity.findViewById(R.id.gallery_button).performClick();
        ShadowLooper.idleMainLooper();
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        Intent pick = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(gallery, app.getPackageManager().queryIntentActivities(pick, 0).get(0).activityInfo.getComponentName());
    }

    @Test
    public void paidPurchaseRemovesAdsAndIsAcknowledged() {
        Purchase purchase = new Purchase("code.devil.gifhomewidget", Purchase.PurchaseState.PURCHASED, "token");
        BillingConnection.placePurchase(purchase);
        GifhomewidgetConfigureActivity activity = startFor(3);
        assertEquals(View.GONE, activity.findViewById(R.id.buy_app).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.adViewTop).getVisibility());
        assertEquals("76", PrefsHelper.getPref(app, PrefsHelper.getPurchaseKey(app)));
        assertTrue(purchase.isAcknowledged());
    }
}
