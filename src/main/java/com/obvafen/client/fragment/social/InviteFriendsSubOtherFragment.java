/*
 * Builds one invite subject and one invite text ending with the app's store web link. Depending on
 * which of the three buttons was tapped, it sends them through an email app, an SMS app or a
 * chooser of text-sharing apps.
 */
package com.obvafen.client.fragment.social;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.obvafen.client.R;

/**
 * Invites friends outside the social networks: the invite text goes out by email, by SMS or
 * through any app that shares text. The user picks the recipients in that app.
 */
public class InviteFriendsSubOtherFragment extends Fragment implements View.OnClickListener {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_invite_friends_other, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		view.findViewById(R.id.invite_email).setOnClickListener(this);
		view.findViewById(R.id.invite_sms).setOnClickListener(this);
		view.findViewById(R.id.invite_more).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Subject and text are rebuilt on every click from string resources and the running
		// package name.
		String subject = getString(R.string.screens_invite_friends_subject, getString(R.string.application_name));
		String text = getString(R.string.screens_invite_friends_text, getString(R.string.application_name))
				+ " " + getString(R.string.play_store_web_url_prefix) + getActivity().getPackageName();

		Intent intent;
		if (v.getId() == R.id.invite_email) {
			// An empty mailto address leaves the recipient to be filled in the mail app;
			// ACTION_SENDTO limits the choice to apps that handle that scheme.
			intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "", null));
			intent.putExtra(Intent.EXTRA_SUBJECT, subject);
			intent.putExtra(Intent.EXTRA_TEXT, text);
		} else if (v.getId() == R.id.invite_sms) {
			intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("smsto", "", null));
			// SMS apps read the message from the sms_body extra, not from EXTRA_TEXT.
			intent.putExtra("sms_body", text);
		} else {
			intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_SUBJECT, subject);
			intent.putExtra(Intent.EXTRA_TEXT, text);
			// Wrapping the intent in a chooser shows the app list even when a default sharing app
			// is set.
			intent = Intent.createChooser(intent, getString(R.string.screens_invite_friends_more));
		}

		try {
			startActivity(intent);
		} catch (ActivityNotFoundException e) {
			// Reached when no installed app handles the intent, for example on a device with no
			// email app.
			Toast.makeText(getActivity(), R.string.screens_invite_friends_no_app, Toast.LENGTH_SHORT).show();
		}
	}
}
