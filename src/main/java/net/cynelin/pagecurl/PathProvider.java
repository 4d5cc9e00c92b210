package net.cynelin.pagecurl;

/**
 * Supplies a path string and a byte array through getPath and getPassBytes.
 */
public interface PathProvider {
    byte[] getPassBytes();
    String getPath();
}
