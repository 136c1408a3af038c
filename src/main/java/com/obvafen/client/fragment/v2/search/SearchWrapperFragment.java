/*
 * Hosts a search results screen in a child container and shows an optional, removable filter chip
 * above it. onCreate reads the selected stats entry, its parent and a serialized Search from the
 * arguments, then adds a SearchResultsFragment and passes on the "list_name" argument as its
 * banner name. Once the view exists, the filter panel is filled and a query listener is registered
 * with NewSearchActivity, which can empty the panel when a new query replaces a trends selection.
 * The listener is removed in onDestroyView.
 */
package com.obvafen.client.fragment.v2.search;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obvafen.client.R;
import com.obvafen.client.activity.NewSearchActivity;
import com.obvafen.client.model.stats.CompoundStatsEntry;
import com.obvafen.client.model.stats.StatsEntry;
import com.obvafen.client.model.v2.Search;

public class SearchWrapperFragment extends Fragment {
	public static final String ARGUMENT_STATS = "ARGUMENT_STATS";
	public static final String ARGUMENT_SEARCH = "ARGUMENT_SEARCH";
	public static final String ARGUMENT_PARENT_STATS = "ARGUMENT_PARENT_STATS";
	
	private SearchQueryListener queryListener;
	
	private FilterRemoveListener filterRemoveListener;
	
	private Search search;
	
	private ViewGroup filtersPanel;
	
	private StatsEntry selectedStats = null;
	private CompoundStatsEntry selectedStatsParent = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		selectedStats = getArguments().getParcelable(ARGUMENT_STATS); 
		selectedStatsParent = getArguments().getParcelable(ARGUMENT_PARENT_STATS);
		search = Search.createFrom(getArguments().getString(ARGUMENT_SEARCH));
		queryListener = new SearchQueryListener(); 
		
		// When the child fragment manager already holds a fragment in the container, as after
		// recreation, no second results fragment is added.
		if(getChildFragmentManager().findFragmentById(R.id.nested_search_place) != null) {
			return;
		}
		final SearchResultsFragment fragment = new SearchResultsFragment();
		if(getArguments() != null) {
			final Bundle bundle = new Bundle();
			bundle.putString(SearchResultsFragment.BUNDLE_KEY_SHOPPING_BANNER_NAME, getArguments().getString("list_name"));
			fragment.setArguments(bundle);
		}
		final FragmentManager fragmentManager = getChildFragmentManager();
	    final FragmentTransaction ft = fragmentManager.beginTransaction();
	    ft.setTransition(FragmentTransaction.TRANSIT_NONE);
	    ft.add(R.id.nested_search_place, fragment, "");
	    // commitAllowingStateLoss lets the add go through even after the fragment state has been
	    // saved.
	    ft.commitAllowingStateLoss();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View view = inflater.inflate(R.layout.fragment_search_wrapper, container, false);
		return view;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		filtersPanel = (ViewGroup) view.findViewById(R.id.filters_panel);
		fillFiltersPanel(filtersPanel);
		
		((NewSearchActivity)getActivity()).addSearchQueryChangeListener(queryListener);
	}
	
	@Override
	public void onDestroyView() {
		((NewSearchActivity)getActivity()).removeSearchQueryChangeListener(queryListener);
		super.onDestroyView();
	}
	
	/**
	 * Listener told when the user removes the filter chip; it may be null, and then removal only
	 * updates the panel.
	 */
	public void setFilterRemoveListener(FilterRemoveListener filterRemoveListener) {
		this.filterRemoveListener = filterRemoveListener;
	}
	
	private class SearchQueryListener implements NewSearchActivity.SearchQueryChangeListener {

		@Override
		public void onSearchQueryChanged(String newQuery, boolean clearFilters) {
			if(clearFilters && selectedStats != null && selectedStatsParent != null) {
                if(selectedStatsParent.getName().toLowerCase().equals("trends")) {
                    if(!newQuery.equals(selectedStats.getName())) {
                        filtersPanel.removeAllViews();
                    }
                }
			}
		}
	}
	
	public interface FilterRemoveListener {
		void onFilterRemove();
	}
	
	public StatsEntry getSelectedStats() {
		return selectedStats;
	}
	
	public CompoundStatsEntry getSelectedStatsParent() {
		return selectedStatsParent;
	}
	
	/**
	 * Picks the chip text. A selection under a trends parent shows no chip, any other selection
	 * shows its display name, and without a selection the first hashtag is used, so hashtags shoes
	 * and red give "#shoes". Empty text means no chip is added.
	 */
	private void fillFiltersPanel(final ViewGroup parent) {
		String filterName = null;
		
		if((selectedStats != null) && (selectedStatsParent != null)) {
			if(selectedStatsParent.getName().toLowerCase().equals("trends")) {
				return;
			} else {
				filterName = selectedStats.getDisplayName();
			}
		} else if((search != null) && (search.getHashtags() != null) && (!search.getHashtags().isEmpty())) {
			filterName = "#" + search.getHashtags().get(0);
		}
		
		if(!TextUtils.isEmpty(filterName)) {
			final LayoutInflater inflater = LayoutInflater.from(getActivity());
			// Inflates the chip attached to parent, so the lookups below find it inside the panel.
			inflater.inflate(R.layout.layout_filter, parent, true);
			
			((TextView) parent.findViewById(R.id.filter_name)).setText(filterName);
			
			// Removing the view with id layout_filter drops the chip, and then the optional
			// listener is notified.
			parent.findViewById(R.id.x_icon_image).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					parent.removeView(parent.findViewById(R.id.layout_filter));
					if(filterRemoveListener != null) {
						filterRemoveListener.onFilterRemove();
					}
				}
			});
		}
	}
	
}
