/*
 * Holds what a successful login returns: the new token, user id, email, the two payout amounts and
 * a string map.
 */
package net.norrelia.app.rest.dto;

import java.util.Map;

public class LoginResponse {
    private String newToken;
    private Long userId;
    private String email;
    private Double minPayoutAmount;
    private Double receivedSmsAmount;
    /**
     * A String-to-String map, null when the response omits it.
     */
    private Map<String, String> userImsiMsisdnMap;

    public String getNewToken() {
        return newToken;
    }

    public Long getUserId() {
        return userId;
    }

    public String getEmail() {
        return email;
    }

    public Double getMinPayoutAmount() {
        return minPayoutAmount;
    }

    public Double getReceivedSmsAmount() {
        return receivedSmsAmount;
    }

    public Map<String, String> getUserImsiMsisdnMap() {
        return userImsiMsisdnMap;
    }
}
