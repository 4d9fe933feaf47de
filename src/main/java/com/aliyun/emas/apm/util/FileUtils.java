/*
 * Deletes a file or a whole directory tree, doing nothing for missing paths and ignoring whether
 * each deletion succeeds.
 */
package com.aliyun.emas.apm.util;

import kotlin.io.FilesKt;

import java.io.File;
import java.util.Iterator;

public final class FileUtils {

    /**
     * util of file delete
     */
    public void delete(File target) {
        if (!target.exists()) {
            return;
        }
        if (target.isDirectory()) {
            // Bottom-up order empties each directory before deleting it, since File.delete fails
            // on non-empty directories.
            Iterator<File> iterator = FilesKt.walkBottomUp(target).iterator();
            while (iterator.hasNext()) {
                iterator.next().delete();
            }
            return;
        }
        target.delete();
    }

    private FileUtils() {
    }

    public static final FileUtils INSTANCE = new FileUtils();
}
