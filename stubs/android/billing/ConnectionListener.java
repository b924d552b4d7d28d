// Stand-in for Google Play Billing, which is not served here: connection state listener.
package billing;

public interface ConnectionListener {
    void onBillingServiceDisconnected();

    void onBillingSetupFinished(BillingOutcome billingResult);
}
