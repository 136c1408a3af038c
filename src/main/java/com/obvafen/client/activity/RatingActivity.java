/*
 * First step of rating another user: it takes a star rating and optional review text, then passes
 * them to RatingOverviewActivity for confirmation. The item ID, perspective and user come from the
 * launch intent, and if any of them is missing an error dialog finishes the screen. When the
 * overview step returns RESULT_OK, this activity returns RESULT_OK to its own caller and closes.
 */
package com.obvafen.client.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.RatingBar;

import com.obvafen.client.R;
import com.obvafen.client.fragment.dialog.ConfirmationDialog;
import com.obvafen.client.model.BasicUser;
import com.obvafen.client.model.v2.Message;
import com.obvafen.client.model.v2.PayloadRating;
import com.obvafen.client.tool.event.AppEventManager;

import java.io.Serializable;

public class RatingActivity extends AbstractLoadingActivity implements RatingBar.OnRatingBarChangeListener, View.OnClickListener {

	public static final String BUNDLE_KEY_ITEM_ID = "item_id";
	public static final String BUNDLE_KEY_PERSPECTIVE = "perspective";
	public static final String BUNDLE_KEY_RATING_RESULT = "rating_result";
	public static final String BUNDLE_KEY_USER = "user";

	/**
	 * Request code for the overview step; onActivityResult acts only on this code.
	 */
	public static final int REQUEST_RATE_USER = 5020;
	private static final int MIN_RATING_LENGTH = 1;

	private String itemId;
	private String perspective;
	private BasicUser user;

	private View btnMain;
	private RatingBar ratingBar;
	private EditText etReview;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment_rating_v2);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		if (getIntent() != null) {
			itemId = getIntent().getStringExtra(BUNDLE_KEY_ITEM_ID);
			perspective = getIntent().getStringExtra(BUNDLE_KEY_PERSPECTIVE);
			user = (BasicUser) getIntent().getSerializableExtra(BUNDLE_KEY_USER);
		}


		// Returns before any views are bound, so no listeners are set when data is missing;
		// cancelling the dialog does nothing.
		if (user == null || TextUtils.isEmpty(itemId) || TextUtils.isEmpty(perspective)) {
			showError(getString(R.string.rating_fragment_error), true, new ConfirmationDialog.ConfirmationDialogListener() {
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
		setTitle(getString(R.string.rating_fragment_review_user, user.getName() != null ? user.getName() : getString(R.string.unknown_value)));
		ratingBar = (RatingBar) findViewById(R.id.rating_bar);
		btnMain = findViewById(R.id.main_button);
		etReview = (EditText) findViewById(R.id.review);
		ratingBar.setOnRatingBarChangeListener(this);
		btnMain.setOnClickListener(this);
	}


	@Override
	public void onResume() {
		super.onResume();
		AppEventManager.getInstance().sendScreenEvent(this, R.string.screen_give_review_and_rating);
	}

	@Override
	public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
		// The review field and the button appear once the rating rises above zero; setting it back
		// to zero does not hide them.
		if (rating > 0) {
			etReview.setVisibility(View.VISIBLE);
			btnMain.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onClick(View v) {
		Message.Rating rating = new Message.Rating();
		PayloadRating payloadRating = new PayloadRating();

		// The comment is trimmed, and empty text is still sent as an empty string.
		payloadRating.setComment(etReview.getText().toString().trim());
		payloadRating.setItemID(itemId);
		payloadRating.setPerspective(perspective);
		payloadRating.setRating(ratingBar.getRating());
		rating.setPayload(payloadRating);

		Intent intent = new Intent(this, RatingOverviewActivity.class);
		intent.putExtra(RatingOverviewActivity.BUNDLE_KEY_RATING, rating);
		// The cast selects the Serializable overload of putExtra; RatingOverviewActivity reads the
		// user back with getSerializableExtra.
		intent.putExtra(RatingOverviewActivity.BUNDLE_KEY_USER, (Serializable) user);
		startActivityForResult(intent, REQUEST_RATE_USER);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_RATE_USER) {
			// A cancelled overview keeps this screen open so the user can change the rating.
			if (resultCode == RESULT_OK) {
				setResult(RESULT_OK);
				finish();
			}
		}
	}


}
