/*
 * Implements the CryptUtils handler with AES keys derived from an MD5 digest of the password
 * bytes. It builds each document's password from either its purchase token or the stored login,
 * and can use that to unwrap an encrypted per-document password.
 */
package net.cynelin.pagetoflip.crypt;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Base64;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

import net.cynelin.billing.utils.IabHelper;
import net.cynelin.billing.utils.Purchase;
import net.cynelin.pagetoflip.content.Document;

public class PageToFlipDecryptHandler implements CryptUtils.DecryptHandler
{
	/**
	 * Returns null instead of throwing when the key or data is rejected, including when pass is
	 * null, because the digest then throws inside the try block.
	 */
	@Override
	public byte[] decrypt(byte[] data, byte[] pass)
	{
		byte[] decrypted = null;
		try
		{
			Cipher cipher = cipher(pass);
			decrypted = cipher.doFinal(data);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return decrypted;
	}

	/**
	 * The stream decrypts lazily, so bad data only shows up when the caller reads. Returns null if
	 * the cipher can't be set up.
	 */
	@Override
	public InputStream decrypt(InputStream in, byte[] pass)
	{
		InputStream is = null;
		try
		{
			Cipher cipher = cipher(pass);
			is = new CipherInputStream(in, cipher);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return is;
	}

	@Override
	public byte[] getDocumentPassBytes(Context context, Document document)
	{
		byte[] pass = null;
		// Documents without a purchase id get a null pass.
		if (!TextUtils.isEmpty(document.getPurchaseId()))
		{
			try
			{
				if (!TextUtils.isEmpty(document.getPurchaseId()))
				{
					// Access way 1 uses the ISO-8859-1 bytes of the purchase token. Any other
					// value derives the pass from the saved Basic login: it is Base64-decoded,
					// lower-cased, re-encoded and reversed, so "User:Pw" and "user:pw" give the
					// same pass.
					if (document.getAccessWay() == 1)
					{
						Purchase purchase = IabHelper.getPurchaseSync(document.getPurchaseId());
						String purchaseToken = purchase != null ? purchase.getToken() : null;
						pass = purchaseToken != null ? purchaseToken.getBytes("ISO-8859-1") : null;
					}
					else
					{
						SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
						String login = prefs.getString("net.cynelin.pagetoflip.LOGIN", null);
						boolean loginNotNull = !TextUtils.isEmpty(login);
						if (loginNotNull)
						{
							try
							{
								String base64Decode = new String(Base64.decode(login.replace("Basic ", ""),
										Base64.NO_WRAP), "UTF-8");
								String base64Encode = new String(Base64.encode(base64Decode
										.toLowerCase(Locale.GERMAN).getBytes(), Base64.NO_WRAP));
								pass = TextUtils.getReverse(base64Encode, 0, base64Encode.length()).toString()
										.getBytes();
							}
							catch (Exception e)
							{
								e.printStackTrace();
							}
						}
					}
					// When the document has a stored password, the pass built above serves only as
					// the key to decrypt it, and the decrypted bytes become the pass. A null key
					// yields null.
					if (document.getPassword() != null)
						pass = decrypt(Base64.decode(document.getPassword(), Base64.URL_SAFE), pass);
				}
			}
			catch (UnsupportedEncodingException e)
			{
				e.printStackTrace();
			}
		}
		return pass;
	}

	/**
	 * MD5 always yields 16 bytes, so the AES key is 128-bit whatever the length of pass.
	 */
	private Cipher cipher(byte[] pass) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException
	{
		MessageDigest md = MessageDigest.getInstance("MD5");
		md.update(pass);
		byte[] digested = md.digest();
		SecretKeySpec key = new SecretKeySpec(digested, "AES");
		Cipher cipher = Cipher.getInstance("AES");
		cipher.init(Cipher.DECRYPT_MODE, key);
		return cipher;
	}
}
