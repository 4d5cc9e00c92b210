package net.cynelin.pagetoflip.mobi;

import java.io.InputStream;

/**
 * Turns the stream of a possibly encrypted PDF into its plain bytes; the app hands one to
 * MobiWrapper, which has no key handling of its own.
 */
public interface MobiDecrypter {

    /**
     * @return the plain bytes, or null if the stream could not be read or decrypted
     */
    public byte[] toByteArray(InputStream inputStream, byte[] passBytes);
}
