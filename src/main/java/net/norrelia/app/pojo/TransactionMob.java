/*
 * Holds one transaction and turns its source and status into string-resource names for display.
 */
package net.norrelia.app.pojo;

import java.util.Date;

import net.norrelia.app.enums.TransactionMobStatus;

public class TransactionMob {
    private double amount;
    private Date createdOn;
    private String source;
    /**
     * Kept as a number; getStatus converts it through TransactionMobStatus.getByValue each time it
     * is called.
     */
    private int status;
    private String userPhone;

    public double getAmount() {
        return amount;
    }

    public Date getCreatedOn() {
        return createdOn;
    }

    public String getUserPhone() {
        return userPhone;
    }

    public TransactionMobStatus getStatus() {
        return TransactionMobStatus.getByValue(status);
    }

    /**
     * Name of the string resource that labels the source, e.g. "transaction_source_checkPin".
     */
    public String getSourceText() {
        return "transaction_source_" + source;
    }

    /**
     * Name of the string resource that labels the status, e.g. "transaction_status_paid".
     */
    public String getStatusText() {
        // The constant's name is lowercased, so each status resource must be named with the
        // lowercase form of its constant.
        return "transaction_status_" + getStatus().name().toLowerCase();
    }
}
