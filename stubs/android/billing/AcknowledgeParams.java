// Stand-in for Google Play Billing, which is not served here: acknowledge request parameters.
package billing;

public class AcknowledgeParams {
    public String purchaseToken;
}
