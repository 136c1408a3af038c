package com.obvafen.client.fragment.search;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.obvafen.client.R;

/**
 * Base for the search start lists (stats, people). The list stays hidden until a subclass has
 * data for it and shows it; the people title is hidden unless a subclass shows it.
 */
public class SearchDiscoverListFragment extends Fragment {

	protected ListView listView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_search_discover_list, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		listView = (ListView) view.findViewById(R.id.list);
	}
}
