/*
 * Builds the app's list of virtual categories from a shopping-lists JSON document. The document
 * comes from a synced file in app storage when FileSyncManager reports one, and from the bundled
 * asset otherwise. initList reads the text, parses its "shoppingLists" array into Shopping beans
 * with Jackson, keeps only entries whose English name is a virtual category, stores the list, then
 * posts a notification to registered listeners on the main thread. getVirtualCategories triggers
 * this load with the default file name when nothing is cached. One shared instance holds both the
 * cached list and the listeners.
 */
package com.obvafen.client.tool.cloudbox;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.obvafen.client.model.categories.VirtualCategory;
import com.obvafen.client.tool.CategoryManager;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ShoppingLists {

    private static final String DEFAULT_SHOPPING_LISTS = "shopping_lists";
    private static ShoppingLists instance;
    protected static ObjectMapper mapper = new ObjectMapper();

    static {
        // Lenient settings so loosely typed entries still parse: unknown properties and null
        // primitives do not fail, an empty string becomes null, and a single value where a list is
        // expected becomes a one-element list.
        mapper.configure(DeserializationFeature.ACCEPT_EMPTY_STRING_AS_NULL_OBJECT, true);
        mapper.configure(DeserializationFeature.ACCEPT_SINGLE_VALUE_AS_ARRAY, true);
        mapper.configure(DeserializationFeature.FAIL_ON_NULL_FOR_PRIMITIVES, false);
        mapper.configure(DeserializationFeature.FAIL_ON_INVALID_SUBTYPE, false);
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    }

    private Context context;
    /**
     * Null until the first successful initList; each load replaces the whole list rather than
     * merging into it.
     */
    private List<VirtualCategory> virtualCategories = null;
    ArrayList<VirtualCategoriesLoadedListener> virtualCategoriesLoadedListeners;

    public interface VirtualCategoriesLoadedListener {
        void onVirtualCategoriesLoaded(List<VirtualCategory> categories);
    }


    /**
     * Jackson bean for one entry of the shoppingLists array: "localizations" maps language keys
     * such as "en" to names, "image" is kept as a string, and "search" holds an arbitrary object
     * passed to the VirtualCategory constructor.
     */
    public static class Shopping {
        private Map<String, String> localizedCategoryMap;
        private String image;
        private HashMap<String, Object> searchObjectString;


        @JsonProperty("localizations")
        public Map<String, String> getLocalizedCategoryMap() {
            return localizedCategoryMap;
        }

        @JsonProperty("localizations")
        public void setLocalizedCategoryMap(Map<String, String> localizedCategoryMap) {
            this.localizedCategoryMap = localizedCategoryMap;
        }

        @JsonProperty("image")
        public String getImage() {
            return image;
        }

        @JsonProperty("image")
        public void setImage(String image) {
            this.image = image;

        }

        @JsonProperty("search")
        public HashMap<String, Object> getSearchObject() {
            return searchObjectString;
        }

        @JsonProperty("search")
        public void setSearchObject(HashMap<String, Object> searchObject) {
            this.searchObjectString = searchObject;
        }
    }

    /**
     * Synchronized so concurrent first calls create one instance; the context from the first call
     * is kept and contexts passed later are ignored.
     */
    public static synchronized ShoppingLists getInstance(Context context) {
        if (instance == null) {
            instance = new ShoppingLists(context);
        }
        return instance;
    }

    private ShoppingLists(Context context) {
        this.context = context;
        virtualCategoriesLoadedListeners = new ArrayList<>();
    }

    public List<VirtualCategory> getVirtualCategories() {
        // An empty list counts as not loaded, so a file with no matching entries is read and
        // parsed again on every call.
        if (virtualCategories == null || virtualCategories.size() == 0) {
            return initWithDefaults();
        }

        return virtualCategories;
    }

    /**
     * Runs the load synchronously on the calling thread, file or asset I/O included, and returns
     * the stored list, which is the previous value if parsing threw.
     */
    public List<VirtualCategory> initWithDefaults() {
        initList(DEFAULT_SHOPPING_LISTS);
        return virtualCategories;
    }

    public void initList(String fileName) {
        // Bound to the main looper so listener callbacks run on the UI thread whichever thread
        // called initList.
        final Handler handler = new Handler(Looper.getMainLooper());
        final String json = readShoppingLists(fileName);

        try {
            List<Shopping> featured = parseShoppingJSON(json);
            List<VirtualCategory> virtualCategories = new ArrayList<>();
            for (Shopping s : featured) {
                // The key is the lower-cased English name with spaces turned into underscores,
                // e.g. "Baby Stuff" becomes "baby_stuff"; a missing localizations map or "en" key
                // throws a NullPointerException, which the IOException handler does not catch.
                String listingCategory = s.getLocalizedCategoryMap().get("en").toLowerCase().replace(" ", "_");
                if (!CategoryManager.isVirtualCategory(listingCategory)){
                    continue;
                }
                VirtualCategory virtualCategory = new VirtualCategory(s.getSearchObject());
                virtualCategory.setCategory(s.getLocalizedCategoryMap().get("en").toLowerCase().replace(" ", "_"));
                virtualCategory.setLocalizations(s.getLocalizedCategoryMap());
                virtualCategory.setImage(s.getImage());
                virtualCategory.setSubcategories(new ArrayList<>(0));
                virtualCategories.add(virtualCategory);
            }

            // The field is set only after the loop completes, so a partly built list is not
            // stored.
            this.virtualCategories = virtualCategories;

            // Posted rather than run inline, so listeners are called on a later main-thread pass
            // even when initList runs on the main thread.
            handler.post(new Runnable() {
                public void run() {
                    reportVirtualCategoriesLoaded();
                }
            });
        } catch (IOException e) {
            // A Jackson failure keeps the previous list and notifies no one.
            e.printStackTrace();
        }
    }

    
    protected void reportVirtualCategoriesLoaded() {
        if (virtualCategories != null) {
            for (VirtualCategoriesLoadedListener listener:virtualCategoriesLoadedListeners){
                listener.onVirtualCategoriesLoaded(virtualCategories);
            }
        }
    }

    /**
     * A listener registered after a load is called at once, on the caller's thread, with the
     * current list; null is ignored, and adding the same listener twice makes it notified twice.
     */
    public void registerVirtualCategoriesLoadedListener(VirtualCategoriesLoadedListener listener){
        if (listener!=null) {
            virtualCategoriesLoadedListeners.add(listener);
            if (virtualCategories != null) {
                listener.onVirtualCategoriesLoaded(virtualCategories);
            }
        }
    }

    public void unregisterVirtualCategoriesLoadedListener(VirtualCategoriesLoadedListener listener){
        virtualCategoriesLoadedListeners.remove(listener);
    }

    /**
     * Returns the JSON text, or null when reading fails; a synced copy in getFilesDir takes
     * precedence over the asset under shopping_lists/.
     */
    private String readShoppingLists(String fileName) {

        if (FileSyncManager.getFile(context, fileName, ".json")== null) { // no synced copy, read the bundled asset
            try {
                InputStream jsonStream = context.getAssets().open("shopping_lists/" + fileName + ".json");
                int sizeOfJSONFile = jsonStream.available();
                byte[] bytes = new byte[sizeOfJSONFile];
                jsonStream.read(bytes);
                jsonStream.close();
                return new String(bytes, "UTF-8");
            } catch (IOException iOException) {
                iOException.printStackTrace();
            }
        } else {
            try {
                String json = "";
                File to = new File(context.getFilesDir(), fileName + ".json");
                BufferedReader br = new BufferedReader(new FileReader(to));
                try {
                    String line;
                    while ((line = br.readLine()) != null) {
                        // Lines are rejoined with "\n"; this does not change how the JSON parses.
                        json = json + line + "\n";
                    }
                } finally {
                    br.close();
                }
                return json;

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Returns an empty list, not null, for null or empty text, malformed JSON or a document
     * without a shoppingLists key; only the Jackson mapping step can throw.
     */
    private ArrayList<Shopping> parseShoppingJSON(String json) throws IOException {
        ArrayList<Shopping> shoppingLists = (json != null && !json.isEmpty()) ? null : new ArrayList<>(0);
        if (shoppingLists == null) {
            JSONArray shopping = null;
            try {
                // org.json locates the array, which is then re-serialised so the configured
                // Jackson mapper can build the typed beans.
                JSONObject j = new JSONObject(json);
                if (j.has("shoppingLists")) {
                    shopping = j.getJSONArray("shoppingLists");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (shopping != null) {
                shoppingLists = (ArrayList<Shopping>) mapper.readValue(shopping.toString(), new TypeReference<List<Shopping>>() {
                });
            }
        }
        return shoppingLists != null ? shoppingLists : new ArrayList<Shopping>(0);
    }
}
