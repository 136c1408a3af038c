/*
 * Manages downloadable JSON resources kept in the app's files folder next to bundled assets.
 * downloadFile asks the server for a file's metadata, compares its version with the version saved
 * in default SharedPreferences, downloads newer content, writes it with writeToFile on a new
 * thread and then reloads Currency or ShoppingLists. The lookup methods resolve a name to the
 * stored file when present and to a bundled asset otherwise, as URL, File or text.
 */
package com.obvafen.client.tool.cloudbox;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.obvafen.client.R;
import com.obvafen.client.remoting.DataRequestCallback;
import com.obvafen.client.remoting.WebService;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;

public class FileSyncManager {

    private static final String FILE_SYSTEM_PREFIX = "file:///";
    private static final String ASSET_HELP_ABSOLUTE_PATH = "file:///android_asset/help/";
    private static final String FIELD_NAME_PROHIBITED_ITEM = "prohibited_items";
    private static final String ASSET_CURRENCY_ABSOLUTE_PATH = "file:///android_asset/currency/";
    /**
     * Subfolder of the app data directory shared by writeToFile and getFile.
     */
    private static final String FILE_SYSTEM_PATH = "/files/";

    private static final String DEBUG_TAG = "FileSyncManager";

    public static final String META_PREFIX = "/GBCloudBoxResourcesMeta/";
    public static final String ASSET_SHOPPING_LISTS_PATH = "shopping_lists/";
    public static final String ASSET_CATEGORIES_ABSOLUTE_PATH = "file:///android_asset/categories/";
    public static final String ASSET_CURRENCY_PATH = "currency/";

    /**
     * Overwrites any previous content rather than appending; returns false on an IOException,
     * leaving the saved version untouched.
     */
    public static Boolean writeToFile(Context context, final String fileName, final String fileExtension, String fileContent) {
        Boolean res = true;
        try {
            // write the JSON response back to the device
            String filePath = context.getApplicationInfo().dataDir + FILE_SYSTEM_PATH + fileName + fileExtension;
            File file = new File(filePath);

            if (!file.exists()) {
                file.createNewFile();
            }

            FileWriter fw = new FileWriter(file.getAbsoluteFile());
            BufferedWriter bw = new BufferedWriter(fw);
            bw.write(fileContent);
            bw.close();
        } catch (IOException e) {
            e.printStackTrace();
            res = false;
        }
        return res;
    }

    /**
     * Needs an initialized WebService; results arrive through callbacks, and writes happen on
     * separate threads, so the method returns before any file is updated.
     */
    public static void downloadFile(final Context context, final String fileName, final String fileExtensionOnStorage) {

        // Currencies are built from current local data first, so the mapping exists before the
        // network round trip ends.
        if (fileName.equals("Currencies_obvafen")) {
            try {
                Currency.initializeCurrencies(context, fileName, fileExtensionOnStorage);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Metadata is always requested for the name with ".json", whatever extension is used on
        // storage.
        WebService.getInstance(context).getCBFileMeta(fileName + ".json", new DataRequestCallback<CloudBoxFileMeta>() {
            @Override
            public void onWebServiceResult(CloudBoxFileMeta meta) {
                if (meta != null && meta.getUrl() != null && meta.getUrl().length() != 0) {

                    final Integer serverVersion = meta.getVersion();
                    final String fileUrl = meta.getUrl();

                    final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
                    // Versions are keyed by the bare file name, default 0, so any positive server
                    // version triggers a first download.
                    Integer currentFileVersion = prefs.getInt(fileName, 0);

                    // Example: stored 3 and server 4 downloads; stored 4 and server 4 skips to the
                    // offline branch.
                    if (serverVersion > currentFileVersion) {
                        WebService.getInstance(context).getCBFileContent(fileUrl, new DataRequestCallback<String>() {
                            @Override
                            public void onWebServiceResult(final String result) {

                                Thread th = new Thread(new Runnable() {
                                    public void run() {
                                        Boolean writingSuccess = false;
                                        // Content of two characters or fewer, such as "{}", is not
                                        // written and the version is not saved.
                                        if (result.length() > 2) { //"{}"
                                            writingSuccess = FileSyncManager.writeToFile(context, fileName, fileExtensionOnStorage, result);
                                        }
                                        // Saving the version only after a successful write means a
                                        // failed write is retried on the next call.
                                        if (writingSuccess) {
                                            prefs.edit().putInt(fileName, serverVersion).apply();
                                        }

                                        // Reload happens even when nothing was written, so it then
                                        // uses the previous data.
                                        if (fileName.equals("shopping_lists")) {
                                            ShoppingLists.getInstance(context).initList(fileName);
                                        } else if (fileName.equals("Currencies_obvafen")) {
                                            try {
                                                Currency.initializeCurrencies(context, fileName, fileExtensionOnStorage);
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }
                                });
                                th.start();
                            }

                            @Override
                            public void onWebServiceException(Exception ex) {

                            }
                        });
                    } else { //attempt to read local offline file
                        // Only shopping lists are reloaded when the server version is not newer;
                        // currencies were already built above.
                        if (fileName.equals("shopping_lists")) {
                            Thread th = new Thread(new Runnable() {
                                public void run() {
                                    ShoppingLists.getInstance(context).initList(fileName);
                                }
                            });
                            th.start();
                        }
                    }
                }
            }

            // Metadata failures are only printed; no reload happens.
            @Override
            public void onWebServiceException(Exception ex) {
                ex.printStackTrace();
            }
        });
    }

    /**
     * Gives a file URL for the downloaded copy when one exists, else the asset URL from
     * getFileFromAsset.
     */
    public static String getFileUrl(Context context, String fileName, String extension) {
        String res;
        File dl = getFile(context, fileName, extension);
        if (dl == null) {
            res = getFileFromAsset(fileName, extension);
        } else {
            res = FILE_SYSTEM_PREFIX + dl.getAbsolutePath();
        }

        return res;
    }

    /**
     * Returns null when the file does not exist or its path cannot be built.
     */
    public static File getFile(Context context, String fileName, String extension) {
        String path = context.getApplicationInfo().dataDir;
        File dl;
        try {
            dl = new File(path + "/files/" + fileName + extension);
            if (!dl.exists()) {
                dl = null;
            }
        } catch (Exception e) {
            dl = null;
            e.printStackTrace();
        }

        return dl;
    }

    /**
     * Only Currencies_obvafen maps to the currency asset folder. Every other name maps to the help
     * folder.
     */
    public static String getFileFromAsset(String filename, String fileExtension) {
        return filename.equals("Currencies_obvafen") ? ASSET_CURRENCY_ABSOLUTE_PATH + filename + fileExtension : ASSET_HELP_ABSOLUTE_PATH
                + filename + fileExtension;
    }

    /**
     * 用於生成"更多訊息"網頁的url
     */
    public static String getFileExternalUrl(Context context, String filename, String extension) {
        // Any name starting with "http" counts as a full URL and is returned unchanged.
        return filename.startsWith("http") ? filename
                : context.getString(R.string.protocol) + context.getString(R.string.HTTP_WWW_HOST) + "/mobile/" + filename + extension;

    }

    /**
     * Always returns usable text: the asset under path, replaced by a stored copy longer than two
     * characters, or "{}" when both are missing.
     */
    public static String getFileAsStirng(Context context, String path, String fileName, String fileExtension) {
        String jString = null;

        Log.d(DEBUG_TAG, "Parse JSON from asset");
        try {
            // The asset is looked up under path, while the stored copy uses the bare file name.
            InputStream is = context.getAssets().open(path + fileName + fileExtension);
            int sizeOfJSONFile = is.available();

            byte[] bytes = new byte[sizeOfJSONFile];

            is.read(bytes);
            is.close();

            jString = new String(bytes, "UTF-8");

        } catch (IOException ex) {
            ex.printStackTrace();
        }

        //a downloaded copy, if present, overrides the asset
        if (getFile(context, fileName, fileExtension) != null) {
            Log.d(DEBUG_TAG, "Parse JSON from storage");
            try {
                String local = null;
                String jString1 = "";
                File uFile = new File(context.getFilesDir(), fileName + fileExtension);
                BufferedReader reader = new BufferedReader(new FileReader(uFile));

                String line = "";

                while ((line = reader.readLine()) != null) {
                    jString1 += line + "\n";
                }
                reader.close();

                local = jString1;

                if (local != null && local.length() > 2) {
                    jString = local;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // A result of one character or none also becomes "{}".
        if (jString == null || jString.length() < 2) {
            jString = "{}";
        }

        return jString;
    }


}
