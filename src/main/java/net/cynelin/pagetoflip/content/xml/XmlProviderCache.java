package net.cynelin.pagetoflip.content.xml;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.support.v4.util.LruCache;

import net.cynelin.pagetoflip.PageToFlip;

/**
 * LRU cache of providers keyed by string, bounded by estimated bytes rather than by entry count.
 */
public class XmlProviderCache extends LruCache<String, XmlProvider>
{
	//Setting the Size on Constructor
	public XmlProviderCache(Context context)
	{
		super(getSize(context));
	}

	@Override
	protected int sizeOf(String key, XmlProvider value)
	{
		// Weight is the key's bytes in the default charset, plus 4, plus the provider's estimate.
		return key.getBytes().length + 4  + value.getSize();
	}

	//Cache size is a tenth of the (large) memory class, falling back to the normal memory class
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private static int getSize(Context context)
	{
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		int memory;
		try 
		{
			// Falls back to getMemoryClass if this call fails, and reports the error.
			memory = am.getLargeMemoryClass();
		}
		catch (Throwable e)
		{
			memory = am.getMemoryClass();
			PageToFlip.onError(e);
		}
		// Example: a memory class of 256 MB gives 268435456 / 10 = 26843545 bytes.
		return 1024 * 1024 * memory / 10;
	}
}
