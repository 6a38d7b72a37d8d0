/*
 * Pairs each transaction source with a string key and resolves a key back to its constant by
 * scanning values() in declaration order.
 */
package net.norrelia.app.enums;

public enum TransactionMobSource {
    SMSTEST("smstest"),
    REDEEM("redeem"),
    BONUS("bonus"),
    CHECKPIN("checkPin");

    private String value;

    TransactionMobSource(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public static TransactionMobSource getByValue(String value) {
        TransactionMobSource[] transactionMobSources = TransactionMobSource.values();
        for (TransactionMobSource transactionMobSource : transactionMobSources) {
            // Comparison is case-sensitive, so "checkpin" does not match CHECKPIN, whose key is
            // "checkPin"; an unknown key or null falls through and the method returns null.
            if (transactionMobSource.getValue().equals(value)) {
                return transactionMobSource;
            }
        }
        return null;
    }
}
