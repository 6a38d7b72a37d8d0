/*
 * Body of verifyPhoneByPin: the phone, user id, PIN and IMEI, sent as given.
 */
package net.norrelia.app.rest.dto;

public class PinVerifyRequest {
    private String phone;
    private Long userId;
    private String pin;
    private String imei;

    public PinVerifyRequest(String phone, Long userId, String pin, String imei) {
        this.phone = phone;
        this.userId = userId;
        this.pin = pin;
        this.imei = imei;
    }
}
