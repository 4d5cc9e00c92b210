/*
 * Keeps one process-wide DecryptHandler in a static field and passes every decryption and
 * document-password lookup to it. setDecryptHandler must therefore be called before any encrypted
 * content is read.
 */
package net.cynelin.pagetoflip.crypt;

import android.content.Context;

import java.io.InputStream;

import net.cynelin.pagetoflip.content.Document;

public class CryptUtils
{
	private static DecryptHandler sDecryptHandler;
	
	public static void setDecryptHandler(DecryptHandler decryptHandler)
	{
		sDecryptHandler = decryptHandler;
	}
	
	/**
	 * Both decrypt overloads throw UnsupportedOperationException when no handler is set, while
	 * getDocumentPassBytes just returns null.
	 */
	public static byte[] decrypt(byte[] data, byte[] pass)
	{
		if (sDecryptHandler == null)
			throw new UnsupportedOperationException("You need to define a DecryptHandler");
		return sDecryptHandler.decrypt(data, pass);
	}

	public static InputStream decrypt(InputStream in, byte[] pass)
	{
		if (sDecryptHandler == null)
			throw new UnsupportedOperationException("You need to define a DecryptHandler");
		return sDecryptHandler.decrypt(in, pass);
	}

	public static byte[] getDocumentPassBytes(Context context, Document doc)
	{
		return sDecryptHandler != null ? sDecryptHandler.getDocumentPassBytes(context, doc) : null;
	}

	public interface DecryptHandler
	{
		byte[] getDocumentPassBytes(Context context, Document doc);
		byte[] decrypt(byte[] data, byte[] pass);
		InputStream decrypt(InputStream in, byte[] pass);
	}
}
