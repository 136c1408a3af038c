/*
 * Shows a grid of categories with a rotating banner pager as its header, and passes a tapped
 * category's symbol to the host activity. Categories come from the shared CategoryManager:
 * loadData uses its cached list or starts loading, and the manager answers through
 * onCategoryLoadComplete or onCategoryLoadFailed while the fragment is registered between onStart
 * and onStop. Connected marketplaces are fetched when the manager has none, and are inserted at
 * the top of the grid as extra categories. Banners come from ShoppingBannersManager, either from
 * its cache or through onBannersDownloaded, which also starts a 10-second rotation that
 * onDestroyView cancels.
 */
package com.obvafen.client.fragment;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.obvafen.client.R;
import com.obvafen.client.activity.BaseActivity;
import com.obvafen.client.activity.overlays.RateUsOverlayActivity;
import com.obvafen.client.adapter.ShoppingBannersPagerAdapter;
import com.obvafen.client.model.AppEvent;
import com.obvafen.client.model.ShoppingBanner;
import com.obvafen.client.model.categories.Category;
import com.obvafen.client.model.v2.Marketplace;
import com.obvafen.client.remoting.DataRequestCallback;
import com.obvafen.client.remoting.FragmentDataRequestCallback;
import com.obvafen.client.tool.CategoryManager;
import com.obvafen.client.tool.DeepLinksHandler;
import com.obvafen.client.tool.LoadingDataInterface;
import com.obvafen.client.tool.MarketPlacesManager;
import com.obvafen.client.tool.OverlayManager;
import com.obvafen.client.tool.PreferencesHelper;
import com.obvafen.client.tool.ShoppingBannersManager;
import com.obvafen.client.tool.event.AppEventManager;
import com.obvafen.client.view.CategoryImageView;
import com.obvafen.client.view.HeaderGridView;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import me.relex.circleindicator.CircleIndicator;

import org.json.JSONObject;

public class CategoryPickerFragment extends QuickSellTransitionFragment implements AdapterView.OnItemClickListener,
        CategoryManager.CategoryManagerListener, View.OnClickListener,
        ShoppingBannersPagerAdapter.OnShoppingBannerClickListener, ShoppingBannersManager.ShoppingBannersListener {

    public static final String TAG = CategoryPickerFragment.class.getName();

    /**
     * Drives the banner auto-advance. Its posts are removed when the view is destroyed.
     */
    private final Handler handler = new Handler();

    private HeaderGridView data;
    private CategoryAdapter adapter;
    private CategoryManager categoryManager;
    private ViewPager viewPager;
    private View pagerLayout;
    /**
     * Dot indicator for the banner pager, linked to it in onBannersDownloaded.
     */
    CircleIndicator indicator;

    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        this.actionBarTitle = getString(R.string.app_title_categories);
        categoryManager = CategoryManager.getInstance(getActivity());
    }

    @Override
    public void onResume() {
        super.onResume();
        long now;
        long lastOpenTime;
        // The rate-us check runs only when a last app open time is stored.
        if (PreferencesHelper.getAppLastOpenTime(getActivity()) != null) {
            lastOpenTime = PreferencesHelper.getAppLastOpenTime(getActivity()).getTime();
            now = new Date().getTime();

            // The gap between the two millisecond timestamps is divided by 60 * 24 and compared
            // with the delay OverlayManager gives for "rateus". For example, a gap of 2,880,000 ms
            // gives 2000.
            long hours = Math.abs(lastOpenTime - now) / (60 * 24);
            int interval = OverlayManager.getInstance(getActivity()).getDelayForOverlay("rateus");
            if (hours >= interval) {
                // The overlay service decides: only a result with "show" set to true opens the
                // rate-us screen, tagged with the category screen name.
                OverlayManager.getInstance(getActivity()).fireOverlay(getActivity(), "rateus", new FragmentDataRequestCallback<JSONObject>(this, this) {
                    @Override
                    public void onRetryClicked() {
                    }

                    @Override
                    public void onHandledWebServiceResult(JSONObject result) {
                        if (result.optBoolean("show")) {
                            RateUsOverlayActivity.openRateUsOverlayActivity(CategoryPickerFragment.this.getActivity(),
                                    CategoryPickerFragment.this.getActivity().getString(R.string.screen_category));
                        }
                    }
                });
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // The category listener is registered only while the fragment is started, so manager
        // callbacks outside that window are not received.
        categoryManager.registerListener(this);
        AppEventManager.getInstance().sendScreenEvent(getActivity(), R.string.screen_category);
        // The marketplaces-updated flag is reset before reloading, so each change causes one
        // reload.
        if (PreferencesHelper.isMarketPlacesUpdated(getActivity())) {
            PreferencesHelper.setMarketPlacesUpdated(getActivity(), false);
            loadData();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        categoryManager.unregisterListener(this);
    }

    @Override
    public void onDestroyView() {
        // Drops the pending banner rotation so it does not run against the destroyed pager.
        handler.removeCallbacksAndMessages(null);
        super.onDestroyView();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup vg, Bundle data) {
        return inflater.inflate(R.layout.fragment_category_picker, vg, false);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);

        // Reloads each time the fragment is shown again after being hidden.
        if (!hidden) {
            loadData();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        data = (HeaderGridView) view.findViewById(R.id.data);
        data.setOnItemClickListener(this);
        view.findViewById(R.id.error_retry_button).setOnClickListener(this);
        // The header is inflated with the grid as parent for its layout params but not attached,
        // and is then added as a grid header.
        pagerLayout = LayoutInflater.from(getActivity()).inflate(R.layout.shopping_banner_pager_layout, data, false);

        viewPager = (ViewPager) pagerLayout.findViewById(R.id.pager);
        indicator = (CircleIndicator) pagerLayout.findViewById(R.id.circle_page_indicator);

        data.addHeaderView(pagerLayout);

        ShoppingBannersManager shoppingBannersManager = ShoppingBannersManager.getInstance(getActivity());

        // Cached banners are shown at once; otherwise the fragment registers for the download
        // result and starts a fetch.
        if(shoppingBannersManager.getAllBanners().size() > 0) {
            onBannersDownloaded(shoppingBannersManager.getAllBanners());
        } else {
            shoppingBannersManager.registerBannersListener(this);
            shoppingBannersManager.fetchBanners();
        }

        loadData();
    }

    private void loadData() {
        // The grid stays hidden while loading; setData shows it again or shows the error.
        setLoading(true);
        showData(false);
        // Uses the manager's cached categories when there are any, and fetches marketplaces only
        // when the manager has none.
        if (categoryManager.getCategories() != null && categoryManager.getCategories().size() > 0) {
            setData(categoryManager.getCategories());

            if (!MarketPlacesManager.getInstance(getApplication()).hasMarketplaces()) {
                loadMarketplaceData();
            }
        } else {
            // With no cached categories the manager starts loading, and the result arrives through
            // onCategoryLoadComplete or onCategoryLoadFailed.
            CategoryManager.getInstance(getActivity()).initLoading();
        }
    }

    private void loadMarketplaceData() {
        getWebService().getMyMarketplaces(new DataRequestCallback<List<Marketplace>>() {
            @Override
            public void onWebServiceResult(List<Marketplace> result) {
                // Stores the result in the manager and adds it to the grid. A failure is ignored,
                // and the grid keeps only the plain categories.
                MarketPlacesManager.getInstance(getApplication()).addMarketplaces(result);
                populateMarketplaces();
            }

            @Override
            public void onWebServiceException(Exception e) {
            }
        });
    }

    private void populateMarketplaces() {
        // Does nothing until the adapter exists and has items; setData calls this again after
        // building the adapter.
        if (MarketPlacesManager.getInstance(getApplication()).hasMarketplaces() && adapter != null && adapter.getCount() > 0) {
            List<Marketplace> connectedMarketplaces = MarketPlacesManager.getInstance(getApplication()).getConnectedMarketplaces();
            for (Marketplace marketplace : connectedMarketplaces) {
                // addUnique skips symbols already present and inserts new ones at position 0, so
                // marketplaces appear first.
                adapter.addUnique(marketplace.toCategory());
            }
            adapter.notifyDataSetChanged();
        }
    }

    private void setData(List<Category> categoryList) {
        setLoading(false);
        // isAdded guards getString and getActivity, which need an attached fragment.
        if ((categoryList == null || categoryList.size() == 0) && isAdded()) {
            showError(getString(R.string.categories_error_msg));
        }
        else if (isAdded()) {
            // The adapter is rebuilt only when its count differs. Marketplace inserts count too,
            // so 12 categories plus 2 marketplaces gives 14, and a later setData with the same 12
            // rebuilds and repopulates.
            if (adapter == null || adapter.getCount() != categoryList.size()) {
                adapter = new CategoryAdapter(getActivity(), 0, categoryList);
                data.setAdapter(adapter);
            }
            showData(true);
            populateMarketplaces();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View arg1, int pos, long arg3) {
        Category category = (Category) adapterView.getAdapter().getItem(pos);
        String symbol = category.getCategory();

        AppEvent appEvent = AppEvent.createEvent(R.string.analytics_event_browsed_category, getActivity());
        appEvent.addEventParameter("category", symbol);
        AppEventManager.getInstance().createEvent(appEvent);
        // A tapped marketplace's symbol is replaced by its localized title before being passed on,
        // while the analytics event above keeps the raw symbol.
        if (MarketPlacesManager.getInstance(getApplication()).hasMarketplaces()) {
            List<Marketplace> connectedMarketplaces = MarketPlacesManager.getInstance(getApplication()).getConnectedMarketplaces();

            for (Marketplace marketplace : connectedMarketplaces) {
                if (marketplace.getMarketplaceID().equals(symbol)) {
                    symbol = marketplace.getLocalizedTitle();
                }
            }
        }

        // When the host does not implement LoadingDataInterface, a tap only logs the event.
        if (getActivity() != null && getActivity() instanceof LoadingDataInterface) {
            ((LoadingDataInterface) getActivity()).loadData(symbol);
        }
    }

    @Override
    public void onCategoryLoadFailed() {
        // Passing null makes setData show the categories error message.
        setData(null);
    }

    @Override
    public void onCategoryLoadComplete() {
        setData(categoryManager.getCategories());
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.error_retry_button: {
                // Retry repeats the full load, including the loading state.
                loadData();
            }
            break;
            default:
                break;
        }
    }

    /**
     * Grid adapter that keeps its own copy of the category list, so inserting marketplaces does
     * not change the list it was given; a null list becomes empty.
     */
    private class CategoryAdapter extends ArrayAdapter<Category> {

        public CategoryAdapter(Context context, int resource, List<Category> objects) {
            super(context, resource, objects == null ? new ArrayList<Category>() : new ArrayList<>(objects));
        }

        /**
         * Scans every row and compares getCategory values; a match means the category is skipped,
         * and otherwise it goes to the top.
         */
        public void addUnique(Category category) {
            boolean alreadyAdded = false;
            for (int i = 0; i < getCount(); i++) {
                if (getItem(i).getCategory().equals(category.getCategory())) {
                    alreadyAdded = true;
                    break;
                }
            }

            if (!alreadyAdded) {
                insert(category, 0);
            }
        }

        @Override
        public View getView(int pos, View convertView, ViewGroup group) {

            Category item = getItem(pos);
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_category_picker, group, false);
            }

            ((TextView) convertView.findViewById(R.id.name)).setText(item.getLocalizedTitle() == null ? item.getSymbol() : item.getLocalizedTitle());
            CategoryImageView image = (CategoryImageView) convertView.findViewById(R.id.image);

            // A default drawable from CategoryManager takes precedence. Otherwise Glide loads the
            // item image with source disk caching and a short fade-in.
            Drawable defaultCategoryImage = CategoryManager.getInstance(getContext()).getDefaultImageForCategory(item);
            if (defaultCategoryImage == null) {
                Glide.with(getContext().getApplicationContext()).load(item.getImage()).diskCacheStrategy(DiskCacheStrategy.SOURCE).animate(R.anim.abc_fade_in_short).into(image);
            } else {
                image.setImageDrawable(defaultCategoryImage);
            }

            return convertView;
        }
    }

    @Override
    public void onShoppingBannerClicked(ShoppingBanner banner) {
        // The deep link is handled with the host cast to BaseActivity.
        DeepLinksHandler.getInstance().handleLink(banner.getDeepLink(), (BaseActivity) getActivity());
    }

    @Override
    public void onBannersDownloaded(List<ShoppingBanner> banners) {
        // Uses the application context when attached, and otherwise the pager's own context.
        Context context = null;
        if (getActivity() != null) {
            context = getActivity().getApplicationContext();
        } else {
            context = viewPager.getContext();
        }
        ShoppingBannersPagerAdapter pagerAdapter = new ShoppingBannersPagerAdapter(context, banners);
        pagerAdapter.setListener(this);
        viewPager.setAdapter(pagerAdapter);

        indicator.setViewPager(viewPager);

        // The indicator observes the adapter so its dots follow changes to the banner set.
        pagerAdapter.registerDataSetObserver(indicator.getDataSetObserver());

        // Slides the header in from 150 pixels above over 300 ms and keeps the end position.
        TranslateAnimation insertAnimation = new TranslateAnimation(0, 0, -150, 0);
        insertAnimation.setFillAfter(true);
        insertAnimation.setDuration(300);
        pagerLayout.setAnimation(insertAnimation);

        // Advances the banner pager every 10 seconds
        Runnable runnable = new Runnable() {
            public void run() {
                // The modulo wraps from the last banner to the first: with 3 banners, index 2
                // moves to 0.
                viewPager.setCurrentItem((viewPager.getCurrentItem() + 1) % viewPager.getAdapter().getCount(), true);
                // Posts itself again, so rotation goes on until the handler is cleared in
                // onDestroyView.
                handler.postDelayed(this, 10000);
            }
        };

        handler.postDelayed(runnable, 10000);

        // Asks the grid to redraw now that the header has content.
        data.postInvalidate();
    }

    @Override
    public void onBannersDownloadFailed() {
        // On a failed download the banner header is hidden and removed, so the grid starts with
        // the categories.
        pagerLayout.setVisibility(View.GONE);
        data.removeHeaderView(pagerLayout);
    }
}
