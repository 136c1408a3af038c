/*
 * Shows a four-page intro carousel that advances by itself and sends the user into Facebook,
 * Twitter or email sign-in. Each page is a fragment built from a raw resource, and the title and
 * message text follow the selected page. onCreate builds the pager and indicator and starts a
 * Handler loop that moves one page every 4000 ms. When launched with onboarding extras from
 * showOnboarding, it forwards at once to LoginActivity for signup. Results come back through
 * onActivityResult, which finishes, opens NewMainActivity, or continues to signup; a CloseEvent
 * posted on the EventBus closes the activity.
 */
package com.obvafen.client.activity.login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.obvafen.client.R;
import com.obvafen.client.activity.NewMainActivity;
import com.obvafen.client.activity.SocialNetworkConnectActivity;
import com.obvafen.client.fragment.IntroductionFragment;
import com.obvafen.client.model.UpdateProfile;
import com.obvafen.client.model.event.CloseEvent;
import com.obvafen.client.tool.UserInfoManager;
import com.obvafen.client.tool.event.AppEventManager;
import com.zenvavo.common.location.LocationProvider;

import de.greenrobot.event.EventBus;

import io.intercom.com.squareup.otto.Subscribe;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import me.relex.circleindicator.CircleIndicator;

public class IntroductionActivity extends FragmentActivity implements ViewPager.OnPageChangeListener,
		View.OnClickListener {

	private static final int PAGE_ANIMATION_TIMEOUT = 4000;

	/**
	 * The page count comes from PAGES, and PAGE_TITLES and PAGE_MSGS are indexed by the same pager
	 * position, so all three lists must keep the same length and order or updateScreenState goes
	 * out of bounds.
	 */
	private static final List<Integer> PAGES = Collections.unmodifiableList(Arrays.asList(
			R.raw.vid1, R.raw.vid2, R.raw.vid3, R.raw.vid4));

	private static final List<Integer> PAGE_TITLES = Collections.unmodifiableList(Arrays.asList(
			R.string.intro_screen_title_1, R.string.intro_screen_title_2,
			R.string.intro_screen_title_3, R.string.intro_screen_title_4));
	private static final List<Integer> PAGE_MSGS = Collections.unmodifiableList(Arrays.asList(
			R.string.intro_screen_msg_1, R.string.intro_screen_msg_2, R.string.intro_screen_msg_3,
			R.string.intro_screen_msg_4));

	private ViewPager mPager;
	private PagerAdapter mPagerAdapter;
	private TextView mTitle;
	private TextView mDescription;
	private CircleIndicator mIndicator;

	public static final String BUNDLE_FACEBOOK_ACTION = "fb_action";
	public static final String BUNDLE_FACEBOOK_ACTION_LOGIN = "fb_action_login";
	public static final String BUNDLE_FACEBOOK_ACTION_SIGNUP = "fb_action_signup";
	public static final String BUNDLE_ONBOARDING_ACTION = "onboarding_action";
	public static final String BUNDLE_UPDATE_PROFILE = "update_profile";

	// Automatic animation of the introduction pages
	private Handler animationHandler;
	private Runnable animationRunnable;

	/**
	 * A stored profile with a user and a non-empty onboarding network is converted to an
	 * UpdateProfile and tagged with that network. It is sent with BUNDLE_ONBOARDING_ACTION so
	 * onCreate forwards straight to LoginActivity; otherwise a plain intro intent is started.
	 */
	public static void showOnboarding(final Activity activity) {
		Intent introductionIntent = new Intent(activity, IntroductionActivity.class);

		// Prepare intent accordingly
		if (UserInfoManager.getInstance(activity).getUserProfile() != null
			&& UserInfoManager.getInstance(activity).getUserProfile().hasUser()
			&& !TextUtils.isEmpty(UserInfoManager.getInstance(activity).getOnBoardingNetwork())) {

			UpdateProfile updateProfile = UserInfoManager.getInstance(activity).getUserProfile().toUpdateProfile(activity);
			// The cover picture is cleared before the profile is serialized into the intent
			// extras.
			updateProfile.coverPic = null;

			// Only "FB", "TW" and "EM" match; any other non-empty value, for example "GP", falls
			// through the switch and no activity is started at all.
			switch (UserInfoManager.getInstance(activity).getOnBoardingNetwork()) {
			case "FB":
				introductionIntent.putExtra(BUNDLE_ONBOARDING_ACTION, "FB");
				updateProfile.network = "FB";
				introductionIntent.putExtra("bundle_key_profile", updateProfile);
				activity.startActivity(introductionIntent);

				break;
			case "TW":
				introductionIntent.putExtra(BUNDLE_ONBOARDING_ACTION, "TW");
				updateProfile.network = "TW";

				introductionIntent.putExtra("bundle_key_profile", updateProfile);
				activity.startActivity(introductionIntent);
				break;
			case "EM":
				introductionIntent.putExtra(BUNDLE_ONBOARDING_ACTION, "EM");

				updateProfile.network = "EM";
				introductionIntent.putExtra("bundle_key_profile", updateProfile);
				activity.startActivity(introductionIntent);
				break;
			}

		} else {
			activity.startActivity(introductionIntent);
		}
	}

	@Override
	protected void onNewIntent(final Intent intent) {
		// A null intent falls back to the current one. Here the Facebook extra is checked before
		// the onboarding extra, the reverse of onCreate's order.
		Intent _localIntent = intent;
		if (_localIntent == null) {
			_localIntent = getIntent();
		}

		if (_localIntent != null) {

			if (_localIntent.hasExtra(BUNDLE_FACEBOOK_ACTION)) {
				onClick(findViewById(R.id.fb_login_button));
			} else if (_localIntent.hasExtra(BUNDLE_ONBOARDING_ACTION)) {
				UpdateProfile updateProfile = (UpdateProfile)_localIntent.getSerializableExtra("bundle_key_profile");
				if (updateProfile != null) {
					Intent _intent = new Intent(this, LoginActivity.class);

					// Copies every extra, including the profile and the onboarding action, so
					// LoginActivity receives them unchanged.
					_intent.putExtras(_localIntent);
					startActivityForResult(_intent, LoginActivity.REQUEST_CODE_SIGNUP);
				}
			}

		}
	}

	@Override
    public void onStart() {
        super.onStart();
        AppEventManager.getInstance().sendScreenEvent(this, R.string.screen_user_not_logged);
    }

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_introduction);

		// Registered before anything else and unregistered in onDestroy, so onEvent can close the
		// screen at any point in between.
		EventBus.getDefault().register(this);

		this.mTitle = (TextView)findViewById(R.id.title);
		this.mDescription = (TextView)findViewById(R.id.msg);

		this.mIndicator = (CircleIndicator)findViewById(R.id.pages_indicator);

		/*
		 * Login / SignUp buttons
		 */
		findViewById(R.id.fb_login_button).setOnClickListener(this);
		findViewById(R.id.login_email_text).setOnClickListener(this);
		findViewById(R.id.login_twitter_text).setOnClickListener(this);

		((TextView)findViewById(R.id.login_email_text))
				.setText(Html.fromHtml(getString(R.string.intro_screen_login_email)));
		((TextView)findViewById(R.id.login_twitter_text))
				.setText(Html.fromHtml(getString(R.string.intro_screen_login_twitter)));

		// Setup view pager
		this.mPager = (ViewPager)findViewById(R.id.pager);
		// A limit of 5 is above the four pages, so every page fragment stays alive while swiping
		// or auto-advancing.
		this.mPager.setOffscreenPageLimit(5);
		this.mPagerAdapter = new ScreenSlidePagerAdapter(getSupportFragmentManager());
		this.mPager.setAdapter(this.mPagerAdapter);

		this.mIndicator.setViewPager(this.mPager);
		// The indicator observes adapter data changes so its dot count tracks getCount.
		this.mPagerAdapter.registerDataSetObserver(this.mIndicator.getDataSetObserver());
		this.mIndicator.setOnPageChangeListener(this);

		// The return value is not kept; the call only obtains the shared instance with this
		// context.
		LocationProvider.getInstance(this);

		// Update screen state
		updateScreenState();

		// Setup page animation
		setupAnimation();

		// Onboarding extras take priority over the Facebook extra when both are present.
		Intent intent = getIntent();

		if (intent != null) {
			if (intent.hasExtra(BUNDLE_ONBOARDING_ACTION)) {
				UpdateProfile updateProfile = (UpdateProfile)intent.getSerializableExtra("bundle_key_profile");
				if (updateProfile != null) {
					Intent _intent = new Intent(this, LoginActivity.class);

					_intent.putExtras(intent);
					startActivityForResult(_intent, LoginActivity.REQUEST_CODE_SIGNUP);
				}
			} else if (intent.hasExtra(BUNDLE_FACEBOOK_ACTION)) {
				onClick(findViewById(R.id.fb_login_button));
			}
		}
	}

	/**
	 * The null check keeps a second chain from starting. The runnable reposts itself after each
	 * page change, so it keeps going until onDestroy removes it.
	 */
	private void setupAnimation() {
		if (this.animationHandler == null) {
			this.animationHandler = new Handler();
			this.animationRunnable = new Runnable() {

				@Override
				public void run() {
					nextPage();

					IntroductionActivity.this.animationHandler.postDelayed(
							IntroductionActivity.this.animationRunnable, PAGE_ANIMATION_TIMEOUT);
				}
			};

			this.animationHandler.postDelayed(this.animationRunnable, PAGE_ANIMATION_TIMEOUT);
		}
	}

	/**
	 * Reads the pager's current item and looks up the matching title and message. It is called
	 * from onCreate for page 0 and from onPageSelected after that.
	 */
	private void updateScreenState() {
		if (this.mPager != null) {
			this.mTitle.setText(getString(PAGE_TITLES.get(this.mPager.getCurrentItem())));
			this.mDescription.setText(getString(PAGE_MSGS.get(this.mPager.getCurrentItem())));
		}
	}

	@Override
	public void onPageScrollStateChanged(final int arg0) {
	}

	@Override
	public void onPageScrolled(final int arg0, final float arg1, final int arg2) {
	}

	/**
	 * Fires for both user swipes and nextPage's setCurrentItem, so the text always follows the
	 * visible page.
	 */
	@Override
	public void onPageSelected(final int arg0) {
		updateScreenState();
	}

	/**
	 * Wraps around: with 4 pages, position 1 moves to 2 and position 3 goes back to 0. An empty
	 * adapter leaves the pager untouched.
	 */
	private void nextPage() {
		if (this.mPager != null && this.mPagerAdapter != null
				&& this.mPagerAdapter.getCount() != 0) {
			int pos = this.mPager.getCurrentItem();
			if (pos < this.mPagerAdapter.getCount() - 1) {
				this.mPager.setCurrentItem(pos + 1);
			} else {
				this.mPager.setCurrentItem(0);
			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		EventBus.getDefault().unregister(this);

		// Stops the repost loop so the runnable no longer touches the pager after the activity is
		// destroyed.
		if (this.animationHandler != null && this.animationRunnable != null) {
			this.animationHandler.removeCallbacks(this.animationRunnable);
		}
	}

	@Override
	public void onClick(final View v) {
		this.mPager.getCurrentItem();

		if (v.getId() == R.id.fb_login_button) {
			// Request code 9001 is shared by Facebook and Twitter; onActivityResult tells the
			// outcomes apart only by the result code.
			startActivityForResult(SocialNetworkConnectActivity.getStartIntent(this,
					"FB"), 9001);
		} else if (v.getId() == R.id.login_twitter_text) {
			startActivityForResult(SocialNetworkConnectActivity.getStartIntent(this,
					"TW"), 9001);
		} else if (v.getId() == R.id.login_email_text) {
			// Email login uses LoginActivity's own request code and a slide transition.
			startActivityForResult(new Intent(this, LoginActivity.class), LoginActivity.REQUEST_CODE_LOGIN_EMAIL);
			overridePendingTransition(R.anim.go_next_in, R.anim.go_next_out);
		}
	}

	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// A 9001 result of RESULT_OK opens the main screen, while email RESULT_OK only finishes. A
		// 9001 result of 1 forwards the returned data to signup, and other pairs such as
		// RESULT_CANCELED are ignored.
		if (requestCode == 9001
			&& resultCode == Activity.RESULT_OK) {
			// Login finished
			loginFinished();
		}
		else if (requestCode == LoginActivity.REQUEST_CODE_LOGIN_EMAIL
				&& resultCode == Activity.RESULT_OK) {
			// Login finished
			finish();
		} else if (requestCode == 9001
				   && resultCode == 1) {
			Intent _intent = new Intent(IntroductionActivity.this, LoginActivity.class);
			if (data != null) {
				_intent.putExtras(data);
			}
			startActivityForResult(_intent, LoginActivity.REQUEST_CODE_SIGNUP);
		}
	}

	/**
	 * Sets RESULT_OK for the caller before finishing. Calling finish only schedules teardown, so
	 * starting NewMainActivity afterwards still runs from this context.
	 */
	private void loginFinished() {
		setResult(Activity.RESULT_OK);
		finish();

		Intent _intent = new Intent(this, NewMainActivity.class);
		IntroductionActivity.this.startActivity(_intent);
	}

	/**
	 * Each position gets a new IntroductionFragment built from the PAGES resource at that index.
	 */
	private class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter {
		public ScreenSlidePagerAdapter(final FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(final int position) {
			return IntroductionFragment.newInstance(PAGES.get(position));
		}

		@Override
		public int getCount() {
			return PAGES.size();
		}

	}

	/**
	 * With newTask set, the flags make the intro the root of a fresh task, clearing the existing
	 * back stack.
	 */
	public final static Intent getIntroductionIntent(final Context context, final boolean newTask) {

		Intent _intent = new Intent(context, IntroductionActivity.class);

		if (newTask) {
			_intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK
					| Intent.FLAG_ACTIVITY_NEW_TASK);
		}

		return _intent;
	}

	/**
	 * The isFinishing guard skips screens already closing, so a RESULT_OK set by loginFinished is
	 * not replaced with RESULT_CANCELED.
	 */
	@Subscribe
	public void onEvent(final CloseEvent event) {
		if (!isFinishing()) {
			setResult(Activity.RESULT_CANCELED);
			finish();
		}
	}

}
