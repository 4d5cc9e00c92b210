/*
 * Callbacks a request uses to report a failure and its completion.
 */
package net.cynelin.billing.utils;

interface InAppRequestListener {
    void onError(Throwable throwable);

    void onRequestFinished();
}
