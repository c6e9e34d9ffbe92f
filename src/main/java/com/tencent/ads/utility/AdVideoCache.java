/*
 * Manages cached ad videos stored as "vid_definition.mp4" in an "ad/video" folder under the app's
 * external files directory. Lookups go through isFileExist, which resets a file's modification
 * time, so the time records when the file was last used. updateCacheFiles uses that time to trim
 * the cache to a maximum count and age, and getOldestCacheTimestamp and getTotalNumber report on
 * the same .mp4 files.
 */
package com.tencent.ads.utility;

import java.io.File;
import java.util.ArrayList;

public class AdVideoCache {

    private static final String TAG = "AdVideoCache";
    private static final String CHARACTER_DIVIDER = File.separator;
    private static final String VIDEO_SUFFIX = ".mp4";
    private static String dirStr = null;

    /**
     * Returns null while the cache folder is unavailable; the folder path already ends with a
     * separator, so vid "a1" at "hd" gives "<dir>a1_hd.mp4".
     */
    public static String getVideoFileName(String vid, String definition) {
        String dirstr = getCacheDir();
        if (dirstr == null) {
            return null;
        }
        String filename = new StringBuilder(getCacheDir()).append(vid).append("_").append(definition).append(VIDEO_SUFFIX).toString();
        return filename;
    }

    /**
     * For a known definition, returns the first existing file from the best quality down to the
     * one requested, then deletes every other existing copy found after it. Example: request "hd"
     * (index 2) with shd, hd and sd present returns shd and deletes hd and sd. If only sd exists,
     * nothing is returned or deleted. An unknown definition only checks its own exact name.
     */
    public static String getCacheFileName(String vid, String definition) {
        String filename = null;
        String cacheFilename = null;
        boolean cacheFound = false;
        // Ordered from highest to lowest quality; the position of the requested definition sets
        // how far down a cached copy may be used.
        String[] defnArray = {
                "fhd", "shd", "hd", "sd", "msd"
        };
        int len = defnArray.length;
        int index = -1;
        for (int i = 0; i < len; i++) {
            if (defnArray[i].equalsIgnoreCase(definition)) {
                index = i;
                break;
            }
        }
        
        if (index > -1) {
            for (int i = 0; i < len; i++) {
                filename = getVideoFileName(vid, defnArray[i]);
                if (isFileExist(filename)) {
                    if (!cacheFound && i <= index) {
                        cacheFilename = filename;
                        cacheFound = true;
                    } else if (cacheFound) {
                        File file = new File(filename);
                        if (file != null) {
                            SLog.d(TAG, "file deleted: " + file.getName());
                            file.delete();
                        }
                    }
                }
            }
        } else {
            filename = getVideoFileName(vid, definition);
            if (isFileExist(filename)) {
                cacheFilename = filename;
            }
        }
        return cacheFilename;
    }

    /**
     * Besides testing existence, this resets the file's modification time to now, so every lookup
     * marks the file as recently used for the age and count pruning.
     */
    public static boolean isFileExist(String filename) {
        if (filename == null) {
            return false;
        }

        File file = new File(filename);
        if (file.exists()) {
        	file.setLastModified(System.currentTimeMillis());
            SLog.d(TAG, "file cached: " + filename);
            return true;
        }
        return false;
    }

    public static int getTotalNumber() {
        String dirstr = getCacheDir();
        if (dirstr == null) {
            return 0;
        }
        File dir = new File(dirstr);
        int totalNumber = 0;
        if (dir.exists()) {
            File[] files = dir.listFiles();
            if (files != null) {
                for (File file : files) {
                    if (file != null && file.getName().endsWith(VIDEO_SUFFIX)) {
                        ++totalNumber;
                    }
                }
            }
        }
        return totalNumber;
    }

    /**
     * Returns the earliest modification time among cached .mp4 files, in seconds, or 0 when there
     * is no folder or no such file; the timestamp == 0 check takes the first file as the starting
     * value.
     */
    public static long getOldestCacheTimestamp() {
        String dirstr = getCacheDir();
        if (dirstr == null) {
            return 0;
        }
        long timestamp = 0;
        long temp = 0;
        File dir = new File(dirstr);
        if (!dir.exists()) {
            return timestamp;
        }

        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file != null && file.getName().endsWith(VIDEO_SUFFIX)) {
                    temp = file.lastModified();
                    if (temp < timestamp || timestamp == 0) {
                        timestamp = temp;
                    }
                }
            }
        }
        return timestamp / 1000;
    }

    /**
     * The path is worked out once and kept in dirStr. While Utils.CONTEXT is null or external
     * storage gives no directory it stays null, so later calls try again. mkdirs creates the
     * nested ad/video folders on first use.
     */
    public static String getCacheDir() {
        if (dirStr == null && Utils.CONTEXT != null) {
            File externalFile = Utils.CONTEXT.getExternalFilesDir(null);
            if (externalFile != null) {
                dirStr = externalFile.getAbsoluteFile() + CHARACTER_DIVIDER + "ad" + CHARACTER_DIVIDER + "video" + CHARACTER_DIVIDER;
                File dir = new File(dirStr);
                if (!dir.exists()) {
                    dir.mkdirs();
                }
            }
        }
        return dirStr;
    }
    
    /**
     * Returns null when there is no cache path and an empty list when the folder does not exist;
     * otherwise .mp4 files only, ordered by Sort.sortFileByModifyTime.
     */
    private static ArrayList<File> getCacheFiles() {
        String dirstr = getCacheDir();
        if (dirstr == null) {
            return null;
        }
        File dir = new File(dirstr);
        File[] files = null;
        ArrayList<File> fileList = new ArrayList<File>();
        if (dir.exists()) {
            if ((files = dir.listFiles()) != null) {
                for (File file : files) {
                    if (file != null && file.getName().endsWith(VIDEO_SUFFIX)) {
                        fileList.add(file);
                    }
                }
            }
            
            if (!Utils.isEmpty(fileList)) {
                Sort.sortFileByModifyTime(fileList);
            }
        }
        return fileList;
    }

    public static void updateCacheFiles(int maxVideoCacheCount, int cacheExpiredDay) {
        SLog.d(TAG, "maxVideoCacheCount: " + maxVideoCacheCount + ", cacheExpiredDay: " + cacheExpiredDay);
        // 24L makes the product a long so large day counts cannot overflow int; for example 3 days
        // is 259,200,000 ms.
        long cacheDuration = cacheExpiredDay * 24L * 60 * 60 * 1000;
        ArrayList<File> fileList = getCacheFiles();
        long now = System.currentTimeMillis();
        
        if (fileList != null) {
            int fileAmount = fileList.size();
            // Files are visited in the sorted order. While the count is above the maximum, each
            // file is deleted whatever its age; after that, a file is deleted only if it is older
            // than cacheDuration. Example: 7 files with a maximum of 5 removes the first two in
            // the list, then age-checks the remaining five.
            for (File file : fileList) {
                if (file != null) {
                    if (fileAmount > maxVideoCacheCount) {
                        SLog.d(TAG, "file deleted: " + file.getName());
                        file.delete();
                        --fileAmount;
                    } else {
                        if (now - file.lastModified() > cacheDuration) {
                            SLog.d(TAG, "file deleted: " + file.getName());
                            file.delete();
                            --fileAmount;
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Deletes every entry directly inside the cache folder, not only .mp4 files.
     */
    public static void clear() {
        String dirstr = getCacheDir();
        if (dirstr == null) {
            return;
        }
        File dir = new File(dirstr);

        if (dir.exists()) {
            File[] files = dir.listFiles();
            if (files != null) {
                for (File file : files) {
                    if (file != null) {
                        file.delete();
                    }
                }
            }
        }
    }
}
