/*
 * Writes bitmaps as JPEG files into the app's internal or external cache directory and deletes
 * them again by file-name pattern. Sharing pictures go to the external cache with prefix item_s,
 * and profile pictures go to the internal cache with prefix item_p; both use .jpg at quality 75.
 * Files are named by File.createTempFile as the prefix, a generated unique part and the suffix,
 * which is the pattern the clear methods match. Every static worker is synchronized on the class,
 * so saves, clears and file creation never overlap.
 */
package com.obvafen.client.tool;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;

public class CacheManager {

    /**
     * JPEG quality on the 0-100 scale that Bitmap.compress uses.
     */
    private static final int compressionQuality = 75 ;

    private static final String SHARING_PICTURE_CACHE_KEY = "item_s" ;
    private static final String SHARING_PICTURE_CACHE_EXTENSION = ".jpg" ;

    private static final String PROFILE_PICTURE_CACHE_KEY = "item_p" ;
    private static final String PROFILE_PICTURE_CACHE_EXTENSION = ".jpg" ;

    public static File saveSharingPictureToCache(Bitmap resource, Context context) {
        return saveBitmapToExternalCache(resource, SHARING_PICTURE_CACHE_KEY, SHARING_PICTURE_CACHE_EXTENSION, compressionQuality, context, null);
    }

    public static File saveProfilegPictureToCache(Bitmap resource, Context context) {
        return saveBitmapToInternalCache(resource, PROFILE_PICTURE_CACHE_KEY, PROFILE_PICTURE_CACHE_EXTENSION, compressionQuality, context, null);
    }

    /**
     * Overwrites the given cacheFile, for example one obtained from getNewSharingCacheFile,
     * instead of creating a new file.
     */
    public static File saveSharingPictureToCache(Bitmap resource, Context context, File cacheFile) {
        return saveBitmapToExternalCache(resource, SHARING_PICTURE_CACHE_KEY, SHARING_PICTURE_CACHE_EXTENSION, compressionQuality, context, cacheFile);
    }

    public static File saveProfilegPictureToCache(Bitmap resource, Context context, File cacheFile) {
        return saveBitmapToInternalCache(resource, PROFILE_PICTURE_CACHE_KEY, PROFILE_PICTURE_CACHE_EXTENSION, compressionQuality, context, cacheFile);
    }

    public static File getNewSharingCacheFile(Context context) {
        return getNewExternalCacheFile(SHARING_PICTURE_CACHE_KEY, SHARING_PICTURE_CACHE_EXTENSION, context);
    }

    public static File getNewProfilePictureCacheFile(Context context) {
        return getNewInternalCacheFile(PROFILE_PICTURE_CACHE_KEY, PROFILE_PICTURE_CACHE_EXTENSION, context);
    }

    public static boolean clearSharingPictureCache(Context context){
        return clearExternalCache(SHARING_PICTURE_CACHE_KEY, SHARING_PICTURE_CACHE_EXTENSION, context);
    }

    public static boolean clearProfilePictureCache(Context context){
        return clearInternalCache(PROFILE_PICTURE_CACHE_KEY, PROFILE_PICTURE_CACHE_EXTENSION, context);
    }

    public synchronized static File saveBitmapToInternalCache(Bitmap resource, final String prefixKey, final String suffixKey, int quality, Context context, File cacheFile) {

        FileOutputStream fOut = null ;
        try {
            File tempFile ;

            // A caller-given file is overwritten in place; otherwise a new, uniquely named file is
            // created in getCacheDir.
            if (cacheFile !=null) {
                tempFile = cacheFile ;
            } else {
                tempFile = File.createTempFile(prefixKey, suffixKey, context.getCacheDir());
            }

            fOut = new FileOutputStream(tempFile);

            // compress returns false instead of throwing when it fails, so the failure is turned
            // into an exception to reach the common cleanup path.
            if (!resource.compress(Bitmap.CompressFormat.JPEG, quality, fOut))
                throw new java.io.IOException("JPEG compression failed");

            fOut.flush();
            fOut.close();
            return tempFile;

        } catch (Exception e) {
            if (fOut != null) {
                try {
                    fOut.close();
                } catch (Exception e2) {
                    // Ignore.
                }
            }
            return null;
        }
    }

    public synchronized static File saveBitmapToExternalCache(Bitmap resource, final String prefixKey, final String suffixKey, int quality, Context context, File cacheFile) {

        FileOutputStream fOut = null ;
        try {
            File tempFile ;

            if (cacheFile !=null) {
                tempFile = cacheFile ;
            } else {
                // getExternalCacheDir returns null when external storage is unavailable.
                // File.createTempFile then falls back to the default temporary-file directory.
                tempFile = File.createTempFile(prefixKey, suffixKey, context.getExternalCacheDir());
            }

            fOut = new FileOutputStream(tempFile);

            if (!resource.compress(Bitmap.CompressFormat.JPEG, quality, fOut))
                throw new java.io.IOException("JPEG compression failed");

            fOut.flush();
            fOut.close();
            return tempFile;

        } catch (Exception e) {
            if (fOut != null) {
                try {
                    fOut.close();
                } catch (Exception e2) {
                    // Ignore.
                }
            }
            return null;
        }
    }

    public synchronized static boolean clearInternalCache(final String prefixKey, final String suffixKey, Context context){

        boolean succeeded = true ;

        File cacheDir = context.getCacheDir();
        if (cacheDir != null) {
            // Only files that start with the prefix and end with the suffix are deleted, so other
            // cache content survives.
            for (File temporaryShareFile : cacheDir.listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String filename) {
                    return filename.startsWith(prefixKey) && filename.endsWith(suffixKey);
                }
            })) {
                // A failed delete sets the result to false, but the loop still tries the remaining
                // files.
                if (!temporaryShareFile.delete())
                    succeeded = false ;
            }
        }
        // Also returns false when there is no cache directory.
        return cacheDir != null && succeeded ;
    }

    public synchronized static boolean clearExternalCache(final String prefixKey, final String suffixKey, Context context){

        boolean succeeded = true ;

        // Follows the same rules as clearInternalCache, applied to the external cache directory,
        // which may be null.
        File cacheDir = context.getExternalCacheDir();
        if (cacheDir != null) {
            for (File temporaryShareFile : cacheDir.listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String filename) {
                    return filename.startsWith(prefixKey) && filename.endsWith(suffixKey);
                }
            })) {
                if (!temporaryShareFile.delete())
                    succeeded = false ;
            }
        }
        return cacheDir != null && succeeded ;
    }

    public synchronized static File getNewInternalCacheFile(String prefixKey, String suffixKey, Context context) {
        try {
            return File.createTempFile(prefixKey, suffixKey, context.getCacheDir());
        } catch (Exception e) {
            // Returns null when the file cannot be created, instead of propagating the
            // IOException.
            return null ;
        }
    }

    public synchronized static File getNewExternalCacheFile(String prefixKey, String suffixKey, Context context) {
        try {
            return File.createTempFile(prefixKey, suffixKey, context.getExternalCacheDir());
        } catch (Exception e) {
            return null;
        }
    }
}
