// Stand-in for Google Play Billing, which is not served here: pending-purchase settings.
package billing;

public class PendingPurchaseSettings {
    public final boolean oneTimeProductsEnabled = true;
    public final boolean prepaidPlansEnabled;

    public PendingPurchaseSettings(boolean prepaidPlansEnabled) {
        this.prepaidPlansEnabled = prepaidPlansEnabled;
    }
}
