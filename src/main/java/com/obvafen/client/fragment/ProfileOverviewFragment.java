/*
 * Shows one user's profile overview. onCreate reads the DetailedUser from the arguments,
 * onViewCreated binds the views, and setUserInfo fills them: title, bio, a self or other layout,
 * the follow button and a location that is resolved asynchronously. A follow click flips the local
 * follow state, sends it to the web service, posts a content change, tells the listener and logs
 * an analytics event. Edits to the description go through an EditTextDialog, and the saved text is
 * passed on to the listener.
 */
package com.obvafen.client.fragment;

import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.obvafen.client.R;
import com.obvafen.client.VizaarApplication;
import com.obvafen.client.fragment.dialog.EditTextDialog;
import com.obvafen.client.model.DetailedUser;
import com.obvafen.client.remoting.DataRequestCallback;
import com.obvafen.client.remoting.WebService;
import com.obvafen.client.tool.UserInfoManager;
import com.obvafen.client.tool.Utils;
import com.obvafen.client.tool.event.AppEventManager;
import com.zenvavo.common.location.ExtendedAddress;
import com.zenvavo.common.location.ReverseGeocoder;

public class ProfileOverviewFragment extends Fragment implements
        View.OnClickListener, EditTextDialog.EditTextDialogListener,
        DataRequestCallback<Void> {
    /**
     * Callers put a serializable DetailedUser under this key in the fragment arguments; onCreate
     * reads it once.
     */
    public static final String BUNDLE_KEY_USER = "bundle_key_user"; //$NON-NLS-1$

    /**
     * Stays null when there are no arguments, and then setUserInfo leaves every view as inflated.
     */
    private DetailedUser user;

    private TextView profileSelfDescription;
    private TextView profileUserTitle;
    private TextView profileUserDescription;
    private TextView profileUserLocation;
    private Button profileUserFollowButton;
    private ReverseGeocoder geocoder;
    private VizaarApplication application;

    private WebService webservice;
    /**
     * Null until setListener is called, so picture, banner and description edit clicks do nothing
     * before that.
     */
    private ProfileOverviewListener callback;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            this.user = (DetailedUser) getArguments().getSerializable(
                    BUNDLE_KEY_USER);
        }
        this.application = (VizaarApplication) getActivity()
                .getApplicationContext();
        // The geocoder uses the default language and is given null as its second argument;
        // setUserLocation relies on it.
        this.geocoder = new ReverseGeocoder(Utils.getDefaultLanguage(), null);
        this.webservice = WebService.getInstance(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        setHasOptionsMenu(false);
        View v = inflater.inflate(R.layout.fragment_profile_overview, container,
                false);
        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        this.profileSelfDescription = (TextView) view
                .findViewById(R.id.profile_self_description);
        this.profileUserTitle = (TextView) view
                .findViewById(R.id.other_bio_title);
        this.profileUserDescription = (TextView) view
                .findViewById(R.id.other_bio_description);
        this.profileUserLocation = (TextView) view
                .findViewById(R.id.other_location);

        this.profileUserFollowButton = (Button) view
                .findViewById(R.id.follow_button);
        this.profileUserFollowButton.setOnClickListener(this);

        (view.findViewById(R.id.profile_description_edit_button))
                .setOnClickListener(this);

        (view.findViewById(R.id.profile_picture_edit_button))
                .setOnClickListener(this);

        (view.findViewById(R.id.profile_banner_edit_button))
                .setOnClickListener(this);

        // Must run after all view fields above are assigned, because setUserInfo writes into them.
        setUserInfo();
    }

    /**
     * The dialog gets its title and current text under "key_title" and "key_text", and saved text
     * comes back through onTextSaved because this fragment is set as its listener.
     */
    private void onProfileDescriptionEditClicked() {
        Bundle b = new Bundle();
        b.putString(
                "key_title", //$NON-NLS-1$
                getString(R.string.profile_fragment_edit_description));
        b.putString("key_text", profileSelfDescription.getText() //$NON-NLS-1$
                .toString());

        EditTextDialog writePublicMessage = (EditTextDialog) DialogFragment
                .instantiate(getActivity(), EditTextDialog.class.getName());
        writePublicMessage.setListener(this);
        writePublicMessage.setArguments(b);
        // The dialog is shown with its class name as the fragment tag.
        writePublicMessage.show(getFragmentManager(),
                EditTextDialog.class.getName());
    }

    /**
     * Both bio views get the same text, and a null bio shows as an empty string. The helpers below
     * all dereference user, so they are only called inside this null check.
     */
    private void setUserInfo() {
        if (this.user != null) {
            this.profileUserTitle.setText(String.format(
                    getString(R.string.profile_fragment_about),
                    this.user.getUsername()));
            this.profileUserDescription
                    .setText(this.user.getBio() == null ? "" : this.user //$NON-NLS-1$
                            .getBio());
            this.profileSelfDescription
                    .setText(this.user.getBio() == null ? "" : this.user //$NON-NLS-1$
                            .getBio());
            checkProfileOwner();
            setUserFollowButton();
            setUserLocation();
        }
    }

    /**
     * Swaps to the self container only when a view exists, someone is signed in and the profile ID
     * equals the signed-in ID; otherwise the layout keeps its inflated visibility.
     */
    private void checkProfileOwner() {
        if (getView() != null
                && UserInfoManager.getInstance(getActivity()).hasAuth()
                && this.user.getUserID().equals(
                        UserInfoManager.getInstance(getActivity()).getAuthId())) {
            getView().findViewById(R.id.overview_self_container).setVisibility(
                    View.VISIBLE);
            getView().findViewById(R.id.overview_other_container)
                    .setVisibility(View.GONE);
        }
    }

    /**
     * The button is shown only to a signed-in viewer looking at someone else. For example,
     * isFollowing true gives the secondary background and the unfollow text formatted with the
     * username; a signed-out viewer gets the button removed with GONE.
     */
    private void setUserFollowButton() {
        if (UserInfoManager.getInstance(getActivity()).hasAuth()
                && !UserInfoManager.getInstance(getActivity()).isSameUser(
                        this.user.getUserID())) {
            this.profileUserFollowButton
                    .setBackgroundResource(this.user.isFollowing() ? R.drawable.button_common_secondary
                            : R.drawable.button_common_primary);
            this.profileUserFollowButton
                    .setText(String.format(
                            getString(this.user.isFollowing() ? R.string.profile_fragment_unfollow_user
                                    : R.string.profile_fragment_follow_user),
                            this.user.getUsername()));
        } else {
            this.profileUserFollowButton.setVisibility(View.GONE);
        }
    }

    private void setUserLocation() {
        if (this.user.getLocation() != null) {
            // The result arrives in a listener, so the location text is set after this method
            // returns.
            geocoder.fromLatLngAsync(this.user.getLocation().getLat(),
                    this.user.getLocation().getLng(),
                    new ReverseGeocoder.ReverseGeocoderListener() {
                        @Override
                        public void onAddressResult(ExtendedAddress address) {
                            // A null address shows the address error string, while a missing
                            // location shows the undefined string.
                            if (address != null) {
                                ProfileOverviewFragment.this.profileUserLocation
                                        .setText(geocoder
                                                .getFormattedCityCountry(address));
                            } else {
                                ProfileOverviewFragment.this.profileUserLocation
                                        .setText(R.string.profile_fragment_address_error);
                            }
                        }
                    });
        } else {
            this.profileUserLocation
                    .setText(R.string.profile_fragment_address_undefined);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.follow_button) {
            followUserClicked();
        } else if (v.getId() == R.id.profile_picture_edit_button) {
            if (this.callback != null) {
                this.callback.onProfilePictureChangePressed();
            }
        } else if (v.getId() == R.id.profile_description_edit_button) {
            // The description editor opens only when a listener is set, even though the dialog
            // itself reports back to this fragment.
            if (this.callback != null) {
                onProfileDescriptionEditClicked();
            }
        } else if (v.getId() == R.id.profile_banner_edit_button) {
            if (this.callback != null) {
                this.callback.onProfileBannerChangePressed();
            }
        }
    }

    @Override
    public void onTextSaved(String text) {
        // Text equal to what is shown is ignored, so the listener hears only real changes.
        if (!profileSelfDescription.getText().toString().equals(text)) {
            profileSelfDescription.setText(text);
            if (this.callback != null) {
                this.callback.onDescriptionTextChanged(text);
            }
        }
    }

    public void followUserClicked() {
        // The state is flipped locally first, so the request, the button, the URI and the
        // analytics event all use the new value.
        this.user.setFollowing(!this.user.isFollowing());
        // A null callback is passed, so onWebServiceResult and onWebServiceException below are not
        // reached by this request.
        this.webservice.setUserFollowingState(this.user.getUserID(),
                this.user.isFollowing(), null);
        setUserFollowButton();
        Uri uri = Uri.parse("obvafen://followers/" + this.user.getUserID() //$NON-NLS-1$
                + "#" + this.user.isFollowing()); //$NON-NLS-1$
        getActivity().getContentResolver().notifyChange(uri, null);

        if (this.callback != null) {
            this.callback.onFollowingPressed();
        }

        // The event is picked after the flip: a new follow logs the followed event, an unfollow
        // logs the unfollowed event.
        AppEventManager.getInstance().createEvent(
                this.user.isFollowing() ? R.string.analytics_event_followed
                        : R.string.analytics_event_unfollowed, getActivity());
    }

    @Override
    public void onWebServiceResult(Void result) {
        // Do nothing
    }

    @Override
    public void onWebServiceException(Exception e) {
        // Do nothing
    }

    public void setListener(ProfileOverviewListener listener) {
        this.callback = listener;
    }

    public interface ProfileOverviewListener {
        /**
         * Called if profile picture should be changed.
         */
        void onProfilePictureChangePressed();

        /**
         * Called if profile banner picture should be changed.
         */
        void onProfileBannerChangePressed();

        /**
         * Called if current user changed the profile text.
         * 
         * @param description The new description for the user
         */
        void onDescriptionTextChanged(String description);

        /**
         * Fired from followUserClicked after the state is sent and the button is updated.
         */
        void onFollowingPressed();
    }

}
