// Stand-in for Google Play Billing, which is not served here: a client that never purchases by itself;
// only placePurchase (called by tests) makes a purchase exist.
package billing;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import com.android.billingclient.api.Purchase;
import java.util.ArrayList;
import java.util.List;

public class BillingConnection {
    private static final List<Purchase> PLACED = new ArrayList<Purchase>();

    private final PurchasesUpdatedCallback purchasesUpdatedCallback;
    private boolean ready;

    public BillingConnection(PendingPurchaseSettings settings, Context context,
            PurchasesUpdatedCallback purchasesUpdatedCallback) {
        this.purchasesUpdatedCallback = purchasesUpdatedCallback;
    }

    public void connect(final ConnectionListener listener) {
        ready = true;
        post(new Runnable() {
            public void run() {
                listener.onBillingSetupFinished(new BillingOutcome(0));
            }
        });
    }

    public void disconnect() {
        ready = false;
    }

    public boolean isReady() {
        return ready;
    }

    public void queryPurchases(String productType, final PurchasesUpdatedCallback listener) {
        final List<Purchase> copy = new ArrayList<Purchase>(PLACED);
        post(new Runnable() {
            public void run() {
                listener.onPurchasesUpdated(new BillingOutcome(0), copy);
            }
        });
    }

    public void launchPurchaseFlow(Activity activity) {
        post(new Runnable() {
            public void run() {
                purchasesUpdatedCallback.onPurchasesUpdated(new BillingOutcome(1), null);
            }
        });
    }

    public void acknowledgePurchase(AcknowledgeParams params, final AcknowledgeCallback callback) {
        for (Purchase p : PLACED) {
            if (p.getPurchaseToken() != null && p.getPurchaseToken().equals(params.purchaseToken)) {
                p.markAcknowledged();
            }
        }
        post(new Runnable() {
            public void run() {
                callback.onBillingSetupFinished(new BillingOutcome(0));
            }
        });
    }

    public static void placePurchase(Purchase purchase) {
        PLACED.add(purchase);
    }

    public static void clearPurchases() {
        PLACED.clear();
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }
}
