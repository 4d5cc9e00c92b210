package net.cynelin.billing.utils;

/**
 * Outcome of a billing operation: 0 is success, other values are Play billing response codes or
 * the negative codes of this library.
 */
public class IabResult {
    final int mResponse;
    final String mMessage;

    public IabResult(int response, String message) {
        mResponse = response;
        mMessage = message;
    }

    public boolean isSuccess() {
        // Only 0 counts as success; any other code, negative or positive, is a failure.
        return mResponse == 0;
    }

    @Override
    public String toString() {
        return mMessage + " (response: " + mResponse + ")";
    }
}
