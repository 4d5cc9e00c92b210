package net.cynelin.pagetoflip.util;

import java.io.File;

public class FileUtils {
    private FileUtils() {
    }

    /**
     * Sums the sizes of all files below the given directory.
     */
    public static long sizeOfDirectory(File directory) {
        long size = 0;
        File[] files = directory.listFiles();
        // listFiles gives null for a non-directory or an unreadable one; that counts as 0.
        if (files != null) {
            for (File file : files) {
                // Subdirectories add only the files inside them, not a size of their own.
                size += file.isDirectory() ? sizeOfDirectory(file) : file.length();
            }
        }
        return size;
    }
}
