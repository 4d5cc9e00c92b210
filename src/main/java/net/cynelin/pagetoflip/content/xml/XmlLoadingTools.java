package net.cynelin.pagetoflip.content.xml;

import java.io.InputStream;

import org.simpleframework.xml.core.Persister;
import org.simpleframework.xml.transform.ContinueMatcher;

/**
 * Parses XML into the given class with the Simple framework.
 */
public class XmlLoadingTools
{
	/**
	 * The current thread carries a marked name while the XML is parsed; the original name is restored afterwards.
	 */
	public static Object loadXml(final InputStream stream, final Class<?> classObject) throws Exception
	{
		Thread currentThread = Thread.currentThread();
		String name = currentThread.getName();
		currentThread.setName(name + "_XmlLoadingTools.loadXml");

		try
		{
			// ContinueMatcher leaves values it has no transform for as they are, so parsing
			// continues.
			Persister p = new Persister(new ContinueMatcher());
			return p.read(classObject, stream);
		}
		finally
		{
			// Restores the name even when parsing throws.
			currentThread.setName(name);
		}
	}
}
