package code.devil.gifhomewidget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.emoji2.text.t_2;

import billing.AcknowledgeCallback;
import billing.BillingConnection;
import billing.BillingOutcome;
import billing.PendingPurchaseSettings;
import billing.PurchasesUpdatedCallback;

import com.android.billingclient.api.Purchase;
import com.bumptech.glide.c_2;
import com.inmobi.ads.InMobiBanner;

import listeners.HelpActivityCallbacks;
import listeners.HelpClickListener;

import menumodel.MenuModel;
import menumodel.MenuPopupController;

import menus.PopupMenuInflater;

import popup.AnchoredPopupMenu;

import java.util.List;

public class HelpActivity extends AppCompatActivity implements PurchasesUpdatedCallback, AcknowledgeCallback {

    public BillingConnection billingClient;
    public static final int DEFAULT_FLAG = 0;

    public RelativeLayout navBarHowTo, navBarTenor;
    public ScrollView helpInformation, tenorHelpView;
    public final HelpActivityCallbacks ownerListener = new HelpActivityCallbacks(this);


    @SuppressLint("NonConstantResourceId")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        c_2.s(this);
        setContentView(R.layout.help_layout);

        PendingPurchaseSettings pendingPurchasesParams = new PendingPurchaseSettings(false);
        if (!pendingPurchasesParams.oneTimeProductsEnabled) {
            throw new IllegalArgumentException("Pending purchases for one-time products must be supported.");
        }
        billingClient = new BillingConnection(pendingPurchasesParams, this, HelpActivity.this);
        billingClient.connect(ownerListener);

        c_2.G(this);
        String purchaseToken = c_2.r(this);
        String purchaseMessage = c_2.t(this, purchaseToken);
        if (purchaseMessage != null && purchaseMessage.equals("76")) {
            markAsPurchased();
        } else {
            showPurchaseOffer();
        }
        findViewById(R.id.buy_app).setOnClickListener(new HelpClickListener(this, 0));
        findViewById(R.id.back).setOnClickListener(new HelpClickListener(this, 1));
        findViewById(R.id.menu).setOnClickListener(new HelpClickListener(this, 2));

        navBarHowTo = findViewById(R.id.nav_bar_how_to);
        navBarTenor = findViewById(R.id.nav_bar_tenor);

        helpInformation = findViewById(R.id.help_information);
        tenorHelpView = findViewById(R.id.tenor_help_view);

        navBarHowTo.setOnClickListener(new HelpClickListener(this, 3));

        navBarTenor.setOnClickListener(new HelpClickListener(this, 4));
    }

    @Override
    public void onDestroy() {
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

        if (id == R.id.share) {
            startActivity(c_2.F());
        } else if (id == R.id.rate) {
            c_2.v(this);
        } else if (id == R.id.mail) {
            c_2.z(this);
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    public void showPopup(View view) {
        AnchoredPopupMenu popup = new AnchoredPopupMenu(HelpActivity.this, view);
        PopupMenuInflater inflater = new PopupMenuInflater((Context) popup.context);
        popup.itemClickListener = new HelpActivityCallbacks(this);
        inflater.inflate(R.menu.menu_layout, (MenuModel) popup.menu);
        MenuPopupController popupController = (MenuPopupController) popup.popupController;
        // The menu can only be shown when it has an anchor view.
        if (!popupController.isShowing()) {
            if (popupController.anchorView == null) {
                throw new IllegalStateException("MenuPopupHelper cannot be used without an anchor");
            }
            popupController.showPopup(0, 0, false, false);
        }
    }

    @Override
    public void onBillingSetupFinished(@NonNull BillingOutcome billingResult) {
    }

    @Override
    public void onPurchasesUpdated(BillingOutcome billingResult, List<Purchase> purchasesList) {
        if (billingResult.responseCode == 0 && purchasesList != null) {
            if (purchasesList.size() == 0) {
                showPurchaseOffer();
            }
            for (Purchase purchase : purchasesList) {
                if (purchase.getPackageName().equals("code.devil.gifhomewidget")) {
                    if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                        Toast.makeText(this, "Thank you, Kindly restart the app to apply changes!", Toast.LENGTH_LONG).show();
                        markAsPurchased();
                        if (!purchase.isAcknowledged()) {
                            // Acknowledge the purchase if that has not happened yet.
                            String token = purchase.getPurchaseToken();
                            if (token == null) {
                                throw new IllegalArgumentException("Purchase token must be set");
                            }
                            t_2 acknowledgePurchaseParams = new t_2();
                            acknowledgePurchaseParams.a = token;
                            billingClient.acknowledgePurchase(acknowledgePurchaseParams, this);
                        }
                    } else if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {
                        showPurchaseOffer();
                        String purchaseToken = c_2.r(this);
                        c_2.i(this, purchaseToken);
                    } else {
                        showPurchaseOffer();
                        String purchaseToken = c_2.r(this);
                        c_2.i(this, purchaseToken);
                    }
                }
            }
        }
    }

    public void markAsPurchased() {
        findViewById(R.id.buy_app).setVisibility(View.GONE);
        findViewById(R.id.adHelpView).setVisibility(View.GONE);
        String purchaseToken = c_2.r(this);
        c_2.y(this, purchaseToken, "76");
    }

    public void showPurchaseOffer() {
        findViewById(R.id.buy_app).setVisibility(View.VISIBLE);
        findViewById(R.id.app_header_bar).invalidate();
        ((InMobiBanner) findViewById(R.id.adHelpView)).load();
    }
}
