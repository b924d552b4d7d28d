// Stand-in for Google Play Billing, which is not served here: purchases-updated listener.
package billing;

import com.android.billingclient.api.Purchase;
import java.util.List;

public interface PurchasesUpdatedCallback {
    void onPurchasesUpdated(BillingOutcome billingResult, List<Purchase> purchases);
}
