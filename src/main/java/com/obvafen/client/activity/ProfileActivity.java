/*
 * Shows a user's profile screen: it takes the user either from the locally stored signed-in
 * profile or from the web service, then setItem fills the header views, the menu items, the click
 * listeners and a two-page pager of item lists. Follow toggles, picture and banner changes and bio
 * edits update the shown user, the locally stored profile and the server. Results from the picture
 * picker, the camera, the banner editor, the followers list and the profile editor come back
 * through onActivityResult, keyed by request code. The user field stays null until applyUser runs,
 * so the menu handler checks it and the header click listeners are attached only in setItem.
 * tempOutputFileUri must be set by onProfilePictureChangePressed before a camera or picker result
 * arrives.
 */
package com.obvafen.client.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.ScrollView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.bumptech.glide.request.target.ViewTarget;
import com.commonsware.cwac.cam2.CameraActivity;
import com.crashlytics.android.Crashlytics;
import com.obvafen.client.R;
import com.obvafen.client.activity.feedback.FeedbackActivity;
import com.obvafen.client.fragment.NestedDiscoverFragment;
import com.obvafen.client.fragment.ProfileOverviewFragment;
import com.obvafen.client.fragment.dialog.ReportUserOptionsPickerDialog;
import com.obvafen.client.model.AppEvent;
import com.obvafen.client.model.DetailedUser;
import com.obvafen.client.model.ItemsFilter;
import com.obvafen.client.model.UpdateProfile;
import com.obvafen.client.remoting.ActivityDataRequestCallback;
import com.obvafen.client.remoting.DataRequestCallback;
import com.obvafen.client.remoting.responses.UpdateProfileResponse;
import com.obvafen.client.tool.CacheManager;
import com.obvafen.client.tool.CountryUtils;
import com.obvafen.client.tool.DateTimeUtils;
import com.obvafen.client.tool.PictureChooser;
import com.obvafen.client.tool.UserInfoManager;
import com.obvafen.client.tool.Utils;
import com.obvafen.client.tool.event.AppEventManager;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.zenvavo.common.location.ExtendedAddress;
import com.zenvavo.common.location.ReverseGeocoder;
import com.vistrav.ask.Ask;
import com.vistrav.ask.annotations.AskDenied;
import com.vistrav.ask.annotations.AskGrantedAll;

import java.io.File;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.HashMap;

/**
 * Serves as the overview fragment's listener, the pager's page-change listener and the click
 * listener for its own header views; onClick routes those clicks by view id.
 */
public class ProfileActivity extends AbstractLoadingActivity implements
      ProfileOverviewFragment.ProfileOverviewListener, ViewPager.OnPageChangeListener, View.OnClickListener {

   public static final String BUNDLE_KEY_USER_ID = "bundle_key_user_id";

   public static final String BUNDLE_KEY_USER_NAME = "bundle_key_user_name";

   /**
    * Its string value is read in handleDeepLinks, where "settings" opens the notification settings
    * after the profile has been shown.
    */
   public static final String BUNDLE_KEY_VIEW_TO_OPEN = "bundle_key_view";

   /**
    * A boolean flag read in setTabs; when it is set and the listings flag is not, the pager starts
    * on page 1, the likes list.
    */
   public static final String BUNDLE_KEY_FLAG_TAB_LIKES = "bundle_key_flag_tab_likes";

   /**
    * A boolean flag read in setTabs and checked before the likes flag, so when both are set page
    * 0, the selling list, wins.
    */
   public static final String BUNDLE_KEY_FLAG_TAB_LISTINGS = "bundle_key_flag_tab_overview";

   /**
    * The request codes below tell camera, picker and followers-list results apart in
    * onActivityResult.
    */
   private static final int IMAGE_CAPTURE_CODE = 1;

   private static final int IMAGE_PICK_CODE = 2;

   private static final int IMAGE_MAX_SIZE = 128;

   private static final int IMAGE_QUALITY = 80;

   /**
    * The followers list returns its "following_cache" map and a following-count delta under this
    * code.
    */
   private static final int FOLLOWERS_REQUEST_CODE = 3;

   private String userId;

   private String userName;

   private DetailedUser user;

   private ReverseGeocoder geocoder;

   /**
    * Points at the cropped profile picture saved to the cache after a capture or pick; it is reset
    * to null at the start of each such result.
    */
   private Uri imageFileUri;

   /**
    * Keeps the profile-visit analytics event to one per activity instance, even when applyUser
    * runs again after a reload.
    */
   private boolean eventSent;

   /**
    * Destination file for the camera and the picker, created fresh in
    * onProfilePictureChangePressed; it is also the file the cropped bitmap is saved to, and it is
    * deleted when a pick is cancelled.
    */
   private Uri tempOutputFileUri;

   private ViewPager viewPager;

   private TabLayout tabLayout;

   private ProfilePagerAdapter pagerAdapter;

   /**
    * Follow states reported back by the followers list, handed to it again on its next open;
    * setItem clears it whenever a user is applied.
    */
   private HashMap<String,Boolean> cachedFollowings = new HashMap<String, Boolean>();

   /**
    * Null until onCreateOptionsMenu runs, which can happen before or after the user has loaded, so
    * every setter checks it first.
    */
   private MenuItem followUserMenu;

   private MenuItem editProfileMenu;

   private FrameLayout headerView;

   private ImageView profilePicture;

   private ImageView followButton;

   private TextView profileFollowers;

   private TextView profileFollowing;

   private TextView profileRating;

   private TextView profileUserTitle;

   private TextView profileUserDescription;

   private TextView profileUserLocation;

   private TextView profileLastSeenDate;

   private TextView profileReportUser;

   private ScrollView userDescriptionContainer;

   private CollapsingToolbarLayout collapsingToolbarLayout;

   public static void openProfile(Context context, String userId) {
      openProfile(context, userId, null);
   }

   public static void openProfile(Context context, String userId, String userName) {
      openProfile(context, userId, userName, null);
   }

   /**
    * Builds the launch intent. A null or empty userName is left out, so onCreate reads null and
    * starts with an empty title. The extras are merged last, so a key in them with the same name
    * replaces the id or name set above.
    */
   public static void openProfile(Context context, String userId, String userName, Bundle extras) {
      Intent intent = new Intent(context, ProfileActivity.class);
      intent.putExtra(BUNDLE_KEY_USER_ID, userId);
      if (!TextUtils.isEmpty(userName)) {
         intent.putExtra(BUNDLE_KEY_USER_NAME, userName);
      }
      if(extras != null){
         intent.putExtras(extras);
      }
      context.startActivity(intent);
   }

   /**
    * Reports the activity start to analytics and picks the screen event by comparing the shown id
    * with the signed-in user's.
    */
   @Override
   public void onStart() {
      super.onStart();
      GoogleAnalytics.getInstance(this).reportActivityStart(this);

      if (UserInfoManager.getInstance(this).isSameUser(this.userId)) {
         AppEventManager.getInstance().sendScreenEvent(this, R.string.screen_my_user);
      } else {
         AppEventManager.getInstance().sendScreenEvent(this, R.string.screen_user);
      }

   }

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      setContentView(R.layout.fragment_profile_v3);

      if (getSupportActionBar() != null) {
         getSupportActionBar().setDisplayHomeAsUpEnabled(true);
      }

      // Used only by setUserLocation, when the user has no country and city but does have
      // coordinates.
      this.geocoder = new ReverseGeocoder(Utils.getDefaultLanguage(), null);
      this.userId = getIntent().getStringExtra(BUNDLE_KEY_USER_ID);
      this.userName = getIntent().getStringExtra(BUNDLE_KEY_USER_NAME);

      // A placeholder until the user loads; a name given in the intent shows as "@name", and
      // setItem later sets the collapsing toolbar title from the loaded user.
      setTitle(this.userName == null ? "" : "@" + this.userName);

      this.headerView = (FrameLayout) findViewById(R.id.header);

      this.profilePicture = (ImageView) findViewById(R.id.user_profile_pic);
      this.followButton = (ImageView) findViewById(R.id.follow_button);

      this.profileFollowers = (TextView) findViewById(R.id.profile_user_followers);
      this.profileFollowing = (TextView) findViewById(R.id.profile_user_following);
      this.profileRating = (TextView) findViewById(R.id.profile_user_rating);
      this.profileUserTitle = (TextView) findViewById(R.id.name_title);
      this.profileUserDescription = (TextView) findViewById(R.id.about_field);
      this.profileUserLocation = (TextView) findViewById(R.id.location_field);
      this.profileLastSeenDate = (TextView) findViewById(R.id.last_seen_field);
      this.profileReportUser = (TextView) findViewById(R.id.txt_report_user);
      this.userDescriptionContainer = (ScrollView) findViewById(R.id.about_container);

      this.collapsingToolbarLayout = (CollapsingToolbarLayout) findViewById(R.id.collapsing_toolbar_layout);
      this.tabLayout = (TabLayout) findViewById(R.id.tabs_layout);
      this.viewPager = (ViewPager) findViewById(R.id.pager);
      // Allows up to three off-screen pages on each side; with only two pages, both stay created.
      this.viewPager.setOffscreenPageLimit(3);
      this.viewPager.addOnPageChangeListener(this);

      initiateLoading();
   }

   /**
    * For the signed-in user's own profile with stored info, it skips the network and applies the
    * stored user at once. Every other case, including one's own profile with nothing stored,
    * fetches from the server with the cache cleared.
    */
   private void initiateLoading() {
      UserInfoManager userInfoManager = UserInfoManager.getInstance(this);

      if (userInfoManager.isSameUser(userId)) {
         if(userInfoManager.hasUserInfo()){
            applyUser(UserInfoManager.getInstance(this).getUserProfile().getUser());
         } else {
            loadData();
         }
      } else {
         loadData();
      }
   }

   /**
    * This may run before the user has loaded. In that case the follow title keeps its resource
    * default, the edit item's visibility is left for setItem to set through setEditProfileMenu,
    * and setUserFollowMenu hides the follow item because user is null.
    */
   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      getMenuInflater().inflate(R.menu.profile_page_menu, menu);

      followUserMenu = menu.findItem(R.id.menu_item_follow_user);
      editProfileMenu = menu.findItem(R.id.menu_item_edit_profile);
      if (user != null) {
         followUserMenu.setTitle(String.format(getString(R.string.profile_fragment_follow_user),
               user.getUsername()));

         editProfileMenu.setVisible(UserInfoManager.getInstance(this).hasAuth() &&
                                          UserInfoManager.getInstance(this).isSameUser(userId));
      }

      setUserFollowMenu(false);
      return super.onCreateOptionsMenu(menu);
   }

   /**
    * Does nothing and returns false until both the user and the pager adapter exist, which happens
    * only after setItem.
    */
   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      super.onOptionsItemSelected(item);
      boolean result = false;
      if (user != null && pagerAdapter != null) {
         if (!isFinishing()) {
            switch (item.getItemId()) {
               case R.id.menu_item_follow_user:
                  // The local state is flipped first, so the server call, the count update, the
                  // analytics event and the menu refresh all see the new value.
                  user.setFollowing(!user.isFollowing());
                  result = true;

                  // No callback is passed, so the outcome of the request is not handled here.
                  getWebService().setUserFollowingState(user.getUserID(), user.isFollowing(), null);
                  // Adjusts the stored signed-in user's following count, not the numbers shown on
                  // this profile.
                  updateFollowingCount(user.isFollowing());
                  AppEventManager.getInstance().createEvent(
                        user.isFollowing() ? R.string.analytics_event_followed
                              : R.string.analytics_event_unfollowed, this);
                  // Because the adapter's getItemPosition returns POSITION_NONE, this recreates
                  // both list pages.
                  pagerAdapter.notifyDataSetChanged();
                  // Once following, the follow item is hidden, and invalidating the menu makes the
                  // change show.
                  setUserFollowMenu(true);
                  break;
               case R.id.menu_item_edit_profile:
                  EditProfileActivity.openEditProfileActivity(this, user, "DESTINATION_FIELD_BIO");
                  result = true;
                  break;
            }
         }
      }
      return result;
   }

   public void loadData() {
      loadData(true);
   }

   /**
    * Hides the content and shows loading until the callback delivers a user to applyUser. A retry
    * from the error state calls loadData(), which clears the cache again.
    */
   public void loadData(boolean clearCache){
      showData(false);
      setLoading(true);
      getWebService().getDetailedUser(userId, userName, clearCache, new ActivityDataRequestCallback<DetailedUser>(this, this) {

         @Override
         public void onRetryClicked() {
            loadData();
         }

         @Override
         public void onHandledWebServiceResult(DetailedUser result) {
            applyUser(result);
         }
      });
   }

   /**
    * The container is made INVISIBLE rather than GONE, so it keeps its layout space while loading.
    */
   @Override
   public void showData(boolean show) {
      ensureViewsCreated();
      setLoading(!show);
      if (this.dataContainer != null) {
         this.dataContainer.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
      }
   }

   private void applyUser(DetailedUser result) {
      this.user = result;
      // When the profile was opened by name only, the id comes from the loaded user. It is set
      // before setItem, so the tab filters, the report dialog and the followers screen all get a
      // real id.
      if (TextUtils.isEmpty(userId)) {
         userId = user.getUserID();
      }
      setItem();
      sendEvent();
   }

   private void setItem() {
      if (this.user != null) {

         // The server's username replaces any name passed in the intent, for the title, the tabs
         // and the dialogs.
         this.userName = this.user.getUsername();
         setTabs();

         this.collapsingToolbarLayout.setTitle("@" + this.userName);

         profileUserTitle.setText(String.format("@%s", this.userName));

         if (this.followUserMenu != null) {
            this.followUserMenu.setTitle(String.format(
                  getString(R.string.profile_fragment_follow_user), user.getUsername()));
         }
         setEditProfileMenu(false);

         setProfilePicture();
         setProfileBanner(this.user.getCoverPic());
         setUserLocation();
         setUserFollowButton();

         // A freshly applied user makes earlier follow states from the followers list stale.
         this.cachedFollowings.clear();

         this.profileFollowers.setText(String.valueOf(this.user.getFollowerCount()));
         this.profileFollowing.setText(String.valueOf(this.user.getFollowingCount()));

         // The bio block is removed when the bio is null or empty, and the text falls back to ""
         // so a null never reaches the view.
         this.userDescriptionContainer.setVisibility(TextUtils.isEmpty(this.user.getBio()) ? View.GONE : View.VISIBLE);
         this.profileUserDescription.setText(this.user.getBio() == null ? "" : this.user.getBio());
         // Only the signed-in user's own bio is clickable; onClick then opens the editor on the
         // bio field.
         if(UserInfoManager.getInstance(this).isSameUser(this.user.getUserID()) ){
            this.profileUserDescription.setOnClickListener(this);
         }

         // Last-seen time and the report link are hidden on one's own profile.
         this.profileLastSeenDate.setVisibility(
               UserInfoManager.getInstance(this).isSameUser(this.user.getUserID()) ?
               View.GONE : View.VISIBLE
         );
         this.profileLastSeenDate.setText(DateTimeUtils.calculateLastSeenTime(this, this.user.getLastSeenAt()));

         this.profileReportUser.setVisibility(
               UserInfoManager.getInstance(this).isSameUser(this.user.getUserID()) ?
                   View.GONE : View.VISIBLE
         );
         // No stats shows the default rating text, a count of zero shows the zero-rating text, and
         // otherwise the average is shown with at most one decimal, rounded half-even: 4.75 gives
         // "4.8", 4.25 gives "4.2" and 4.0 gives "4".
         if (this.user.getRatingStats() != null) {
            if (this.user.getRatingStats().getCount() == 0) {
               this.profileRating.setText(getString(R.string.left_menu_zero_rating));
            } else {
               DecimalFormat df = new DecimalFormat("#.#");
               df.setRoundingMode(RoundingMode.HALF_EVEN);
               this.profileRating.setText(df.format(this.user.getRatingStats().getAverage()));
            }
         } else {
            this.profileRating.setText(getString(R.string.left_menu_default_rating));
         }

         // Listeners are attached only here, after user is set, because onClick reads user without
         // checking for null.
         findViewById(R.id.user_rating_container).setOnClickListener(this);
         findViewById(R.id.user_followers_container).setOnClickListener(this);
         findViewById(R.id.user_following_container).setOnClickListener(this);
         this.profilePicture.setOnClickListener(this);
         this.followButton.setOnClickListener(this);
         this.profileReportUser.setOnClickListener(this);

         setLoading(false);
         showData(true);
         // Runs after the content is visible, so any deep-linked screen opens on top of a filled
         // profile.
         handleDeepLinks();
      }
   }

   /**
    * Creates a new adapter each time a user is applied, so pages built for a previous user are
    * replaced. Without either flag, the pager stays on its default first page.
    */
   private void setTabs() {
      this.pagerAdapter = new ProfilePagerAdapter(getSupportFragmentManager());
      this.viewPager.setAdapter(this.pagerAdapter);
      this.tabLayout.setVisibility(View.VISIBLE);
      this.tabLayout.setupWithViewPager(this.viewPager);
      if(getIntent().getBooleanExtra(BUNDLE_KEY_FLAG_TAB_LISTINGS, false)){
         this.viewPager.setCurrentItem(0);
      } else if(getIntent().getBooleanExtra(BUNDLE_KEY_FLAG_TAB_LIKES, false)){
         this.viewPager.setCurrentItem(1);
      }
   }

   /**
    * The button appears only for a signed-in viewer on someone else's profile; its image and
    * content description follow the current follow state.
    */
   private void setUserFollowButton() {
      this.followButton
            .setVisibility(UserInfoManager.getInstance(this).hasAuth()
                  && !UserInfoManager.getInstance(this).isSameUser(this.user.getUserID())
                  ? View.VISIBLE
                  :View.GONE);
      this.followButton
            .setImageResource(this.user.isFollowing() ? R.drawable.following_button
                  : R.drawable.follow_button);
      this.followButton.setContentDescription(user.isFollowing() ?
            getString(R.string.item_selected) :
            getString(R.string.item_unselected));
   }

   /**
    * Toggles the follow state locally, then tells the server without a callback and refreshes the
    * button.
    */
   private void followUserClicked() {
      user.setFollowing(!user.isFollowing());
      getWebService().setUserFollowingState(user.getUserID(), this.user.isFollowing(), null);
      setUserFollowButton();

      // Notifies content observers with a followers URI carrying the user id and, after '#', the
      // new state; following user "42" gives ".../42#true".
      Uri uri = Uri.parse("obvafen://followers/" + user.getUserID() + "#" + user.isFollowing());
      getContentResolver().notifyChange(uri, null);

      AppEventManager.getInstance().createEvent(
            this.user.isFollowing() ? R.string.analytics_event_followed
                  : R.string.analytics_event_unfollowed, this);
   }

   /**
    * Country and city both present give "full country name, city" at once. Otherwise coordinates
    * are reverse-geocoded asynchronously, with an error text when no address comes back, and with
    * no coordinates an "undefined" text is shown.
    */
   private void setUserLocation() {
      if (!TextUtils.isEmpty(this.user.getCountry()) && !TextUtils.isEmpty(this.user.getCity())) {
         this.profileUserLocation.setText(CountryUtils.getFullCountryName(this,
               this.user.getCountry())
               + ", " + this.user.getCity());
      } else {
         if (this.user.getLocation() != null) {
            this.geocoder.fromLatLngAsync(this.user.getLocation().getLat(), this.user
            .getLocation().getLng(), new ReverseGeocoder.ReverseGeocoderListener() {
               @Override
               public void onAddressResult(ExtendedAddress extendedAddress) {
                  if (extendedAddress != null) {
                     profileUserLocation.setText(geocoder
                     .getFormattedCityCountry(extendedAddress));
                  } else {
                     profileUserLocation.setText(R.string.profile_fragment_address_error);
                  }
               }
            });
         } else {
            this.profileUserLocation.setText(R.string.profile_fragment_address_undefined);
         }
      }
   }

   /**
    * Waits 500 ms and checks isFinishing again before opening the requested screen, since the
    * activity may have closed during the delay.
    */
   private void handleDeepLinks(){
      if(getIntent() != null && getIntent().hasExtra(BUNDLE_KEY_VIEW_TO_OPEN)){
         final Handler handler = new Handler();
         handler.postDelayed(new Runnable() {

            @Override
            public void run() {
               if (!isFinishing()) {
                  if (getIntent().getStringExtra(BUNDLE_KEY_VIEW_TO_OPEN)
                        .equals("settings")) {
                     NotificationsSettingsActivity.openNotificationsSettings(ProfileActivity.this);
                  } else if (getIntent().getStringExtra(BUNDLE_KEY_VIEW_TO_OPEN)
                        .equals("feedback")) {
                  }
               }
            }
         } , 500);
      }
   }

   /**
    * The follow item is shown only to a signed-in viewer of another user who is not yet followed.
    * The invalidate flag is needed when the menu has already been drawn.
    */
   private void setUserFollowMenu(boolean invalidate) {
      if (this.followUserMenu != null) {

         if (this.user != null && UserInfoManager.getInstance(this).hasAuth()
               && !UserInfoManager.getInstance(this).isSameUser(this.user.getUserID())) {
            followUserMenu.setVisible(!this.user.isFollowing());
         } else {
            followUserMenu.setVisible(false);
         }

         if (invalidate) {
            supportInvalidateOptionsMenu();
         }
      }
   }

   /**
    * Uses the userId field rather than the user object, so it can be called before or after the
    * user loads.
    */
   private void setEditProfileMenu(boolean invalidate) {
      if (this.editProfileMenu != null) {
         this.editProfileMenu.setVisible(UserInfoManager.getInstance(this).hasAuth() &&
               UserInfoManager.getInstance(this).isSameUser(this.userId));

         if (invalidate) {
            supportInvalidateOptionsMenu();
         }
      }
   }

   /**
    * Loads into a ViewTarget because the header is a FrameLayout and the image goes into its
    * background, not into an ImageView. A null or empty URL loads the default banner drawable
    * instead.
    */
   private void setProfileBanner(String uri) {
      if (headerView != null) {
         final int currentApiVersion = android.os.Build.VERSION.SDK_INT;

         if (uri != null && uri.length() > 0) {
            Glide.with(getApplicationContext()).load(uri).centerCrop()
                  .into(new ViewTarget<FrameLayout, GlideDrawable>(this.headerView) {
                     @Override
                     public void onResourceReady(GlideDrawable resource,
                           GlideAnimation glideAnimation) {
                        // setBackground exists from API 16 on; older versions need
                        // setBackgroundDrawable.
                        if (currentApiVersion >= Build.VERSION_CODES.JELLY_BEAN) {
                           headerView.setBackground(resource);
                        } else {
                           headerView.setBackgroundDrawable(resource);
                        }
                     }
                  });
         } else {
            Glide.with(getApplicationContext())
                  .load(R.drawable.user_profile_default_banner)
                  .centerCrop()
                  .into(new ViewTarget<FrameLayout, GlideDrawable>(this.headerView) {
                     @Override
                     public void onResourceReady(GlideDrawable resource,
                           GlideAnimation glideAnimation) {
                        if (currentApiVersion >= Build.VERSION_CODES.JELLY_BEAN) {
                           headerView.setBackground(resource);
                        } else {
                           headerView.setBackgroundDrawable(resource);
                        }
                     }
                  });
         }
      }
   }

   private void setProfilePicture() {
      // Passing 0 as the default leaves the current image when the user has no picture, and false
      // for showData keeps this load from changing the loading state.
      showPicture(this.user.getProfilePic(), this.profilePicture, 0, false, true);
   }

   /**
    * A non-round request is a plain fade-in Glide load. A round one decodes a bitmap and draws it
    * as a circle with a white border. With no URL, the default resource is set only when it is
    * positive, and when showData is true the content is revealed right away.
    */
   private void showPicture(final String url, final ImageView holder, int defaultPicture,
         final boolean showData, final boolean round) {
      if (url != null && url.length() > 0) {
         if (round) {
            Glide.with(getApplicationContext()).load(url).asBitmap().centerCrop()
                  .animate(R.anim.abc_fade_in)
                  .into(new BitmapImageViewTarget(holder) {

                     // When showData is true, the content is revealed whether the load succeeds or
                     // fails, so the screen does not stay stuck loading.
                     private void showDataIfNeeded() {
                        if (showData) {
                           setLoading(false);
                           showData(true);
                        }
                     }

                     @Override
                     protected void setResource(Bitmap resource) {
                        RoundedBitmapDrawable circularBitmapDrawable =
                              RoundedBitmapDrawableFactory
                                    .create(getResources(), resource);
                        // The corner radius is the full view width, more than half of any side of
                        // a square image, so the rounded corners meet and form a circle.
                        circularBitmapDrawable.setCornerRadius((float) holder.getLayoutParams().width);
                        circularBitmapDrawable.setAntiAlias(true);


                        final Canvas canvas = new Canvas(circularBitmapDrawable.getBitmap());
                        final Paint borderPaint = new Paint();
                        borderPaint.setStyle(Paint.Style.STROKE);
                        borderPaint.setAntiAlias(true);
                        borderPaint.setColor(Color.WHITE);
                        // The stroke is 6 dp in pixels; at a density of 2 it is 12 px wide,
                        // centred on a circle of radius width/2 drawn onto the bitmap itself.
                        borderPaint.setStrokeWidth(
                              6 * getResources().getDisplayMetrics().density);

                        canvas.drawCircle(holder.getLayoutParams().width / 2,
                              holder.getLayoutParams().height / 2,
                              holder.getLayoutParams().width / 2,
                              borderPaint);
                        holder.setImageDrawable(circularBitmapDrawable);

                     }

                     @Override
                     public void onLoadFailed(Exception e, Drawable errorDrawable) {
                        super.onLoadFailed(e, errorDrawable);
                        showDataIfNeeded();
                     }

                     @Override
                     public void onResourceReady(Bitmap resource,
                           GlideAnimation<? super Bitmap> glideAnimation) {
                        super.onResourceReady(resource, glideAnimation);
                        showDataIfNeeded();
                     }
                  });

         } else {
            Glide.with(getApplicationContext()).load(url)
                  .animate(R.anim.abc_fade_in)
                  .into(holder);
         }
      } else {
         if (defaultPicture > 0) {
            holder.setImageResource(defaultPicture);
         }

         if (showData) {
            setLoading(false);
            showData(true);
         }
      }
   }

   /**
    * Sends a profile-visit event only once, and only for other users' profiles. String.valueOf
    * turns a missing location into the text "null".
    */
   private void sendEvent() {
      if (!this.eventSent && this.user != null
            && !UserInfoManager.getInstance(this).isSameUser(this.userId)) {
         this.eventSent = true;
         AppEvent event = AppEvent.createEvent(R.string.analytics_event_go_profile,
               getApplicationContext());
         event.addEventParameter("username", this.user.getUsername());
         event.addEventParameter("followerCount", String.valueOf(this.user.getFollowerCount()));
         event.addEventParameter("followingCount", String.valueOf(this.user.getFollowingCount()));
         event.addEventParameter("location",
         String.valueOf(this.user.getLocation() == null ? null : this.user.getLocation().getJSON()));

         AppEventManager.getInstance().createEvent(event);
      }
   }

   /**
    * Changes the stored signed-in user's following count. A decrease is skipped at zero: a count
    * of 3 with increase false becomes 2, while 0 stays 0.
    */
   @Override
   public void updateFollowingCount(boolean increase){
      if (!isFinishing() && UserInfoManager.getInstance(this).hasUserInfo()) {
         int followingCount = UserInfoManager.getInstance(this).getUserProfile().getUser()
                                    .getFollowingCount();
         if (followingCount != 0 || increase) {
            UserInfoManager.getInstance(this).getUserProfile().getUser()
                  .setFollowingCount(followingCount + (increase ? 1 : -1));
         }
      }
   }

   /**
    * Called by the overview fragment when the user follows from there; hides the follow item and
    * raises the signed-in count.
    */
   @Override
   public void onFollowingPressed() {
      setUserFollowMenu(true);
      updateFollowingCount(true);
   }

   /**
    * Each time, a new cache file is chosen as the output target before the menu opens. The camera
    * option first asks for camera and storage permissions and continues in
    * cameraAndStorageGranted, while any other option starts the picker at once.
    */
   @Override
   public void onProfilePictureChangePressed() {
      File imagePath = CacheManager.getNewProfilePictureCacheFile(this);
      this.tempOutputFileUri = Uri.fromFile(imagePath);

      PopupMenu popupMenu = Utils.getImageChooserMenu(this, this.profilePicture);
      popupMenu.setOnMenuItemClickListener(item -> {
         if (item.getItemId() == R.id.photo_from_camera) {
            Ask.on(this).forPermissions(android.Manifest.permission.CAMERA,
                  android.Manifest.permission.WRITE_EXTERNAL_STORAGE).go();
         } else {
            Intent intent = PictureChooser.createImagePickerIntent(ProfileActivity.this, tempOutputFileUri);
            startActivityForResult(intent, IMAGE_PICK_CODE);
         }
         return true;
      });

      popupMenu.show();
   }
   /**
    * The camera writes straight to tempOutputFileUri and skips its confirm screen, so the result
    * comes back under IMAGE_CAPTURE_CODE.
    */
   @AskGrantedAll
   public void cameraAndStorageGranted(){
      // The command creates camera launch intent when permission granted from Ask library
      CameraActivity.IntentBuilder builder = new CameraActivity.IntentBuilder(this);
      Intent takePicture = builder.skipConfirm().to(tempOutputFileUri).build();
      startActivityForResult(takePicture, IMAGE_CAPTURE_CODE);
      Crashlytics.log(Log.VERBOSE, "PERMISSION", getClass().getSimpleName() + "_AskGrantedALL_CAMERA");
   }

   /**
    * A denial is only logged, and no camera is opened.
    */
   @AskDenied(android.Manifest.permission.CAMERA)
   public void cameraDenied() {
      Crashlytics.log(Log.VERBOSE, "PERMISSION", getClass().getSimpleName() + "_AskDenied_CAMERA");
   }

   /**
    * Dispatches on request code and result: a successful capture or pick, the banner editor, the
    * followers list, the profile editor, or a cancelled capture or pick.
    */
   @Override
   public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
      super.onActivityResult(requestCode, resultCode, data);
      if ((requestCode == IMAGE_CAPTURE_CODE || requestCode == IMAGE_PICK_CODE)
            && resultCode == RESULT_OK) {
         this.imageFileUri = null;

         // Resolves the image's URI from the returned intent, given the temp output URI the camera
         // or picker was told to use.
         Uri originalImageUri =
               PictureChooser.getUriFromChooserIntent(data, resultCode, tempOutputFileUri);
         if (originalImageUri != null) {

            // A picked image is first copied into a new cache file so later steps read a local
            // file; if the copy fails, the original URI is used.
            if (requestCode == IMAGE_PICK_CODE) {
               try {
                  File internalStorageFile = CacheManager.getNewProfilePictureCacheFile(this);
                  PictureChooser.saveStreamTo(getContentResolver().openInputStream(originalImageUri),
                        internalStorageFile);
                  originalImageUri = Uri.fromFile(internalStorageFile);
               } catch (Exception e) {
                  e.printStackTrace();
               }
            }

            // Draws the new picture as a bordered circle, the same way showPicture does.
            Glide.with(getApplicationContext()).load(originalImageUri)
                  .asBitmap()
                  .centerCrop()
                  .animate(R.anim.abc_fade_in)
                  .into(new BitmapImageViewTarget(this.profilePicture) {
                     @Override
                     protected void setResource(Bitmap resource) {
                        RoundedBitmapDrawable circularBitmapDrawable =
                              RoundedBitmapDrawableFactory
                                    .create(getResources(), resource);
                        circularBitmapDrawable.setCornerRadius((float) profilePicture.getLayoutParams().width);
                        circularBitmapDrawable.setAntiAlias(true);

                        final Canvas canvas = new Canvas(circularBitmapDrawable.getBitmap());
                        final Paint borderPaint = new Paint();
                        borderPaint.setStyle(Paint.Style.STROKE);
                        borderPaint.setAntiAlias(true);
                        borderPaint.setColor(Color.WHITE);
                        borderPaint.setStrokeWidth(
                              6 * getResources().getDisplayMetrics().density);

                        canvas.drawCircle(profilePicture.getLayoutParams().width / 2,
                              profilePicture.getLayoutParams().height / 2,
                              profilePicture.getLayoutParams().width / 2, borderPaint);
                        profilePicture.setImageDrawable(circularBitmapDrawable);
                     }

                     @Override
                     public void onResourceReady(Bitmap resource,
                           GlideAnimation<? super Bitmap> glideAnimation) {
                        super.onResourceReady(resource, glideAnimation);
                        try {
                           // After display, the bitmap is saved to the temp output path, and that
                           // file's URI is handed to UserInfoManager; any error is logged to
                           // Crashlytics and leaves the shown image as it is.
                           File croppedImage = CacheManager.saveProfilegPictureToCache(resource, ProfileActivity.this, new File(tempOutputFileUri.getPath()));
                           if(croppedImage != null){
                              imageFileUri = Uri.fromFile(croppedImage);
                              UserInfoManager.getInstance(ProfileActivity.this)
                                    .updateProfilePicture(imageFileUri, ProfileActivity.this);
                           }
                        } catch (Exception e) {
                           e.printStackTrace();
                           Crashlytics.logException(e);
                        }
                     }
                  });
         }
      } else if (requestCode == ProfileBannerEditorActivity.REQUEST_CODE_SELECT_BANNER &&
            resultCode == RESULT_OK && data != null &&
            data.hasExtra("bundle_key_selected_cached_uri")) {
         updateProfileBanner(data.getStringExtra("bundle_key_selected_cached_uri"));
      } else if(requestCode == FOLLOWERS_REQUEST_CODE && resultCode == RESULT_OK && data.hasExtra("following_cache")){
         this.cachedFollowings = (HashMap<String,Boolean>)data.getSerializableExtra("following_cache");
         if(this.cachedFollowings == null){
            this.cachedFollowings = new HashMap<String, Boolean>();
         }

         int deltaFollowings = data.getIntExtra("bundle_key_delta_following_count", 0);
         if (deltaFollowings != 0) {
            this.user.setFollowingCount(Math.max(this.user.getFollowingCount() + deltaFollowings, 0));
            this.profileFollowing.setText(String.valueOf(this.user.getFollowingCount()));
         }
      } else if(requestCode == EditProfileActivity.EDIT_REQUEST_CODE) {
         if (data != null) {
            UpdateProfile update = new UpdateProfile();
            if(data.hasExtra("out_param_updated_bio")){
               update.bio = data.getStringExtra("out_param_updated_bio");
               this.user.setBio(update.bio);
               this.userDescriptionContainer.setVisibility(TextUtils.isEmpty(this.user.getBio()) ? View.GONE : View.VISIBLE);
               this.profileUserDescription.setText(this.user.getBio() == null ? "" : this.user.getBio());
            }

            if(data.hasExtra("out_param_updated_BANNER")) {
               updateProfileBanner(data.getStringExtra("out_param_updated_BANNER"));
            }

            updateProfile(update);
         }
      } else if ((requestCode == IMAGE_CAPTURE_CODE || requestCode == IMAGE_PICK_CODE)
                 && resultCode == RESULT_CANCELED) {
         if (requestCode == IMAGE_PICK_CODE) {
            File shouldBeDeletedFile = new File(this.tempOutputFileUri.getPath());
            shouldBeDeletedFile.delete();
         }
      }
   }

   /**
    * Keeps the header, the shown user and the stored signed-in user all on the same cover URI.
    */
   private void updateProfileBanner(String uri) {
      setProfileBanner(uri);
      if (this.user != null) {
         this.user.setCoverPic(uri);
      }
      if (UserInfoManager.getInstance(this).getUserProfile().getUser() != null) {
         UserInfoManager.getInstance(this).getUserProfile().getUser().setCoverPic(uri);
      }
   }

   /**
    * On success the stored profile is replaced only when the response carries a profile that has a
    * user.
    */
   private void updateProfile(UpdateProfile data) {
      getWebService().updateProfile(data, false, new DataRequestCallback<UpdateProfileResponse>() {
         @Override
         public void onWebServiceResult(UpdateProfileResponse result) {
            if (UserInfoManager.getInstance(getApplicationContext()).getUserProfile().getUser() == null && !isFinishing()) {
            }
            if (result != null && result.getProfile() != null && result.getProfile().hasUser()) {
               UserInfoManager.getInstance(getApplicationContext()).setUserProfile(result.getProfile());
            }
         }

         @Override
         public void onWebServiceException(Exception ex) {
            // Reloads the profile so the shown bio matches what the server holds.
            if (!isFinishing()) {
               loadData();
            }
         }
      });
   }

   /**
    * Passes the current cover URL to the editor; the chosen one comes back under
    * REQUEST_CODE_SELECT_BANNER.
    */
   @Override
   public void onProfileBannerChangePressed() {
      Intent changeBannerIntent = new Intent(this, ProfileBannerEditorActivity.class);
      changeBannerIntent.putExtra("bundle_key_selected_url", this.user.getCoverPic());
      startActivityForResult(changeBannerIntent, ProfileBannerEditorActivity.REQUEST_CODE_SELECT_BANNER);
   }

   /**
    * Sends only the new bio; the shown user's bio is not changed here.
    */
   @Override
   public void onDescriptionTextChanged(String value) {
      UpdateProfile update = new UpdateProfile();
      update.bio = value;
      updateProfile(update);
   }

   @Override
   public void onPageScrollStateChanged(int state) {
      // /NOOP
   }

   @Override
   public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
      //NOOP
   }

   /**
    * Sends a tab analytics event: page 0 is the selling list and page 1 the likes list.
    */
   @Override
   public void onPageSelected(int position) {
      switch (position) {
         case 0:
            AppEventManager.getInstance().createEvent(
            AppEvent.createEvent(R.string.analytics_event_sorted_selling, getApplicationContext()));
            break;
         case 1:
            AppEventManager.getInstance().createEvent(
            AppEvent.createEvent(R.string.analytics_event_sorted_likes, getApplicationContext()));
            break;
      }
   }

   @Override
   public void onClick(View view) {
      switch(view.getId()) {
         case R.id.user_profile_pic:
            // Taps on the picture open the change menu only on one's own profile.
            if (UserInfoManager.getInstance(this).isSameUser(this.user.getUserID())) {
               onProfilePictureChangePressed();
            }
            break;
         case R.id.follow_button:
            followUserClicked();
            break;
         case R.id.about_field:
            EditProfileActivity.openEditProfileActivity(this, this.user, "DESTINATION_FIELD_BIO");
            break;
         case R.id.txt_report_user:
            ReportUserOptionsPickerDialog.showDialog(getSupportFragmentManager(), this.userId, this.userName);
            break;
         case R.id.user_followers_container:
         // Both counters open the same screen, mode 1 for followers and 2 for following, with the
         // cached follow states and FOLLOWERS_REQUEST_CODE for its result.
         case R.id.user_following_container:
            FollowersActivity.openFollowers(this,
                  FOLLOWERS_REQUEST_CODE,
                  this.userId,
                  this.user.getUsername(),
                  view.getId() == R.id.user_followers_container ? 1 : 2,
                  this.cachedFollowings
            );
            break;
         case R.id.user_rating_container:
            FeedbackActivity.openFeedback(this, this.userId, this.user.getUsername());
            break;
         default:
            break;
      }
   }

   /**
    * Builds the two item-list pages for the current userId.
    */
   private class ProfilePagerAdapter extends FragmentStatePagerAdapter {

      public ProfilePagerAdapter(FragmentManager fragmentManager) {
         super(fragmentManager);
      }

      /**
       * Returning POSITION_NONE makes notifyDataSetChanged rebuild every page, which the follow
       * toggle in onOptionsItemSelected relies on.
       */
      @Override
      public int getItemPosition(Object object) {
         return POSITION_NONE;
      }

      /**
       * Each page is a NestedDiscoverFragment given a "selling" or "likes" filter with a userID
       * modifier. An index other than 0 or 1 would get an empty bundle, but getCount keeps the
       * index in that range.
       */
      @Override
      public Fragment getItem(int index) {
         Fragment fragment = new NestedDiscoverFragment();
         ItemsFilter filter = null;
         Bundle bundle = new Bundle();

         switch (index) {
            case 0:
               filter = new ItemsFilter("selling");
               break;
            case 1:
               filter = new ItemsFilter("likes");
               break;
         }

         if (filter != null) {
            filter.addModifier("userID", userId);
            bundle.putSerializable("bundle_custom_filter", filter);
         }
         if (fragment != null) {
            fragment.setArguments(bundle);
         }
         return fragment;
      }

      @Override
      public CharSequence getPageTitle(int position) {
         String result = "";
         switch (position) {
            case 0:
               result = getString(R.string.profile_fragment_tab_selling);
               break;
            case 1:
               result = getString(R.string.profile_fragment_tab_likes);
               break;
         }
         return result;
      }

      /**
       * Must match the cases in getItem and getPageTitle.
       */
      @Override
      public int getCount() {
         return 2;
      }
   }
}
