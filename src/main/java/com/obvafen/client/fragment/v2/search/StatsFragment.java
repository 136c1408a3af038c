/*
 * Lists stats entries for the search screen and lets the user drill down through them. The list
 * comes from the arguments or, when those hold none, from NewSearchActivity.getStats on resume,
 * and is shown through a DiscoverItemSearchAdapter on the inherited listView. Tapping an entry
 * that has inner stats asks the host to show a new stats screen, with a bundle under the same keys
 * that onCreate reads. Any other tap asks the host to show search results for the entry.
 */
package com.obvafen.client.fragment.v2.search;

import android.os.Bundle;
import android.view.View;

import com.obvafen.client.activity.NewSearchActivity;
import com.obvafen.client.adapter.DiscoverItemSearchAdapter;
import com.obvafen.client.model.stats.CompoundStatsEntry;
import com.obvafen.client.model.stats.StatsEntry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class StatsFragment extends SearchDiscoverListFragment {
	public static final String INPUT_ARGS_STATS = "INPUT_ARGS_STATS";
	public static final String INPUT_PARENT = "INPUT_PARENT";
	
	/**
	 * Null until it is set from the arguments or by the stats callback; initList needs it set.
	 */
	private List<CompoundStatsEntry> compoundStats;
	private NewSearchActivity.StatsListener statsListener;
	
	private StatsEntry selectedStats = null;
	private CompoundStatsEntry selectedStatsParent = null;
	
	@Override
	public void onCreate(Bundle onSavedInstanceState) {
		super.onCreate(onSavedInstanceState);
		if(getArguments() != null) {
			if(getArguments().getParcelableArrayList(INPUT_ARGS_STATS) != null) {
				this.compoundStats = getArguments().getParcelableArrayList(INPUT_ARGS_STATS);
			}
			
			if(getArguments().getParcelable(INPUT_PARENT) != null) {
				this.selectedStatsParent = getArguments().getParcelable(INPUT_PARENT);
			}
		}
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		if(compoundStats != null) {
			initList();
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// If the stats data already registered on creation of this screen,
		// show it. Otherwise, reload it again.
		if(this.compoundStats == null) {
			// The listener is kept so onPause can remove it from the host; the single entry
			// received becomes a one-element, fixed-size list.
			statsListener = new NewSearchActivity.StatsListener() {
				@Override
				public void onStatsReceived(CompoundStatsEntry statsEntry) {
					StatsFragment.this.compoundStats = Arrays.asList(statsEntry);
					initList();
				}
			};
			
			((NewSearchActivity) getActivity()).getStats(statsListener);
		}
	}
	
	@Override
	public void onPause() {
		// statsListener is created only in onResume when no list was loaded, so it may be null
		// here.
		if(statsListener != null) {
			((NewSearchActivity) getActivity()).removeStatsListener(statsListener);
		}
		super.onPause();
	}
	
	private void initList() {
		final DiscoverItemSearchAdapter adapter = new DiscoverItemSearchAdapter(getActivity(), compoundStats, new StatsClickListener());
		listView.setVisibility(View.VISIBLE);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(adapter);
	}
	
	public List<CompoundStatsEntry> getStatsData() {
		return this.compoundStats;
	}
	
	public StatsEntry getSelectedStats() {
		return this.selectedStats;
	}
	
	public CompoundStatsEntry getSelectedStatsParent() {
		return this.selectedStatsParent;
	}
	
	/**
	 *  Factory method. Creates a new instance of fragment.
	 */
	public static StatsFragment newInstance() {
		return new StatsFragment();
	}
	
	private class StatsClickListener implements DiscoverItemSearchAdapter.OnStatsClickListener {
		@Override
		public void onStatsClicked(CompoundStatsEntry compoundStatsEntry, StatsEntry entry) {
			// Stored before navigating, so getSelectedStats returns the last tapped entry; it is
			// null until the first tap.
			selectedStats = entry;
			
			// Drilling down needs a CompoundStatsEntry with a non-empty inner list. For example,
			// an entry with three inner stats opens a new level whose list holds just that entry
			// and whose parent is the entry itself.
			if((entry instanceof CompoundStatsEntry) && (!((CompoundStatsEntry)entry).getInnerStats().isEmpty())) {
				final CompoundStatsEntry compoundEntry = (CompoundStatsEntry)entry;
				final Bundle bundle = new Bundle();
				final ArrayList<CompoundStatsEntry> list = new ArrayList<>(1);
				list.add(compoundEntry);
				bundle.putParcelableArrayList(INPUT_ARGS_STATS, list);
				bundle.putParcelable(INPUT_PARENT, entry);
				((NewSearchActivity) getActivity()).showNewStatsFragment(compoundStatsEntry, entry, bundle);
			} else {
				((NewSearchActivity) getActivity()).showSearchResultsFragment(compoundStatsEntry, entry);
			}
			
		}
	}
}
