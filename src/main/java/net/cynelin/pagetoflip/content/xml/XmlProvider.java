/*
 * Loads three XML-backed objects for one content folder from a network URL, an Android asset URL
 * or a local path, and can decrypt each stream through CryptUtils before XmlLoadingTools parses
 * it. A failed load is logged and replaced by a fresh empty instance. getSize adds up the parts'
 * sizes for cache accounting.
 */
package net.cynelin.pagetoflip.content.xml;

import android.content.Context;
import android.util.Log;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;

import net.cynelin.pagetoflip.crypt.CryptUtils;
import net.cynelin.pagetoflip.network.ExternalLoadingTools;
import net.cynelin.pagetoflip.util.IOUtils;

public class XmlProvider
{
	public Data data;
	public Setting setting;
	public SearchPages searchPages;

	/**
	 * Each file loads on its own, so one failure leaves only that field as an empty object, or
	 * null if even that can't be built.
	 */
	public void loadXmlData(Context context, String folderPath, byte[] passBytes)
	{
		this.data = (Data) loadXmlData(context, folderPath, "mobile.xml", Data.class, passBytes);
		this.setting = (Setting) loadXmlData(context, folderPath, "settings.xml", Setting.class, passBytes);
		this.searchPages = (SearchPages) loadXmlData(context, folderPath, "search.xml", SearchPages.class, passBytes);
	}

	private Object loadXmlData(Context context, String folderPath, String lastPathSegment,
			Class xmlClass, byte[] passBytes)
	{
		InputStream is = null;
		HttpURLConnection connection = null;
		try
		{
			if (URLUtil.isNetworkUrl(folderPath))
			{
				connection = ExternalLoadingTools.openGetTokenConnection(folderPath + "/" + lastPathSegment);
				is = ExternalLoadingTools.getHttpUrlConnectionInputStream(connection);
			}
			else if (URLUtil.isAssetUrl(folderPath))
				is = context.getAssets().open(folderPath.replace("file:///android_asset/", "") + File.separator + lastPathSegment);
			else
				is = new FileInputStream(folderPath + File.separator + lastPathSegment);

			// Decrypting the XML with the password using CryptUtils
			if (passBytes != null)
				is = CryptUtils.decrypt(is, passBytes);

			//XML return using XMLLoadingTools
			return XmlLoadingTools.loadXml(is, xmlClass);
		}
		catch (Exception e)
		{
			Log.e("loadXmlData", "folderPath: " + folderPath + " lastPathSegment: " + lastPathSegment, e);
		}
		finally
		{
			// The return expression in the try block is evaluated before this finally block runs,
			// so parsing has finished before the stream and connection are closed.
			IOUtils.closeQuietly(is);
			IOUtils.closeQuietly(connection);
		}

		// if loading failed, return a new empty instance of the class
		Object o;
		try
		{
			o = xmlClass.getConstructor().newInstance();
		}
		catch (Exception e)
		{
			e.printStackTrace();
			o = null;
		}
		return o;
	}

	/**
	 * Needs all three fields to be non-null, so loadXmlData must run first. Adds a fixed 20 to the
	 * summed sizes of the parts.
	 */
	public int getSize()
	{
		return 5 * 4 + data.getSize() + setting.getSize() + searchPages.getSize();
	}
}
