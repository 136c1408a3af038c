/*
 * Shows one level of a drill-down list of stats entries and sends each tap either to a deeper
 * level or to search results. Entries come from the fragment arguments when present. Otherwise
 * onResume asks the hosting SearchActivity for them through a listener, and onPause unregisters
 * it. A tap on a compound entry that has inner stats builds arguments for a new instance of this
 * same fragment, so each deeper level gets exactly one compound entry as both its list and its
 * parent.
 */
package com.obvafen.client.fragment.search;

import android.os.Bundle;
import android.view.View;

import com.obvafen.client.activity.SearchActivity;
import com.obvafen.client.adapter.DiscoverItemSearchAdapter;
import com.obvafen.client.model.stats.CompoundStatsEntry;
import com.obvafen.client.model.stats.StatsEntry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class StatsFragment extends SearchDiscoverListFragment {
    public static final String INPUT_ARGS_STATS = "INPUT_ARGS_STATS";
    public static final String INPUT_PARENT = "INPUT_PARENT";

    private StatsEntry selectedStats = null;
    private CompoundStatsEntry selectedStatsParent = null;

    private SearchActivity.StatsListener statsListener;

    /**
     * Stays null until it is filled from the arguments or from the activity callback. The null
     * check decides whether onViewCreated can build the list and whether onResume must ask the
     * activity for data.
     */
    private List<CompoundStatsEntry> compoundStats;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if(getArguments() != null) {
            if (getArguments().getParcelableArrayList(INPUT_ARGS_STATS) != null) {
                compoundStats = getArguments().getParcelableArrayList(INPUT_ARGS_STATS);
            }

            if (getArguments().getParcelable(INPUT_PARENT) != null) {
                selectedStatsParent = getArguments().getParcelable(INPUT_PARENT);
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
        if(compoundStats == null) {
            statsListener = new SearchActivity.StatsListener() {
                @Override
                public void onStatsReceived(CompoundStatsEntry statsEntry) {
                    // The activity delivers one root entry, so it is wrapped in a one-element
                    // list. This is the same shape this fragment passes to its child levels.
                    compoundStats = Arrays.asList(statsEntry);
                    initList();
                }
            };
            ((SearchActivity)getActivity()).getStats(statsListener);
        }
    }

    @Override
    public void onPause() {
        // statsListener is only assigned in onResume when no data was available. Fragments built
        // from arguments therefore skip the removal.
        if(statsListener != null) {
            ((SearchActivity)getActivity()).removeStatsListener(statsListener);
        }
        super.onPause();
    }

    private void initList() {
        // The adapter also acts as the list's item click listener and reports taps through
        // StatsClickListener.
        DiscoverItemSearchAdapter adapter = new DiscoverItemSearchAdapter(getActivity(), compoundStats, new StatsClickListener());
        listView.setVisibility(View.VISIBLE);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(adapter);
    }

    public List<CompoundStatsEntry> getStatsData() {
        return compoundStats;
    }

    public StatsEntry getSelectedStats() {
        return selectedStats;
    }

    public CompoundStatsEntry getSelectedStatsParent() {
        return selectedStatsParent;
    }

    private class StatsClickListener implements DiscoverItemSearchAdapter.OnStatsClickListener {

        @Override
        public void onStatsClicked(CompoundStatsEntry compoundStatsEntry, StatsEntry statsEntry) {
            // The selection is recorded before branching, so getSelectedStats returns the last
            // tapped entry whichever screen follows.
            StatsFragment.this.selectedStats = statsEntry;

            // Only compound entries with non-empty inner stats open a deeper level. Leaf entries
            // and empty compounds go straight to search results.
            if(statsEntry instanceof CompoundStatsEntry && !((CompoundStatsEntry)statsEntry).getInnerStats().isEmpty()) {
                CompoundStatsEntry cse = ((CompoundStatsEntry)statsEntry);
                Bundle result = new Bundle();
                // The list uses the same key and shape that onCreate reads, so the child level
                // lists this single entry and also receives it as its parent.
                ArrayList<CompoundStatsEntry> il = new ArrayList<>(1);
                il.add(cse);
                result.putParcelableArrayList(StatsFragment.INPUT_ARGS_STATS, il);
                result.putParcelable(INPUT_PARENT, statsEntry);

                ((SearchActivity) getActivity()).showNewStatsFragment(compoundStatsEntry, statsEntry, result);
            } else {
                ((SearchActivity)getActivity()).showSearchResultsFragment(compoundStatsEntry, statsEntry);
            }
        }

    }

}
