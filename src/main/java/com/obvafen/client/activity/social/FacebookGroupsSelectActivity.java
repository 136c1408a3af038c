/*
 * Lets a signed-in user pick Facebook groups to post to, and returns their ids to the caller. On
 * creation it checks for an auth and a connected FB network, then fetches the user's groups from
 * the web service. Next it reads the last stored selection on a background task, and only when
 * both are in hand does it build a sectioned list: a recent section and an all-groups section,
 * each starting fully checked. Every section adapter keeps its own selected ids, so each change is
 * applied to all sections, and the post button counts distinct ids across them. Posting saves the
 * chosen groups as the new stored selection and finishes with RESULT_OK.
 */
package com.obvafen.client.activity.social;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.obvafen.client.R;
import com.obvafen.client.activity.AbstractLoadingActivity;
import com.obvafen.client.activity.SocialNetworkConnectActivity;
import com.obvafen.client.adapter.base.SeparatedListAdapter;
import com.obvafen.client.model.AppEvent;
import com.obvafen.client.model.v2.FacebookGroup;
import com.obvafen.client.remoting.ActivityDataRequestCallback;
import com.obvafen.client.tool.UserInfoManager;
import com.obvafen.client.tool.event.AppEventManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class FacebookGroupsSelectActivity extends AbstractLoadingActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

	/**
	 * Result extra key; its value is an ArrayList of group id strings, one per distinct selected
	 * group, in list order.
	 */
	public static final String BUNDLE_KEY_SELECTED_GROUP_LIST = "selected_group_list";
	public static final int REQUEST_CODE_SELECT_GROUPS = 6037;
	/**
	 * Created in setData, so it stays null until the groups and the stored selection have loaded;
	 * the menu and post handlers check for that.
	 */
	private SeparatedListAdapter menuAdapter;
	private View mainContainer;
	private View enableGroupsContainer;
	private ListView list;
	private Button postButton;
	/**
	 * Groups read back from local storage and shown in the recent section; may be null when
	 * nothing came back.
	 */
	private List<FacebookGroup> previouslySelectedGroupList;
	private List<FacebookGroup> userGroupList;
	private StoredSelectionLoader selectionLoader;
	/**
	 * Section adapter that binds group rows with checkboxes and tracks which group ids are checked
	 * in this section; selectedIds stays null until first needed, and null reads as nothing
	 * selected.
	 */
	private class FacebookGroupAdapter extends ArrayAdapter<FacebookGroup> implements CompoundButton.OnCheckedChangeListener {

		private List<String> selectedIds;

		public FacebookGroupAdapter(List<FacebookGroup> items) {
			super(FacebookGroupsSelectActivity.this, 0, items);
		}

		/**
		 * With selectAll true every given group starts checked, as used for both the recent and
		 * the all-groups sections.
		 */
		public FacebookGroupAdapter(List<FacebookGroup> items, boolean selectAll) {
			super(FacebookGroupsSelectActivity.this, 0, items);
			if (selectAll) {
				selectedIds = new ArrayList<String>();
				for (FacebookGroup item : items) {
					selectedIds.add(item.getGroupID());
				}
			}
		}

		public List<String> getSelected() {
			return selectedIds == null ? new ArrayList<String>() : selectedIds;
		}

		/**
		 * Walks the items in adapter order, so the result follows the list order rather than the
		 * order of clicks.
		 */
		public List<FacebookGroup> getSelectedGroups() {
			List<FacebookGroup> result = new ArrayList<FacebookGroup>();
			if (selectedIds != null && selectedIds.size() != 0) {
				for (int i = 0; i < getCount(); i++) {
					FacebookGroup item = getItem(i);
					if (selectedIds.contains(item.getGroupID())) {
						result.add(item);
					}
				}
			}
			return result;
		}

		/**
		 * Clears this section only, so callers loop over every section; the button count and the
		 * shared list are refreshed afterwards.
		 */
		public void deselectAll() {

			if (selectedIds == null) {
				selectedIds = new ArrayList<String>();
			}
			selectedIds.clear();
			recalculateSelectedCount();
			menuAdapter.notifyDataSetChanged();
		}

		public void toggleItem(String id) {
			if (selectedIds == null) {
				selectedIds = new ArrayList<String>();
			}
			if (selectedIds.contains(id)) {
				selectedIds.remove(id);
			} else {
				selectedIds.add(id);
			}
			recalculateSelectedCount();
			menuAdapter.notifyDataSetChanged();
		}

		/**
		 * Sets the id to the given state in this section. Adding does not check for an existing
		 * entry, but recalculateSelectedCount counts through a HashSet, so the button still shows
		 * distinct groups.
		 */
		public void toggleItem(String id, boolean state) {
			if (selectedIds == null) {
				selectedIds = new ArrayList<String>();
			}
			if (!state) {
				selectedIds.remove(id);
			} else {
				selectedIds.add(id);
			}
			recalculateSelectedCount();
			menuAdapter.notifyDataSetChanged();
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			View view = convertView;
			if (view == null) {
				view = LayoutInflater.from(getContext()).inflate(R.layout.item_facebook_group_select, parent, false);
			}
			TextView text = (TextView) view.findViewById(R.id.title);
			text.setText(getItem(position).getName());

			CheckBox checkBox = ((CheckBox) view.findViewById(R.id.checkbox));
			if (checkBox != null) {
				// The listener is detached before setChecked so that binding a recycled row does
				// not fire onCheckedChanged and change the selection in every section.
				checkBox.setOnCheckedChangeListener(null);
				checkBox.setChecked(selectedIds == null ? false : selectedIds.contains(getItem(position).getGroupID()));
				// The tag carries this row's group so onCheckedChanged knows which id changed,
				// since the view can be reused for another position.
				checkBox.setTag(R.id.view_metas, getItem(position));
				checkBox.setOnCheckedChangeListener(this);
			}

			return view;
		}

		@Override
		public void onCheckedChanged(CompoundButton btn, boolean isChecked) {
			// Checkboxes without a group tag are ignored.
			if (btn.getTag(R.id.view_metas) != null && btn.getTag(R.id.view_metas) instanceof FacebookGroup) {
				if (selectedIds == null) {
					selectedIds = new ArrayList<String>();
				}
				FacebookGroup group = (FacebookGroup) btn.getTag(R.id.view_metas);
				// Apply the change to every section so a group listed in several sections stays in sync
				for (BaseAdapter a : menuAdapter.sections.values()) {
					((FacebookGroupAdapter) a).toggleItem(group.getGroupID(), isChecked);
				}
				AppEventManager.getInstance().createEvent(
						AppEvent.createEvent(isChecked ? R.string.analytics_event_select_groups
								: R.string.analytics_event_deselect_groups, FacebookGroupsSelectActivity.this));
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		
		AppEventManager.getInstance().sendScreenEvent(this, R.string.screen_fb_group_sharing);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.fragment_facebook_groups_select);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		findViewById(R.id.enable_button).setOnClickListener(this);
		list = ((ListView) findViewById(R.id.list));
		postButton = ((Button) findViewById(R.id.post_button));
		postButton.setOnClickListener(this);
		enableGroupsContainer = findViewById(R.id.enable_group_container);
		mainContainer = findViewById(R.id.main_container);
		// Starts the auth check and group load at once; the list stays hidden until setData runs.
		enableGroupPosting(false);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(R.menu.facebook_groups_selector_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
		// Clearing works only once the list exists, and it deselects in every section; one
		// analytics event is sent per section.
		if (item.getItemId() == R.id.menu_item_clear && menuAdapter != null) {
			for (BaseAdapter a : menuAdapter.sections.values()) {
				((FacebookGroupAdapter) a).deselectAll();
				AppEventManager.getInstance().createEvent(
						AppEvent.createEvent(R.string.analytics_event_clear_groups, FacebookGroupsSelectActivity.this));
			}
			return true;
		}
		return false;
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.back) {
			finish();
		} else if (v.getId() == R.id.enable_button) {
			enableGroupPosting(false);
		} else if (v.getId() == R.id.post_button) {
			postResults();
		}
	}

	/**
	 * Counts above 1 use the plural string, while 0 and 1 use the single form; e.g. 3 formats the
	 * many-groups text with 3.
	 */
	private void setButtonGroupsCount(int count) {
		postButton.setText(String.format(getString(count > 1 ? R.string.facebook_groups_post_to_many_button
				: R.string.facebook_groups_post_button), count));		
	}

	/**
	 * Needs both an auth and a connected FB network; otherwise it opens the connect screen, shows
	 * a toast and shows the enable container in place of the list. The regained flag is passed to
	 * the request callback and kept for retries.
	 */
	private void enableGroupPosting(final boolean regained) {
		if (UserInfoManager.getInstance(this).hasAuth()
				&& UserInfoManager.getInstance(this).isNetworkConnected("FB")) {
			showData(false);
			setLoading(true);
			
			AppEventManager.getInstance().createEvent(
					AppEvent.createEvent(R.string.analytics_event_enable_fb_group_sharing, this));
			
			getWebService().getFacebookGroups(new ActivityDataRequestCallback<List<FacebookGroup>>(FacebookGroupsSelectActivity.this, this, regained) {
				@Override
				public void onRetryClicked() {
					enableGroupPosting(regained);
				}

				@Override
				public void onHandledWebServiceResult(List<FacebookGroup> result) {
					// The fetched groups are held until the stored selection is read, because
					// setData needs both.
					userGroupList = result;
					loadPreviousSelection();
				}

			});
		} else {
			startActivity(SocialNetworkConnectActivity
					.getStartIntent(this, "FB"));
			Toast.makeText(this, R.string.facebook_groups_facebook_missing,
					Toast.LENGTH_SHORT).show();
			showList(false);
		}
	}

	/**
	 * Exactly one of the two containers is visible at a time.
	 */
	private void showList(boolean show) {
		mainContainer.setVisibility(show ? View.VISIBLE : View.GONE);
		enableGroupsContainer.setVisibility(!show ? View.VISIBLE : View.GONE);		
	}

	private void setData() {
		if (this != null && !isFinishing()) {
			// Shows 0 until the sections exist; the real count is set at the end, once all
			// sections are added.
			setButtonGroupsCount(0);
			setLoading(false);
			showList(true);
			showData(true);

			menuAdapter = new SeparatedListAdapter(this, R.layout.facebook_group_select_list_section);
			// An untitled, empty section is always added first.
			menuAdapter.addSection("", new FacebookGroupAdapter(new ArrayList<FacebookGroup>()), false);
			// The recent section appears only when a stored selection exists. Both sections start
			// fully checked, so a group in both counts once; e.g. 2 recent groups that are among 5
			// user groups give a count of 5.
			if (previouslySelectedGroupList != null && previouslySelectedGroupList.size() > 0) {
				menuAdapter.addSection(getString(R.string.facebook_groups_recently), new FacebookGroupAdapter(previouslySelectedGroupList, true));
			}
			menuAdapter.addSection(getString(R.string.facebook_groups_groups), new FacebookGroupAdapter(
					userGroupList == null ? new ArrayList<FacebookGroup>() : userGroupList, true));
			list.setAdapter(menuAdapter);
			list.setOnItemClickListener(this);
			recalculateSelectedCount();
		}
	}
	
	private void postResults() {
		if (menuAdapter != null) {
			// The LinkedHashMap keeps the first occurrence of each id in section order, so a group
			// checked under both recent and all groups is posted once.
			Map<String, FacebookGroup> idSet = new LinkedHashMap<String, FacebookGroup>();
			ArrayList<String> idList = new ArrayList<String>();
			for (BaseAdapter a : menuAdapter.sections.values()) {
				for (FacebookGroup item : ((FacebookGroupAdapter) a).getSelectedGroups()) {
					if (!idSet.containsKey(item.getGroupID())) {
						idSet.put(item.getGroupID(), item);
						idList.add(item.getGroupID());
					}
				}
			}
			if (idSet.size() == 0) {
				Toast.makeText(this, R.string.facebook_groups_nothing_selected,
						Toast.LENGTH_SHORT).show();
			} else {
				// The chosen groups replace the stored selection and make up the recent section
				// next time.
				saveSelection(new ArrayList<FacebookGroup>(idSet.values()));
				Intent result = new Intent();
				result.putExtra(BUNDLE_KEY_SELECTED_GROUP_LIST, idList);
				setResult(RESULT_OK, result);
				finish();
			}
		}
	}
	
	/**
	 * Deletes every stored group before saving, so the store holds only the latest selection.
	 */
	private void saveSelection(List<FacebookGroup> list) {
		FacebookGroup.deleteAll(FacebookGroup.class);
		for (FacebookGroup item : list) {
			item.save();
		}
	}
	
	private void loadPreviousSelection() {
		// A new load starts only when no loader is running, so a repeated group result does not
		// start a second overlapping load.
		if (selectionLoader == null || selectionLoader.getStatus() != StoredSelectionLoader.Status.RUNNING) {
			selectionLoader = new StoredSelectionLoader();
			selectionLoader.execute();
		}
	}
	

	/**
	 * Reads stored groups on a background thread; onPostExecute hands them to setData on the main
	 * thread.
	 */
	private class StoredSelectionLoader extends AsyncTask<Void, Void, List<FacebookGroup>> {

		@Override
		protected List<FacebookGroup> doInBackground(Void... params) {
			List<FacebookGroup> idList = FacebookGroup.listAll(FacebookGroup.class);
			if (idList != null && idList.size() > 0) {
				// Drop duplicate groups, keeping the first stored entry for each id
				Map<String, FacebookGroup> idSet = new LinkedHashMap<String, FacebookGroup>();
				for (FacebookGroup item : idList) {
					if (!idSet.containsKey(item.getGroupID())) {
						idSet.put(item.getGroupID(), item);
					}
				}
				idList.clear();
				idList.addAll(idSet.values());
			}
			return idList;
		}

		@Override
		protected void onPostExecute(List<FacebookGroup> result) {
			previouslySelectedGroupList = result;
			setData();
		}

	}


	/**
	 * Unions the selected ids of all sections in a set, so a group checked in several sections
	 * counts once; menuAdapter must already be set.
	 */
	public void recalculateSelectedCount() {
		Set<String> selectedSet = new HashSet<String>();
		for (BaseAdapter a : menuAdapter.sections.values()) {
			selectedSet.addAll(((FacebookGroupAdapter) a).getSelected());
		}
		setButtonGroupsCount(selectedSet.size());
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (parent != null && parent.getAdapter() != null) {
			SeparatedListAdapter adapter = ((SeparatedListAdapter) parent.getAdapter());
			Object item = adapter.getItem(position);
			if (item instanceof FacebookGroup) {
				String groupId = ((FacebookGroup) item).getGroupID();
				// The row counts as selected if any section has its id, and the opposite state
				// goes to every section; e.g. a group checked only under recent is unchecked
				// everywhere.
				boolean selected = false;
				for (BaseAdapter a : adapter.sections.values()) {
					selected |= ((FacebookGroupAdapter) a).getSelected().contains(groupId);
				}
				for (BaseAdapter a : adapter.sections.values()) {
					((FacebookGroupAdapter) a).toggleItem(groupId, !selected);
				}
			}

		}

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any result other than RESULT_OK shows a load error whose retry reruns the auth check and
		// group load; RESULT_OK reruns it at once.
		if (resultCode != RESULT_OK) {
			setLoading(false);
			setLoadingError(getString(R.string.facebook_groups_load_error), new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					enableGroupPosting(false);
				}
			});
		} else {
			enableGroupPosting(false);
		}
	}

}
