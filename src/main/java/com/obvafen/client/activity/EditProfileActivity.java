/*
 * Edits the bio and banner of the DetailedUser passed in the intent, and returns only what changed
 * to the caller that started it with EDIT_REQUEST_CODE. An optional destination field (BIO or
 * BANNER) can be passed to open straight into editing that field. The banner is chosen in
 * ProfileBannerEditorActivity, whose cached URI string comes back through onActivityResult and is
 * held in bannerCacheDir. The save button then puts the changed bio and any new banner into the
 * result under the OUT_PARAM keys and finishes.
 */
package com.obvafen.client.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.obvafen.client.R;
import com.obvafen.client.model.DetailedUser;

import java.util.Arrays;
import java.util.List;

public class EditProfileActivity extends AbstractLoadingActivity implements View.OnClickListener {

	private static final String BUNDLE_KEY_USER = "bundle_key_user";
	public static final int EDIT_REQUEST_CODE = 4432;
	public static final String OUT_PARAM_UPDATED_BANNER = "out_param_updated_BANNER";
	public static final String OUT_PARAM_UPDATED_BIO = "out_param_updated_bio";
	private static final String BUNDLE_KEY_DESTINATION_FIELD = "bundle_key_destination_field";

	public static class Field {

		public static final String BIO = "DESTINATION_FIELD_BIO";
		public static final String BANNER = "BANNER";
	}

	/**
	 * Destination values openEditProfileActivity accepts; any other value is not added to the
	 * intent.
	 */
	private final static List<String> AVAILABLE_FIELDS_TO_IMMEDIATE_EDIT = Arrays.asList(Field.BIO, Field.BANNER);


	/**
	 * Opens Edit profile; {@link #onCreate} throws an Error if user is absent in extras.
	 */
	public static void openEditProfileActivity(AppCompatActivity activity, DetailedUser user) {
		openEditProfileActivity(activity, user, null);
	}

	public static void openEditProfileActivity(AppCompatActivity activity, DetailedUser user,
											   String destinationField) {
		Intent intent = new Intent(activity, EditProfileActivity.class);
		intent.putExtra(BUNDLE_KEY_USER, user);

		// Empty or unknown destination fields are dropped here, so an intent built by this method
		// never reaches the default branch of handleDestinationField.
		if (!TextUtils.isEmpty(destinationField) && AVAILABLE_FIELDS_TO_IMMEDIATE_EDIT.contains(destinationField)) {
			intent.putExtra(BUNDLE_KEY_DESTINATION_FIELD, destinationField);
		}

		activity.startActivityForResult(intent, EDIT_REQUEST_CODE);
	}

	private DetailedUser user;
	private EditText profileUserDescription;
	/**
	 * Null until the banner editor returns a cached URI string; a null or empty value means no
	 * banner change is reported.
	 */
	private String bannerCacheDir = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_edit_profile);

		if (getSupportActionBar() != null) {

			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			setTitle(R.string.edit_profile_title_string);

		}

		if (getIntent() != null && getIntent().hasExtra(BUNDLE_KEY_USER)) {
			user = (DetailedUser) getIntent().getSerializableExtra(BUNDLE_KEY_USER);
		} else {
			// An intent without the user extra ends the activity with an AssertionError rather
			// than running with a null user.
			throw new AssertionError("Error. user should be defined");
		}

		profileUserDescription = (EditText) findViewById(R.id.profile_self_description);

		findViewById(R.id.change_profile_banner_view).setOnClickListener(this);
		findViewById(R.id.profile_description_edit_button).setOnClickListener(this);
		findViewById(R.id.save_button).setOnClickListener(this);
		setUserInfo();
		handleDestinationField();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == ProfileBannerEditorActivity.REQUEST_CODE_SELECT_BANNER && resultCode == RESULT_OK
				&& data != null && data.hasExtra("bundle_key_selected_cached_uri")) {
			bannerCacheDir = data.getStringExtra("bundle_key_selected_cached_uri");
		}
	}

	private void setUserInfo() {
		profileUserDescription.setText(user.getBio() == null ? "" : user.getBio());
	}

	/**
	 * Prepares the field passed as destination (BIO, BANNER) for immediate editing
	 */
	private void handleDestinationField() {
		if (getIntent().hasExtra(BUNDLE_KEY_DESTINATION_FIELD)) {
			String destFiled = getIntent().getStringExtra(BUNDLE_KEY_DESTINATION_FIELD);

			switch (destFiled) {
				case Field.BIO:
					// Flips the enabled state exactly as the edit button does, then focuses the
					// field and shows the keyboard 200 ms later.
					profileUserDescription.setEnabled(!profileUserDescription.isEnabled());
					profileUserDescription.requestFocus();
					profileUserDescription.postDelayed(new Runnable() {
						@Override
						public void run() {
							InputMethodManager inputMethodManager =
									(InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
							inputMethodManager.showSoftInput(profileUserDescription, InputMethodManager.SHOW_IMPLICIT);
						}
					}, 200);
					break;
				case Field.BANNER:
					// BANNER is an accepted destination but needs no preparation here.
					break;
				default:
					// Reached only for an intent carrying a destination value outside BIO and
					// BANNER.
					throw new IllegalStateException("Error. Unspecified destionationField: " + destFiled);
			}
		}
	}

	private void saveAndFinishEditProfile() {
		Intent intent = new Intent();

		// A null bio is shown as "", so it is compared as "" when checking for edits.
		if (!profileUserDescription.getText().toString().equals(user.getBio() == null ? "" : user.getBio())) {
			intent.putExtra(OUT_PARAM_UPDATED_BIO, profileUserDescription.getText().toString());
		}
		if (!TextUtils.isEmpty(bannerCacheDir)) {
			intent.putExtra(OUT_PARAM_UPDATED_BANNER, bannerCacheDir);
		}

		// RESULT_OK is set even when nothing changed; the caller tells changes apart by which
		// extras are present.
		setResult(RESULT_OK, intent);
		finish();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.change_profile_banner_view:

				Intent intent = new Intent(this, ProfileBannerEditorActivity.class);
				// Passes the current cover picture URL so the banner editor can show it.
				intent.putExtra("bundle_key_selected_url", user.getCoverPic());
				startActivityForResult(intent, ProfileBannerEditorActivity.REQUEST_CODE_SELECT_BANNER);
				break;
			case R.id.profile_description_edit_button:
				// Each tap toggles whether the bio can be edited; focus is requested either way.
				profileUserDescription.setEnabled(!profileUserDescription.isEnabled());
				profileUserDescription.requestFocus();
				break;
			case R.id.save_button:
				saveAndFinishEditProfile();
				break;
			default:
				break;
		}
	}
}
