package com.obvafen.client.activity;

import android.content.Intent;
import android.os.Bundle;

import com.obvafen.client.R;
import com.obvafen.client.fragment.DiscoverFragment;

/**
 * Full list of the items similar to one item, shown by a DiscoverFragment in similar-items mode.
 */
public class ListItemsActivity extends BaseActivity {

	private static final String BUNDLE_KEY_ITEM_ID = "bundle_item_id";

	public static void openSimilarItemsWithItemId(ItemDetailActivity activity, String itemId) {
		Intent intent = new Intent(activity, ListItemsActivity.class);
		intent.putExtra(BUNDLE_KEY_ITEM_ID, itemId);
		activity.startActivity(intent);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_list_items);
		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}
		setTitle(R.string.screens_similar_items_title);

		// A restored activity gets its fragment back from the FragmentManager.
		if (savedInstanceState == null) {
			Bundle args = new Bundle();
			args.putString(DiscoverFragment.BUNDLE_KEY_ITEM_ID, getIntent().getStringExtra(BUNDLE_KEY_ITEM_ID));
			args.putBoolean(DiscoverFragment.BUNDLE_KEY_SIMILAR_ITEMS, true);
			args.putString(DiscoverFragment.BUNDLE_CUSTOM_TITLE, getString(R.string.screens_similar_items_title));
			changeFragment(DiscoverFragment.class, args);
		}
	}

	/**
	 * The list is the only page here, so back leaves the screen instead of switching to the
	 * category picker.
	 */
	@Override
	public void onBackPressed() {
		finish();
	}
}
