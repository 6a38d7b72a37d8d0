package net.norrelia.app.pojo;

/**
 * Holds a user's account and payout state as read from a response; it has no setters, the boxed
 * Double amounts are null when absent, and the booleans default to false.
 */
public class AppUserMob {
    private boolean emailVerified;
    private Double minPayoutAmount;
    private Double receivedSmsAmount;
    private String paymentMethod;
    private String paymentAddress;
    private boolean paymentDetailsEntered;

    public Double getMinPayoutAmount() {
        return minPayoutAmount;
    }

    public Double getReceivedSmsAmount() {
        return receivedSmsAmount;
    }

    public String getPaymentMethod() {
        return paymentMethod;
    }

    public String getPaymentAddress() {
        return paymentAddress;
    }

    public boolean isEmailVerified() {
        return emailVerified;
    }

    public boolean isPaymentDetailsEntered() {
        return paymentDetailsEntered;
    }
}
