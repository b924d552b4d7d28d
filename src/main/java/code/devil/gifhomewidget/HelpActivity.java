/*
 * Shows the help screen for the widget app and manages its one-time in-app purchase. onCreate
 * opens a BillingConnection, then sets the buy button and ad banner from a marker string saved in
 * preferences under the key from PrefsHelper.getPurchaseKey. Billing updates arrive in
 * onPurchasesUpdated, which rewrites that marker through markAsPurchased or clears it, so the next
 * launch starts in the matching state. Two navigation bars switch between the help scroll views,
 * and a popup menu offers share, rate and mail.
 */
package code.devil.gifhomewidget;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;

import app.gifs.FirstTabClickListener;
import app.gifs.SecondTabClickListener;
import app.media.PrefsHelper;

import billing.AcknowledgeCallback;
import billing.AcknowledgeParams;
import billing.BillingConnection;
import billing.BillingOutcome;
import billing.PendingPurchaseSettings;
import billing.PurchasesUpdatedCallback;

import com.android.billingclient.api.Purchase;
import com.google.android.gms.ads.MobileAds;
import com.inmobi.ads.InMobiBanner;

import listeners.HelpActivityCallbacks;
import listeners.HelpClickListener;

import java.util.List;

public class HelpActivity extends AppCompatActivity implements PurchasesUpdatedCallback, AcknowledgeCallback {

    /**
     * Created in onCreate and used later for acknowledgements; onDestroy disconnects it, so it
     * must not be used after that.
     */
    public BillingConnection billingClient;
    public static final int DEFAULT_FLAG = 0;

    public RelativeLayout navBarHowTo, navBarTenor;
    public ScrollView helpInformation, tenorHelpView;
    /**
     * Passed to connect in onCreate; the popup menu gets its own separate HelpActivityCallbacks
     * instance.
     */
    public final HelpActivityCallbacks ownerListener = new HelpActivityCallbacks(this);


    @SuppressLint("NonConstantResourceId")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MobileAds.initialize(this);
        setContentView(R.layout.help_layout);

        PendingPurchaseSettings pendingPurchasesParams = new PendingPurchaseSettings(false);
        if (!pendingPurchasesParams.oneTimeProductsEnabled) {
            throw new IllegalArgumentException("Pending purchases for one-time products must be supported.");
        }
        billingClient = new BillingConnection(pendingPurchasesParams, this, HelpActivity.this);
        // The connection starts before the stored state is read, so billing callbacks may later
        // override the UI chosen just below.
        billingClient.connect(ownerListener);

        PrefsHelper.getPurchaseKey(this);
        String purchaseToken = PrefsHelper.getPurchaseKey(this);
        String purchaseMessage = PrefsHelper.getPref(this, purchaseToken);
        // Only the exact marker string written by markAsPurchased hides the offer; a missing
        // preference (null) or any other value shows the offer.
        if (purchaseMessage != null && purchaseMessage.equals("76")) {
            markAsPurchased();
        } else {
            showPurchaseOffer();
        }
        // One listener class serves all three buttons, told apart by the index 0, 1 or 2.
        findViewById(R.id.buy_app).setOnClickListener(new HelpClickListener(this, 0));
        findViewById(R.id.back).setOnClickListener(new HelpClickListener(this, 1));
        findViewById(R.id.menu).setOnClickListener(new HelpClickListener(this, 2));

        navBarHowTo = findViewById(R.id.nav_bar_how_to);
        navBarTenor = findViewById(R.id.nav_bar_tenor);

        helpInformation = findViewById(R.id.help_information);
        tenorHelpView = findViewById(R.id.tenor_help_view);

        navBarHowTo.setOnClickListener(new FirstTabClickListener(this));

        navBarTenor.setOnClickListener(new SecondTabClickListener(this));
    }

    @Override
    public void onDestroy() {
        // The billing service is released before the view references are dropped.
        billingClient.disconnect();
        helpInformation = null;
        tenorHelpView = null;
        navBarHowTo = null;
        navBarTenor = null;
        super.onDestroy();
        System.gc();
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        int id = item.getItemId();

        // Handled items return true; unknown ids fall through to the superclass.
        if (id == R.id.share) {
            startActivity(PrefsHelper.shareIntent());
        } else if (id == R.id.rate) {
            PrefsHelper.rateApp(this);
        } else if (id == R.id.mail) {
            PrefsHelper.sendEmail(this);
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    public void showPopup(View view) {
        PopupMenu popup = new PopupMenu(HelpActivity.this, view);
        popup.setOnMenuItemClickListener(new HelpActivityCallbacks(this));
        popup.getMenuInflater().inflate(R.menu.menu_layout, popup.getMenu());
        // The menu can only be shown when it has an anchor view.
        popup.show();
    }

    @Override
    public void onBillingSetupFinished(@NonNull BillingOutcome billingResult) {
    }

    @Override
    public void onPurchasesUpdated(BillingOutcome billingResult, List<Purchase> purchasesList) {
        // Only a zero response code with a non-null list is handled; every other result leaves the
        // UI and preferences unchanged.
        if (billingResult.responseCode == 0 && purchasesList != null) {
            // An empty list means nothing was bought, so the offer is shown and the loop below
            // does nothing.
            if (purchasesList.size() == 0) {
                showPurchaseOffer();
            }
            for (Purchase purchase : purchasesList) {
                // Purchases for other packages are skipped.
                if (purchase.getPackageName().equals("code.devil.gifhomewidget")) {
                    if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                        Toast.makeText(this, "Thank you, Kindly restart the app to apply changes!", Toast.LENGTH_LONG).show();
                        markAsPurchased();
                        // Already acknowledged purchases skip this and only get the toast and the
                        // stored marker.
                        if (!purchase.isAcknowledged()) {
                            // Acknowledge the purchase if that has not happened yet.
                            String token = purchase.getPurchaseToken();
                            if (token == null) {
                                throw new IllegalArgumentException("Purchase token must be set");
                            }
                            AcknowledgeParams acknowledgePurchaseParams = new AcknowledgeParams();
                            acknowledgePurchaseParams.purchaseToken = token;
                            billingClient.acknowledgePurchase(acknowledgePurchaseParams, this);
                        }
                    } else if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {
                        // A pending purchase is not yet paid, so the offer stays and the stored
                        // marker is cleared; the next onCreate then shows the offer too.
                        showPurchaseOffer();
                        String purchaseToken = PrefsHelper.getPurchaseKey(this);
                        PrefsHelper.clearKey(this, purchaseToken);
                    } else {
                        // Any other state is handled the same way as pending.
                        showPurchaseOffer();
                        String purchaseToken = PrefsHelper.getPurchaseKey(this);
                        PrefsHelper.clearKey(this, purchaseToken);
                    }
                }
            }
        }
    }

    /**
     * Hides the buy button and ad view, then stores the marker that onCreate checks on the next
     * launch.
     */
    public void markAsPurchased() {
        findViewById(R.id.buy_app).setVisibility(View.GONE);
        findViewById(R.id.adHelpView).setVisibility(View.GONE);
        String purchaseToken = PrefsHelper.getPurchaseKey(this);
        PrefsHelper.putValue(this, purchaseToken, "76");
    }

    /**
     * Leaves preferences alone, so callers that must forget a purchase clear the key themselves;
     * the banner is reloaded on every call, and the cast throws ClassCastException if adHelpView
     * is not an InMobiBanner.
     */
    public void showPurchaseOffer() {
        findViewById(R.id.buy_app).setVisibility(View.VISIBLE);
        findViewById(R.id.app_header_bar).invalidate();
        ((InMobiBanner) findViewById(R.id.adHelpView)).load();
    }
}
