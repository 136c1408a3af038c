/*
 * Shows one of three follow-ups to a rating prompt, chosen by the mode extra. Happy users are sent
 * to the app store page to write a review, unhappy users to an email to the team, and confused
 * users to the help page. onCreate fills the title, image, message and action row for the mode,
 * and onClick routes each tap and logs an analytics event for it. Leaving to write a review stores
 * a timestamp in preferences; on return, onResume checks it and calls
 * OverlayManager.postReviewIfNeeded.
 */
package com.obvafen.client.activity;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obvafen.client.R;
import com.obvafen.client.model.GoogleAnalyticsEvent;
import com.obvafen.client.tool.OverlayManager;
import com.obvafen.client.tool.PreferencesHelper;
import com.obvafen.client.tool.UserInfoManager;
import com.obvafen.client.tool.event.AppEventManager;

import java.util.Date;

public class RateUsActivity extends ToolbarActivity implements View.OnClickListener {

	public static final int MODE_HAPPY = 1;
	public static final int MODE_UNHAPPY = 2;
	public static final int MODE_CONFUSED = 3;

	/**
	 * Intent extra holding one of the MODE_ values.
	 */
	public static final String KEY_MODE = "args-mode";

	private ImageView imageView, imageViewAction;
	private RelativeLayout layoutFeedback, layoutAction;
	private TextView textViewMessage, textViewAction1;

	private int mode;

	public static void openRateUSActivity(Context context, int mode) {
		Intent intent = new Intent(context, RateUsActivity.class);
		intent.putExtra(KEY_MODE, mode);
		context.startActivity(intent);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_rate_us);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		imageView = (ImageView) findViewById(R.id.image);
		textViewMessage = (TextView) findViewById(R.id.text_message);
		textViewAction1 = (TextView) findViewById(R.id.text_view_action);
		imageViewAction = (ImageView) findViewById(R.id.icon);
		layoutAction = (RelativeLayout) findViewById(R.id.layout_action);
		layoutFeedback = (RelativeLayout) findViewById(R.id.layout_feedback);
		layoutFeedback.setOnClickListener(this);
		layoutAction.setOnClickListener(this);
		// A missing extra defaults to MODE_HAPPY, and a value that matches no case below leaves
		// the layout's defaults in place.
		mode = getIntent().getIntExtra(KEY_MODE, MODE_HAPPY);

		switch (mode) {
			case MODE_HAPPY:
				setTitle(getString(R.string.rate_us_title_happy));
				imageView.setImageResource(R.drawable.icon_happy);
				textViewMessage.setText(getString(R.string.rate_us_message_happy));
				textViewAction1.setText(getString(R.string.rate_us_action_write_review));
				imageViewAction.setImageResource(R.drawable.icon_review);
				break;
			case MODE_UNHAPPY:
				setTitle(getString(R.string.rate_us_title_unhappy));
				imageView.setImageResource(R.drawable.icon_unhappy);
				textViewMessage.setText(getString(R.string.rate_us_message_unhappy));
				textViewAction1.setText(getString(R.string.rate_us_action_contact_team));
				imageViewAction.setImageResource(R.drawable.icon_mail);
				// In unhappy mode the separate feedback row is hidden because the main action
				// already opens the email.
				layoutFeedback.setVisibility(View.GONE);
				break;
			case MODE_CONFUSED:
				setTitle(getString(R.string.rate_us_title_confused));
				imageView.setImageResource(R.drawable.icon_confused);
				textViewMessage.setText(getString(R.string.rate_us_message_confused));
				textViewAction1.setText(getString(R.string.rate_us_action_read_guide));
				imageViewAction.setImageResource(R.drawable.icon_button_guide);
				break;
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				break;
			default:
				result = super.onOptionsItemSelected(item);
		}

		return result;
	}

	@Override
	public void onClick(View v) {
		final int id = v.getId();
		// The feedback row always opens the email, and the action row does so only in unhappy
		// mode; for example, mode 2 with a tap on layout_action takes this branch.
		if (id == R.id.layout_feedback || (id == R.id.layout_action && mode == MODE_UNHAPPY)) {
			reportGAEvent(getString(R.string.analytics_label_rate_us_send_feedback));
			Intent i = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
					"mailto", getString(R.string.rate_us_feedback_email_address), null));
			i.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.rate_us_feedback_email_title));
			startActivity(Intent.createChooser(i, getString(R.string.rate_us_contact_team_via)));
		} else if (id == R.id.layout_action) {
			if (mode == MODE_CONFUSED) {
				reportGAEvent(getString(R.string.analytics_label_rate_us_getting_start_guide));
				HelpScreenActivity.showExternalPage(this, getString(R.string.help_page_url));
			} else {
				reportGAEvent(getString(R.string.analytics_label_rate_us_write_review));

				// Saved before leaving so that onResume can tell, when the user comes back, that
				// they went to write a review.
				PreferencesHelper.setAppGoneForReviewTime(this, new Date());

				final String appPackageName = getPackageName();
				// If no app handles the store URI, ActivityNotFoundException falls back to the web
				// URL built with the same package name.
				try {
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.play_store_uri_prefix) + appPackageName)));
				} catch (ActivityNotFoundException anfe) {
					startActivity(new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(getString(R.string.play_store_web_url_prefix) + appPackageName)));
				}
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		Date reviewPostedDate = PreferencesHelper.getAppGoneForReviewTime(this);
		// Needs both a stored review time and a signed-in user; the stored time is not cleared
		// here, so every later resume checks again.
		if (reviewPostedDate != null && UserInfoManager.getInstance(this).hasAuth()) {
			OverlayManager.getInstance(this).postReviewIfNeeded(this);
		}
	}

	/**
	 * Logs the rate-us category and the select-review-method action with the given label.
	 */
	private void reportGAEvent(final String label) {
		final GoogleAnalyticsEvent event = GoogleAnalyticsEvent.getEvent(R.string.analytics_category_rate_us,
																		 R.string.analytics_action_rate_us_select_review_method, label, this);

		AppEventManager.getInstance().createEvent(event);
	}
}
