/*
 * Body of the registration call: name, email and password, sent as given.
 */
package net.norrelia.app.rest.dto;

public class UserRegisterRequest {
    private String name;
    private String email;
    private String password;

    public UserRegisterRequest(String name, String email, String password) {
        this.name = name;
        this.email = email;
        this.password = password;
    }
}
