/*
 * Sends and receives an ordered broadcast that switches a viewer to a document id and page number.
 * notifyChange sends it. A registered receiver aborts it, so only the first receiver by priority
 * handles it, then resolves the id and calls its listener. register and unregister must be paired
 * around the owner's active period.
 */
package net.cynelin.pagetoflip;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import net.cynelin.pagetoflip.content.Document;

public class DocumentControlReceiver extends BroadcastReceiver {
    private final IntentFilter mFilter;
    private final OnDocumentChangeListener mListener;
    public static final String ACTION_DOCUMENT_CONTROL = "net.wissenwserft.pagetoflip.ACTION_DOCUMENT_CONTROL";
    public static final String EXTRA_DOCUMENT_ID = "net.wissenwserft.pagetoflip.EXTRA_DOCUMENT_ID";
    public static final String EXTRA_PAGE_NUMBER = "net.wissenwserft.pagetoflip.EXTRA_PAGE_NUMBER";

    public DocumentControlReceiver(OnDocumentChangeListener listener, int priority) {
        mListener = listener;
        mFilter = new IntentFilter(ACTION_DOCUMENT_CONTROL);
        // Higher priority gets the ordered broadcast first and, by aborting, keeps it from the
        // others.
        mFilter.setPriority(priority);
    }


    @Override
    public void onReceive(Context context, Intent intent) {
        // Aborted before the lookup, so lower-priority receivers never see it even if the document
        // is not found.
        abortBroadcast();
        long documentId = intent.getLongExtra(EXTRA_DOCUMENT_ID, -1);
        // A missing id becomes -1; if Document.get returns null the listener is not called.
        Document document = Document.get(context, documentId);
        if (document != null) {
            // A missing page number means page 0.
            int pageNumber = intent.getIntExtra(EXTRA_PAGE_NUMBER, 0);
            mListener.onDocumentChange(document, pageNumber);
        }
    }

    public void register(Context context) {
        context.registerReceiver(this, mFilter);
    }

    public void unRegister(Context context) {
        context.unregisterReceiver(this);
    }

    public static void notifyChange(Context context, long documentId, int pageNumber){
        Intent broadCastIntent = new Intent(ACTION_DOCUMENT_CONTROL);
        broadCastIntent.putExtra(EXTRA_DOCUMENT_ID, documentId);
        broadCastIntent.putExtra(EXTRA_PAGE_NUMBER, pageNumber);
        // Sent ordered with no permission, so receivers are called one at a time by priority and
        // abortBroadcast takes effect.
        context.sendOrderedBroadcast(broadCastIntent, null);
    }

    public interface OnDocumentChangeListener {
        void onDocumentChange(Document document, int pageNumber);
    }


}
