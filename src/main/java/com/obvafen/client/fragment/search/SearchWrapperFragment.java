/*
 * Hosts a SearchResultsFragment in a child container and may show one removable filter above it.
 * The selected stats entry, its parent and a Search built from a string all come from the
 * arguments, and fillFiltersPanel picks the filter text from them. While the view exists, a query
 * listener registered with SearchActivity clears the panel when a typed query no longer matches a
 * selected trend. Removing the filter notifies the FilterRemoveListener, if one is set.
 */
package com.obvafen.client.fragment.search;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obvafen.client.R;
import com.obvafen.client.activity.SearchActivity;
import com.obvafen.client.model.stats.CompoundStatsEntry;
import com.obvafen.client.model.stats.StatsEntry;
import com.obvafen.client.model.v2.Search;

public class SearchWrapperFragment extends Fragment {
	public static final String ARGUMENT_STATS = "ARGUMENT_STATS";
	public static final String ARGUMENT_PARENT_STATS = "ARGUMENT_PARENT_STATS";
	public static final String ARGUMENT_SEARCH = "ARGUMENT_SEARCH";

	private StatsEntry selectedStats = null;
	private CompoundStatsEntry selectedStatsParent = null;
	private Search search;
	private SearchQueryListener queryListener;
	private ViewGroup filtersPanel;
	private FilterRemoveListener filterRemoveListener;

	public interface FilterRemoveListener {
		void onFilterRemove();
	}

	private class SearchQueryListener implements SearchActivity.SearchQueryChangeListener {
		@Override
		public void onSearchQueryChanged(String newQuery, boolean fromBar) {
			// Only queries entered in the bar count, and only when the parent's name is trends in
			// any letter case. A query that differs from the stats name clears the whole panel.
			if (fromBar && selectedStats != null && selectedStatsParent != null) {
				if (selectedStatsParent.getName().toLowerCase().equals("trends")) {
					if (!newQuery.equals(selectedStats.getName())) {
						filtersPanel.removeAllViews();
					}
				}
			}
		}
	}

	public SearchWrapperFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		selectedStats = getArguments().getParcelable(ARGUMENT_STATS);
		selectedStatsParent = getArguments().getParcelable(ARGUMENT_PARENT_STATS);
		search = Search.createFrom(getArguments().getString(ARGUMENT_SEARCH));
		queryListener = new SearchQueryListener();

		// The list_name argument is forwarded as the banner name, so a list opened with a name
		// shows that shopping banner above its items.
		SearchResultsFragment fragment = new SearchResultsFragment();
		if (getArguments() != null) {
			Bundle args = new Bundle();
			args.putString(SearchResultsFragment.BUNDLE_KEY_SHOPPING_BANNER_NAME, getArguments().getString("list_name"));

			fragment.setArguments(args);
		}

		// The child is added only on first creation, because after a restore the child fragment
		// manager recreates it and a second add would stack a copy.
		if (savedInstanceState == null) {
			FragmentTransaction ft = getChildFragmentManager().beginTransaction();
			ft.setTransition(FragmentTransaction.TRANSIT_NONE);
			ft.add(R.id.nested_search_place, fragment, "");
			ft.commitAllowingStateLoss();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View parent = inflater.inflate(R.layout.fragment_search_wrapper, container, false);
		return parent;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		filtersPanel = (ViewGroup) view.findViewById(R.id.filters_panel);
		fillFiltersPanel(filtersPanel);
		((SearchActivity) getActivity()).addSearchQueryChangeListener(queryListener);
	}

	@Override
	public void onDestroyView() {
		((SearchActivity) getActivity()).removeSearchQueryChangeListener(queryListener);
		super.onDestroyView();
	}

	public void setFilterRemoveListener(FilterRemoveListener filterRemoveListener) {
		this.filterRemoveListener = filterRemoveListener;
	}

	public StatsEntry getSelectedStats() {
		return selectedStats;
	}

	public CompoundStatsEntry getSelectedStatsParent() {
		return selectedStatsParent;
	}

	/**
	 * Chooses the filter text in this order: the selected stats entry's display name, then the
	 * first hashtag with a # prefix, then the first brand. Example: no stats, hashtags [summer]
	 * and brands [x] give "#summer". Under a trends parent nothing is shown.
	 */
	private void fillFiltersPanel(final ViewGroup parent) {
		String filterName = null;
		if (selectedStats != null && selectedStatsParent != null) {
			if (selectedStatsParent.getName().toLowerCase().equals("trends")) {
				return;
			}
			filterName = selectedStats.getDisplayName();
		} else if (search != null) {
			if (search.getHashtags() != null && !search.getHashtags().isEmpty()) {
				filterName = "#" + search.getHashtags().get(0);
			} else if (search.getBrands() != null && !search.getBrands().isEmpty()) {
				filterName = search.getBrands().get(0);
			}
		}

		if (!TextUtils.isEmpty(filterName)) {
			LayoutInflater.from(getActivity()).inflate(R.layout.layout_filter, parent, true);
			((TextView) parent.findViewById(R.id.filter_name)).setText(filterName);
			// Tapping the x removes the inflated layout_filter view and then tells the listener,
			// if one is set.
			parent.findViewById(R.id.x_icon_image).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					parent.removeView(parent.findViewById(R.id.layout_filter));
					if (filterRemoveListener != null) {
						filterRemoveListener.onFilterRemove();
					}
				}
			});
		}
	}
}
