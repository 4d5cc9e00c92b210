/*
 * A queue task that loads one document's XML on a new background thread. It first asks the shared
 * XmlLoadingQueue for a cached provider. On a miss it parses the file at the path with the pass
 * bytes and caches the result only when its data is non-null with a size above 0. Either way the
 * listeners are told through found, and then the optional callbacks are finished.
 */
package net.cynelin.pagetoflip.content.xml;

import android.content.Context;

import com.squareup.tape.Task;

public class XmlLoadingTask implements Task<XmlLoadingTask.Callbacks>
{
    final long mId;

    final String mPath;

    final Context mContext;

    final byte[] mPassBytes;

    final int mVersion;

    final XmlLoadingQueue mQueue;

    public XmlLoadingTask(final Context context, final String path, final long id, final int version,
	    final byte[] passBytes)
    {
	mPassBytes = passBytes;
	// Storing the application context means the queue and the thread do not hold on to a
	// short-lived context.
	mContext = context.getApplicationContext();
	mQueue = XmlLoadingQueue.getInstance();
	mVersion = version;
	mId = id;
	mPath = path;
    }

    public interface Callbacks
    {
	void onFinished();
    }

    @Override
    public void execute(final Callbacks callbacks)
    {
	new Thread(new Runnable() {
	    @Override
	    public void run()
	    {
		XmlProvider xmlProvider = mQueue.getXmlProvider(mId, mVersion);

		if(xmlProvider == null)
		{
		    xmlProvider = new XmlProvider();
		    xmlProvider.loadXmlData(mContext, mPath, mPassBytes);

		    // Empty or failed loads are not cached, so a later task for the same id and version
		    // parses the file again.
		    if((xmlProvider.data != null) && (xmlProvider.data.size() > 0))
		    {
			mQueue.store(mId, mVersion, xmlProvider);
		    }
		}

		// Listeners are also called with a provider whose load produced no data.
		mQueue.found(mId, mVersion, xmlProvider);

		if(callbacks != null)
		{
		    callbacks.onFinished();
		}
	    }
	}, "XmlLoadingTask").start();
    }
}
