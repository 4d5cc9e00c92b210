/*
 * An IOException that also carries the HTTP status code, so handlers can branch on the code (the
 * login and sync tasks treat 403 apart) while still catching it as an IOException.
 */
package net.cynelin.pagetoflip.network;

import java.io.IOException;

public class HttpResponseException extends IOException {
    private final int mResponseCode;

    public HttpResponseException(int responseCode) {
        super();
        this.mResponseCode = responseCode;
    }

    public HttpResponseException(String message, int responseCode) {
        super(message);
        this.mResponseCode = responseCode;
    }

    public HttpResponseException(String message, int responseCode, Throwable cause) {
        super(message, cause);
        this.mResponseCode = responseCode;
    }

    public HttpResponseException(int responseCode, Throwable cause) {
        super(cause);
        this.mResponseCode = responseCode;
    }

    @Override
    public String getMessage() {
        // For example, code 404 with message "x" gives "responseCode: 404 message: x"; the
        // code-only constructor gives "message: null".
        return "responseCode: " + getResponseCode() + " message: " + super.getMessage();
    }

    public int getResponseCode() {
        return mResponseCode;
    }
}
