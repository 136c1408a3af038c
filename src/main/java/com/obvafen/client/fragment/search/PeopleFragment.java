/*
 * Shows people results in the search screen. On each resume it asks the hosting SearchActivity for
 * people through a listener created once in onCreate. When a list arrives it builds an adapter
 * whose clicks open that person's profile. The same listener is handed back to the activity for
 * removal on pause.
 */
package com.obvafen.client.fragment.search;

import android.os.Bundle;
import android.view.View;

import com.obvafen.client.R;
import com.obvafen.client.activity.ProfileActivity;
import com.obvafen.client.activity.SearchActivity;
import com.obvafen.client.adapter.DiscoverPeopleSearchAdapter;
import com.obvafen.client.model.Person;

import java.util.ArrayList;

public class PeopleFragment extends SearchDiscoverListFragment {

	private SearchActivity.PeopleListener peopleListener;
	private ArrayList<Person> people;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Created once per instance so the same object can be passed to getPeople on resume and to
		// removePeopleListener on pause. Each delivery replaces the stored list and rebuilds the
		// adapter.
		peopleListener = new SearchActivity.PeopleListener() {

			@Override
			public void onPeopleReceived(ArrayList<Person> people) {
				PeopleFragment.this.people = people;
				initList();
			}
		};

	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		view.findViewById(R.id.people_title).setVisibility(View.VISIBLE);
	}

	@Override
	public void onResume() {
		super.onResume();
		((SearchActivity) getActivity()).getPeople(peopleListener);
	}

	@Override
	public void onPause() {
		if (peopleListener != null) {
			((SearchActivity) getActivity()).removePeopleListener(peopleListener);
		}
		super.onPause();
	}

	/**
	 * Builds a fresh adapter over the current people list on every call. The adapter is registered
	 * both as the list's data source and as its item-click listener, and the delegate given to it
	 * opens the tapped person's profile by user ID and username.
	 */
	private void initList() {
		DiscoverPeopleSearchAdapter adapter = new DiscoverPeopleSearchAdapter(getActivity(), people, new DiscoverPeopleSearchAdapter.PersonDelegate() {
			@Override
			public void onPersonClicked(Person person) {
				ProfileActivity.openProfile(PeopleFragment.this.getActivity(), person.getUserID(), person.getUsername());
			}
		});
		listView.setVisibility(View.VISIBLE);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(adapter);
	}

}
