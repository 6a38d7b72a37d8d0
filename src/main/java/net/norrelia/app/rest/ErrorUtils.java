/*
 * Turns a failed Retrofit response into an APIError for display.
 */
package net.norrelia.app.rest;

import android.content.Context;

import net.norrelia.app.rest.dto.APIError;

import retrofit2.Response;

public class ErrorUtils {

    /**
     * Reads the backend's error body; one that can't be read gives the HTTP status and message.
     */
    public static APIError parseError(Response<?> response, Context context) {
        // Any failure while reading, a missing error body included, is caught; a body that parses
        // but has no message also falls back, giving for example "404 Not Found".
        try {
            APIError error = RestApiServices.GSON.fromJson(response.errorBody().charStream(), APIError.class);
            if (error != null && error.message() != null) {
                return error;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new APIError(response.code() + " " + response.message());
    }
}
