package net.norrelia.app.rest.dto;

/**
 * Reply to verifyPhoneByPin; codeOk is false when the response omits it.
 */
public class PinVerifyResponse {
    private boolean codeOk;

    public boolean isCodeOk() {
        return codeOk;
    }
}
