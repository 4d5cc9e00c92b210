package net.cynelin.pagetoflip.clickhandlers;

import android.content.Context;
import android.view.View;

import net.cynelin.pagetoflip.content.Document;

/**
 * Interface to intercept clicks on document buttons before the click handler runs.
 */
public interface ClickInterceptor {
    /**
     * Receives the handler itself so it can decide whether and when to call clickHandler.run().
     */
    void onClick(Context context, DialogFragmentStarter dialogFragmentStarter, View v, ClickHandler clickHandler, Document document);
}
