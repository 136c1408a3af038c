/*
 * Second step of rating a user: it shows the rating and comment built by RatingActivity and, when
 * the user confirms, sends them to the server through leaveRating. Before the call it builds an
 * analytics event with the message, the stars, the item ID and, if known, the rater's username. On
 * success it shows a toast and returns RESULT_OK, which RatingActivity passes on. The callback's
 * retry path calls provideFeedback again.
 */
package com.obvafen.client.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.obvafen.client.R;
import com.obvafen.client.fragment.dialog.ConfirmationDialog;
import com.obvafen.client.model.AppEvent;
import com.obvafen.client.model.BasicUser;
import com.obvafen.client.model.v2.Message;
import com.obvafen.client.remoting.ActivityDataRequestCallback;
import com.obvafen.client.tool.UserInfoManager;
import com.obvafen.client.tool.event.AppEventManager;

public class RatingOverviewActivity extends AbstractLoadingActivity implements View.OnClickListener, RatingBar.OnRatingBarChangeListener {

	public static final String BUNDLE_KEY_RATING = "rating";
	public static final String BUNDLE_KEY_USER = "user";
	private Message.Rating rating;
	private BasicUser target;

	private View btnMain;
	private RatingBar ratingBar;
	private TextView tvReview;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment_rating_overview);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		if (getIntent() != null) {
			rating = (Message.Rating) getIntent().getSerializableExtra(BUNDLE_KEY_RATING);
			target = (BasicUser) getIntent().getSerializableExtra(BUNDLE_KEY_USER);
		}


		// Both extras are required; without them the screen shows only the error dialog and no
		// views are bound.
		if (rating == null || target == null) {
			showError("Error during data retrieval.", true, new ConfirmationDialog.ConfirmationDialogListener() {
				@Override
				public void onConfirm(int requestCode) {
					finish();
				}

				@Override
				public void onCancel(int requestCode) {

				}
			});
			return;
		}
		setTitle(String.format("Review @%s", target.getName() != null ? target.getName() : "Unknown"));

		ratingBar = (RatingBar) findViewById(R.id.rating_bar);
		ratingBar.setOnRatingBarChangeListener(this);
		btnMain = findViewById(R.id.main_button);
		tvReview = (TextView) findViewById(R.id.review);
		btnMain.setOnClickListener(this);

		// Fills the bar from the payload; because this setRating call is not from the user,
		// onRatingChanged logs no star event.
		ratingBar.setRating(rating.getPayload().getRating());
		tvReview.setText(rating.getPayload().getComment());
	}


	@Override
	public void onResume() {
		super.onResume();
		AppEventManager.getInstance().sendScreenEvent(this, R.string.screen_review);
	}

	@Override
	public void onClick(View v) {
		provideFeedback();
	}

	private void provideFeedback() {
		AppEvent appEvent = AppEvent.createEvent(R.string.analytics_event_leave_rating_done, this);
		appEvent.addEventParameter("message", rating.getPayload().getComment());
		appEvent.addEventParameter("rating", String.valueOf(rating.getPayload().getRating()));
		appEvent.addEventParameter("itemID", rating.getPayload().getItemID());
		// The username parameter is added only when the stored profile has a user.
		if (UserInfoManager.getInstance(getApplicationContext()).getUserProfile().getUser() != null) {
			appEvent.addEventParameter("username rated", UserInfoManager.getInstance(getApplicationContext()).getUserProfile().getUser().getUsername());
		}

		setLoading(true);
		setLoading(true, true, getString(R.string.feedback_screen_providing));
		// Only the success and retry cases are overridden here.
		getWebService().leaveRating(target.getUserID(), rating, new ActivityDataRequestCallback<Void>(this, this) {
			@Override
			public void onRetryClicked() {
				// A retry rebuilds the analytics event and starts the whole request again.
				provideFeedback();
			}

			@Override
			public void onHandledWebServiceResult(Void aVoid) {
				setLoading(false);
				Toast.makeText(RatingOverviewActivity.this, R.string.feedback_screen_porvided, Toast.LENGTH_SHORT).show();
				setResult(RESULT_OK);
				finish();
			}
		});
	}

	@Override
	public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {

		// Only star changes made by the user are logged.
		if (fromUser) {
			AppEventManager.getInstance().createEvent(R.string.analytics_event_rating_set_star, this);
		}
	}
}
