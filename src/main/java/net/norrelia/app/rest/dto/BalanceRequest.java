/*
 * Body of the balance request; Gson by default leaves a null phone or email out of the JSON.
 */
package net.norrelia.app.rest.dto;

public class BalanceRequest {
    private String phone1;
    private String phone2;
    private String email;

    public BalanceRequest(String phone1, String phone2, String email) {
        this.phone1 = phone1;
        this.phone2 = phone2;
        this.email = email;
    }
}
