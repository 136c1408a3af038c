/*
 * Hosts a horizontally paged set of DiscoverFragment pages for one category or connected
 * marketplace, one page per subcategory, with three ranking tabs above them. onCreate resolves the
 * "bundle_category_filter" argument to a Category and counts pages; onViewCreated builds the
 * pager, picks the starting page and may show a swipe hint once. When there is more than one page,
 * the adapter adds a mirror page at each end, and CircularViewPagerHandler jumps from a mirror to
 * the matching real page so swiping wraps around. Ranking tab clicks go to FiltersTypeManager, and
 * ranking and subcategory changes are logged as analytics events.
 */
package com.obvafen.client.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.obvafen.client.R;
import com.obvafen.client.activity.BaseActivity;
import com.obvafen.client.model.GoogleAnalyticsEvent;
import com.obvafen.client.model.categories.Category;
import com.obvafen.client.model.categories.MarketplaceCategory;
import com.obvafen.client.model.sell.Subcategory;
import com.obvafen.client.model.v2.Marketplace;
import com.obvafen.client.tool.CategoryManager;
import com.obvafen.client.tool.FiltersTypeManager;
import com.obvafen.client.tool.MarketPlacesManager;
import com.obvafen.client.tool.PreferencesHelper;
import com.obvafen.client.tool.event.AppEventManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class DiscoverHostingFragment extends QuickSellTransitionFragment {

    /**
     * Argument key for the page to open first; startTab keeps -1 when it is absent.
     */
    public static final String BUNDLE_KEY_ACTIVE_TAB = "tab";
    private Category selectedCategory;
    private String filter;
    private String subCategory;
    private DiscoverPagerAdapter pagerAdapter;
    private ViewPager viewPager;
    /**
     * Number of real pages; the adapter reports two more positions when this exceeds 1, and it is
     * zero when no category was resolved.
     */
    private int pageCount;
    /**
     * Requested start position, applied once in onViewCreated.
     */
    private int startTab = -1;
    private RelativeLayout mOverlayHintSwipe;
    private Button mButtonHintDismiss;
    private FilterChangeListener filtersListener;
    /**
     * Ranking tab view currently marked selected; at most one is selected at a time.
     */
    private View selectedFilter = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {

            filter = getArguments().getString("bundle_category_filter");
            startTab = getArguments().getInt(BUNDLE_KEY_ACTIVE_TAB, -1);

            if (!TextUtils.isEmpty(filter)) {
                // A connected marketplace with this key takes priority over a plain category; the
                // title falls back to the raw key when neither resolves.
                Marketplace marketplace = MarketPlacesManager.getInstance(getApplication()).getConnectedMarketplace(filter);
                if (marketplace != null) {
                    selectedCategory = marketplace.toCategory();
                } else {
                    selectedCategory = CategoryManager.getInstance(getActivity()).getRawCategoryByKey(filter);
                }
                actionBarTitle = (selectedCategory == null) ? filter : selectedCategory.getLocalizedTitle();
            }

            if (getArguments() != null && getArguments().containsKey("bundle_subcategory_filter")) {
                subCategory = getArguments().getString("bundle_subcategory_filter");
            }

        }

        if (selectedCategory != null) {

            // One page per subcategory, or a single page when there are none; for example, 4
            // subcategories give 4 pages.
            pageCount = selectedCategory.hasSubcategories() ? selectedCategory.getSubcategories().size() : 1;

            // Ordinary categories with an All subcategory get an extra leading page. startTab
            // moves by 2: absent (-1) becomes 1, the pager position of the All page, and a
            // requested 0 becomes 2, the first subcategory after All.
            if (CategoryManager.hasAllSubCategory(selectedCategory) && !(selectedCategory instanceof MarketplaceCategory)) {
                pageCount++;
                startTab += 2;
            }

        } else {
            // Without a category there is nothing to page, so the fragment closes itself.
            pageCount = 0;
            Toast.makeText(getActivity(), R.string.discover_wrong_category, Toast.LENGTH_SHORT).show();
            finish();
        }
        // Created once here so that onResume and onPause register and unregister the same
        // instance.
        filtersListener = new FilterChangeListener();
    }

    @Override
    public void onStart() {
        super.onStart();

        // The screen name logged depends on whether the filter key is a connected marketplace.
        Marketplace marketplace = MarketPlacesManager.getInstance(getApplication()).getConnectedMarketplace(filter);
        if (marketplace != null) {
            AppEventManager.getInstance().sendScreenEvent(getActivity(), R.string.screen_university);
        } else {
            AppEventManager.getInstance().sendScreenEvent(getActivity(), R.string.screen_category);
        }

        ((BaseActivity) getActivity()).setMenuItems(BaseActivity.ActionMenuItemsConfig.DISCOVER_ACTIVITY);

    }

    /**
     * Undoes the menu configuration set in onStart.
     */
    @Override
    public void onStop() {
        super.onStop();
        ((BaseActivity) getActivity()).setMenuItems(BaseActivity.ActionMenuItemsConfig.MAIN_ACTIVITY);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);

    }

    @Override
    public void onResume() {
        super.onResume();

        // Retries the onCreate lookup if it found no category; only selectedCategory and the title
        // change here, not pageCount or the pager.
        if (selectedCategory == null && !TextUtils.isEmpty(filter)) {
            Marketplace marketplace = MarketPlacesManager.getInstance(getApplication()).getConnectedMarketplace(filter);
            if (marketplace != null) {
                selectedCategory = marketplace.toCategory();
            } else {
                selectedCategory = CategoryManager.getInstance(getActivity()).getRawCategoryByKey(filter);
            }
            actionBarTitle = (selectedCategory == null) ? filter : selectedCategory.getLocalizedTitle();
        }

        // Paired with the removal in onPause, so ranking changes are only logged while the
        // fragment is resumed.
        FiltersTypeManager.getInstance().registerOnFilterTypeChangeListener(filtersListener);
    }

    @Override
    public void onPause() {
      FiltersTypeManager.getInstance().unregisterOnFilterTypeChangeListener(filtersListener);
      super.onPause();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_discovery_hosting, container, false);
        root.setId((int) new Date().getTime());
        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // All view setup is skipped when no category was resolved, since onCreate already called
        // finish().
        if (selectedCategory != null) {
            super.onViewCreated(view, savedInstanceState);

            View.OnClickListener listener = new FiltersClickListener();
            view.findViewById(R.id.discover_tab_recommended).setOnClickListener(listener);
            view.findViewById(R.id.discover_tab_newest).setOnClickListener(listener);
            view.findViewById(R.id.discover_tab_following).setOnClickListener(listener);
            // Maps the stored ranking type to its tab; these three strings match the ones in
            // getFilterTypeBySelectedTub.
            String rank = FiltersTypeManager.getInstance().getFilterType();
            switch (rank) {
                case "recommended":
                    selectedFilter = view.findViewById(R.id.discover_tab_recommended);
                    break;
                case "recent":
                    selectedFilter = view.findViewById(R.id.discover_tab_newest);
                    break;
                case "following":
                    selectedFilter = view.findViewById(R.id.discover_tab_following);
                    break;
            }
            selectedFilter.setSelected(true);

            // Logs the ranking shown on entry.
            trackRankingChanged(rank);

            pagerAdapter = new DiscoverPagerAdapter(getChildFragmentManager());

            viewPager = (ViewPager) view.findViewById(R.id.pager);
            // Keeps half as many neighbouring pages as there are CPU cores, at least one: 8 cores
            // give 4, and 1 core gives max(1, 0) = 1.
            viewPager.setOffscreenPageLimit(Math.max(1, Runtime.getRuntime().availableProcessors() / 2));
            viewPager.setAdapter(pagerAdapter);
            // With mirror pages, position 1 is the first real page.
            if (pageCount > 1) {
                viewPager.setCurrentItem(1);
            }

            // Installed as the pager's listener and forwarding to the adapter, so the adapter
            // receives real page indexes instead of pager positions.
            CircularViewPagerHandler circularViewPagerHandler = new CircularViewPagerHandler(viewPager);
            circularViewPagerHandler.setOnPageChangeListener(pagerAdapter);
            viewPager.addOnPageChangeListener(circularViewPagerHandler);

            // The tab strip only shows when there are subcategory titles to display.
            view.findViewById(R.id.pager_tab_strip).setVisibility(selectedCategory != null && selectedCategory.hasSubcategories() ? View.VISIBLE : View.GONE);

            // The requested position must be below both pageCount and the adapter count. Without
            // an All page it gets +1 to skip the leading mirror; with one, the +2 in onCreate
            // already includes that offset.
            if (startTab > -1) {
                if (startTab < pageCount && pagerAdapter.getCount() > startTab) {
                    viewPager.setCurrentItem(pageCount > 1 && !CategoryManager.hasAllSubCategory(selectedCategory) ? startTab + 1 : startTab, false);
                    // Cleared so the jump is not repeated if the view is created again.
                    startTab = -1;
                }
            }
            mOverlayHintSwipe = (RelativeLayout) view.findViewById(R.id.overlay_hint_swipe);
            mButtonHintDismiss = (Button) view.findViewById(R.id.button_hint_dismiss);
            // Returning true consumes every touch on the overlay, so the pager beneath cannot be
            // swiped while the hint shows.
            mOverlayHintSwipe.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return true;
                }
            });
            // The hint only appears when swiping is possible and it was never dismissed;
            // dismissing it stores that in preferences.
            if (pageCount > 1 && !PreferencesHelper.getSwipeHintDisplayed(getActivity())) {
                mOverlayHintSwipe.setVisibility(View.VISIBLE);
                mButtonHintDismiss.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mOverlayHintSwipe.setVisibility(View.GONE);
                        PreferencesHelper.setSwipeHintDisplayed(getActivity(), true);
                    }
                });
            }
            // getItemPosition returns the subcategory key's index plus one, which accounts for the
            // leading mirror page.
            if (subCategory != null) {
                viewPager.setCurrentItem(pagerAdapter.getItemPosition(subCategory));
            }
        }
    }

    /**
     * Keeps one ranking tab selected: it clears the previous one, selects the clicked one and
     * passes its type to FiltersTypeManager.
     */
    private class FiltersClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            if (selectedFilter != null) {
                selectedFilter.setSelected(false);
            }
            selectedFilter = v;
            selectedFilter.setSelected(true);
            FiltersTypeManager.getInstance().setNewFilterType(getFilterTypeBySelectedTub(v));
        }
    }

    /**
     * Reverse of the switch in onViewCreated; any other view id throws AssertionError, so only the
     * three tab views may use this listener.
     */
    private String getFilterTypeBySelectedTub(View selectedView) {
        String filterType;
        switch (selectedView.getId()) {
            case R.id.discover_tab_recommended:
                filterType = "recommended";
                break;
            case R.id.discover_tab_newest:
                filterType = "recent";
                break;
            case R.id.discover_tab_following:
                filterType = "following";
                break;
            default:
                throw new AssertionError("Error.Unspecified tab");
        }
        return filterType;
    }

    private void trackRankingChanged(String type) {
        AppEventManager.getInstance().createEvent(GoogleAnalyticsEvent.getEvent(R.string.analytics_category_ranking, R.string.analytics_action_display_ranking, type, getActivity()));
    }

    /**
     * The event label is the category and subcategory joined by an underscore and lowercased; for
     * example, "Books" and "Fiction" give "books_fiction".
     */
    private void trackSubCategoryChanged(String lastSubCategory) {
        StringBuilder sb = new StringBuilder();
        sb.append(selectedCategory.getCategory()).append("_").append(lastSubCategory);
        AppEventManager.getInstance().createEvent(GoogleAnalyticsEvent.getEvent(R.string.analytics_category_change_subcategory, R.string.analytics_action_scroll, sb.toString().toLowerCase(), getActivity()));
    }

    /**
     * Logs each ranking type reported to it between onResume and onPause.
     */
    private class FilterChangeListener implements FiltersTypeManager.OnFilterTypeChangeListener {
        @Override
        public void onFilterTypeChanged(String filterType) {
            trackRankingChanged(filterType);
        }
    }

    /**
     * Supplies one DiscoverFragment per pager position and also takes page-change callbacks
     * already translated by CircularViewPagerHandler. As a FragmentStatePagerAdapter, it saves and
     * removes the fragments of pages beyond the offscreen limit.
     */
    private class DiscoverPagerAdapter extends FragmentStatePagerAdapter implements ViewPager.OnPageChangeListener {

        /**
         * With an All subcategory, the All entry comes first, followed by the category's own
         * subcategories; otherwise the category's list is used as is.
         */
        private final List<Subcategory> subcategories;
        private String lastSubCategory = null;

        public DiscoverPagerAdapter(FragmentManager fm) {
            super(fm);
            if (CategoryManager.hasAllSubCategory(selectedCategory)) {
                subcategories = new ArrayList<Subcategory>(selectedCategory.getSubcategories().size() + 1);
                Subcategory allSubCategory = CategoryManager.getInstance(getActivity()).getAllSubCategory();
                subcategories.add(allSubCategory);
                subcategories.addAll(selectedCategory.getSubcategories());
            } else {
                subcategories = selectedCategory.getSubcategories();
            }
            // Logs the first page as the initial subcategory.
            if (!subcategories.isEmpty()) {
                trackSubCategoryChanged(subcategories.get(0).getName());
            }
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Maps pager position to page index: position 0 mirrors the last page and position
            // pageCount + 1 mirrors the first. With pageCount 3 (5 positions), positions 0 to 4
            // give pages 2, 0, 1, 2, 0.
            int pageNumber;
            if (position == 0) {//special case when started with 2nd position, move to tail
                pageNumber = pageCount - 1;
            } else if (position == pageCount + 1) {// special case when move to first position
                pageNumber = 0;
            } else {
                pageNumber = position - 1;// leave at place 1 to select second position
            }

            String title = new String();
            if (selectedCategory != null && selectedCategory.hasSubcategories()) {
                // An index out of range, or a category without subcategories, gives an empty
                // title.
                if (subcategories.size() <= pageNumber) {
                    return title;
                }
                title = subcategories.get(pageNumber).getName();
            }
            return title;
        }

        @Override
        public Fragment getItem(int position) {
            // Same mapping as getPageTitle; with a single page, position 0 gives pageCount - 1 =
            // 0, the only page.
            int pageNumber;
            if (position == 0) {//special case when started with 2nd position, move to tail
                pageNumber = pageCount - 1;
            } else if (position == pageCount + 1) {// special case when move to first position
                pageNumber = 0;
            } else {
                pageNumber = position - 1;// leave at place 1 to select second position
            }

            DiscoverFragment fragment = new DiscoverFragment();
            Bundle arguments = new Bundle();
            // Each page gets the category key and "recent" as its type filter.
            if (filter != null) {
                arguments.putString("bundle_category_filter", filter);
                arguments.putString("bundle_type_filter", "recent");
            }
            if (selectedCategory != null && selectedCategory.hasSubcategories()) {
                // For an index out of range, the page gets no subcategory filter.
                if (subcategories.size() <= pageNumber) {
                    fragment.setArguments(arguments);
                    return fragment;
                }
                arguments.putString("bundle_subcategory_filter", subcategories.get(pageNumber).getKey());
            }
            fragment.setArguments(arguments);

            return fragment;
        }

        @Override
        public int getItemPosition(Object object) {
            // For a subcategory key String, returns its index plus one, the pager position of that
            // real page; the third entry gives 3. Unknown keys and any other object, including the
            // page fragments, give POSITION_NONE.
            if (object instanceof String) {
                int iterator = 1;
                String key = (String) object;
                for (Subcategory subcategory : subcategories) {
                    if (subcategory.getKey().equals(key)) {
                        return iterator;
                    }
                    iterator++;
                }

            }
            return POSITION_NONE;
        }

        @Override
        public int getCount() {
            // Mirror pages are only added when there is more than one real page: 3 pages give 5
            // positions, 1 gives 1 and 0 gives 0.
            return pageCount > 1 ? pageCount + 2 : pageCount;
        }

        @Override
        public void onPageScrollStateChanged(int arg0) {
        }

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {
        }

        @Override
        public void onPageSelected(int pos) {
            // The index arrives already translated. An event only fires when the name differs from
            // the last one logged, so the second callback caused by a mirror jump to the same page
            // is not logged twice.
            int position = (subcategories.size() + pos) % subcategories.size();
            if (lastSubCategory == null || !lastSubCategory.equals(subcategories.get(position).getName())) {
                lastSubCategory = subcategories.get(position).getName();
                trackSubCategoryChanged(lastSubCategory);
            }
        }
    }

    /**
     * Makes the mirrored pager wrap around. When a mirror position is selected, it waits
     * SET_ITEM_DELAY ms and then jumps without animation to the matching real page. It forwards
     * every callback to one listener with positions shifted to real page indexes.
     */
    public class CircularViewPagerHandler implements ViewPager.OnPageChangeListener {

        public static final int SET_ITEM_DELAY = 300;
        private ViewPager mViewPager;
        private ViewPager.OnPageChangeListener mListener;

        public CircularViewPagerHandler(final ViewPager viewPager) {
            mViewPager = viewPager;
            // Starts on the first real page, position 1.
            mViewPager.setCurrentItem(1, false);
        }

        public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
            mListener = listener;
        }

        @Override
        public void onPageSelected(final int position) {
            // The jump is scheduled first; when it runs, it triggers another onPageSelected for
            // the real position.
            handleSetCurrentItemWithDelay(position);
            invokeOnPageSelected(position);
        }

        // Jumps from an edge page to its mirrored page after a short delay
        private void handleSetCurrentItemWithDelay(final int position) {
            mViewPager.postDelayed(new Runnable() {
                @Override
                public void run() {
                    handleSetCurrentItem(position);
                }
            }, SET_ITEM_DELAY);
        }

        private void handleSetCurrentItem(final int position) {
            // With 5 positions (lastPosition 4), position 0 jumps to 3, the last real page, and
            // position 4 jumps to 1, the first real page; other positions stay.
            final int lastPosition = mViewPager.getAdapter().getCount() - 1;
            if (position == 0) {
                mViewPager.setCurrentItem(lastPosition - 1, false);
            } else if (position == lastPosition) {
                mViewPager.setCurrentItem(1, false);
            }
        }

        private void invokeOnPageSelected(final int position) {
            if (mListener != null) {
                // Converts to a real page index; with 5 positions, 0 gives 2, 4 gives 0 and 2
                // gives 1.
                if (position == 0) {
                    mListener.onPageSelected(mViewPager.getAdapter().getCount() - 3);
                } else if (position == mViewPager.getAdapter().getCount() - 1) {
                    mListener.onPageSelected(0);
                } else {
                    mListener.onPageSelected(position - 1);
                }
            }
        }

        @Override
        public void onPageScrollStateChanged(final int state) {
            invokeOnPageScrollStateChanged(state);
        }

        private void invokeOnPageScrollStateChanged(final int state) {
            if (mListener != null) {
                mListener.onPageScrollStateChanged(state);
            }
        }

        @Override
        public void onPageScrolled(final int position, final float positionOffset, final int positionOffsetPixels) {
            invokeOnPageScrolled(position, positionOffset, positionOffsetPixels);
        }

        private void invokeOnPageScrolled(final int position, final float positionOffset, final int positionOffsetPixels) {
            if (mListener != null) {
                // Positions are shifted by one for the leading mirror; offsets pass through
                // unchanged.
                mListener.onPageScrolled(position - 1, positionOffset, positionOffsetPixels);
            }
        }
    }

}
