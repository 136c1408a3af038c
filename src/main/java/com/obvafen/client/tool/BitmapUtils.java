/*
 * Resizes, crops, rotates and decodes Android bitmaps so that images stay within pixel budgets
 * suited to the device. Camera and gallery pictures are capped by total pixel count and scaled
 * with Glide's fitCenter and bitmap pool. Resource images are decoded in two passes, with a
 * power-of-two sample size bounded by screen size and memory. Several methods recycle their input
 * bitmap, so callers must use only the returned bitmap afterwards.
 */
package com.obvafen.client.tool;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.TransformationUtils;

public class BitmapUtils {

    public static Bitmap rotateImage(Bitmap bitmap, int degree) {
        Bitmap rotateImage = TransformationUtils.rotateImage(bitmap, degree);
        bitmap.recycle();
        return rotateImage;
    }

    /**
     * These are pixel-count caps, not side lengths: 460,800 pixels for camera pictures and 614,400
     * for gallery ones.
     */
    private static final double IMAGE_MAX_SIZE_CAMERA = 480 * 960.0 ;
    private static final double IMAGE_MAX_SIZE_GALLERY = 640 * 960.0 ;

    public static Bitmap compressPictureIfNeeded(Bitmap image, Context context){
        if (image.getWidth() * image.getHeight() <= IMAGE_MAX_SIZE_CAMERA)
            return image;

        // The square root spreads the area reduction over both sides while keeping the aspect
        // ratio. For example, 1920x1080 (2,073,600 px) gives a ratio of about 0.471 and a 905x509
        // target of 460,645 px.
        double ratio = Math.sqrt(IMAGE_MAX_SIZE_CAMERA /( image.getWidth() * image.getHeight() ) );
        Bitmap newBitmap = TransformationUtils.fitCenter(image,  Glide.get(context.getApplicationContext()).getBitmapPool(),(int) (image.getWidth() * ratio), (int) (image.getHeight() * ratio));
        image.recycle();
        return newBitmap;
    }

    public static Bitmap makeSquareForQuickSellAndCompressPictureIfNeeded(Bitmap image, Context context, boolean isFromCamera) {

        Bitmap croppedImage = image ;

        if (isFromCamera) {


            // Landscape or square camera images are cut to a centred square whose side equals the
            // height. For example, 1600x1200 gives a 1200x1200 crop starting at x=200.
            if (croppedImage.getWidth() >= croppedImage.getHeight()) {

                croppedImage = Bitmap.createBitmap(
                        croppedImage,
                        (croppedImage.getWidth() - croppedImage.getHeight()) / 2,
                        0,
                        croppedImage.getHeight(),
                        croppedImage.getHeight()
                );

            } else {
                // Portrait camera images keep their full width and their top part, with a height
                // of 0.93 times the width. For example, 1200x1600 becomes 1200x1116.
                croppedImage = Bitmap.createBitmap(
                        croppedImage,
                        0,
                        0,
                        croppedImage.getWidth(),
                        (int)(croppedImage.getWidth() * 0.93f)
                );
            }
        }

        double maxImageSize = isFromCamera ? IMAGE_MAX_SIZE_CAMERA : IMAGE_MAX_SIZE_GALLERY;

        // Scales down only when the image exceeds the cap for its source. For example, a 1200x1200
        // camera square gives a ratio of about 0.566 and becomes 678x678.
        if (croppedImage.getWidth() * croppedImage.getHeight() > maxImageSize) {
            double ratio = Math.sqrt(maxImageSize / ( croppedImage.getWidth() * croppedImage.getHeight()) );
            croppedImage = TransformationUtils.fitCenter(croppedImage,  Glide.get(context.getApplicationContext()).getBitmapPool(),(int) (croppedImage.getWidth() * ratio), (int) (croppedImage.getHeight() * ratio));
        }
        // croppedImage is still the input when neither a crop nor a scale happened, so recycling
        // is skipped in that case.
        if (image != croppedImage)
            image.recycle();
        return croppedImage ;
    }

    public static Bitmap rotatePictureIfNeeded(Context context, String photoPath, Bitmap bitmap) {

        if (TextUtils.isEmpty(photoPath))
            return bitmap ;

        Bitmap rotatedBitmap = null ;

        try {
            int orientation ;
            // Content URIs are resolved by Utils.getPhotoOrientation. Plain file paths have their
            // EXIF orientation tag read directly, defaulting to normal.
            if (photoPath.startsWith("content://")) {
                orientation = Utils.getPhotoOrientation(context, Uri.parse(photoPath));
            } else {
                ExifInterface exif = new ExifInterface(photoPath);
                orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                        ExifInterface.ORIENTATION_NORMAL);
            }

            // Orientation is either an EXIF code or a value in degrees
            switch (orientation) {
                // The EXIF rotation constants are small codes distinct from 90, 180 and 270, so
                // each case can accept both forms.
                case ExifInterface.ORIENTATION_ROTATE_90:
                case 90:
                    rotatedBitmap = BitmapUtils.rotateImage(bitmap, 90);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                case 180:
                    rotatedBitmap = BitmapUtils.rotateImage(bitmap, 180);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                case 270:
                    rotatedBitmap = BitmapUtils.rotateImage(bitmap, 270);
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            // Any failure, such as an unreadable file, is printed, and the input bitmap is
            // returned unrotated.
            e.printStackTrace();
        }
        if (rotatedBitmap == null)
            rotatedBitmap = bitmap ;
        return rotatedBitmap ;
    }

    public static int calculateInSampleSize(
            BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {

            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            // Doubles the sample size while both halved sides still exceed the request. The result
            // is therefore a power of two, and the decoded image stays larger than the requested
            // size. For example, a 4000x3000 image with 1000x750 requested stops at 2, decoding
            // 2000x1500.
            while ((halfHeight / inSampleSize) > reqHeight
                    && (halfWidth / inSampleSize) > reqWidth) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }

    public static Bitmap decodeSampledBitmapFromResource(Context context, Resources res, int resId,
                                                         int reqWidth, int reqHeight, boolean lowerColor) {

        // First decode with inJustDecodeBounds=true to check dimensions
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(res, resId, options);

        int maxRequiredSize = getManagedMaxImageSize(context);

        // Clamp the larger requested side to the managed maximum and scale the other one
        int requiredWidth ;
        int requiredHeight ;
        // For example, a 2000x1000 request with a 1280 cap becomes 1280x640. When reqHeight is at
        // least reqWidth, reqHeight must be non-zero or the division throws.
        if (reqWidth > reqHeight) {
            requiredWidth = Math.min(reqWidth, maxRequiredSize) ;
            requiredHeight = reqHeight * requiredWidth / reqWidth ;
        } else {
            requiredHeight = Math.min(reqHeight, maxRequiredSize);
            requiredWidth = reqWidth * requiredHeight / reqHeight ;
        }

        // Calculate inSampleSize
        options.inSampleSize = calculateInSampleSize(options, requiredWidth, requiredHeight);

        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;
        // RGB_565 uses two bytes per pixel and has no alpha, so it needs half the memory of
        // ARGB_8888.
        options.inPreferredConfig = lowerColor ? Bitmap.Config.RGB_565: Bitmap.Config.ARGB_8888;
        return BitmapFactory.decodeResource(res, resId, options);
    }

    // Maximum image side, bounded by the screen size and the available application memory
    private static int getManagedMaxImageSize(Context context) {

        Resources resources = context.getResources();
        DisplayMetrics displayMetrics = resources.getDisplayMetrics();
        // Starts from the longer screen side, then caps it by the memory figure. For example, a
        // 1920-pixel screen with a figure of 40 gives 900.
        int maxRequiredSize = Math.max(displayMetrics.widthPixels, displayMetrics.heightPixels) ;
        double multiplier  = Utils.getApplicationTotalMemory() ;

        if (multiplier >= 48)
            return Math.min(maxRequiredSize, 1280 /*px*/);

        if (multiplier >= 32)
            return Math.min(maxRequiredSize, 900 /*px*/);

        return Math.min(maxRequiredSize, 700 /*px*/);
    }
}
