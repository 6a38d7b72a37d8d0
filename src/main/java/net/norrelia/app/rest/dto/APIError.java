package net.norrelia.app.rest.dto;

public class APIError {
    private int status;
    private String message;

    public APIError(int status, String message) {
        this.status = status;
        this.message = message;
    }

    public int status() {
        return status;
    }

    public String message() {
        return message;
    }
}
