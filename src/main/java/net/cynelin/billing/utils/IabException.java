/*
 * Wraps a failed billing result in a checked exception, so callers can throw it and later read the
 * result back through getResult.
 */
package net.cynelin.billing.utils;

/**
 * A failed billing operation, carrying its result.
 */
public class IabException extends Exception {
    private final IabResult mResult;

    public IabException(IabResult result) {
        this(result, null);
    }

    public IabException(int response, String message) {
        this(new IabResult(response, message));
    }

    public IabException(IabResult result, Exception cause) {
        // The message reads like "text (response: code)"; a null result fails here with a
        // NullPointerException.
        super(result.toString(), cause);
        mResult = result;
    }

    public IabResult getResult() {
        return mResult;
    }
}
