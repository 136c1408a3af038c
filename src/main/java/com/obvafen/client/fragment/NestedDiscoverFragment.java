/*
 * Discover fragment that tells its parent class not to update the title and ignores hide and show
 * changes.
 */
package com.obvafen.client.fragment;

public class NestedDiscoverFragment extends SimpleDiscoverFragment {

	public NestedDiscoverFragment() {
		super();
	}

	@Override
	public void onResume() {
		// Set before super.onResume so the parent sees it while resuming.
		preventUpdatingTitle = true;
		super.onResume();
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
	}
}
