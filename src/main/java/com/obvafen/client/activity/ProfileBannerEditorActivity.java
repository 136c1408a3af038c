/*
 * Lets the user pick a profile banner from a list of prepared images. It uploads the large version
 * of the chosen banner and saves the returned URL as the profile cover picture. A click on a list
 * row starts the upload, and the upload callback hands the URL to updateProfile, which stores the
 * returned profile and reports back to the caller. On success the activity returns RESULT_OK with
 * the local file URI; if either web call fails it returns RESULT_CANCELED. The list adapter reads
 * the selectedBanner field to decide which row is marked as chosen.
 */
package com.obvafen.client.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import com.bumptech.glide.Glide;
import com.obvafen.client.R;
import com.obvafen.client.model.UpdateProfile;
import com.obvafen.client.remoting.DataRequestCallback;
import com.obvafen.client.remoting.responses.UpdateProfileResponse;
import com.obvafen.client.tool.ProfileBannerManager;
import com.obvafen.client.tool.UserInfoManager;
import com.obvafen.client.tool.Utils;
import com.obvafen.client.tool.event.AppEventManager;

import java.io.File;
import java.util.List;

public class ProfileBannerEditorActivity extends AbstractLoadingActivity implements AdapterView.OnItemClickListener {

	public static final String TAG = ProfileBannerEditorActivity.class.getName();
	public static final int REQUEST_CODE_SELECT_BANNER = 5056;
	/**
	 * Key of the result extra that carries the chosen banner's local file URI as a string.
	 */
	public static final String BUNDLE_KEY_SELECTED_CACHED_URI = "bundle_key_selected_cached_uri";
	/**
	 * Key of the required launch extra; its value goes into selectedUrl, and without it onCreate
	 * finishes at once.
	 */
	public static final String BUNDLE_KEY_SELECTED_URL = "bundle_key_selected_url";

	private ListView list;
	private String selectedUrl;
	/**
	 * Filename that the adapter compares with each row's filename to show the selection cover; it
	 * stays null unless onCreate sets it.
	 */
	private String selectedBanner;


	@Override
	public void onStart() {
		super.onStart();
		AppEventManager.getInstance().sendScreenEvent(this, R.string.screen_banner_select);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_profile_banner_editor);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// The screen needs the current banner URL extra; when it is absent the activity closes
		// without setting a result here.
		if (getIntent() != null && getIntent().hasExtra(BUNDLE_KEY_SELECTED_URL)) {
			selectedUrl = getIntent().getStringExtra(BUNDLE_KEY_SELECTED_URL);
			list = (ListView) findViewById(R.id.list);
			list.setAdapter(new ProfileBannerAdapter(this, ProfileBannerManager.getInstance(this).getPreparedBanners()));
			list.setOnItemClickListener(this);

			File selectedBannerFile = null;

			if (selectedBannerFile != null && selectedBannerFile.length() > 0) {
				selectedBanner = Utils.extractFilename(ProfileBannerManager.getInstance(this).getPreparedBannerBySize(selectedBannerFile.length()));
			}
		} else {
			finish();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The clicked position indexes the big-banner list, so getPreparedBannersBig must line up
		// entry for entry with the getPreparedBanners list shown; a shorter list makes get throw.
		String big = ProfileBannerManager.getInstance(this).getPreparedBannersBig().get(position);
		final File bigBanner = new File(big);
		// Loading stays on because every outcome of the upload and the profile update finishes the
		// activity.
		setLoading(true, true, null);
		getWebService().uploadResource(bigBanner, new DataRequestCallback<String>() {
			@Override
			public void onWebServiceResult(String url) {
				UpdateProfile up = new UpdateProfile();
				up.coverPic = url;
				updateProfile(up, bigBanner);
			}

			@Override
			public void onWebServiceException(Exception e) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});
	}

	private void updateProfile(UpdateProfile up, final File bigBanner) {

		// This runs from the upload callback; the activity finishes once the update completes.
		if (getWebService() != null) {
			getWebService().updateProfile(up, false, new DataRequestCallback<UpdateProfileResponse>() {
				@Override
				public void onWebServiceResult(UpdateProfileResponse updateProfileResponse) {
					// Only a response whose profile has a user replaces the cached profile, but
					// the result below is RESULT_OK either way.
					if (updateProfileResponse != null && updateProfileResponse.getProfile() != null && updateProfileResponse.getProfile().hasUser()) {
						UserInfoManager.getInstance(getApplicationContext()).setUserProfile(updateProfileResponse.getProfile());
					}

					// The caller receives the local file URI, not the uploaded URL.
					Intent i = new Intent();
					i.putExtra(BUNDLE_KEY_SELECTED_CACHED_URI, Uri.fromFile(bigBanner).toString());
					setResult(RESULT_OK, i);
					finish();
				}

				@Override
				public void onWebServiceException(Exception e) {
					setResult(RESULT_CANCELED);
					finish();
				}
			});
		}
	}

	/**
	 * Shows one prepared banner per row, loading the item string with Glide; each row is inflated
	 * fresh and convertView is ignored.
	 */
	private class ProfileBannerAdapter extends ArrayAdapter<String> {

		public ProfileBannerAdapter(Context context, List<String> data) {
			super(context, 0, data);
		}

		@SuppressLint("ViewHolder")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			String image = getItem(position);
			View view = LayoutInflater.from(getContext()).inflate(R.layout.item_profile_banner_picker, parent, false);
			ImageView ivImage = (ImageView) view.findViewById(R.id.image);
			View vSelectedCover = view.findViewById(R.id.selected_cover);
			String filename = Utils.extractFilename(getItem(position));

			if (image != null && image.length() > 0) {
				Glide.with(getContext().getApplicationContext()).load(image).animate(R.anim.abc_fade_in).into(ivImage);
			}

			// The cover is shown only on the row whose filename equals selectedBanner, and it is
			// hidden while selectedBanner is null.
			vSelectedCover.setVisibility(selectedBanner != null && selectedBanner.equals(filename) ? View.VISIBLE : View.GONE);

			return view;
		}
	}
}
