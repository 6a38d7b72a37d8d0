/*
 * Carries one error message, either parsed from an error body or built by ErrorUtils from the HTTP
 * status.
 */
package net.norrelia.app.rest.dto;

public class APIError {
    private String message;

    public APIError(String message) {
        this.message = message;
    }

    public String message() {
        return message;
    }
}
