/*
 * Loads and shows a paged item list for a discover screen. The list filters by type, category or
 * marketplace, and subcategory, or uses a custom filter. Every load path ends in requestDataLoad,
 * which waits for user info and then builds an ItemsFilter and a Search. It picks one web service
 * call and sends the results to displayItems. isLoading, customFilter, actionBarTitle and
 * isHashtagView are inherited state that this class reads and sets.
 */
package com.obvafen.client.fragment;

import android.location.Location;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obvafen.client.R;
import com.obvafen.client.model.ItemMetaList;
import com.obvafen.client.model.ItemsFilter;
import com.obvafen.client.model.Range;
import com.obvafen.client.model.categories.Category;
import com.obvafen.client.model.categories.VirtualCategory;
import com.obvafen.client.model.v2.Search;
import com.obvafen.client.remoting.DataRequestCallback;
import com.obvafen.client.remoting.FragmentDataRequestCallback;
import com.obvafen.client.tool.CategoryManager;
import com.obvafen.client.tool.LoadingDataInterface;
import com.obvafen.client.tool.MarketPlacesManager;
import com.obvafen.client.tool.UserInfoManager;
import com.obvafen.client.tool.Utils;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class SimpleDiscoverFragment extends BaseDiscoverFragment implements
        LoadingDataInterface {

    /**
     * The three filters come from the "bundle_type_filter", "bundle_category_filter" and
     * "bundle_subcategory_filter" arguments.
     */
    private String typeFilter;
    private String itemCategoryFilter;
    private String itemSubCategoryFilter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            this.itemCategoryFilter = getArguments().getString(
                    "bundle_category_filter");
            this.itemSubCategoryFilter = getArguments().getString(
                    "bundle_subcategory_filter");
            this.typeFilter = getArguments().getString(
                    "bundle_type_filter");
            // Hashtag mode needs a custom filter and a title whose first character is '#'; for
            // example "#shoes" qualifies, while an empty title does not. It is only computed when
            // arguments exist.
            this.isHashtagView = this.customFilter != null && !TextUtils.isEmpty(this.actionBarTitle) &&
                    this.actionBarTitle.charAt(0) == '#';
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_simple_discover, container,
                false);
    }

    @Override
    public void loadData() {
        // Starts again from offset 0, and the list is refreshed and not silent.
        loadData(0);
    }

    @Override
    public void loadData(String itemCategoryFilter) {
        // Swaps the category filter and reloads from the first page.
        this.itemCategoryFilter = itemCategoryFilter;
        loadData();
    }

    private void loadData(int offset) {
        requestDataLoad(offset, true, false);
    }

    @Override
    void requestDataLoad(final int offset, final boolean refresh, final boolean silent) {
        // Until user info is loaded, the request is deferred. A one-shot listener repeats it with
        // the same arguments on completion, while the fragment is still added, and drops it on
        // failure. Each call made before loading finishes registers another listener.
        if (!UserInfoManager.getInstance(getActivity()).hasUserInfo()) {
            UserInfoManager.getInstance(getActivity()).registerListener(
                    new UserInfoManager.UserInfoManagerListener() {

                        @Override
                        public void onUserInfoLoadFailed() {
                            UserInfoManager.getInstance(getActivity())
                                    .unregisterListener(this);
                        }

                        @Override
                        public void onUserInfoLoadComplete() {
                            if (isAdded()) {
                                requestDataLoad(offset, refresh, silent);
                            }
                            UserInfoManager.getInstance(getActivity())
                                    .unregisterListener(this);
                        }

                        @Override
                        public void onFirstPartComplete() {
                        }
            });
        } else {
            this.isLoading = true;
            // Only a visible first-page load clears the list, by showing null with refresh.
            if(offset == 0 && !silent) {
                displayItems(null, true);
            }

            Location current = getLocationProvider().getCurrentLocation();
            ItemsFilter filter = null;
            // A custom filter is used as the same object, so modifiers added below are written
            // onto it and are still there on the next load.
            if (customFilter == null) {
                filter = new ItemsFilter(this.typeFilter);
            } else {
                filter = this.customFilter;
            }

            if (filter.getType().equals("following")) {
                filter.addModifier("userID", UserInfoManager.getInstance(//$NON-NLS-1$
                        getActivity()).getAuthId());
            }

            // The range starts at offset, and every page passes the fixed second argument 30.
            Range range = new Range(offset, 30);
            // check categories
            Search search = new Search();
            // always use user country
            String country = Utils.getUserCountry(getActivity());
            // The country is always added, except that the "nearest" branch clears it again.
            search.addCountry(country);

            // The category key is matched against connected marketplaces first. Otherwise it is
            // added as a category, or in hashtag mode the filter's own "search" modifier replaces
            // the Search built here, country included.
            if (itemCategoryFilter != null) {
                // Check if it's a Marketplace
                if (MarketPlacesManager.getInstance(getApplication())
                        .hasMarketplace(itemCategoryFilter)) {
                    search.addMarketplace(MarketPlacesManager
                            .getInstance(getApplication())
                            .getConnectedMarketplace(itemCategoryFilter)
                            .getMarketplaceID());
                } else {
                    // Category
                    if (!isHashtagView) {
                        Category tmpCategory = CategoryManager.getInstance(
                                getActivity()).getRawCategoryByKey(
                                itemCategoryFilter);
                        // Virtual categories, by type or by key, are left out of the search.
                        if (!(tmpCategory instanceof VirtualCategory)
                                && !CategoryManager
                                        .isVirtualCategory(tmpCategory
                                                .getCategory())) {
                            search.addCategory(itemCategoryFilter);
                        }
                    } else if (isHashtagView) {
                        search = (Search) filter.getModifiers().get("search");
                    }
                }
            }

            // A subcategory is added unless it is null or the all-subcategories key.
            if (itemSubCategoryFilter != null
                    && !itemSubCategoryFilter
                    .equals(CategoryManager.getInstance(getActivity())
                            .getAllSubcategoryKey())) {
                search.addSubCategory(itemSubCategoryFilter);
            }

            if (filter.getType().equals("nearest")) { //$NON-NLS-1$
                com.obvafen.client.model.Location location = com.obvafen.client.model.Location.createFrom(current);
                // Without a usable current location, "nearest" clears loading and makes no
                // request.
                if (location == null || location.isEmpty()) {
                    setLoading(false);
                    return;
                }
                search.setCountries(null);
                search.setLocation(com.obvafen.client.model.Location.createFrom(current));
            }

            // The Search is attached unless this is hashtag mode or a "selling" filter for the
            // signed-in user's own ID. For example, "selling" with another user's ID gets the
            // Search, and "selling" with one's own ID does not.
            if (!isHashtagView &&
                    (!filter.getType().equals("selling") ||
                            (filter.getType().equals("selling") &&
                                    (filter.getModifier("userID") == null ||
                                    !filter.getModifier("userID").equals(UserInfoManager.getInstance(getActivity()).getAuthId()))))) {
                filter.addModifier("search", search); //$NON-NLS-1$
            }

            // A failure on the first page uses the base callback handling; a failure on a later
            // page only clears isLoading. Retry repeats the same offset, refresh and silent
            // values.
            DataRequestCallback<ItemMetaList> callback = new FragmentDataRequestCallback<ItemMetaList>(
                    this, this) {
                @Override
                public void onWebServiceException(Exception e) {
                    if (offset == 0) {
                        super.onWebServiceException(e);
                    } else {
                        SimpleDiscoverFragment.this.isLoading = false;
                    }
                }

                @Override
                public void onHandledWebServiceResult(
                        ItemMetaList result) {
                    displayItems(result.getItemMetas(), refresh);
                }

                @Override
                public void onRetryClicked() {
                    requestDataLoad(offset, refresh, silent);
                }
            };

            // Liked items are fetched by user ID, range and country only, so the Search and the
            // other modifiers are not sent.
            if (customFilter != null
                    && customFilter.getType().equals("likes") && customFilter.hasModifier("userID")) { //$NON-NLS-1$
                getWebService().getLikedItems(
                        customFilter.getModifier("userID").toString(), range, Arrays.asList(country),
                        callback);
            } else {
                if (filter.getType().equals("following")) { //$NON-NLS-1$
                    Map<String, Object> modifiers = filter.getModifiers();
                    // A null modifier map is replaced, and userID is stored as a string.
                    if(modifiers == null) {
                        modifiers = new HashMap<String, Object>();
                    }
                    modifiers.put("userID",
                            String.valueOf(UserInfoManager.getInstance(
                                    getActivity()).getAuthId()));
                    filter.setModifiers(modifiers);
                }

                // "recommended" sends only the Search; every other type sends the whole filter.
                if (filter.getType().equals("recommended")) {
                    getWebService().items(search, range, refresh, callback);
                } else {
                    getWebService().getItemMetas(filter, range, refresh, callback);
                }
            }
        }
    }

}
