/*
 * Pairs each transaction state with an integer code from 0 to 2, and getByValue resolves a code
 * back to its constant.
 */
package net.norrelia.app.enums;

public enum TransactionMobStatus {
    CREATED(0),
    ON_PAYOUT(1),
    PAID(2);

    private int value;

    TransactionMobStatus(int value) {
        this.value = value;
    }

    public Integer getValue() {
        return value;
    }

    public static TransactionMobStatus getByValue(int value) {
        TransactionMobStatus[] transactionMobStatuses = TransactionMobStatus.values();
        for (TransactionMobStatus transactionMobStatus : transactionMobStatuses) {
            // The int argument is boxed for equals against the Integer from getValue, so
            // getByValue(2) gives PAID and any code outside 0 to 2 gives null.
            if (transactionMobStatus.getValue().equals(value)) {
                return transactionMobStatus;
            }
        }
        return null;
    }
}
