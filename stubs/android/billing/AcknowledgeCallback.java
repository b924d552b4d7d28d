// Stand-in for Google Play Billing, which is not served here: receives the acknowledge outcome.
package billing;

public interface AcknowledgeCallback {
    void onBillingSetupFinished(BillingOutcome billingResult);
}
