/*
 * Runs XML loading tasks through a process-wide in-memory task queue and caches parsed XmlProvider
 * objects in an XmlProviderCache under documentId_version keys. add enqueues a task, and when that
 * task is the only entry it creates the cache and starts XmlLoadingService. Tasks then call
 * getXmlProvider, store and found. Listeners registered through addListener learn of results
 * through found and of removals through invalidate. Until startWith has run there is no cache, so
 * store does nothing and getXmlProvider returns null.
 */
package net.cynelin.pagetoflip.content.xml;

import android.content.Context;
import android.content.Intent;

import com.squareup.tape.InMemoryObjectQueue;
import com.squareup.tape.ObjectQueue;
import com.squareup.tape.TaskQueue;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Process-wide queue of XML loads that also caches parsed providers under "documentId_version"
 * keys.
 */
public class XmlLoadingQueue extends TaskQueue<XmlLoadingTask>
{
    /**
     * Set by getInstance, which each XmlLoadingTask constructor calls, so it exists by the time
     * add receives a task.
     */
    private static XmlLoadingQueue sInstance;

    private ArrayList<OnMappingChangeListener> mListeners = new ArrayList<OnMappingChangeListener>();

    private XmlProviderCache mCache;

    public XmlLoadingQueue(ObjectQueue<XmlLoadingTask> delegate)
    {
	super(delegate);
    }

    public interface OnMappingChangeListener
    {
	boolean onNewMapping(long documentId, int version, XmlProvider xmlProvider);

	void onRemoveMapping(long documentId, int version);
    }

    public static XmlLoadingQueue getInstance()
    {
	if(sInstance == null)
	{
	    sInstance = new XmlLoadingQueue(new InMemoryObjectQueue<XmlLoadingTask>());
	}

	return sInstance;
    }

    public static void startWith(final Context context)
    {
	// The cache is created once; later calls reuse it and only start the service again.
	if(getInstance().mCache == null)
	{
	    getInstance().mCache = new XmlProviderCache(context);
	}

	context.startService(new Intent(context, XmlLoadingService.class));
    }

    public static synchronized void add(final Context context, final XmlLoadingTask entry)
    {
	sInstance.add(entry);

	// A size of 1 means the queue was empty before this add, so the service is started only for
	// the first pending task, and later tasks join the running queue.
	if(sInstance.size() == 1)
	{
	    startWith(context.getApplicationContext());
	}
    }

    public synchronized void store(final long documentId, final int version, final XmlProvider xmlProvider)
    {
	if(mCache != null)
	{
	    mCache.put(documentId + "_" + version, xmlProvider);
	}
    }

    /**
     * A listener that returns true from onNewMapping is removed, which makes it one-shot. Removing
     * it through the iterator avoids a ConcurrentModificationException during the loop.
     */
    public synchronized void found(final long documentId, final int version, final XmlProvider xmlProvider)
    {
	for(Iterator<OnMappingChangeListener> iterator = mListeners.iterator(); iterator.hasNext();)
	{
	    OnMappingChangeListener listener = iterator.next();

	    if(listener.onNewMapping(documentId, version, xmlProvider))
	    {
		iterator.remove();
	    }
	}
    }

    public synchronized void invalidate(final long documentId, final int version)
    {
	if(mCache != null)
	{
	    mCache.remove(documentId + "_" + version);
	}

	// Listeners are notified even when no cache exists, and none of them are removed here.
	for(OnMappingChangeListener listener : mListeners)
	{
	    listener.onRemoveMapping(documentId, version);
	}
    }

    public synchronized XmlProvider getXmlProvider(final long documentId, final int version)
    {
	return mCache == null ? null : mCache.get(documentId + "_" + version);
    }

    public synchronized void addListener(final OnMappingChangeListener listener)
    {
	// A listener already in the list, as judged by equals, is not added a second time.
	if(mListeners.contains(listener))
	{
	    return;
	}

	mListeners.add(listener);
    }

}
