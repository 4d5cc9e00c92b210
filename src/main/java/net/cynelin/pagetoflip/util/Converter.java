/*
 * Reads a whole stream into memory and, when a password is given, decrypts it with CryptUtils
 * before returning the bytes.
 */
package net.cynelin.pagetoflip.util;

import java.io.InputStream;

import net.cynelin.pagetoflip.PageToFlip;
import net.cynelin.pagetoflip.crypt.CryptUtils;

public class Converter {
    private Converter() {
    }

    public static byte[] toByteArray(InputStream in, byte[] pass) {
        byte[] bytes = null;
        try {
            if (pass == null) {
                bytes = IOUtils.toByteArray(in);
            } else {
                bytes = CryptUtils.decrypt(IOUtils.toByteArray(in), pass);
            }
        } catch (Exception e) {
            e.printStackTrace();
            PageToFlip.onError(e);
        }
        return bytes;
    }
}
