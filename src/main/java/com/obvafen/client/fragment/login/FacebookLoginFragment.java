/*
 * Fills the shared social-login layout with the Facebook icon, message and button text. The layout
 * is inflated in onCreateView and its views are filled in onViewCreated, so every view looked up
 * there already exists.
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
 * Shown in place of a Facebook friends list while Facebook is not connected. Its button starts
 * the Facebook connection (see AbstractLoginFragment).
 */
public class FacebookLoginFragment extends AbstractLoginFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The view built by the base call is not returned; this fragment's view is the shared
		// layout inflated on the next line.
		super.onCreateView(inflater, container, savedInstanceState);
		return inflater.inflate(R.layout.fragment_social_login, container, false);
	}

	@Override
	public void onViewCreated(View v, Bundle savedInstanceState) {
		// The base step runs before the texts are set, so these Facebook texts are the last ones
		// written to the icon, message and button.
		super.onViewCreated(v, savedInstanceState);
		((ImageView) v.findViewById(R.id.icon)).setImageResource(R.drawable.tab_indicator_facebook_active);
		((TextView) v.findViewById(R.id.message)).setText(R.string.screens_login_facebook_message);
		((TextView) v.findViewById(R.id.btn_connect_to_network)).setText(R.string.screens_login_facebook_button);
	}
}
