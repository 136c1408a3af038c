/*
 * Keeps the app's category list: on creation it is filled from JSON cached in preferences (virtual
 * categories first, then regular ones, falling back to a bundled asset), and initLoading replaces
 * it with the web service result, retrying with growing delays before reporting failure. After a
 * successful load the list is written back to two preference caches on a background thread, a
 * localized name map is rebuilt and registered listeners are notified. Virtual categories arriving
 * from ShoppingLists are merged in at the front, after a leading marketplace category if there is
 * one. The remaining methods translate between category keys, localized titles, slugs and
 * subcategories over this shared list and map.
 */
package com.obvafen.client.tool;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.text.TextUtils;

import com.crashlytics.android.Crashlytics;
import com.obvafen.client.R;
import com.obvafen.client.model.categories.Category;
import com.obvafen.client.model.categories.MarketplaceCategory;
import com.obvafen.client.model.categories.VirtualCategory;
import com.obvafen.client.model.sell.Subcategory;
import com.obvafen.client.remoting.DataRequestCallback;
import com.obvafen.client.remoting.WebService;
import com.obvafen.client.remoting.requests.AbstractRequest;
import com.obvafen.client.tool.cloudbox.ShoppingLists;
import com.fasterxml.jackson.core.type.TypeReference;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Singleton manager that handles loading of categories from the webservice.
 */
public class CategoryManager implements ShoppingLists.VirtualCategoriesLoadedListener {

    /**
     * Bundled asset read by loadDefaults when the regular category cache is missing or unreadable.
     */
    private static final String DEFAULT_CATEGORIES_FILE = "categories/default_categories.json";
    private static final String THE_REST_CATEGORY = "rest";

    /**
     * Failures tolerated before giving up; with the counter incremented before each retry, the
     * retry delays are 2, 4, 8 and 16 seconds and the fifth consecutive failure reports an error.
     */
    private static final int MAX_RETRY_COUNT = 4;
    /**
     * Category keys for which hasAllSubCategory returns false, so no synthetic "all" subcategory
     * is offered for them; filled once in the static block.
     */
    private static final ArrayList<String> hasNoAllSubcategory = new ArrayList<>();

    private Context context;
    private WebService webservice;
    /**
     * Guards initLoading against overlapping requests; cleared on success, on final failure, and
     * just before each delayed retry.
     */
    private boolean loadingInProgress;
    /**
     * Consecutive failures in the current loading cycle; reset to zero by any successful result.
     */
    private int errorCounter;
    private List<CategoryManagerListener> listeners;
    /**
     * Copy-on-write so the getters can iterate while a network result or a virtual-category update
     * changes its contents.
     */
    private List<Category> categoryList;
    private Map<String, String> localizedCategoryMap; //Maps full name(key) to localized name(value)
    private Map<String, String> localizedSubCategoryMap; //Maps full name(value) to localized name(key)
    private static CategoryManager instance;

    static {
        hasNoAllSubcategory.add(THE_REST_CATEGORY);
        hasNoAllSubcategory.add(VirtualType.ALL_CATEGORY.getName());
    }

    /**
     * The context of the first call is kept for the lifetime of the singleton; later calls ignore
     * their argument.
     */
    public static CategoryManager getInstance(Context context) {
        if (instance == null) {
            instance = new CategoryManager(context);
        }
        return instance;
    }

    private CategoryManager(Context context) {
        this.context = context;
        categoryList = new CopyOnWriteArrayList<>();
        listeners = new CopyOnWriteArrayList<>();
        localizedCategoryMap = new LinkedHashMap<>();
        localizedSubCategoryMap = new LinkedHashMap<>();
        webservice = WebService.getInstance(context);
        // Seeding from the caches means getters return data before any network load completes.
        categoryList.addAll(initFromPrefs());
    }

    public List<Category> initFromPrefs() {
        List<Category> cats = new ArrayList<>();
        String data;

        // Virtual categories go first so they lead the list, the same order used after a network
        // load.
        if (PreferencesHelper.hasVirtualCategoriesCache(context)) {
            data = PreferencesHelper.getVirtualCategoriesCache(context);
            try {
                // If parsing throws, cats stays the empty list created above, so only regular
                // categories are returned.
                cats = (List) AbstractRequest.getRequestMapper().readValue(data, new TypeReference<ArrayList<VirtualCategory>>() {
                });
            } catch (IOException ignored) {
            }
        } else {
            cats.addAll(ShoppingLists.getInstance(context).getVirtualCategories());
        }

        if (PreferencesHelper.hasCategoriesCache(context)) {
            data = PreferencesHelper.getCategoriesCache(context);
            try {
                // readValue can yield null for a cached JSON null, hence the list is re-created
                // before adding.
                if (cats == null) {
                    cats = new ArrayList<>();
                }
                cats.addAll(AbstractRequest.getRequestMapper().readValue(data, new TypeReference<List<Category>>() {
                }));
            } catch (IOException ignored) {
                // An unreadable regular cache falls back to the bundled defaults rather than
                // returning only virtual categories.
                cats.addAll(loadDefaults());
            }
        } else {
            cats.addAll(loadDefaults());
        }

        return cats;
    }

    public Drawable getDefaultImageForCategory(Category category) {
        Drawable drawable = null;
        // The drawable is stored on the category, so once an image has loaded it is returned
        // without opening the asset again.
        if (category.getDrawable() == null) {
            InputStream stream = null;
            try {
                if (category.getImage() == null) {
                    Crashlytics.logException(new AssertionError("Image for category " + category.getCategory() + " is null. No image will be displayed"));
                    return null;
                }
                // Only the last path segment is used, e.g. an image "img/cars/car.png" is looked
                // up as the asset "categories/car.png".
                String[] imageSplitPath = category.getImage().split("/");
                stream = context.getAssets().open("categories/" + imageSplitPath[imageSplitPath.length - 1]);
                category.setDrawable(Drawable.createFromStream(stream, null));
            } catch (IOException e) {
                // no bundled image for this category; no drawable is returned
            } finally {
                if (stream != null) {
                    try {
                        stream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            // Stays null if the asset was missing, so callers must handle a null drawable.
            drawable = category.getDrawable();
        } else {
            drawable = category.getDrawable();
        }
        return drawable;
    }

    private List<Category> loadDefaults() {
        List<Category> categories = new ArrayList<>();
        BufferedReader reader = null;
        StringBuilder stringBuilder = new StringBuilder();
        try {
            reader = new BufferedReader(new InputStreamReader(context.getAssets().open(DEFAULT_CATEGORIES_FILE)));
            String line = "";
            // Lines are concatenated without separators, which JSON parsing tolerates; on any read
            // or parse error the empty list is returned.
            while ((line = reader.readLine()) != null) {
                stringBuilder.append(line);
            }
            categories = AbstractRequest.getRequestMapper().readValue(stringBuilder.toString(), new TypeReference<List<Category>>() {
            });
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException ignored) {
                }
            }
        }
        return categories;
    }

    /**
     * Returns false if a load is already running, true once a request has been started.
     */
    public boolean initLoading() {
        if (loadingInProgress) {
            return false;
        }
        loadingInProgress = true;
        // Registering here lets virtual categories that arrive later be merged through
        // onVirtualCategoriesLoaded.
        ShoppingLists.getInstance(context).registerVirtualCategoriesLoadedListener(this);
        webservice.getCategories(new DataRequestCallback<List<Category>>() {
            @Override
            public void onWebServiceResult(List<Category> result) {
                loadingInProgress = false;
                errorCounter = 0;
                if (result != null) {
                    // Locks the same monitor as saveCategoriesToPreferences and
                    // onVirtualCategoriesLoaded, so the clear-and-refill does not interleave with
                    // them.
                    synchronized (CategoryManager.this) {
                        categoryList.clear();
                        if (ShoppingLists.getInstance(context).getVirtualCategories() != null) {
                            categoryList.addAll(ShoppingLists.getInstance(context).getVirtualCategories());
                        }
                        categoryList.addAll(result);
                    }
                }
                // A null result still runs these steps, so listeners are told the load completed
                // while the previous list is kept.
                storeCategories();
                updateCategoryLocalization();
                notifyLoadComplete();
            }

            @Override
            public void onWebServiceException(Exception e) {
                // Example: the first failure raises errorCounter to 1 and retries after 2^1*1000 =
                // 2000 ms; the fifth failure finds it at 4 and notifies failure instead.
                if (errorCounter >= MAX_RETRY_COUNT) {
                    loadingInProgress = false;
                    errorCounter = 0;
                    notifyErrorLoading();
                } else {
                    errorCounter++;
                    // new Handler() posts to the Looper of the thread running this callback.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Clearing the flag first is required, otherwise the nested
                            // initLoading would return false and no retry would happen.
                            loadingInProgress = false;
                            initLoading();
                        }
                    }, (int) Math.pow(2, errorCounter) * 1000);
                }
            }
        });
        return true;
    }

    /**
     * Only categories translated into the default language get an entry, e.g. with language "de"
     * and localizations {"de": "Autos"} the key "cars" maps to "Autos"; their subcategories map
     * name to key. Until the first successful network load both maps stay empty.
     */
    private void updateCategoryLocalization() {
        if (categoryList != null) {
            localizedCategoryMap.clear();
            localizedSubCategoryMap.clear();

            String lng = Utils.getDefaultLanguage();
            for (Category category : categoryList) {
                if (category.getLocalizations() != null &&
                        category.getLocalizations().containsKey(lng)) {
                    localizedCategoryMap.put(category.getCategory(), category.getLocalizations().get(lng));

                    for (Subcategory subcategory : category.getSubcategories()) {
                        localizedSubCategoryMap.put(subcategory.getName(), subcategory.getKey());
                    }
                }
            }
        }
    }

    private void notifyLoadComplete() {
        for (CategoryManagerListener listener : listeners) {
            listener.onCategoryLoadComplete();
        }
    }

    private void notifyErrorLoading() {
        for (CategoryManagerListener listener : listeners) {
            listener.onCategoryLoadFailed();
        }
    }

    public List<Category> getCategories() {
        // Returns a snapshot copy so callers may modify it without touching the shared list.
        return categoryList != null ? new ArrayList<>(categoryList) : initFromPrefs();
    }

    public List<Category> getNormalCategories() {
        List<Category> categories = new ArrayList<>();
        for (Category cat : getCategories()) {
            // Keeps only plain categories, dropping marketplace and virtual ones.
            if (!(cat instanceof MarketplaceCategory) && !(cat instanceof VirtualCategory)) {
                categories.add(cat);
            }
        }
        return categories;
    }

    public boolean hasLocalizedMap() {
        // False until a network load has produced at least one translated category, which switches
        // getCategoryByKey between its two lookup paths.
        return localizedCategoryMap != null && localizedCategoryMap.size() > 0;
    }

    public Map<String, String> getLocalizedCategoryMap() {
        // Returns the live map, which is cleared and refilled on each successful load.
        return localizedCategoryMap;
    }

    public List<String> getCategoryList() {
        List<String> result = new ArrayList<>();
        // Titles come from every category in list order, virtual ones included.
        for (Category category : categoryList) {
            result.add(category.getLocalizedTitle());
        }
        return result;
    }

    public List<String> getLocalizedCategoryList() {
        return new ArrayList<>(localizedCategoryMap.values());
    }


    /**
     * Get the full name (key in localized map) of the category for the specified category name.
     * If the localized map has values for the local language, return that.
     * Else return the raw mapping.
     *
     * @return null if no category was found in the map for the given name.
     */
    public String getCategoryKeyByValue(String value) {
        String result = null;
        if (localizedCategoryMap != null && localizedCategoryMap.containsValue(value)) {
            // LinkedHashMap keySet and values iterate in the same order, so the value's index
            // picks its key; e.g. {"cars": "Autos"} and "Autos" give index 0 and "cars". With
            // duplicate values the first key wins.
            ArrayList<String> keysList = new ArrayList<>(localizedCategoryMap.keySet());
            ArrayList<String> valuesList = new ArrayList<>(localizedCategoryMap.values());
            int index = valuesList.indexOf(value);
            result = keysList.get(index);
        } else {
            // The fallback compares against each category's localized title and returns its key,
            // or null when nothing matches.
            for (Category category : categoryList) {
                if (category.getLocalizedTitle().equals(value)) {
                    result = category.getCategory();
                    break;
                }
            }
        }
        return result;
    }

    public String getLocalizedCategoryByKey(String key) {
        String result = null;

        if (localizedCategoryMap != null && localizedCategoryMap.containsKey(key)) {
            result = localizedCategoryMap.get(key);
        }
        return result;
    }

    public Category getRawCategoryByKey(String key) {
        Category result = null;
        for (Category cat : getCategories()) {
            if (cat.getCategory().equals(key)) {
                return cat;
            }
        }

        // When no category matches, the key and all known keys are logged and null is returned.
        String categoryNames = "";
        for (Category cat : getCategories()) {
            categoryNames += cat.getCategory() + " - ";
        }
        FabricLogger.getInstance().log(this, FabricLogger.Source.OTHER,
                String.format("getRawCategoryByKey = %s in Categories{%s}", key, categoryNames));
        Crashlytics.logException(new AssertionError(String.format("getRawCategoryByKey = %s in Categories{%s}", key, categoryNames)));
        return result;
    }

    public String getCategoryByKey(String key) {
        // Stays empty when the fallback finds no match, while a localized map lacking the key
        // yields null instead.
        String result = new String();
        if (hasLocalizedMap()) {
            result = getLocalizedCategoryByKey(key);
        } else {
            //Try to get category name from category list directly
            for (Category category : getCategories()) {
                // The loop does not stop at a match, so the last category with this key supplies
                // the title.
                if (category.getCategory().equals(key)) {
                    result = category.getLocalizedTitle();
                }
            }
        }
        return result;
    }

    public static boolean hasAllSubCategory(Category category) {
        // Keys "rest" and "all_items" give false; every other category key gives true.
        return !hasNoAllSubcategory.contains(category.getCategory());
    }

    public Subcategory getAllSubCategory() {
        // Name and key are both the localized string resource, so this synthetic entry is keyed by
        // display text.
        Subcategory allSubcategory = new Subcategory();
        allSubcategory.setName(getAllSubcategoryKey());
        allSubcategory.setKey(getAllSubcategoryKey());
        return allSubcategory;
    }

    public String getAllSubcategoryKey() {
        return context.getString(R.string.subcategory_all_name);
    }

    public void registerListener(CategoryManagerListener listener) {
        // Duplicates are ignored; the copy-on-write list lets a listener unregister from within
        // its own callback.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void unregisterListener(CategoryManagerListener listener) {
        listeners.remove(listener);
    }

    public enum VirtualType {
        ALL_CATEGORY("all_items");

        String name;

        VirtualType(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }

    public interface CategoryManagerListener {
        void onCategoryLoadComplete();

        void onCategoryLoadFailed();
    }

    /**
     * Example: key "cars" with a resolvable subcategory named "Parts" gives "Autos, Parts";
     * without a resolvable subcategory only the category title is returned, and an unknown key
     * also triggers the logging in getRawCategoryByKey.
     */
    public String getFullPathCategory(String cat, String subcat) {
        String result = getCategoryByKey(cat);
        Category rawCat = getRawCategoryByKey(cat);
        if (rawCat != null && rawCat.hasSubcategories() && !TextUtils.isEmpty(subcat)) {
            Subcategory subcategory = rawCat.getSubcategoryBy(subcat);
            if (subcategory != null) {
                result += ", " + subcategory.getName();
            }
        }
        return result;
    }

    private void storeCategoriesIfNeeded() {
        if (context != null && !PreferencesHelper.hasCategoriesCache(context)) {
            storeCategories();
        }
    }

    /**
     * Saves on a new thread so serialisation and preference writes stay off the caller's thread;
     * an empty list writes nothing and keeps the existing cache.
     */
    private void storeCategories() {
        if (categoryList != null && categoryList.size() > 0) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    saveCategoriesToPreferences();
                }
            }).start();
        }
    }

    /**
     * Virtual and regular categories go to separate caches, the same split that initFromPrefs
     * reads back.
     */
    private synchronized void saveCategoriesToPreferences() {
        try {
            List<Category> categories = new ArrayList<>();
            List<VirtualCategory> virtualCategories = new ArrayList<>();
            for (Category category : categoryList) {
                if (category instanceof VirtualCategory) {
                    virtualCategories.add((VirtualCategory) category);
                } else {
                    categories.add(category);
                }
            }
            PreferencesHelper.setCategoriesCache(context, AbstractRequest.getRequestMapper().writeValueAsString(categories));
            PreferencesHelper.setVirtualCategoriesCache(context, AbstractRequest.getRequestMapper().writeValueAsString(virtualCategories));
        } catch (Exception e) {
            // Serialisation errors are only printed; the previous cache contents remain.
            e.printStackTrace();
        }
    }

    @Override
    public synchronized void onVirtualCategoriesLoaded(List<VirtualCategory> virtualCategories) {
        // When nothing is loaded yet the virtual categories become the whole list.
        if (categoryList.isEmpty()) {
            categoryList.addAll(virtualCategories);
            storeCategories();
        } else if (!categoryList.containsAll(virtualCategories)) {
            // Removing first avoids duplicates when only some of them were present.
            categoryList.removeAll(virtualCategories);
            // A leading marketplace category keeps first place, with virtual categories inserted
            // right after it.
            if (!categoryList.isEmpty() && categoryList.get(0) instanceof MarketplaceCategory) {
                categoryList.addAll(1, virtualCategories);
            } else {
                categoryList.addAll(0, virtualCategories);
            }
            storeCategories();
        }
    }

    public static boolean isVirtualCategory(String category) {
        boolean virtual = false;
        // Compares against each VirtualType name, so only "all_items" counts as virtual.
        for (VirtualType virtualType : VirtualType.values()) {
            if (virtualType.getName().equals(category)) {
                virtual = true;
                break;
            }
        }
        return virtual;
    }

    public String getSubCategoryByValue(String value) {
        String result = null;
        // Looks up by subcategory name and returns the key stored for it by
        // updateCategoryLocalization, or null.
        if (localizedSubCategoryMap != null && localizedSubCategoryMap.containsKey(value)) {
            result = localizedSubCategoryMap.get(value);
        }

        return result;
    }

    public String getLocalizedSubCategoryByKey(String key) {
        String result = null;
        // Reverse lookup by linear scan: returns the first name whose stored key equals the
        // argument.
        for (Map.Entry<String, String> entry : localizedSubCategoryMap.entrySet()) {
            if (entry.getValue().equals(key)) {
                result = entry.getKey();
                break;
            }
        }
        return result;
    }

    /**
     * @param catSlug Use for returns the full category and subcategory from slug;
     * @return Array with the first element for category and second for subcategory
     */
    public String[] getCategorySubCategoryBySlug(String catSlug, String subSlug) {
        // Both elements stay empty strings when no slug matches; slugs compare case-insensitively.
        String[] result = {"", ""};
        // The outer loop does not break, so the last category with a matching slug decides the
        // result.
        for (Category category : categoryList) {
            if (category.getSlug() != null && category.getSlug().equalsIgnoreCase(catSlug)) {
                result[0] = category.getCategory();
                // An empty subSlug skips the subcategory search; subSlug must not be null.
                if (!subSlug.equalsIgnoreCase("")) {
                    for (Subcategory subCategory : category.getSubcategories()) {
                        if (subCategory.getSlug().equalsIgnoreCase(subSlug)) {
                            result[1] = subCategory.getKey();
                            break;
                        }
                    }
                }
            }
        }
        return result;
    }
}
