/*
 * Body of both the phone registration and the phone removal calls.
 */
package net.norrelia.app.rest.dto;

public class PhoneNumRegisterRequest {
    private String phone;
    private Long userId;
    private String imei;
    private String appId;

    public PhoneNumRegisterRequest(String phone, Long userId, String imei) {
        // The three-argument form leaves appId null, which Gson by default omits from the JSON.
        this(phone, userId, imei, null);
    }

    public PhoneNumRegisterRequest(String phone, Long userId, String imei, String appId) {
        this.phone = phone;
        this.userId = userId;
        this.imei = imei;
        this.appId = appId;
    }
}
