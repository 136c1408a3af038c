package com.obvafen.client.fragment.search;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TextView;

import com.obvafen.client.R;
import com.obvafen.client.activity.SearchActivity;

/**
 * Start page of the search: an items tab (the search stats) and a people tab. The selected tab
 * is the search type, reported to the listener on every change. "ARGUMENT_TAB" holds the
 * SearchActivity.Type to start on.
 */
public class SearchTabsFragment extends Fragment implements TabHost.OnTabChangeListener, ViewPager.OnPageChangeListener {

	public interface SearchTypeChangeListener {
		void onSearchTypeChanged(int type);
	}

	private static final String ARGUMENT_TAB = "ARGUMENT_TAB";

	/**
	 * Page order; the tab index is the page index.
	 */
	private static final int[] TAB_TYPES = {SearchActivity.Type.PRODUCT, SearchActivity.Type.PEOPLE};
	private static final int[] TAB_TITLES = {R.string.screens_search_tab_items, R.string.screens_search_tab_people};

	private TabHost tabHost;
	private ViewPager viewPager;
	private SearchTypeChangeListener searchTypeListener;

	public static SearchTabsFragment newInstance() {
		return new SearchTabsFragment();
	}

	public void setSearchTypeListener(SearchTypeChangeListener searchTypeListener) {
		this.searchTypeListener = searchTypeListener;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_common_viewpager_with_tabhost, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		tabHost = (TabHost) view.findViewById(android.R.id.tabhost);
		tabHost.setup();
		for (int title : TAB_TITLES) {
			TabHost.TabSpec tabSpec = tabHost.newTabSpec(getString(title));
			tabSpec.setIndicator(getTabView(getString(title)));
			tabSpec.setContent(R.id.tab_main);
			tabHost.addTab(tabSpec);
		}

		viewPager = (ViewPager) view.findViewById(R.id.pager);
		viewPager.setAdapter(new SearchTabsPagerAdapter());
		viewPager.setOnPageChangeListener(this);

		int startTab = 0;
		int startType = getArguments() == null ? SearchActivity.Type.PRODUCT : getArguments().getInt(ARGUMENT_TAB, SearchActivity.Type.PRODUCT);
		for (int i = 0; i < TAB_TYPES.length; i++) {
			if (TAB_TYPES[i] == startType) {
				startTab = i;
			}
		}
		tabHost.setCurrentTab(startTab);
		viewPager.setCurrentItem(startTab);
		// Attached last, so setting the start tab reports nothing: the host already has that type.
		tabHost.setOnTabChangedListener(this);
	}

	@SuppressLint("InflateParams")
	private View getTabView(String title) {
		View view = LayoutInflater.from(getActivity()).inflate(R.layout.view_alerts_tab_title, null);
		((TextView) view.findViewById(R.id.title)).setText(title.toUpperCase());
		return view;
	}

	@Override
	public void onTabChanged(String tabId) {
		int tab = tabHost.getCurrentTab();
		viewPager.setCurrentItem(tab);
		if (searchTypeListener != null) {
			searchTypeListener.onSearchTypeChanged(TAB_TYPES[tab]);
		}
	}

	@Override
	public void onPageSelected(int position) {
		// TabHost ignores a switch to the current tab, so the two views do not loop.
		tabHost.setCurrentTab(position);
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	private class SearchTabsPagerAdapter extends FragmentPagerAdapter {

		public SearchTabsPagerAdapter() {
			super(getChildFragmentManager());
		}

		@Override
		public Fragment getItem(int position) {
			return TAB_TYPES[position] == SearchActivity.Type.PEOPLE ? new PeopleFragment() : new StatsFragment();
		}

		@Override
		public int getCount() {
			return TAB_TYPES.length;
		}
	}
}
