/*
 * Runs an item search screen as a stack of fragments over one shared Search and filter. onCreate
 * builds the Search from the intent's bundle, pushes a SearchWrapperFragment and starts a request.
 * Paged results reach the single SearchListener. searchId marks each search generation so late
 * callbacks from an older one are dropped. Stats drill-down pushes fragments and adds properties
 * to the shared Search, and popping a fragment removes those properties again. Back closes the
 * activity once only one fragment is left.
 */
package com.obvafen.client.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.obvafen.client.R;
import com.obvafen.client.activity.sell.QuickSellActivity;
import com.obvafen.client.fragment.v2.search.SearchResultsFragment;
import com.obvafen.client.fragment.v2.search.SearchWrapperFragment;
import com.obvafen.client.fragment.v2.search.StatsFragment;
import com.obvafen.client.model.AppEvent;
import com.obvafen.client.model.GoogleAnalyticsEvent;
import com.obvafen.client.model.ItemMeta;
import com.obvafen.client.model.ItemMetaList;
import com.obvafen.client.model.ItemsFilter;
import com.obvafen.client.model.Range;
import com.obvafen.client.model.stats.CompoundStatsEntry;
import com.obvafen.client.model.stats.StatsEntry;
import com.obvafen.client.model.v2.Search;
import com.obvafen.client.remoting.DataRequestCallback;
import com.obvafen.client.tool.FragmentsTransitionsManager;
import com.obvafen.client.tool.Utils;
import com.obvafen.client.tool.event.AppEventManager;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class NewSearchActivity extends AbstractLoadingActivity implements SearchResultsFragment.HostActivityListenerProducts {

    /**
     * The outer intent extra holds a Bundle, and every other key below is read from inside that
     * bundle.
     */
    public static final String BUNDLE_KEY = "bundle_key";
    public static final String BUNDLE_KEY_TARGET_TAB = "target_tab";
    public static final String BUNDLE_KEY_SEARCH_STRING = "search_string";
    public static final String BUNDLE_KEY_RATING_VALUE = "rating";
    public static final String BUNDLE_KEY_SHOPPING_LIST_NAME = "list_name";
    public static final String BUNDLE_KEY_CUSTOM_FILTER = "bundle_key_custom_filter";
    public static final String BUNDLE_KEY_CUSTOM_SEARCH = "bundle_key_custom_search";

    /**
     * The last element is the attached, visible fragment. The ones below it are detached but still
     * held by the fragment manager, so they can be reattached.
     */
    private LinkedList<Fragment> fragmentsStack = new LinkedList<>();

    @BindView(R.id.floating_action_button) FloatingActionButton floatingActionButton;
    @BindView(R.id.total_results) TextView totalResults;


    /**
     * Stats entries chosen during drill-down, appended in the order they are selected.
     */
    private LinkedList<StatsEntry> statsStack = new LinkedList<>();
    /**
     * Reads and writes go through the objectStats lock.
     */
    private List<StatsListener> statsListeners = new ArrayList<>();
    /**
     * Only one listener: setSearchListener replaces it, and a null listener just mutes the
     * reports.
     */
    private SearchListener searchListener;
    private List<SearchQueryChangeListener> searchQueryListeners = new ArrayList<>();

    private List<ItemMeta> searchItemResult = new LinkedList<>();
    private int searchType = Type.PRODUCT;
    /**
     * Used only as the lock for statsListeners.
     */
    private Object objectStats = new Object();
    private ItemsFilter filter;

    /**
     * Stays null unless the bundle holds a rating, and only then is a rating applied to the
     * search.
     */
    private Integer rating;

    Search search;
    private int offsetProducts = 0;

    /**
     * Incremented when new filters arrive. Each request captures the value it started with and
     * ignores its callback if the value has moved on.
     */
    private int searchId = 0;

    /**
     * The upper bound used for paging. Starting at 999 lets the first paging checks pass before
     * any response has set the real total.
     */
    private int totalProducts = 999;
    /**
     * Page size: each request asks for at most 50 items starting at its offset.
     */
    private static final int limit = 50;
    private String shoppingBannerName;

    public interface SearchListener {
        void onReceiveItemResult(List<ItemMeta> items);
        void onStartLoading();
        void clearList();
    }

    public interface StatsListener {
        void onStatsReceived(CompoundStatsEntry stats);
    }

    public interface SearchQueryChangeListener {
        void onSearchQueryChanged(String search, boolean hidden);
    }

    /**
     * Only PRODUCT is defined, and the checks against the literal 1 below test for this same
     * value.
     */
    public static final class Type {
        public static final int PRODUCT = 1;
    }

    /**
     * Same result as showSearch(context, Type.PRODUCT).
     */
    public static void openSearchResults(Context context) {
        Bundle b = new Bundle();
        b.putInt(BUNDLE_KEY_TARGET_TAB, NewSearchActivity.Type.PRODUCT);
        Intent intent = new Intent(context, NewSearchActivity.class);
        intent.putExtra(NewSearchActivity.BUNDLE_KEY, b);
        context.startActivity(intent);
    }
    public static void showSearch(Context activity, int targetTab) {
        Bundle b = new Bundle();
        b.putInt(BUNDLE_KEY_TARGET_TAB, targetTab);
        Intent intent = new Intent(activity, NewSearchActivity.class);
        intent.putExtra(NewSearchActivity.BUNDLE_KEY, b);
        activity.startActivity(intent);
    }

    /**
     * The Search built here replaces the one made in onCreate, so a brand search carries only the
     * brand and not the user's country.
     */
    public static void showSearch(Context context, String brandName) {
        Intent intent = new Intent(context, NewSearchActivity.class);
        Bundle bundle = new Bundle();
        Search search = new Search();
        search.addBrands(brandName);
        bundle.putSerializable(BUNDLE_KEY_CUSTOM_SEARCH, search);
        intent.putExtra(NewSearchActivity.BUNDLE_KEY, bundle);
        context.startActivity(intent);
    }

    public static void showSearch(Context context, Bundle bundle) {
        Intent intent = new Intent(context, NewSearchActivity.class);
        intent.putExtra(NewSearchActivity.BUNDLE_KEY, bundle);
        context.startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        ButterKnife.bind(this);

        // Runs first, so search is non-null before the bundle is read.
        resetSearch();

        if (filter == null) {
            filter = new ItemsFilter("itemsearch");
        }
        // Without the BUNDLE_KEY extra, no fragment is pushed and no search runs.
        handleInputParams();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK && requestCode == FiltersActivity.REQUEST_SEARCH) {

            // The filter is replaced by the one returned from the filters screen, and search
            // becomes its "search" modifier, put back under the same key.
            filter = (ItemsFilter) data.getSerializableExtra("bundle_search");
            search = (Search) filter.getModifier("search");
            filter.getModifiers().put("search", search);
            totalResults.setText("");
            searchItemResult = new LinkedList<>();
            offsetProducts = 0;
            // Making the generation newer causes callbacks still in flight from the old filter to
            // be discarded.
            searchId++;
            totalProducts = 100;
            // The list is cleared before the new first page is requested at offset 0.
            searchListener.clearList();

            performSearch();
        }
    }

    /**
     * Starts a fresh Search limited to the user's country.
     */
    private void resetSearch() {
        search = new Search();
        String country = Utils.getUserCountry(this);
        search.addCountry(country);
    }

    /**
     * Steps are applied in order, and later ones override earlier ones. A custom filter's search
     * is taken first, then rating and query text are set on it, and a custom search replaces all
     * of that. Example: a bundle with a rating of 4 and a custom search ends up with the custom
     * search alone, without the rating.
     */
    private void handleInputParams() {
        if (getIntent().hasExtra(BUNDLE_KEY)) {
            Bundle bundle = getIntent().getBundleExtra(BUNDLE_KEY);
            if (bundle.containsKey(BUNDLE_KEY_RATING_VALUE)) {
                rating = bundle.getInt(BUNDLE_KEY_RATING_VALUE);
            }
            shoppingBannerName = bundle.getString(BUNDLE_KEY_SHOPPING_LIST_NAME);
            // A missing tab key falls back to PRODUCT.
            searchType = bundle.getInt(BUNDLE_KEY_TARGET_TAB, Type.PRODUCT);
            if (bundle.getSerializable(BUNDLE_KEY_CUSTOM_FILTER) != null) {
                filter = (ItemsFilter) bundle.getSerializable(BUNDLE_KEY_CUSTOM_FILTER);
                if (filter.getModifier("search") != null)
                    search = (Search) filter.getModifier("search");
            }
            if (rating != null) {
                search.setRating(rating);
            }
            if (!TextUtils.isEmpty(bundle.getString(BUNDLE_KEY_SEARCH_STRING))) {
                search.setString(bundle.getString(BUNDLE_KEY_SEARCH_STRING));
            }

            if (bundle.getSerializable(BUNDLE_KEY_CUSTOM_SEARCH) != null) {

                search = (Search) bundle.getSerializable(BUNDLE_KEY_CUSTOM_SEARCH);
            }

            SearchWrapperFragment searchWrapperFragment = new SearchWrapperFragment();
            Bundle pushBundle = new Bundle();
            // The fragment receives the search as its string form, not as the object.
            pushBundle.putString("ARGUMENT_SEARCH", search.toString());
            pushBundle.putString(BUNDLE_KEY_SHOPPING_LIST_NAME, shoppingBannerName);

            if (!statsStack.isEmpty())
                pushBundle.putParcelable("ARGUMENT_STATS", statsStack.peekLast());

            pushFragment(searchWrapperFragment, pushBundle, SearchWrapperFragment.class.getSimpleName());
            performSearch();
        }
    }

    /**
     * Detaches the current top and adds the new fragment in one transaction, so only the top
     * fragment is attached to fragments_content.
     */
    public void pushFragment(Fragment fragment, Bundle bundle, String tag) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.setTransition(FragmentTransaction.TRANSIT_NONE);

        FragmentsTransitionsManager.getInstance().applyAnimation(transaction, 0, 1);

        Fragment fragmentToDetach = fragmentsStack.peekLast();
        if (fragmentToDetach != null) {
            transaction.detach(fragmentsStack.peekLast());
        }

        fragmentsStack.addLast(fragment);
        // Arguments must be set before the fragment is added and committed.
        fragment.setArguments(bundle);
        transaction.add(R.id.fragments_content, fragment, tag);
        // The commit runs later, but fragmentsStack is already updated, so peekLast returns the
        // new fragment right away.
        transaction.commit();
    }

    @Override
    public void onBackPressed() {
        handleBackPressed();
    }

    private void handleBackPressed() {
        // With only one fragment, back finishes the activity instead of leaving an empty
        // container.
        if (fragmentsStack.size() > 1) {
            popFragment();
        } else {
            finish();
        }
    }

    /**
     * The whole latest page is handed over, because each response replaces searchItemResult rather
     * than appending to it.
     */
    protected void reportItemSearchComplete() {
        if (searchListener != null && searchType == 1) {
            searchListener.onReceiveItemResult(searchItemResult);
        }
    }

    protected void reportStartLoading() {
        if (searchListener != null)
            searchListener.onStartLoading();
    }

    public void addSearchQueryChangeListener(SearchQueryChangeListener listener) {
        if (listener == null) {
            // A null listener is rejected with AssertionError rather than stored.
            throw new AssertionError();
        } else {
            searchQueryListeners.add(listener);
        }
    }

    public void removeSearchQueryChangeListener(SearchQueryChangeListener listener) {
        searchQueryListeners.remove(listener);
    }

    public int getSearchType() {
        return searchType;
    }

    public void getStats(StatsListener listener) {
        // Registration and removal share the objectStats lock, so the list is not changed by two
        // threads at once.
        synchronized (objectStats) {
            if (listener == null) {
                throw new AssertionError("Error. listener shouldn't be null");
            } else {
                statsListeners.add(listener);
            }
        }
    }

    public void removeStatsListener(StatsListener listener) {
        synchronized (objectStats) {
            if (listener == null) {
                throw new AssertionError("Error. listener shouldn't be null");
            } else {
                statsListeners.remove(listener);
            }
        }
    }

    public void performSearch() {
        performSearch(0);
    }

    /**
     * Loading is reported first. Only a non-empty query is tracked, and only the product type
     * sends a request, for items offset to offset plus 50.
     */
    public void performSearch(int offset) {
        reportStartLoading();
        Range range = new Range(offset, limit);
        if (!TextUtils.isEmpty(search.getString())) {
            trackSearchEvent(search.getString());
        }

        if (searchType == 1) {
            searchItem(range);
        }
    }

    private void searchItem(Range range) {
        if (filter == null) {
            filter = new ItemsFilter("itemsearch");
        }

        // The current search is attached on every request, so changes made in drill-down are sent.
        filter.addModifier("search", search);

        final int requestId = searchId;
        getWebService().getItemMetas(filter, range, true, new DataRequestCallback<ItemMetaList>() {
            @Override
            public void onWebServiceException(Exception ex) {
                // Stale error: ignored. A current error still reports, so the listener gets the
                // previous list unchanged.
                if (requestId != searchId) {
                    return;
                }
                reportItemSearchComplete();
            }

            @Override
            public void onWebServiceResult(ItemMetaList result) {
                if (requestId != searchId) {
                    return;
                }
                // A null result leaves the total and the list as they were, but the listener is
                // still called.
                if (result != null) {
                    totalProducts = result.getTotal();
                    // An empty page leaves the previous list in place. A full page of 50 raises
                    // offsetProducts from 0 to 50.
                    if (result.getItemMetas() != null && result.getItemMetas().size() > 0) {
                        searchItemResult = result.getItemMetas();
                        offsetProducts = offsetProducts + result.getItemMetas().size();

                        // For example, a total of 120 fills the total_results format string with
                        // 120.
                        totalResults.setText(getString(R.string.total_results, totalProducts));
                    }

                    // A total of 0 replaces any count text with the no-results message.
                    if (result.getTotal() == 0) {
                        totalResults.setText(getString(R.string.search_no_results));
                    }
                }

                reportItemSearchComplete();
            }
        });

        // Logged when each request is sent, whatever its outcome.
        AppEvent appEvent = AppEvent.createEvent(R.string.analytics_event_searched_item, this);
        AppEventManager.getInstance().createEvent(appEvent);
    }

    public void setSearchListener(SearchListener searchListener) {
        this.searchListener = searchListener;
    }

    /**
     * Called after the popped fragment has left the stack, so peekLast is the fragment now on top.
     * It undoes the search property that was added when the popped fragment was pushed.
     */
    private void checkIfPopItemFragment(Fragment fragment) {
        if (fragment instanceof SearchWrapperFragment) {
            SearchWrapperFragment searchWrapperFragment = (SearchWrapperFragment) fragment;

            if (((SearchWrapperFragment) fragment).getSelectedStatsParent() != null && searchWrapperFragment.getSelectedStats() != null) {
                ((SearchWrapperFragment) fragment).getSelectedStatsParent().removeSearchProperty(search, searchWrapperFragment.getSelectedStats());
            }
        } else if (fragment instanceof StatsFragment) {
            StatsFragment statsFragment = (StatsFragment) fragment;

            // For a stats fragment, the property is removed only if the new top is also a
            // StatsFragment whose parent is a CompoundStatsEntry.
            if (fragmentsStack.peekLast() instanceof StatsFragment) {
                StatsFragment parentStatsFragment = ((StatsFragment) fragmentsStack.peekLast());

                if (parentStatsFragment.getSelectedStatsParent() != null && parentStatsFragment.getSelectedStatsParent() instanceof CompoundStatsEntry && statsFragment.getSelectedStatsParent() != null) {
                    parentStatsFragment.getSelectedStatsParent().removeSearchProperty(search, statsFragment.getSelectedStatsParent());
                }
            }
        }
    }

    /**
     * The property is added to the shared search before the fragment reads its string form. The
     * tag includes the entry so each pushed result screen has its own tag. searchId is not changed
     * here.
     */
    public void showSearchResultsFragment(CompoundStatsEntry statsParent, StatsEntry statsEntry) {
        statsStack.addLast(statsEntry);
        statsParent.addSearchProperty(search, statsEntry);

        SearchWrapperFragment searchWrapperFragment = new SearchWrapperFragment();
        Bundle pushBundle = new Bundle();
        pushBundle.putParcelable("ARGUMENT_PARENT_STATS", statsParent);
        pushBundle.putParcelable("ARGUMENT_STATS", statsEntry);
        pushBundle.putString("ARGUMENT_SEARCH", search.toString());
        pushFragment(searchWrapperFragment, pushBundle, SearchWrapperFragment.class.getSimpleName() + statsEntry.toString());
        performSearch();
    }

    /**
     * Unlike the results screen, this runs no search, and the caller supplies the fragment's
     * bundle.
     */
    public void showNewStatsFragment(CompoundStatsEntry statsParent, StatsEntry selectedStats, Bundle pushBundle) {
        statsStack.addLast(selectedStats);
        statsParent.addSearchProperty(search, selectedStats);
        pushFragment(new StatsFragment(), pushBundle, StatsFragment.class.getSimpleName() + selectedStats.toString());
    }

    /**
     * Does nothing on an empty stack. Otherwise it removes the top fragment, undoes its search
     * property and reattaches the fragment beneath it.
     */
    public void popFragment() {
        if (!fragmentsStack.isEmpty()) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

            transaction.setTransition(FragmentTransaction.TRANSIT_NONE);

            FragmentsTransitionsManager.getInstance().applyAnimation(transaction, 0, 2);

            Fragment fragmentToRemove = fragmentsStack.pollLast();
            checkIfPopItemFragment(fragmentToRemove);

            transaction.remove(fragmentToRemove);
            if (!fragmentsStack.isEmpty())
                transaction.attach(fragmentsStack.peekLast());
            transaction.commit();
        }
    }

    @Override
    public void onRefresh() {
        // Refresh restarts from offset 0 with the current search and filter.
        super.onRefresh();
        performSearch();
    }

    private void trackSearchEvent(String searchQuery) {
        // The action depends on searchType. A tab value other than PRODUCT from the bundle selects
        // the user-search action.
        AppEventManager.getInstance().createEvent(GoogleAnalyticsEvent.getEvent(R.string.analytics_category_search,
                                searchType == Type.PRODUCT ? R.string.analytics_action_search_item : R.string.analytics_action_search_user, searchQuery, this));
    }

    /**
     * Called by the results fragment to load the next page from the given offset.
     */
    @Override
    public void requestData(int offset) {
        performSearch(offset);
    }

    /**
     * Example: with a total of 120, offset 100 gives true and offset 120 gives false.
     */
    @Override
    public boolean isMoreDataAvailable(int offset) {
        return offset < totalProducts;
    }

    @OnClick(R.id.floating_action_button)
    void onClickSell() {
        QuickSellActivity.openQuickSellActivity(this);
    }

    @OnClick(R.id.filters_container)
    void showFiltersScreen(View view) {
        // The current filter is passed along, and the edited filter comes back through
        // onActivityResult with REQUEST_SEARCH.
        FiltersActivity.openSearchAndFilters(this, filter);
    }

    @OnClick(R.id.back_button)
    void onBackClick(View view) {
        // Behaves exactly like the system back button.
        handleBackPressed();
    }
}
