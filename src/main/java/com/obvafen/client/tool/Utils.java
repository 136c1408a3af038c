/*
 * Static helpers the screens share: device and app details, country and currency lookup, temporary
 * picture files, picture loading, background geocoding, opening the screen an alert points to, and
 * handing text or links to other apps. Country and currency lookups read one mapping that Currency
 * holds; getCurrencyMapping tries to load it from CURRENCIES_FILE while it is still null and a
 * context is given, so the first such caller fills it for later ones. One ObjectMapper is built
 * lazily and reused. Intents for other apps go through startSafely, which turns a missing handler
 * into a toast.
 */
package com.obvafen.client.tool;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.obvafen.client.R;
import com.obvafen.client.VizaarApplication;
import com.obvafen.client.activity.HelpScreenActivity;
import com.obvafen.client.activity.ItemDetailActivity;
import com.obvafen.client.activity.ProfileActivity;
import com.obvafen.client.activity.bidding.BiddingFlowActivity;
import com.obvafen.client.activity.feedback.FeedbackActivity;
import com.obvafen.client.activity.payments.withdraw.WithdrawActivity;
import com.obvafen.client.model.Alert;
import com.obvafen.client.model.v2.AlertProperties;
import com.obvafen.client.tool.cloudbox.Currency;

import org.json.JSONException;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

public class Utils {

    /**
     * clearTempFiles deletes everything in this folder, so it should hold only files from
     * createImageFile.
     */
    private static final String TEMP_IMAGE_FOLDER = "temp_images";
    private static final String TEMP_IMAGE_PREFIX = "IMG_";
    private static final String TEMP_IMAGE_SUFFIX = ".jpg";
    /**
     * Name and extension passed to Currency.initializeCurrencies, which loads the
     * country-to-currency mapping.
     */
    private static final String CURRENCIES_FILE = "Currencies_obvafen";
    private static final String CURRENCIES_FILE_EXTENSION = ".json";
    private static final Pattern URL_PATTERN = Pattern.compile("^(https?)://\\S+$", Pattern.CASE_INSENSITIVE);

    /**
     * Created on the first getObjectMapper call and shared after that.
     */
    private static ObjectMapper objectMapper;

    // ---------------------------------------------------------------- device and app

    public static String getAppVersion(Context context) {
        // Gives an empty string instead of null when the package info or its version name is
        // missing, so buildDeviceUserInformation can append it directly.
        PackageInfo info = getPackageInfo(context);
        return info == null || info.versionName == null ? "" : info.versionName;
    }

    /**
     * Gives 0 when the package info cannot be read.
     */
    public static int getAppVersionCode(Context context) {
        PackageInfo info = getPackageInfo(context);
        return info == null ? 0 : info.versionCode;
    }

    public static String getDeviceName() {
        // Null build fields become "" so the comparison and concatenation below always have
        // strings.
        String manufacturer = Build.MANUFACTURER == null ? "" : Build.MANUFACTURER;
        String model = Build.MODEL == null ? "" : Build.MODEL;
        // Avoids repeating the maker. With maker "abc", model "ABC One" lowercases to "abc one",
        // which starts with "abc", so "ABC One" is returned; model "Z5" gives "abc Z5". An empty
        // maker matches every model, so the model alone is returned.
        if (model.toLowerCase(Locale.US).startsWith(manufacturer.toLowerCase(Locale.US))) {
            return model;
        }
        // trim drops the joining space when the model is empty, e.g. maker "abc" and model "" give
        // "abc".
        return (manufacturer + " " + model).trim();
    }

    /**
     * The most memory this app's heap may grow to, in megabytes.
     */
    public static double getApplicationTotalMemory() {
        // maxMemory is in bytes, and dividing by 1024.0 twice gives megabytes as a fraction, e.g.
        // 268435456 gives 256.0.
        return Runtime.getRuntime().maxMemory() / (1024.0 * 1024.0);
    }

    /**
     * Screen density bucket, e.g. "xhdpi", sent when asking for banner images.
     */
    public static String getResolution(Context context) {
        // Each bucket takes densities up to and including its constant, so a value between two
        // constants rounds up: 400 dpi is above xhigh (320) but not above xxhigh (480), giving
        // "xxhdpi". Anything above xxhigh is "xxxhdpi".
        int density = context.getResources().getDisplayMetrics().densityDpi;
        if (density <= DisplayMetrics.DENSITY_LOW) {
            return "ldpi";
        } else if (density <= DisplayMetrics.DENSITY_MEDIUM) {
            return "mdpi";
        } else if (density <= DisplayMetrics.DENSITY_HIGH) {
            return "hdpi";
        } else if (density <= DisplayMetrics.DENSITY_XHIGH) {
            return "xhdpi";
        } else if (density <= DisplayMetrics.DENSITY_XXHIGH) {
            return "xxhdpi";
        }
        return "xxxhdpi";
    }

    /**
     * Device, app and user details for a support e-mail.
     */
    public static String buildDeviceUserInformation(Context context, String userEmail) {
        UserInfoManager userInfo = UserInfoManager.getInstance(context.getApplicationContext());
        // Starts with two blank lines and a dashed rule, so the details sit below any text placed
        // before them in the e-mail body.
        StringBuilder builder = new StringBuilder("\n\n-----\n");
        builder.append("App version: ").append(getAppVersion(context))
                .append(" (").append(getAppVersionCode(context)).append(")\n");
        builder.append("Device: ").append(getDeviceName()).append('\n');
        builder.append("Android: ").append(Build.VERSION.RELEASE)
                .append(" (API ").append(Build.VERSION.SDK_INT).append(")\n");
        builder.append("Language: ").append(Locale.getDefault().toString()).append('\n');
        builder.append("Country: ").append(getUserCountry(context)).append('\n');
        // The user id line is added only when there is an auth, and the e-mail line only for a
        // non-empty address.
        if (userInfo.hasAuth()) {
            builder.append("User ID: ").append(userInfo.getAuthId()).append('\n');
        }
        if (!TextUtils.isEmpty(userEmail)) {
            builder.append("E-mail: ").append(userEmail).append('\n');
        }
        builder.append("Time: ").append(getFullTime()).append('\n');
        return builder.toString();
    }

    public static String getFullTime() {
        // The fixed US locale keeps the digits and the offset (e.g. "+0200") the same whatever the
        // device language.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z", Locale.US).format(new Date());
    }

    public static String getDefaultLanguage() {
        return Locale.getDefault().getLanguage();
    }

    public static int pxFromDp(Context context, int dp) {
        // applyDimension multiplies by the display density and the result is rounded: 10 dp at
        // density 1.5 gives 15 px, and 3 dp gives 4.5, which rounds to 5.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                context.getResources().getDisplayMetrics()));
    }

    public static void showToast(Activity activity, int messageResource) {
        // A null activity makes this do nothing.
        if (activity != null) {
            Toast.makeText(activity, messageResource, Toast.LENGTH_SHORT).show();
        }
    }

    public static ObjectMapper getObjectMapper() {
        if (objectMapper == null) {
            objectMapper = new ObjectMapper();
            // Tolerant reading: unknown JSON fields are ignored, a single value where a list is
            // expected becomes a one-element list, and "" where an object is expected becomes
            // null.
            objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
            objectMapper.configure(DeserializationFeature.ACCEPT_SINGLE_VALUE_AS_ARRAY, true);
            objectMapper.configure(DeserializationFeature.ACCEPT_EMPTY_STRING_AS_NULL_OBJECT, true);
        }
        return objectMapper;
    }

    /**
     * Keeps only the digits, e.g. "v2" becomes "2".
     */
    public static String removeNonNumeric(String text) {
        // Null gives "", and so does text without digits.
        return text == null ? "" : text.replaceAll("[^0-9]", "");
    }

    // ---------------------------------------------------------------- country and currency

    /**
     * ISO code of the user's country: the profile's, else the device locale's, else the fallback
     * country of the currency file. Never null.
     */
    public static String getUserCountry(Context context) {
        UserInfoManager userInfo = UserInfoManager.getInstance(context.getApplicationContext());
        // The profile's country comes first and is upper-cased, e.g. "de" becomes "DE".
        if (userInfo.hasUserInfo() && !TextUtils.isEmpty(userInfo.getUserProfile().getUser().getCountry())) {
            return userInfo.getUserProfile().getUser().getCountry().toUpperCase(Locale.US);
        }
        // Next is the device locale's country; a locale with only a language has an empty country
        // and falls through.
        if (!TextUtils.isEmpty(Locale.getDefault().getCountry())) {
            return Locale.getDefault().getCountry().toUpperCase(Locale.US);
        }
        // Called only so that the currency file has been tried before the fallback country is
        // read; its result is not needed here. A null fallback country gives "".
        getCurrencyMapping(context);
        return Currency.getFallbackCountry() == null ? "" : Currency.getFallbackCountry();
    }

    /**
     * Code or symbol of the currency of the user's country, or of the fallback country when the
     * user's country has none; "" when neither is known.
     */
    public static String getUserCurrency(Context context, Currency.CurrencyIndexes index) {
        Map<String, String[]> mapping = getCurrencyMapping(context);
        // A mapping that is still null after the load attempt gives "".
        if (mapping == null) {
            return "";
        }
        // Each array holds one currency's fields, and index picks which one, such as the code or
        // the symbol.
        String[] currency = mapping.get(getUserCountry(context));
        // A country missing from the file is replaced by the fallback country before the method
        // gives up with "".
        if (currency == null && Currency.getFallbackCountry() != null) {
            currency = mapping.get(Currency.getFallbackCountry());
        }
        return currency == null ? "" : currency[index.getValue()];
    }

    /**
     * The symbol of a currency code, from the currency file or else the platform; the code itself
     * when no symbol is known. A null context stands for the application.
     */
    public static String getCurrencySymbol(Context context, String currencyCode) {
        if (TextUtils.isEmpty(currencyCode)) {
            return "";
        }
        // A null context is replaced by the application context, so the file can still be loaded.
        Map<String, String[]> mapping = getCurrencyMapping(context != null ? context : VizaarApplication.getContext());
        if (mapping != null) {
            // Scans every country in turn. The first one whose code matches, ignoring case, and
            // whose symbol is non-empty wins, so a code shared by several countries yields a
            // single symbol.
            for (String[] currency : mapping.values()) {
                if (currency[Currency.CurrencyIndexes.INDEX_CURRENCY_CODE.getValue()].equalsIgnoreCase(currencyCode)
                        && !TextUtils.isEmpty(currency[Currency.CurrencyIndexes.INDEX_CURRENCY_SYMBOL.getValue()])) {
                    return currency[Currency.CurrencyIndexes.INDEX_CURRENCY_SYMBOL.getValue()];
                }
            }
        }
        try {
            // Used when the file has no symbol. The code is upper-cased because getInstance takes
            // ISO codes as upper case, e.g. "usd" becomes "USD". An unknown code makes it throw,
            // and then the code itself is returned.
            return java.util.Currency.getInstance(currencyCode.toUpperCase(Locale.US)).getSymbol();
        } catch (IllegalArgumentException e) {
            return currencyCode;
        }
    }

    private static Map<String, String[]> getCurrencyMapping(Context context) {
        // Loading is tried only while the shared mapping is null and a context is given. A
        // JSONException is printed, and the mapping is returned as it stands, possibly null.
        if (Currency.COUNTRY_CURRENCY_MAPPING == null && context != null) {
            try {
                Currency.initializeCurrencies(context, CURRENCIES_FILE, CURRENCIES_FILE_EXTENSION);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return Currency.COUNTRY_CURRENCY_MAPPING;
    }

    // ---------------------------------------------------------------- files and pictures

    /**
     * A new empty JPEG file for a camera or gallery picture, in the app's external cache (or its
     * internal cache when there is no external storage); null when none can be created.
     */
    public static File createImageFile() {
        // Needs the application context; without it there is no file.
        Context context = VizaarApplication.getContext();
        if (context == null) {
            return null;
        }
        File folder = getTempImageFolder(context);
        // An existing folder is reused. The result is null when the folder is missing and cannot
        // be created.
        if (!folder.exists() && !folder.mkdirs()) {
            return null;
        }
        try {
            String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
            // createTempFile inserts a unique part between prefix and suffix, so two pictures
            // taken in the same second still get different names: "IMG_", the yyyyMMdd_HHmmss
            // stamp, "_", the unique part, ".jpg".
            return File.createTempFile(TEMP_IMAGE_PREFIX + timeStamp + "_", TEMP_IMAGE_SUFFIX, folder);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Deletes the files createImageFile made.
     */
    public static void clearTempFiles() {
        Context context = VizaarApplication.getContext();
        if (context == null) {
            return;
        }
        // listFiles returns null when the folder is missing or unreadable, and then nothing is
        // deleted. The results of delete are ignored.
        File[] files = getTempImageFolder(context).listFiles();
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
    }

    private static File getTempImageFolder(Context context) {
        // Uses the external cache only when storage is mounted and the app has an external cache
        // directory, otherwise the internal cache. createImageFile and clearTempFiles both call
        // this, so they reach the same folder as long as the storage state has not changed in
        // between.
        File base = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
                && context.getExternalCacheDir() != null ? context.getExternalCacheDir() : context.getCacheDir();
        return new File(base, TEMP_IMAGE_FOLDER);
    }

    /**
     * The last path segment, e.g. "banner_one.jpg" for "file:///cache/banners/banner_one.jpg".
     */
    public static String extractFilename(String path) {
        if (path == null) {
            return null;
        }
        int slash = path.lastIndexOf('/');
        // A path without a slash is returned unchanged, and a trailing slash gives "".
        return slash < 0 ? path : path.substring(slash + 1);
    }

    public static boolean isExistingFilePath(String path) {
        if (TextUtils.isEmpty(path)) {
            return false;
        }
        if (path.startsWith("file://")) {
            path = Uri.parse(path).getPath();
        }
        return path != null && new File(path).isFile();
    }

    public static boolean isUrl(String text) {
        // Leading and trailing spaces are removed before matching.
        return text != null && URL_PATTERN.matcher(text.trim()).matches();
    }

    /**
     * True for a picture reference that still has to become a resource: a web address outside the
     * resources host, or a file, content or path reference that can be loaded. An address on the
     * resources host is an uploaded resource already.
     */
    public static boolean isValidUri(String uri) {
        if (TextUtils.isEmpty(uri)) {
            return false;
        }
        if (isUrl(uri)) {
            // Compared against the resources base URL plus "/", so an address under it gives false
            // (already uploaded) and any other web address gives true.
            return !uri.trim().startsWith(com.obvafen.client.BuildConstants.getResourcesUrl() + "/");
        }
        Uri parsed = Uri.parse(uri);
        if ("content".equals(parsed.getScheme())) {
            return true;
        }
        // Anything else counts only if it names an existing file.
        return isExistingFilePath(uri);
    }

    /**
     * Rotation in degrees stored by the media provider for a content:// picture; 0 when unknown.
     */
    public static int getPhotoOrientation(Context context, Uri photoUri) {
        Cursor cursor = null;
        try {
            // Asks only for the orientation column and reads it from the first row.
            cursor = context.getContentResolver().query(photoUri,
                    new String[]{MediaStore.Images.ImageColumns.ORIENTATION}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getInt(0);
            }
        } catch (Exception e) {
            // Any failure, e.g. a URI the provider does not know, gives 0. The cursor is closed in
            // every case.
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return 0;
    }

    public static String generateFacebookProfilePicture(String facebookUserId) {
        // Built from the user id alone, with no access token.
        return "https://graph.facebook.com/" + facebookUserId + "/picture?type=large";
    }

    /**
     * Loads url into the view, optionally cut to a circle; placeholder is shown meanwhile and on
     * failure (0 for none).
     */
    public static void showPicture(final Context context, String url, final ImageView view, int placeholder, boolean round) {
        // Round pictures are decoded as a bitmap so they can be wrapped in a circular drawable.
        // The other branch lets Glide set the image directly.
        if (round) {
            // The placeholder doubles as the error image, and 0 leaves both unset.
            Glide.with(context.getApplicationContext()).load(url).asBitmap().centerCrop()
                    .placeholder(placeholder).error(placeholder)
                    .into(new BitmapImageViewTarget(view) {
                        @Override
                        protected void setResource(Bitmap resource) {
                            // Overriding setResource shows the loaded bitmap as a circle instead
                            // of the plain bitmap the target would set.
                            RoundedBitmapDrawable circle = RoundedBitmapDrawableFactory.create(
                                    context.getApplicationContext().getResources(), resource);
                            circle.setCircular(true);
                            view.setImageDrawable(circle);
                        }
                    });
        } else {
            Glide.with(context.getApplicationContext()).load(url).centerCrop()
                    .placeholder(placeholder).error(placeholder).into(view);
        }
    }

    /**
     * Menu with "take photo" (R.id.photo_from_camera) and "choose from gallery"; callers treat
     * every other item as the gallery.
     */
    public static PopupMenu getImageChooserMenu(Activity activity, View anchor) {
        PopupMenu popupMenu = new PopupMenu(activity, anchor);
        // The camera item has its own id, while the gallery item gets Menu.NONE, which is why
        // callers treat every other id as the gallery. Orders 0 and 1 put the camera first.
        popupMenu.getMenu().add(Menu.NONE, R.id.photo_from_camera, 0, R.string.image_chooser_camera);
        popupMenu.getMenu().add(Menu.NONE, Menu.NONE, 1, R.string.image_chooser_gallery);
        return popupMenu;
    }

    // ---------------------------------------------------------------- geocoding

    /**
     * Finds the address at the location in the background; the callback gets null when there is
     * none. It runs on the main thread.
     */
    public static void getAddressAsync(final com.obvafen.client.model.Location location, Activity activity,
            final Callback<Address> callback) {
        // Keeps only the application context, which the Geocoder is built with on the background
        // thread.
        final Context context = activity.getApplicationContext();
        new AsyncTask<Void, Void, Address>() {
            @Override
            protected Address doInBackground(Void... params) {
                // A missing location or a device without a geocoder gives null rather than an
                // error.
                if (location == null || !Geocoder.isPresent()) {
                    return null;
                }
                try {
                    // Asks for at most one result and takes the first. I/O errors and out-of-range
                    // coordinates are printed and give null.
                    List<Address> addresses = new Geocoder(context, Locale.getDefault())
                            .getFromLocation(location.getLat(), location.getLng(), 1);
                    return addresses == null || addresses.isEmpty() ? null : addresses.get(0);
                } catch (IOException | IllegalArgumentException e) {
                    e.printStackTrace();
                    return null;
                }
            }

            @Override
            protected void onPostExecute(Address address) {
                // onPostExecute runs on the main thread, so the callback may touch views. It is
                // called with null results too.
                callback.onResult(address);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Finds the place a free-text address names, in the background; null when there is none.
     */
    public static void getAddressLocationAsync(final String addressText, Activity activity,
            final Callback<Address> callback) {
        final Context context = activity.getApplicationContext();
        new AsyncTask<Void, Void, Address>() {
            @Override
            protected Address doInBackground(Void... params) {
                // Empty text or a device without a geocoder gives null with no lookup.
                if (TextUtils.isEmpty(addressText) || !Geocoder.isPresent()) {
                    return null;
                }
                try {
                    List<Address> addresses = new Geocoder(context, Locale.getDefault())
                            .getFromLocationName(addressText, 1);
                    return addresses == null || addresses.isEmpty() ? null : addresses.get(0);
                } catch (IOException | IllegalArgumentException e) {
                    e.printStackTrace();
                    return null;
                }
            }

            @Override
            protected void onPostExecute(Address address) {
                // As in getAddressAsync, the callback runs on the main thread, null included.
                callback.onResult(address);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    // ---------------------------------------------------------------- alerts

    /**
     * Opens the screen an alert is about: the offer or order conversation, the item, the user,
     * the feedback or the earnings. Alerts about nothing to open are ignored.
     */
    public static void handleAlert(Activity activity, Alert alert) {
        // Does nothing without an activity or an alert type.
        if (activity == null || alert == null || alert.getType() == null) {
            return;
        }
        String type = alert.getType();
        AlertProperties properties = alert.hasProperties() ? alert.getProperties() : null;
        String itemId = null;
        if (properties != null) {
            // The item id comes from the properties' own itemID, else from their item meta. It
            // stays null when neither has one.
            itemId = !TextUtils.isEmpty(properties.getItemID()) ? properties.getItemID()
                    : properties.getItemMeta() != null ? properties.getItemMeta().getItemID() : null;
        }

        // Conversation alerts open the bidding flow by collection id. Without one they fall back
        // to the item, and with neither nothing opens.
        if (Alert.BIDDING_FLOW_TYPES.contains(type)) {
            if (properties != null && !TextUtils.isEmpty(properties.getCollectionID())) {
                BiddingFlowActivity.openBiddingFlow(properties.getCollectionID(), properties.getItemMeta(), activity);
            } else if (!TextUtils.isEmpty(itemId)) {
                ItemDetailActivity.openItemDetails(activity, itemId);
            }
        } else if (Alert.ITEM_TYPES.contains(type) || Alert.Type.MENTION.equals(type)) {
            // Item and mention alerts need an item id; without one nothing opens.
            if (!TextUtils.isEmpty(itemId)) {
                ItemDetailActivity.openItemDetails(activity, itemId);
            }
        } else if (Alert.Type.FOLLOWING.equals(type) || Alert.Type.FRIEND_JOINED.equals(type)
                || Alert.Type.FRIEND_JOINED_2.equals(type) || Alert.Type.FOLLOWING_SALES.equals(type)) {
            String userId = null;
            if (properties != null) {
                // The follower id is preferred over the user id, and the alert's author is the
                // last fallback.
                userId = !TextUtils.isEmpty(properties.getFollowerID()) ? properties.getFollowerID() : properties.getUserID();
            }
            if (TextUtils.isEmpty(userId) && alert.getAuthor() != null) {
                userId = alert.getAuthor().getUserID();
            }
            // Authors with id "-1" have no profile to open.
            if (!TextUtils.isEmpty(userId) && !userId.equals("-1")) {
                ProfileActivity.openProfile(activity, userId);
            }
        } else if (Alert.Type.RATING.equals(type)) {
            // Rating alerts open the feedback screen without any id.
            FeedbackActivity.openFeedback(activity);
        } else if (Alert.Type.PAYOUT.equals(type) || Alert.Type.REFUND.equals(type)) {
            // Payouts and refunds both lead to the withdraw screen.
            activity.startActivity(new Intent(activity, WithdrawActivity.class));
        } else if (Alert.Type.ITEM_BLOCKED.equals(type)) {
            // Types matched by no branch open nothing.
            HelpScreenActivity.showHelpScreen(activity, "prohibited_items");
        }
    }

    // ---------------------------------------------------------------- sharing

    /**
     * Opens the store page of an app, in the store app when there is one.
     */
    public static void openMarketApp(Context context, String packageName) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
        // Starting an activity from a non-activity context needs FLAG_ACTIVITY_NEW_TASK, so it is
        // added here and on the web fallback.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // Without a store app the same page opens on the web. If nothing can open that either,
            // startSafely shows a toast.
            Intent webIntent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + packageName));
            if (!(context instanceof Activity)) {
                webIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            startSafely(context, webIntent);
        }
    }

    public static void sendCommon(Activity activity, String text) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        // The chooser asks the user which app to use each time.
        startSafely(activity, Intent.createChooser(intent, activity.getString(R.string.generic_share_dialog_title)));
    }

    public static void sendCommonWithUrl(Activity activity, String url, String text) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, text);
        // The subject gets the text alone. The body is the text, a newline and the url, or just
        // the url when the text is empty.
        intent.putExtra(Intent.EXTRA_TEXT, TextUtils.isEmpty(text) ? url : text + "\n" + url);
        startSafely(activity, Intent.createChooser(intent, activity.getString(R.string.generic_share_dialog_title)));
    }

    public static void sendSms(Activity activity, String text) {
        // smsto: with no number lets the SMS app ask for the recipient; the text goes in the
        // "sms_body" extra.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:"));
        intent.putExtra("sms_body", text);
        startSafely(activity, intent);
    }

    /**
     * An e-mail to be written in an e-mail app; chooserTitle may be empty for the default title.
     */
    public static void sendEmail(Activity activity, String chooserTitle, List<String> recipients, String subject, String body) {
        // ACTION_SENDTO with a mailto: URI limits the choice to e-mail apps.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
        if (recipients != null && !recipients.isEmpty()) {
            // Recipients are added only for a non-empty list.
            intent.putExtra(Intent.EXTRA_EMAIL, recipients.toArray(new String[recipients.size()]));
        }
        // Null subject and body become "", so both extras are always strings.
        intent.putExtra(Intent.EXTRA_SUBJECT, subject == null ? "" : subject);
        intent.putExtra(Intent.EXTRA_TEXT, body == null ? "" : body);
        // An empty title falls back to the e-mail chooser string.
        String title = TextUtils.isEmpty(chooserTitle) ? activity.getString(R.string.bidding_email_client_chooser_message) : chooserTitle;
        startSafely(activity, Intent.createChooser(intent, title));
    }

    /**
     * An e-mail without recipients, for the user to address.
     */
    public static void sendEmail(Activity activity, String subject, String body) {
        // No chooser title and no recipients.
        sendEmail(activity, null, null, subject, body);
    }

    private static void startSafely(Context context, Intent intent) {
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // A missing handler shows a short toast instead of throwing.
            Toast.makeText(context, R.string.utils_no_app_for_action, Toast.LENGTH_SHORT).show();
        }
    }

    private static PackageInfo getPackageInfo(Context context) {
        try {
            // Null when the package manager cannot find this app's own package name. The callers
            // turn that into "" or 0.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
