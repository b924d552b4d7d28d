// Stand-in for Google Play Billing, which is not served here: a billing response code (0 = OK, 1 = user canceled).
package billing;

public class BillingOutcome {
    public final int responseCode;

    public BillingOutcome(int responseCode) {
        this.responseCode = responseCode;
    }
}
