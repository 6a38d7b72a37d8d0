/*
 * Body of the login call: the email and password, sent as given.
 */
package net.norrelia.app.rest.dto;

public class LoginRequest {
    private String email;
    private String password;

    public LoginRequest(String email, String password) {
        this.email = email;
        this.password = password;
    }
}
