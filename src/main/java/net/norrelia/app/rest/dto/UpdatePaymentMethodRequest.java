/*
 * Body of the payment-method update: user id, method and address; Gson by default leaves a null
 * field out of the JSON.
 */
package net.norrelia.app.rest.dto;

public class UpdatePaymentMethodRequest {
    private Long userId;
    private String paymentMethod;
    private String paymentAddress;

    public UpdatePaymentMethodRequest(Long userId, String paymentMethod, String paymentAddress) {
        this.userId = userId;
        this.paymentMethod = paymentMethod;
        this.paymentAddress = paymentAddress;
    }
}
