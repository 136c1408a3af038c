/*
 * Lets the user pick an image and turns the picked Uri into a path, stream or File, and keeps an
 * "upload" folder under the external cache for local copies. A picker result goes through
 * getUriFromChooserIntent to choose between the returned data Uri and the camera Uri. pathFromUri
 * then resolves that Uri, and streamFromUri and fileFromUri build on the path. saveStreamTo and
 * copyFile fill files such as those from getUploadCacheFile, and clearUploadCacheDir empties that
 * folder.
 */
package com.obvafen.client.tool;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.obvafen.client.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.channels.FileChannel;

public class PictureChooser {
    /**
     * Wraps an ACTION_GET_CONTENT request for any image type in a system chooser titled from the
     * picture_chooser_source string resource; its result is read back through
     * getUriFromChooserIntent.
     */
    public static Intent createImagePickerIntent(Context context, Uri outputFileUri) {
        final Intent galleryIntent = new Intent();
        galleryIntent.setType("image/*");
        galleryIntent.setAction(Intent.ACTION_GET_CONTENT);

        final Intent chooserIntent = Intent.createChooser(galleryIntent, context.getString(R.string.picture_chooser_source));

        return chooserIntent;
    }

    /**
     * A null result Intent, or one whose action is ACTION_IMAGE_CAPTURE, counts as a camera result
     * and yields cameraUri; otherwise the Intent's data Uri is used, falling back to cameraUri
     * when that data is null.
     */
    public static Uri getUriFromChooserIntent(Intent data, int resultCode, Uri cameraUri) {
        final boolean isCamera = (data == null || (data.getAction() == null ? false : data.getAction().equals(MediaStore.ACTION_IMAGE_CAPTURE)));

        final Uri selectedImage = !isCamera && data.getData() != null ? data.getData() : cameraUri;

        return selectedImage;
    }

    /**
     * Uses the same test as getUriFromChooserIntent, so both methods agree on which results come
     * from the camera.
     */
    public static boolean isCamera(Intent data, Uri cameraUri) {
        final boolean isCamera = (data == null || (data.getAction() == null ? false : data.getAction().equals(MediaStore.ACTION_IMAGE_CAPTURE)));

        return isCamera;
    }

    public static String pathFromUri(Activity activity, Uri uri) {
        String returnValue = null;
        if (null != uri) {
            if (uri.toString().startsWith("http")) {
                returnValue = uri.toString();
            } else {
                returnValue = uri.getPath();
                if (uri.toString().startsWith("content://")) {
                    Cursor cursor = activity.getContentResolver().query(uri, null, null, null, null);
                    int column_index;
                    try {
                        // An IllegalArgumentException from this lookup makes the whole method
                        // return null; an empty cursor leaves the Uri path as the result.
                        column_index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                    } catch (IllegalArgumentException e) {
                        return null;
                    }
                    if (cursor.moveToFirst()) {
                        returnValue = cursor.getString(column_index);
                    }
                    cursor.close();
                }
            }
        }

        return returnValue;
    }

    /**
     * Remote paths open a URL stream and local ones a FileInputStream; an IOException or an
     * unresolved Uri yields null, and the caller must close any stream returned.
     */
    public static InputStream streamFromUri(Activity activity, Uri uri) {
        InputStream returnValue = null;
        try {
            String path = pathFromUri(activity, uri);
            if (path != null) {
                if (path.startsWith("http")) {
                    returnValue = new URL(path).openStream();
                } else {
                    returnValue = new FileInputStream(path);
                }
            }
        } catch (IOException e) {
        }

        return returnValue;
    }

    /**
     * Only local paths become a File; http paths and unresolved Uris give null, and the File is
     * not checked for existence.
     */
    public static File fileFromUri(Activity activity, Uri uri) {
        File returnValue = null;
        String path = pathFromUri(activity, uri);
        if (null != path && !path.startsWith("http")) {
            returnValue = new File(path);
        }

        return returnValue;
    }

    public static File getUploadCacheDir(Application app) {
        return getUploadCacheFile(app, null);
    }

    /**
     * Creates the "upload" folder with mkdir, which does not create missing parents; a null
     * fileName returns the folder itself, which is how getUploadCacheDir works.
     */
    public static File getUploadCacheFile(Application app, String fileName) {
        File uploadCache = new File(app.getExternalCacheDir(), "upload");
        if (!uploadCache.exists()) {
            uploadCache.mkdir();
        }
        if(fileName != null) {
            uploadCache = new File(uploadCache, fileName);
        }

        return uploadCache;
    }

    /**
     * File.delete fails on a non-empty subdirectory, so such entries stay behind.
     */
    public static void clearUploadCacheDir(Application app) {
        File uploadCache = getUploadCacheDir(app);
        if (null != uploadCache && uploadCache.listFiles() != null) {
            File[] fileList = uploadCache.listFiles();
            for (File file : fileList) {
                file.delete();
            }
        }
    }

    /**
     * Copies in 1024-byte chunks and closes both ends even on failure; errors are printed, not
     * thrown, so the method returns normally after a partial copy.
     */
    public static void saveStreamTo(InputStream stream, File file ) {
        try {

            // open the output stream
            final OutputStream out = new FileOutputStream( file );
            try {

                // setup the 1k buffer
                byte[] buffer = new byte[1024];

                // pump the stream
                int len;
                while( (len=stream.read(buffer)) != -1 ) {
                    out.write( buffer, 0, len );
                }
                out.flush();
            } finally {
                out.close();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            try {
                stream.close();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Copies all of src into dst from position 0 with transferFrom; errors are printed, not
     * thrown, and both channels are closed in the finally block.
     */
    public static void copyFile(File src, File dst) {
        FileChannel inChannel = null;
        FileChannel outChannel = null;

        try {
            inChannel = new FileInputStream(src).getChannel();
            outChannel = new FileOutputStream(dst).getChannel();
            outChannel.transferFrom(inChannel, 0, inChannel.size());
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (inChannel != null) {
                    inChannel.close();
                }
                if (outChannel != null) {
                    outChannel.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
