/*
 * File-system helpers for emptying or deleting a directory tree, summing the sizes of the files
 * under a directory, and formatting a byte count with a B/K/M/G/T unit. clearChildren and
 * deleteRecursively walk the tree depth first and recurse into subdirectories. clearChildren
 * removes only plain files, so the directories themselves stay. No delete result is checked, so a
 * file that cannot be removed is silently left in place.
 */
package com.lanvifen.race.utils;

import java.io.File;
import java.math.BigDecimal;

public class FileUtil2 {


    public static void clearDirectoryContents(String path) {
        clearChildren(new File(path));
    }

    public static void deleteFileOrDirectory(String path) {
        deleteRecursively(new File(path));
    }

    private static void clearChildren(File file) {
        try {
            if (file != null) {
                if (file.exists() && file.isDirectory() && file.length() > 0) {

                    // If listFiles returns null, the loop throws NullPointerException, which the
                    // outer catch swallows, and the call just returns.
                    File[] files = file.listFiles();
                    for (File file1 : files) {
                        if (file1.isDirectory()) {
                            clearChildren(file1);
                        } else {
                            file1.delete();
                        }
                    }
                }

            }
        } catch (Exception e) {
        }

    }

    private static void deleteRecursively(File file) {
        // Children are deleted before their directory because File.delete fails on a non-empty
        // directory.
        if (file.isFile()) {
            file.delete();
        } else if (file.isDirectory()) {
            File[] files = file.listFiles();
            if (files != null && files.length != 0) {
                for (File child : files) {
                    deleteRecursively(child);
                }

                file.delete();
            } else {
                file.delete();
            }
        }

    }

    /**
     * Only a directory's contents are summed, recursing into subdirectories; a plain file passed
     * in yields 0, not its length, since listFiles gives null for it.
     */
    public static long getFileSize(File file) {
        long size = 0L;
        if (file.exists()) {
            File[] files = file.listFiles();

            // listFiles() returns null for plain files and unreadable directories
            if (files != null) {
                for (int i = 0; i < files.length; ++i) {
                    if (files[i].isDirectory()) {
                        size += getFileSize(files[i]);
                    } else {
                        size += files[i].length();
                    }
                }
            }
        }

        return size;
    }


    /**
     * Each step divides by 1024: 1536 gives kbsize 1.5 and "1.50K", while 500 stays below 1 K and
     * gives "500.0B" because the double is concatenated as is.
     */
    public static String formatFileSize(double size) {
        double kbsize = size / 1024;
        if (kbsize < 1) {
            return size + "B";
        }
        double mbsize = kbsize / 1024;
        if (mbsize < 1) {
            // Going through Double.toString makes rounding start from the short decimal form, so
            // 1.005 rounds half-up to "1.01" and not down from its binary value just below 1.005.
            return new BigDecimal(Double.toString(kbsize)).setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString() + "K";
        }
        double gbsize = mbsize / 1024;
        if (gbsize < 1) {
            return new BigDecimal(Double.toString(mbsize)).setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString() + "M";
        }
        double tbsize = gbsize / 1024;
        if (tbsize < 1) {
            return new BigDecimal(Double.toString(gbsize)).setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString() + "G";
        } else {
            return new BigDecimal(tbsize).setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString() + "T";
        }
    }
}
