/*
 * Holds one payout request: amount, request time and status.
 */
package net.norrelia.app.pojo;

import java.util.Date;

import net.norrelia.app.enums.PayoutStatus;

public class Payout {
    private double requestedAmount;
    private Date requestedOn;
    private String status;

    public double getRequestedAmount() {
        return requestedAmount;
    }

    public Date getRequestedOn() {
        return requestedOn;
    }

    /**
     * The status is kept as the raw string and converted through PayoutStatus.getByValue on each
     * call.
     */
    public PayoutStatus getStatus() {
        return PayoutStatus.getByValue(status);
    }
}
