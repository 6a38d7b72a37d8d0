/*
 * Holds what registration returns: a token, the new user's id and the two payout amounts, all
 * boxed and so null when the response omits them.
 */
package net.norrelia.app.rest.dto;

public class UserRegisterResponse {
    private String token;
    private Long appUserMobId;
    private Double minPayoutAmount;
    private Double receivedSmsAmount;

    public String getToken() {
        return token;
    }

    public Long getAppUserMobId() {
        return appUserMobId;
    }

    public Double getMinPayoutAmount() {
        return minPayoutAmount;
    }

    public Double getReceivedSmsAmount() {
        return receivedSmsAmount;
    }
}
