/*
 * Shows the shared social-login layout with the Twitter icon, message and button text. The layout
 * is inflated first, and its views are filled once the view has been created.
 */
package com.obvafen.client.fragment.login;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.obvafen.client.R;
import com.obvafen.client.fragment.common.AbstractLoginFragment;

/**
 * Shown in place of a Twitter friends list while Twitter is not connected. Its button starts the
 * Twitter connection (see AbstractLoginFragment).
 */
public class TwitterLoginFragment extends AbstractLoginFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Whatever view the base call makes is dropped; only the layout inflated below becomes
		// this fragment's view.
		super.onCreateView(inflater, container, savedInstanceState);
		return inflater.inflate(R.layout.fragment_social_login, container, false);
	}

	@Override
	public void onViewCreated(View v, Bundle savedInstanceState) {
		// The base step runs first, so the Twitter values below replace anything already in these
		// three views.
		super.onViewCreated(v, savedInstanceState);
		((ImageView) v.findViewById(R.id.icon)).setImageResource(R.drawable.tab_indicator_twitter_active);
		((TextView) v.findViewById(R.id.message)).setText(R.string.screens_login_twitter_message);
		((TextView) v.findViewById(R.id.btn_connect_to_network)).setText(R.string.screens_login_twitter_button);
	}
}
