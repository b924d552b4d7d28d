/*
 * Lets the user pick or replace the GIF shown by one widget instance, and shows ads unless a
 * purchase is recorded. onCreate resolves the widget id from the launch extras or a "CLICKED_"
 * action, starts the widget service, and previews the widget's current image bytes. Each source
 * button sets pendingNavigation and calls handleNavigation, which shows a loaded interstitial
 * first or launches a picker. Picker results arrive in onActivityResult, a background task turns
 * them into bytes, and onBytesResult stores them in imageBytes and refreshes the preview.
 * onConfirmClicked writes imageBytes to the widget's file, refreshes widgets and finishes with
 * RESULT_OK. Ad state lives in adsRemoved and a stored preference, switched by showAds and
 * markAdsRemoved.
 */
package code.devil.gifhomewidget.widget;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import code.devil.gifhomewidget.ads.InterstitialCallback;
import code.devil.gifhomewidget.ads.PurchaseListener;
import app.gif.util.media.BillingSetupListener;
import app.media.BytesDownloadTask;
import app.media.Callback;
import app.media.ImageProcessTask;
import app.media.PrefsHelper;

import androidx.appcompat.app.AppCompatActivity;

import billing.AcknowledgeCallback;
import billing.AcknowledgeParams;
import billing.BillingConnection;
import billing.BillingOutcome;
import billing.ConnectionListener;
import billing.PendingPurchaseSettings;
import billing.PurchasesUpdatedCallback;

import code.devil.gifhomewidget.GiphyActivity;
import code.devil.gifhomewidget.R;
import code.devil.gifhomewidget.TenorActivity;
import code.devil.gifhomewidget.services.GifhomeWidgetService;

import com.android.billingclient.api.Purchase;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import org.json.JSONObject;

/**
 * The configuration screen for the {@link Gifhomewidget Gifhomewidget} AppWidget.
 */

public class GifhomewidgetConfigureActivity extends AppCompatActivity implements Callback, AcknowledgeCallback, PurchasesUpdatedCallback {

    /**
     * Widget instance being configured; it defaults to 0, the value of
     * AppWidgetManager.INVALID_APPWIDGET_ID, until onCreate reads it.
     */
    public int widgetId;
    public BillingConnection billingClient;
    /**
     * Static, so shared by every instance of this activity; onCreate closes it right after copying
     * it into imageBytes, and onBytesResult replaces it.
     */
    public static InputStream imageStream;
    /**
     * Bytes of the GIF being previewed; null means there is none, so the preview shows the mascot
     * and confirming writes no file.
     */
    public byte[] imageBytes;


    /**
     * True once a purchase is recorded; handleNavigation and loadInterstitialAd skip all
     * interstitial work while it is set.
     */
    public boolean adsRemoved = false;
    /**
     * Set by the first back press so that a second press leaves.
     */
    public boolean backPressedOnce;
    /**
     * Holds a loaded interstitial until it is shown; null after a failed load or when ads are
     * removed.
     */
    public InterstitialAd interstitialAd;
    /**
     * Tag of the navigation to perform, null when none is pending; handleNavigation clears it
     * after acting, except when it shows an ad and returns early.
     */
    public String pendingNavigation;

    public ConnectionListener billingListener = new ConnectionListener() {
        @Override
        public void onBillingServiceDisconnected() {
        }

        @Override
        public void onBillingSetupFinished(BillingOutcome billingResult) {

            // Purchases are queried whatever the setup outcome's code, and the results go to a
            // PurchaseListener built on this activity.
            billingClient.queryPurchases("inapp", new PurchaseListener(GifhomewidgetConfigureActivity.this));

        }
    };

    public void onConfirmClicked(View view) {
        System.out.println("Confirm clicked");
        clearPreview();
        // With no bytes the file step is skipped, but the widget is still refreshed and the result
        // confirmed.
        if (imageBytes != null) {
            InputStream in = new ByteArrayInputStream(imageBytes);
            // For widgetId 12 this is "gifhomeimage-widget-12.gif" in the app files directory;
            // FileOutputStream overwrites any earlier file for that widget.
            final File file = new File(getApplicationContext().getFilesDir(),
                    "gifhomeimage-widget-" + widgetId + ".gif");

            OutputStream out = null;
            try {
                out = new FileOutputStream(file);
                byte[] buf = new byte[1024];
                int len;
                // Copies in 1024-byte chunks until read returns -1 at the end of the array.
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
            } catch (Exception e) {
                e.printStackTrace();
                // Nothing is confirmed when the file can't be written; the preview comes back.
                Toast.makeText(this, "Could not save the GIF", Toast.LENGTH_LONG).show();
                loadImagePreview();
                return;
            } finally {
                // Ensure that the streams are closed even if there's an exception.
                try {
                    if (out != null) {
                        out.close();
                    }

                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        System.gc();
        String save = "appwidget_" + widgetId;
        // Uses the same "appwidget_<id>" key pattern that Gifhomewidget.onDeleted removes.
        PrefsHelper.putValue(this, save, null);
        PrefsHelper.refreshWidgets(this);
        final AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
        // Every instance of this provider gets its click handler re-bound, not only widgetId.
        final int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(getApplicationContext(), Gifhomewidget.class.getName()));

        for (int appWidgetId : appWidgetIds) {
            Gifhomewidget.updateWidget(this, appWidgetManager, appWidgetId);
        }


        // Returning RESULT_OK with the id confirms the widget placement to the host; onCreate set
        // RESULT_CANCELED first, so any other exit cancels it.
        Intent resultValue = new Intent();
        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        setResult(RESULT_OK, resultValue);
        // The exit tag makes handleNavigation finish at once without showing an ad.
        pendingNavigation = "gif_exit_navigation";
        handleNavigation();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Set before anything else so that a finish from any later path counts as a cancelled
        // configuration.
        setResult(RESULT_CANCELED);
        System.gc();
        setContentView(R.layout.gifhomewidget_configure);
        GifhomeWidgetService.clickLevel = 0;

        // Connecting here lets billingListener query existing purchases while the screen is still
        // being built.
        billingClient = new BillingConnection(new PendingPurchaseSettings(false), this, this);
        billingClient.connect(billingListener);
        String value = PrefsHelper.getPref(this, PrefsHelper.getPurchaseKey(this));
        // Only the exact value markAdsRemoved stores hides ads; null or any other value shows ads,
        // and showAds clears the key.
        if (value != null && value.equals("76")) {
            markAdsRemoved();
        } else {
            showAds();
        }


        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        String action = intent.getAction();
        if (extras != null) {
            widgetId = extras.getInt(
                    AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        }
        // For the action "code.devil.gifhomewidget.CLICKED_7", substring(33) skips the
        // 33-character prefix and yields widgetId 7, overriding any id from the extras; this is
        // the same form handleNavigation puts on the Tenor and Giphy intents.
        if (action.startsWith("code.devil.gifhomewidget.CLICKED_")) {
            widgetId = Integer.parseInt(action.substring(33));
        }
        // Leaves before any button is wired or the service started.
        if (widgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish();
            return;
        }


        findViewById(R.id.buy_app).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When billingClient.isReady() is false, setup is run again through BillingSetupListener
                // instead of buying directly.
                if (billingClient.isReady())
                    billingClient.launchPurchaseFlow(GifhomewidgetConfigureActivity.this);
                else {
                    BillingSetupListener listener = new BillingSetupListener(billingClient, GifhomewidgetConfigureActivity.this);
                    billingClient.connect(listener);
                }
            }
        });

        findViewById(R.id.gallery_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pendingNavigation = "gallery_navigation";
                handleNavigation();
            }
        });

        findViewById(R.id.create_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pendingNavigation = "create_gif_navigation";
                handleNavigation();
            }
        });

        findViewById(R.id.tenor_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pendingNavigation = "tenor_navigation";
                handleNavigation();

            }
        });
        findViewById(R.id.giffy_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pendingNavigation = "giphy_navigation";
                handleNavigation();
            }
        });


        findViewById(R.id.email).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PrefsHelper.sendEmail(GifhomewidgetConfigureActivity.this);
            }
        });

        findViewById(R.id.rate).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PrefsHelper.rateApp(GifhomewidgetConfigureActivity.this);
            }
        });

        findViewById(R.id.share_app).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(PrefsHelper.shareIntent());
            }
        });

        // Starts the widget service with action "24" and this widget's id each time the screen
        // opens.
        Intent intent2 = new Intent(getApplicationContext(), GifhomeWidgetService.class);
        intent2.setAction("24");
        intent2.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        getApplicationContext().startService(intent2);
        // The stream is read fully into imageBytes so it can be closed right away; the preview
        // then works from the bytes alone.
        GifhomewidgetConfigureActivity.imageStream = PrefsHelper.openWidgetImage(getApplicationContext(), widgetId);
        if (GifhomewidgetConfigureActivity.imageStream != null)
            imageBytes = PrefsHelper.readBytes(imageStream);
        try {
            if (imageStream != null)
                imageStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        loadImagePreview();

    }

    @Override
    public void onDestroy() {

        System.gc();
        // Releases the billing connection before the activity is torn down.
        billingClient.disconnect();
        super.onDestroy();
    }

    /**
     * With ads removed, nothing is loaded and navigation continues immediately. On a load failure
     * the loading screen is hidden and a pending navigation continues, so the user is never held on
     * the ad.
     * A successful load is only stored and is shown on the next handleNavigation.
     */
    public void loadInterstitialAd() {


        if (adsRemoved) {
            interstitialAd = null;
            handleNavigation();
            return;
        }

        AdRequest.Builder builder = new AdRequest.Builder();
        AdRequest adRequest = builder.build();
        // The interstitial unit id comes from a string resource.
        InterstitialAd.load(this, getString(R.string.ad_config_interstitial_middle_id), adRequest, new InterstitialAdLoadCallback() {
            @Override
            public void onAdFailedToLoad(LoadAdError adError) {
                interstitialAd = null;
                GifhomewidgetConfigureActivity.this.findViewById(R.id.loadingScreen).setVisibility(View.GONE);
                String error =
                        String.format(
                                "domain: %s, code: %d, message: %s",
                                adError.getDomain(), adError.getCode(), adError.getMessage());
                System.out.println(error);
                // When handleNavigation started this load it has already cleared
                // pendingNavigation, so navigation resumes here only if a tag is still pending.
                if (pendingNavigation != null)
                    handleNavigation();
            }

            @Override
            public void onAdLoaded(InterstitialAd loadedAd) {
                interstitialAd = loadedAd;
                GifhomewidgetConfigureActivity.this.findViewById(R.id.loadingScreen).setVisibility(View.GONE);
                System.out.println("onAdLoaded");
                // Full-screen events for this ad are handled by an InterstitialCallback built on
                // this activity.
                loadedAd.setFullScreenContentCallback(new InterstitialCallback(GifhomewidgetConfigureActivity.this));
            }
        });
    }

    public final void showAds() {
        adsRemoved = false;
        MobileAds.initialize(this);
        // Clearing the stored marker keeps it in step with ads being shown, so the next onCreate
        // also shows ads.
        PrefsHelper.clearKey(this, PrefsHelper.getPurchaseKey(this));
        loadInterstitialAd();
        AdView adViewTop = (AdView) findViewById(R.id.adViewTop);
        adViewTop.setVisibility(View.VISIBLE);
        AdView adViewMiddle = (AdView) findViewById(R.id.adViewMiddle);
        adViewMiddle.setVisibility(View.VISIBLE);

        AdRequest.Builder builder = new AdRequest.Builder();
        AdRequest adRequest = builder.build();
        findViewById(R.id.buy_app).setVisibility(View.VISIBLE);
        // One request object is reused for both banners.
        adViewTop.loadAd(adRequest);
        adViewMiddle.loadAd(adRequest);
        View viewTop = findViewById(R.id.app_header_bar);
        viewTop.invalidate();
    }

    public final void markAdsRemoved() {

        adsRemoved = true;
        findViewById(R.id.loadingScreen).setVisibility(View.GONE);
        findViewById(R.id.buy_app).setVisibility(View.GONE);
        findViewById(R.id.adViewTop).setVisibility(View.GONE);
        findViewById(R.id.adViewMiddle).setVisibility(View.GONE);
        // The stored marker is read in onCreate, so later launches hide ads before billing
        // replies.
        PrefsHelper.putValue(this, PrefsHelper.getPurchaseKey(this), "76");
    }

    /**
     * An empty purchase list restores ads. Only the product id "code.devil.gifhomewidget" is
     * considered. Unacknowledged purchases are acknowledged with their token, and the outcome
     * arrives in onBillingSetupFinished().
     */
    @Override
    public void onPurchasesUpdated(BillingOutcome billingResult, List<Purchase> purchases) {
        // Only response code 0 with a non-null list is handled; any other result leaves the ad
        // state unchanged.
        if (billingResult.responseCode == 0 && purchases != null) {
            // An empty purchase list means nothing is owned, so ads are shown again.
            if (1 > purchases.size()) {
                showAds();
            }
            for (Purchase purchase : purchases) {

                // Purchases whose package name differs are ignored.
                if (purchase.getPackageName().equals("code.devil.gifhomewidget")) {
                    // state 1 means purchased
                    if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                        Toast.makeText(this, "Thank you, Kindly restart the app to apply changes!", Toast.LENGTH_LONG).show();
                        markAdsRemoved();
                        if (!purchase.isAcknowledged()) {
                            // Acknowledge the purchase.
                            String purchaseToken = purchase.getPurchaseToken();
                            // A missing token throws instead of acknowledging.
                            if (purchaseToken == null) {
                                throw new IllegalArgumentException("Purchase token must be set");
                            }
                            AcknowledgeParams params = new AcknowledgeParams();
                            params.purchaseToken = purchaseToken;
                            billingClient.acknowledgePurchase(params, this);

                        }

                    } else {
                        // Any state other than purchased shows ads and removes the marker.
                        showAds();
                        PrefsHelper.clearKey(this, PrefsHelper.getPurchaseKey(this));
                    }
                }
            }
        }
    }

    @Override
    public void onJsonResult(JSONObject result) {

    }

    @Override
    public void onBillingSetupFinished(BillingOutcome billingResult) {
    }

    public final void handleNavigation() {
        // Callers must set pendingNavigation first, because it is dereferenced here without a null
        // check.
        if (pendingNavigation.equals("gif_exit_navigation")) {
            finish();

        } else {

            // When an ad is ready, it is shown and the method returns with the tag still pending,
            // so the chosen navigation is not performed here.
            if (!adsRemoved && interstitialAd != null) {

                interstitialAd.show(this);
                return;

            } else {
                // Otherwise a new ad load starts for the next navigation while this one proceeds
                // immediately; the preview is cleared because a picker is about to open.
                if (!adsRemoved)
                    loadInterstitialAd();
                clearPreview();

                if (pendingNavigation.equals("gallery_navigation")) {
                    String[] mimetypes = {"image/gif"};
// Choose image(s) from an album

                    Intent intent2 = new Intent(Intent.ACTION_GET_CONTENT);
                    intent2.setType("image/gif");
                    intent2.putExtra(Intent.EXTRA_MIME_TYPES, mimetypes);
                    intent2.setAction(Intent.ACTION_GET_CONTENT);
                    // Request code 1 marks a single picked GIF in onActivityResult.
                    startActivityForResult(Intent.createChooser(intent2, "Choose a Gif"), 1);

                } else if (pendingNavigation.equals("create_gif_navigation")) {
                    Intent intent3 = new Intent();
                    String[] mimeTypes = {"image/jpeg", "image/png"};
                    intent3.setType("image/jpeg, image/png");
                    // Request code 2 allows several JPEG or PNG images, which the processing task
                    // combines.
                    intent3.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                    intent3.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
                    intent3.setAction(Intent.ACTION_GET_CONTENT);
                    startActivityForResult(Intent.createChooser(intent3, "Select Picture"), 2);

                } else if (pendingNavigation.equals("tenor_navigation")) {
                    Intent intent3 = new Intent(getApplicationContext(), TenorActivity.class);
                    intent3.setAction("code.devil.gifhomewidget.CLICKED_" + widgetId);
                    // Tenor and Giphy both use request code 3, and the action carries the widget
                    // id in the form onCreate parses.
                    startActivityForResult(intent3, 3);

                } else if (pendingNavigation.equals("giphy_navigation")) {
                    Intent intent3 = new Intent(getApplicationContext(), GiphyActivity.class);
                    intent3.setAction("code.devil.gifhomewidget.CLICKED_" + widgetId);
                    startActivityForResult(intent3, 3);
                }
            }
        }
        // Clearing the tag here means a later ad-load failure does not repeat this navigation.
        pendingNavigation = null;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode,
                                 final Intent intent) {

        if (RESULT_OK == resultCode) {
            // Codes 1 and 2 share ImageProcessTask, which receives the request code to tell them
            // apart, and its bytes come back through onBytesResult.
            if (1 == requestCode || 2 == requestCode) {
                // Without clip data only one image was returned; the user is warned, but
                // processing still runs.
                if (2 == requestCode && intent.getClipData() == null) {

                    Toast.makeText(this, "Choose minimum two images", Toast.LENGTH_SHORT).show();
                }
                // The progress bar is switched on here and switched off again in onBytesResult.
                toggleProgressBar();

                ImageProcessTask imageProcessTask = new ImageProcessTask(getApplicationContext(), intent, requestCode);
                imageProcessTask.listener = this;
                imageProcessTask.execute("start");
                return;
            } else if (3 == requestCode) {
                toggleProgressBar();
                // Request code 3 covers both Tenor and Giphy; the picked image is read from the
                // "TENOR_IMAGE_PICK" extra and downloaded to bytes.
                String tenorImage = intent.getStringExtra("TENOR_IMAGE_PICK");
                BytesDownloadTask bytesDownloadTask = new BytesDownloadTask();
                bytesDownloadTask.listener = this;
                bytesDownloadTask.execute(tenorImage);
                return;

            }
        } else {
            // handleNavigation cleared the preview before the picker opened, so a cancelled pick
            // reloads the previous bytes.
            loadImagePreview();
        }

        // Unrecognised OK codes and every non-OK result reach the superclass; the handled codes
        // return early.
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {

        // The first press only warns; any later press refreshes widgets and leaves, even without a
        // confirm.
        if (backPressedOnce) {
            PrefsHelper.refreshWidgets(this);
            super.onBackPressed();
        } else {
            Toast.makeText(this, "Press back again to exit", Toast.LENGTH_SHORT).show();
            backPressedOnce = true;
        }

    }

    public final void loadImagePreview() {
        ImageView imageview = (ImageView) findViewById(R.id.image_preview);
        clearPreview();

        // Without bytes, the bundled mascot animation is shown instead.
        if (imageBytes == null) {
            Glide.with(this).asGif().load(R.drawable.mascot).diskCacheStrategy(DiskCacheStrategy.ALL).into(imageview);
        } else {
            Glide.with(this).asGif().load(imageBytes).diskCacheStrategy(DiskCacheStrategy.ALL).into(imageview);
        }
    }

    @Override
    public void onBytesResult(byte[] nativeBytes) {

        // A null result keeps the previous image, but the progress bar is still switched off and
        // the preview reloaded.
        if (nativeBytes != null) {
            imageStream = new ByteArrayInputStream(nativeBytes);
            imageBytes = nativeBytes;
        }
        toggleProgressBar();
        loadImagePreview();
    }

    public final void toggleProgressBar() {
        ProgressBar progressBar = (ProgressBar) findViewById(R.id.progressBar);
        // VISIBLE becomes INVISIBLE; INVISIBLE or GONE becomes VISIBLE, so calls must come in
        // pairs to end hidden.
        int visibility = progressBar.getVisibility() == View.VISIBLE ? View.INVISIBLE : View.VISIBLE;
        progressBar.setVisibility(visibility);
    }

    public final void clearPreview() {
        ImageView imageView = (ImageView) findViewById(R.id.image_preview);
        // The preview is blanked first, and any animatable drawable left in the view is stopped.
        imageView.setImageResource(android.R.color.transparent);
        Drawable drawable = imageView.getDrawable();
        if (drawable instanceof Animatable) {
            ((Animatable) drawable).stop();
        }
    }
}
