/*
 * Pairs each payout state with a lowercase string key, and getByValue turns a key back into its
 * constant by scanning values().
 */
package net.norrelia.app.enums;

public enum PayoutStatus {
    REQUESTED("requested"),
    PROCESSING("processing"),
    ISSUE("issue"),
    PAID("paid");

    private String value;

    PayoutStatus(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public static PayoutStatus getByValue(String value) {
        PayoutStatus[] statuses = PayoutStatus.values();
        for (PayoutStatus status : statuses) {
            if (status.getValue().equals(value)) {
                return status;
            }
        }
        // Reached for unknown, differently cased or null keys, since equals on the stored string
        // just returns false, so callers must handle null.
        return null;
    }
}
