/*
 * Drives a sign-up form for a new email account or for completing a passed-in profile, and hands
 * the finished profile to the hosting LoginActivity. Layout inflation wires the inputs, then
 * fillData copies any profile into them and updateFieldsState draws the city row. Typing in the
 * username and valid email fields triggers web-service availability checks, whose results colour
 * the fields and enable or disable the one shared sign-up button. Photo picking, camera capture
 * and city selection return through onActivityResult, which updates selectedPicture, selectedCity
 * and selectedCountry for signUp to read.
 */
package com.obvafen.client.fragment.login;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.text.Editable;
import android.text.Html;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.ActionMode;
import android.view.ActionMode.Callback;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.commonsware.cwac.cam2.CameraActivity;
import com.obvafen.client.R;
import com.obvafen.client.activity.HelpScreenActivity;
import com.obvafen.client.activity.login.CountrySelectActivity;
import com.obvafen.client.activity.login.LoginActivity;
import com.obvafen.client.model.AppEvent;
import com.obvafen.client.model.Auth;
import com.obvafen.client.model.UpdateProfile;
import com.obvafen.client.remoting.DataRequestCallback;
import com.obvafen.client.remoting.WebService;
import com.obvafen.client.tool.CacheManager;
import com.obvafen.client.tool.EmailValidator;
import com.obvafen.client.tool.PictureChooser;
import com.obvafen.client.tool.UserInfoManager;
import com.obvafen.client.tool.Utils;
import com.obvafen.client.tool.event.AppEventManager;
import com.vistrav.ask.Ask;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Acts as click, touch, text-change and editor-action listener for several of its own views, so
 * each callback dispatches on the view id or on which field it was attached to.
 */
public class SignUpFragment extends Fragment implements OnClickListener, OnTouchListener, TextWatcher, OnEditorActionListener {


    /**
     * Watches the email field; while the text fails EmailValidator nothing changes, so any earlier
     * status stays on screen.
     */
    private class EmailTextChangedListener implements TextWatcher {

        @Override
        public void afterTextChanged( Editable editable ) {
        }

        @Override
        public void beforeTextChanged( CharSequence charSequence, int i, int i2, int i3 ) {
        }

        @Override
        public void onTextChanged( CharSequence charSequence, int i, int i2, int i3 ) {
            // A fresh validator is built on every keystroke, so validation holds no state between
            // calls.
            EmailValidator ev = new EmailValidator();

            boolean valid = ev.validate( charSequence.toString() );
            if ( valid ) {
                // Clears the old status and re-enables the button before the server answer arrives
                // for this exact text.
                setEmailState( false, true );
                checkEmailAvailability( charSequence.toString() );
            }
        }
    }


    /**
     * Shared Next-action handler for the inputs in inputsList; it only reacts to IME_ACTION_NEXT
     * and returns false otherwise so the default editor handling still runs.
     */
    private class SignUpEditorActionListener implements OnEditorActionListener {


        @Override
        public boolean onEditorAction( TextView v, int actionId, KeyEvent event ) {

            if ( actionId == EditorInfo.IME_ACTION_NEXT ) {
                return requestNextFocus( v );
            }
            return false;
        }
    }


    /**
     * Keeps the username to letters and digits by rejecting any inserted chunk that holds another
     * character.
     */
    private class UsernameInputFilter implements InputFilter {

        @Override
        public CharSequence filter( CharSequence source, int start, int end,
                                    Spanned dest, int dstart, int dend ) {
            // Only the inserted range start..end is checked; text already in dest was accepted
            // earlier.
            for ( int i = start; i < end; i++ ) {
                if ( !Character.isLetterOrDigit( source.charAt( i ) ) ) {
                    // Returning an empty string drops the whole insertion, so pasting "ab c" adds
                    // none of its four characters rather than just the space.
                    return "";
                }
            }
            // Null tells the framework to keep the source text unchanged.
            return null;
        }
    }


    private static final int IMAGE_CAPTURE_CODE = 1;

    private static final int IMAGE_PICK_CODE  = 2;
    private static final int IMAGE_MAX_SIZE   = 128;
    /**
     * Request id passed to the Ask permission call for the camera flow; it is public so code
     * outside this class can match the same id.
     */
    public static final  int SIGN_UP_PERMISSIONS = 19911;

    private ImageView       ivUserPic;
    private TextView        emailStatusTextView;
    private ImageView       emailStatusImage;
    private TextView        usernameStatusTextView;
    private ImageView       usernameStatusImage;

    private EditText        usernameInput;
    private EditText        emailInput;
    private EditText        passwordInput;
    private EditText        passwordConfirmInput;
    private TextView        citySelectionInput;

    private Button          signUpButton;

    /**
     * Profile being completed; null means a fresh email sign-up, and signUp then builds a new
     * profile itself.
     */
    private UpdateProfile   selectedProfile;
    /**
     * Local path of the chosen picture, copied into the profile's profilePic on sign-up; null
     * until an image result arrives.
     */
    private String          selectedPicture;

    /**
     * First points at the empty cache file made for camera or picker output, then is replaced by
     * the URI of the image actually chosen.
     */
    private Uri             tempOutputFileUri;

    /**
     * Set either from the profile or from the city picker result; an empty city blocks signUp and
     * switches the chevron on in updateFieldsState.
     */
    private String          selectedCity;
    private String          selectedCountry;

    /**
     * Holds the inputs in on-screen order so requestNextFocus can step forward through them by
     * index.
     */
    private List<TextView>  inputsList;
    private SignUpEditorActionListener signUpEditorActionListener;

    /**
     * Default Constructor.
     */
    public SignUpFragment() {
    }

    public static SignUpFragment getNewInstance(  ) {
        return new SignUpFragment();
    }
    
    /**
     * A null profile yields the same plain instance as the no-argument factory; otherwise the
     * profile travels in the arguments Bundle so it survives fragment re-creation.
     */
    public static SignUpFragment getNewInstance( UpdateProfile updateProfile ) {
        
        final SignUpFragment signUpFragment;
        if ( updateProfile == null ) {
            signUpFragment = getNewInstance();
        } else {
            final Bundle args = new Bundle();
            args.putSerializable( "bundle_key_profile", updateProfile );
            signUpFragment = new SignUpFragment();
            signUpFragment.setArguments( args );
        }
        return signUpFragment;
    }
    
    @Override
    public void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );

        // Reads back the profile stored by getNewInstance under the same key; fragments built
        // without it keep selectedProfile null.
        if ( getArguments() != null && getArguments().containsKey( "bundle_key_profile" ) ) {
            selectedProfile = (UpdateProfile) getArguments().getSerializable( "bundle_key_profile" );
        }
    }

    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {
        return inflater.inflate( R.layout.fragment_signup, container, false );
    }

    @Override
    public void onViewCreated( View view, Bundle savedState ) {
        super.onViewCreated( view, savedState );
        ( (TextView) view.findViewById( R.id.terms_of_service_textview ) ).setText( Html
                .fromHtml( getString( R.string.login_activity_terms ) ) );
        // The terms text is rendered from an HTML string resource, and clicking anywhere on it
        // opens the terms help screen.
        view.findViewById( R.id.terms_of_service_textview ).setOnClickListener( this );

        view.findViewById( R.id.btn_pick_photo ).setOnClickListener( this );
        view.findViewById( R.id.fb_button_email_signup ).setOnClickListener( this );
        ivUserPic = (ImageView) view.findViewById( R.id.iv_profile_photo );
        ivUserPic.setOnClickListener( this );
        
        usernameStatusImage = (ImageView) view.findViewById( R.id.username_state );
        usernameStatusTextView = (TextView) view.findViewById( R.id.username_state_message );
        
        emailStatusImage = (ImageView) view.findViewById( R.id.email_state );
        emailStatusTextView = (TextView) view.findViewById( R.id.email_state_message );

        usernameInput = (EditText) view.findViewById( R.id.login_username );
        emailInput = (EditText) view.findViewById( R.id.login_email );
        passwordInput = (EditText) view.findViewById( R.id.login_password );
        passwordConfirmInput = (EditText) view.findViewById( R.id.login_password_confirm );
        passwordConfirmInput.setOnEditorActionListener( this );

        citySelectionInput = (TextView) view.findViewById( R.id.login_city_container_new );
        citySelectionInput.setOnClickListener( this );
        citySelectionInput.setOnTouchListener( this );
        // Returning false from onCreateActionMode stops the text-selection action mode from
        // starting, so no copy or paste toolbar appears over the city row.
        citySelectionInput.setCustomSelectionActionModeCallback( new Callback() {

            @Override
            public boolean onPrepareActionMode( ActionMode mode, Menu menu ) {
                return false;
            }

            @Override
            public void onDestroyActionMode( ActionMode mode ) {
            }

            @Override
            public boolean onCreateActionMode( ActionMode mode, Menu menu ) {
                return false;
            }

            @Override
            public boolean onActionItemClicked( ActionMode mode, MenuItem item ) {
                return false;
            }
        } );

        signUpButton = (Button) view.findViewById( R.id.button_signin_signup );
        signUpButton.setOnClickListener( this );

        // The filter must be installed before any text is set, so prefilled usernames pass through
        // it too.
        usernameInput.setFilters( new InputFilter[] { new UsernameInputFilter() } );
        // The fragment itself is the username watcher, which is why onTextChanged below is
        // username-specific.
        usernameInput.addTextChangedListener( this );

        emailInput.addTextChangedListener(new EmailTextChangedListener() );

        // Touches on the root layout reach onTouch, which hides the soft keyboard.
        view.findViewById( R.id.root ).setOnTouchListener( this );

        // Listeners are attached before fillData, so setText on the username or email there fires
        // the watchers and starts availability checks for prefilled values.
        orderInputs();
        fillData();
        updateFieldsState();
    }

    /**
     * Dispatches on the clicked view id; the Facebook and sign-up paths cast the host to
     * LoginActivity, so this fragment needs that activity as its host.
     */
    @Override
    public void onClick( View v ) {
        if ( v.getId() == R.id.iv_profile_photo || v.getId() == R.id.btn_pick_photo ) {
            takePictureRequest( v );
        } else if ( v.getId() == R.id.button_signin_signup ) {
            signUp();
        } else if ( v.getId() == R.id.terms_of_service_textview ) {
            HelpScreenActivity.showHelpScreen( getActivity(), "terms_of_service" );
        } else if ( v.getId() == R.id.login_city_container_new ) {
            selectCity();
        } else if ( v.getId() == R.id.fb_button_email_signup ) {
            ( (LoginActivity) getActivity() ).loginFacebookRequest( "fb_action_signup" );
        }
    }

    /**
     * Lets the host swap in a profile after creation and reapply it to the form.
     */
    public void setProfile( UpdateProfile profile ) {
        selectedProfile = profile;
        fillData();
    }


    private void fillData() {
        // Without a profile there is nothing to copy, and a missing or finishing activity means
        // the views and context below cannot be used.
        if ( selectedProfile == null || getActivity() == null || getActivity().isFinishing() ) { return; }


        // Glide is given the application context, so the load is not bound to this fragment and
        // the target re-checks the activity before drawing.
        if ( selectedProfile.hasPicture() ) {
            Glide.with( getActivity().getApplicationContext() ).load( selectedProfile.profilePic ).asBitmap().centerCrop()
                    .animate( R.anim.abc_fade_in ).into( new BitmapImageViewTarget( ivUserPic ) {
                @Override
                protected void setResource( Bitmap resource ) {

                    // The bitmap arrives asynchronously; by then the activity may be gone and
                    // getResources would fail.
                    if ( getActivity() == null || getActivity().isFinishing() ) { return; }

                    final RoundedBitmapDrawable circularBitmapDrawable = RoundedBitmapDrawableFactory
                            .create( getActivity().getResources(), resource );
                    // Uses the view's layout width as corner radius so the photo is drawn with
                    // fully rounded corners.
                    circularBitmapDrawable.setCornerRadius( ivUserPic.getLayoutParams().width );
                    circularBitmapDrawable.setAntiAlias( true );
                    ivUserPic.setImageDrawable( circularBitmapDrawable );
                }
            } );
        }

        // Completing a profile hides the Facebook sign-up option and its separator, looked up
        // through the activity rather than this fragment's view.
        if ( getActivity() != null ) {
            getActivity().findViewById( R.id.fb_button_email_signup ).setVisibility( View.GONE );
            getActivity().findViewById( R.id.signup_separator_with_text ).setVisibility( View.GONE );
        }

        // Password fields are hidden in the profile flow; signUp skips both password checks
        // whenever the field is not visible.
        passwordInput.setVisibility( View.GONE );
        passwordConfirmInput.setVisibility( View.GONE );
        
        // Records the profile's network with UserInfoManager before the fields are filled.
        UserInfoManager.getInstance( getActivity() ).setOboardingNetwork( selectedProfile.network );

        if ( !TextUtils.isEmpty( selectedProfile.username ) ) {
            usernameInput.setText( selectedProfile.username );
        }
        if ( !TextUtils.isEmpty( selectedProfile.email ) ) {
            emailInput.setText( selectedProfile.email );

            // For a profile whose network is "EM", the email is filled in but its field is hidden,
            // so signUp still validates and sends the prefilled address.
            if ( selectedProfile.hasNetwork() && selectedProfile.network.equals( "EM" ) ) {
                emailInput.setVisibility( View.GONE );
            }
        }

        // Both password fields receive the same stored password, so they already match even though
        // they are hidden.
        if ( !TextUtils.isEmpty( selectedProfile.password ) ) {
            passwordInput.setText( selectedProfile.password );
        }

        if ( !TextUtils.isEmpty( selectedProfile.password ) ) {
            passwordConfirmInput.setText( selectedProfile.password );
        }

        // City and country are only overwritten by non-empty profile values, keeping any earlier
        // picker result otherwise.
        if ( !TextUtils.isEmpty( selectedProfile.city ) ) {
            selectedCity = selectedProfile.city;
        }

        if ( !TextUtils.isEmpty( selectedProfile.country ) ) {
            selectedCountry = selectedProfile.country;
        }

        // Redraws the city row now that selectedCity and selectedCountry may have changed.
        updateFieldsState();
    }

    private void updateFieldsState() {
        // The chevron shows only while no city is chosen, hinting that the row opens a picker.
        if ( TextUtils.isEmpty( selectedCity ) ) {
            citySelectionInput.setCompoundDrawablesWithIntrinsicBounds( 0, 0, R.drawable.ic_right_chev, 0 );
        } else {
            citySelectionInput.setCompoundDrawablesWithIntrinsicBounds( 0, 0, 0, 0 );
        }

        // Show the city, followed by the country when one is known
        citySelectionInput.setText( TextUtils.isEmpty( selectedCity ) ? "" : selectedCity
                + ( TextUtils.isEmpty( selectedCountry ) ? "" : ", " + selectedCountry ) );
    }

    /**
     * A new cache file is created before the menu opens; if none can be made the menu never
     * appears.
     */
    private void takePictureRequest( View view ) {
        final File tempProfilePictureFile = CacheManager.getNewProfilePictureCacheFile( getActivity() );

        if ( tempProfilePictureFile != null ) {
            // This URI is the output target for both the camera and the picker, and
            // onActivityResult later reads it back.
            tempOutputFileUri = Uri.fromFile( tempProfilePictureFile );

            final PopupMenu popupMenu = Utils.getImageChooserMenu( getActivity(), view );
            popupMenu.setOnMenuItemClickListener( new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick( MenuItem menuItem ) {
                    if ( menuItem.getItemId() == R.id.photo_from_camera ) {
                        // The camera option first asks for camera and storage permission under
                        // SIGN_UP_PERMISSIONS; allPermissionGranted starts the capture.
                        Ask.on( SignUpFragment.this.getActivity() )
                           .forPermissions( Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE )
                           .id( SIGN_UP_PERMISSIONS )
                           .go();
                    } else {
                        // Any other menu item opens the image chooser, whose result returns with
                        // IMAGE_PICK_CODE.
                        final Intent chooserIntent = PictureChooser.createImagePickerIntent( getActivity(),
                                                                                            tempOutputFileUri );
                        startActivityForResult( chooserIntent, IMAGE_PICK_CODE );
                    }
                    // Returning true marks the menu click as handled whichever item was chosen.
                    return true;
                }
            } );
            popupMenu.show();
        }
    }

    @Override
    public void onAttach( Activity activity ) {
        super.onAttach( activity );
        
        // Only a LoginActivity host gets this fragment registered as its permission listener;
        // other hosts skip the registration.
        if ( activity instanceof LoginActivity ) {
            ( (LoginActivity) activity ).setPermissionListener( this );
        }
    }

    @Override
    public void onActivityResult( int requestCode, int resultCode, Intent data ) {

        super.onActivityResult( requestCode, resultCode, data );

        // Image results are handled only on success; a cancelled pick falls through to the last
        // branch below.
        if ( (requestCode == IMAGE_CAPTURE_CODE || requestCode == IMAGE_PICK_CODE) && resultCode == Activity.RESULT_OK ) {
            if ( tempOutputFileUri != null ) {
                // PictureChooser resolves the image from the result data, with the pre-made temp
                // URI as fallback.
                Uri originalImageUri = PictureChooser.getUriFromChooserIntent( data,
                                                                               resultCode, tempOutputFileUri );
                if ( originalImageUri != null ) {

                    if ( requestCode == IMAGE_PICK_CODE ) {
                        try {
                            // A picked image is copied into a fresh cache file so selectedPicture
                            // ends up as a plain file path; if the copy throws, the exception is
                            // printed and the chooser's own URI is kept.
                            final File newFilePathFile = CacheManager.getNewProfilePictureCacheFile( getActivity() );
                            final InputStream inputStream = getActivity().getContentResolver().openInputStream( originalImageUri );
                            PictureChooser.saveStreamTo( inputStream, newFilePathFile );
                            originalImageUri = Uri.fromFile( newFilePathFile );
                        } catch ( final Exception ex ) {
                            ex.printStackTrace();
                        }
                    }

                    // From here tempOutputFileUri names the chosen image instead of the empty temp
                    // file.
                    tempOutputFileUri = originalImageUri;
                    // getPath turns the URI into the path string sent as profilePic.
                    selectedPicture = tempOutputFileUri.getPath();

                    Glide.with(getActivity().getApplicationContext() ).load( selectedPicture ).asBitmap().centerCrop()
                            .animate( R.anim.abc_fade_in ).into( new BitmapImageViewTarget( ivUserPic ) {
                        @Override
                        protected void setResource( Bitmap resource ) {
                            // Guards the asynchronous draw against a finished activity, as in
                            // fillData.
                            if ( getActivity() == null || getActivity().isFinishing() ) { return; }

                            final RoundedBitmapDrawable circularBitmapDrawable = RoundedBitmapDrawableFactory
                                    .create( getActivity().getResources(), resource );
                            circularBitmapDrawable.setCornerRadius( ivUserPic.getLayoutParams().width );
                            ivUserPic.setImageDrawable( circularBitmapDrawable );
                        }


                        @Override
                        public void onResourceReady( Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation ) {
                            super.onResourceReady( resource, glideAnimation );
                        }
                    } );

                    // Logs a profile-picture analytics event once per successful image result.
                    AppEventManager.getInstance().createEvent(
                            AppEvent.createEvent( R.string.analytics_event_edit_profile_picture, getActivity() ) );
                }
            }
        } else if ( requestCode == 13001 && resultCode == Activity.RESULT_OK ) {

            // The city and country extras replace the current selection only when result data is
            // present; the row is redrawn either way.
            if ( data != null ) {
                selectedCity = data.getStringExtra( "city" );
                selectedCountry = data.getStringExtra( "country" );
            }

            updateFieldsState();
        } else if ( requestCode == IMAGE_PICK_CODE && resultCode == Activity.RESULT_CANCELED ) {
            // Deletes the temp file made by takePictureRequest when the picker is cancelled.
            new File( tempOutputFileUri.getPath() ).delete();
        }
    }


    /**
     * Request code 13001 is matched by the city branch of onActivityResult.
     */
    private void selectCity() {
        Intent intent = new Intent( getActivity(), CountrySelectActivity.class );
        startActivityForResult( intent, 13001 );
    }

    private void signUp() {
        // Checks run in a fixed order and only the first failing one shows a toast, so an empty
        // username hides every later problem.
        if ( usernameInput.getText().length() == 0 ) {
            Utils.showToast( getActivity(), R.string.login_error_empty_username );
        } else if ( emailInput.getText().length() == 0 ) {
            Utils.showToast( getActivity(), R.string.login_error_empty_email );
        } else if ( !new EmailValidator().validate( emailInput.getText().toString() ) ) {
            Utils.showToast( getActivity(), R.string.login_error_invalid_email );
        } else if ( passwordInput.getVisibility() == View.VISIBLE && passwordInput.getText().length() < 6 ) {
            Utils.showToast( getActivity(), R.string.login_error_password_short );
        } else if ( passwordInput.getVisibility() == View.VISIBLE && !passwordInput.getText().toString()
                .equals( passwordConfirmInput.getText().toString() ) ) {
            Utils.showToast( getActivity(), R.string.login_passwords_mismatch );
        } else if ( TextUtils.isEmpty( selectedCity ) ) {
            Utils.showToast( getActivity(), R.string.login_error_empty_city );
        } else {
            // An existing profile is edited in place and keeps its own password and network; only
            // a new profile takes the typed password and the "EM" network.
            UpdateProfile profile = selectedProfile;

            if ( profile == null ) {
                profile = new UpdateProfile();
                profile.password = passwordInput.getText().toString();
                profile.network = "EM";
            }

            // Field values are read at submit time, not from the availability checks, so the sent
            // username is whatever the field holds now.
            profile.username = usernameInput.getText().toString();
            profile.email = emailInput.getText().toString();
            profile.country = selectedCountry;
            profile.city = selectedCity;
            // profilePic is replaced with selectedPicture, which stays null if no image result
            // arrived in this fragment.
            profile.profilePic = selectedPicture;
            ( (LoginActivity) getActivity() ).setProfileData( profile );
            ( (LoginActivity) getActivity() ).signUpRequest();
        }
    }

    @SuppressLint( "ClickableViewAccessibility" )
    @Override
    public boolean onTouch( View v, MotionEvent event ) {
        // Only the city row consumes its touch; other touches return false so their views still
        // handle them.
        boolean readOnly = false;
        
        switch ( v.getId() ) {
            case R.id.login_city_container_new:
                
                final int inputType = citySelectionInput.getInputType();
                // Input type is set to TYPE_NULL just for this touch so the view handles it
                // without raising the soft keyboard, then the old type is restored.
                citySelectionInput.setInputType( InputType.TYPE_NULL );
                citySelectionInput.onTouchEvent( event );
                citySelectionInput.setInputType( inputType );
                // Returning true stops the framework from passing the same event to the view a
                // second time after the manual onTouchEvent call.
                readOnly = true;
                break;

            case R.id.root:
                com.zenvavo.common.util.Utils.hideKeyboard( getActivity() );
                break;


            default:
                break;
        }
        
        return readOnly;
    }

    @Override
    public void afterTextChanged( Editable s ) {
    }

    @Override
    public void beforeTextChanged( CharSequence s, int start, int count, int after ) {
    }

    @Override
    public void onTextChanged( CharSequence s, int start, int before, int count ) {
        // Each edit first clears the status and re-enables the button, then starts a server check
        // for the new text.
        setUsernameState( false, true );
        checkUsernameAvailability( s.toString() );
    }

    private void checkUsernameAvailability( final String username ) {

        // Empty text or a detached fragment sends no request, so an emptied username is left with
        // the cleared status.
        if ( TextUtils.isEmpty( username ) || !isAdded() ) { return; }

        // Auth is sent only when the profile has it; a plain email sign-up passes null.
        Auth auth = null;
        if ( selectedProfile != null && selectedProfile.hasAuth( getActivity() ) ) {
            auth = new Auth( selectedProfile.getAuthId(), selectedProfile.getAuthToken() );
        }


        WebService.getInstance( getActivity() ).checkUsernameAvailability( username, auth,
                                                                           new DataRequestCallback<Boolean>() {

                                                                               @Override
                                                                               public void onWebServiceResult( Boolean argsUsernameAvailability ) {
                                                                                   // A null answer is ignored and leaves the cleared
                                                                                   // status on screen.
                                                                                   if ( argsUsernameAvailability != null )
                                                                                       setUsernameAvailability( username,
                                                                                                                argsUsernameAvailability ) ;

                                                                               }

                                                                               // Failures are swallowed, so the field simply stays
                                                                               // in its neutral state.
                                                                               @Override
                                                                               public void onWebServiceException( Exception argsExp ) {
                                                                               }
                                                                           } );

    }

    private void setUsernameAvailability( String username, boolean argsAvailability ) {
        // Replies may arrive after the view is gone, when usernameInput is null.
        if ( !isAdded() || usernameInput == null ) { return; }

        // Verify we are checking the right username
        if ( !TextUtils.isEmpty( username ) && username.equals( usernameInput.getText().toString() ) ) {
            setUsernameState( argsAvailability, false );
        }
    }

    /**
     * With hide true the status is cleared; otherwise true shows the success icon and enables
     * sign-up, and false shows the error background, error icon and message and disables it. The
     * email state shares the same button, so the latest call from either wins.
     */
    private void setUsernameState( boolean argsEnabled, boolean hide ) {

        if ( hide ) {
            usernameInput.setBackgroundResource( R.drawable.marketplace_textfield_background );

            usernameStatusImage.setVisibility( View.GONE );
            usernameStatusTextView.setVisibility( View.GONE );

            signUpButton.setEnabled( true ); // Just a default value
        } else {
            // Here argsEnabled true means available: normal background, no message.
            usernameInput.setBackgroundResource( argsEnabled
                    ? R.drawable.marketplace_textfield_background
                    : R.drawable.error_state_textfield_activated_holo_light );

            usernameStatusImage.setImageResource( argsEnabled
                    ? R.drawable.success_state_icon
                    : R.drawable.error_state_icon );

            usernameStatusImage.setVisibility( View.VISIBLE );
            usernameStatusTextView.setVisibility( !argsEnabled ? View.VISIBLE : View.GONE );
            signUpButton.setEnabled( argsEnabled );
        }
    }

    /**
     * On Next, clears focus from the whole window so no field keeps the keyboard, then opens the
     * city picker; other actions return false for default handling.
     */
    @Override
    public boolean onEditorAction( TextView v, int actionId, KeyEvent event ) {
        if ( actionId == EditorInfo.IME_ACTION_NEXT ) {
            // Clear the focus before opening the city selection
            getActivity().getWindow().getDecorView().clearFocus();
            selectCity();
            return true;
        }
        return false;
    }

    /**
     * Sets the listener on the required fields and creates a list containing
     * all the fields for ordered access.
     */
    private void orderInputs() {

        // One shared listener instance is used for all five inputs.
        signUpEditorActionListener = new SignUpEditorActionListener();

        // Create a list of all the inputs, and then set the listener and add
        // then to the list
        inputsList = new ArrayList<>( 5 );
        inputsList.add( usernameInput );
        inputsList.add( emailInput );
        inputsList.add( passwordInput );
        inputsList.add( passwordConfirmInput );
        inputsList.add( citySelectionInput );


        usernameInput.setOnEditorActionListener( signUpEditorActionListener );
        emailInput.setOnEditorActionListener( signUpEditorActionListener );
        passwordInput.setOnEditorActionListener( signUpEditorActionListener );
        passwordConfirmInput.setOnEditorActionListener( signUpEditorActionListener );
        citySelectionInput.setOnEditorActionListener( signUpEditorActionListener );
    }

    /**
     * Jumps focus to the next visible field. If it is at the end it does
     * nothing.
     */
    private boolean requestNextFocus( View view ) {

        // Views not in the list give -1, and the last entry has nothing after it; both return
        // false.
        final int curInput = inputsList.indexOf( view );
        // For example, in the profile flow Next on the email field (index 1) skips the hidden
        // password fields 2 and 3 and reaches the city row at 4.
        if ( curInput != -1 && curInput != inputsList.size() - 1 ) {
            for ( int i = curInput + 1; i < inputsList.size(); i++ ) {
                final TextView nextInput = inputsList.get( i );
                if ( nextInput.getVisibility() == View.VISIBLE ) {
                    // The city row is not typed into, so reaching it opens the picker instead of
                    // moving focus.
                    if ( nextInput.getId() == R.id.login_city_container_new ) {
                        selectCity();
                    } else {
                        nextInput.requestFocus();
                    }

                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Mirrors setUsernameState with the meaning reversed: argsEnabled true shows the error
     * background, error icon and message and disables sign-up; false shows success and enables it.
     */
    private void setEmailState( boolean argsEnabled, boolean hide ) {
        if ( hide ) {
            emailInput.setBackgroundResource( R.drawable.marketplace_textfield_background );

            emailStatusImage.setVisibility( View.GONE );
            emailStatusTextView.setVisibility( View.GONE );

            signUpButton.setEnabled( true ); // Just a default value
        } else {
            // A true argsEnabled draws the error background here, the opposite of the username
            // version.
            emailInput.setBackgroundResource( argsEnabled
                    ? R.drawable.error_state_textfield_activated_holo_light
                    : R.drawable.marketplace_textfield_background );

            emailStatusImage.setImageResource( argsEnabled
                    ? R.drawable.error_state_icon
                    : R.drawable.success_state_icon );

            emailStatusImage.setVisibility( View.VISIBLE );
            emailStatusTextView.setVisibility( argsEnabled ? View.VISIBLE : View.GONE );

            signUpButton.setEnabled( !argsEnabled );
        }
    }

    /**
     * Needs the fragment attached because getActivity supplies the WebService context.
     */
    private void checkEmailAvailability( final String email ) {

        if ( TextUtils.isEmpty( email ) || !isAdded() ) { return; }

        WebService.getInstance( getActivity() ).checkEmailAvailability( email,
                                                                        new DataRequestCallback<Boolean>() {
                                                                            @Override
                                                                            public void onWebServiceResult( Boolean argsEmailAvailability ) {
                                                                                // The raw Boolean is passed on to setEmailState, so
                                                                                // a true reply paints the error state and disables
                                                                                // sign-up.
                                                                                if ( argsEmailAvailability != null )
                                                                                    setEmailAvailability( email,
                                                                                                          argsEmailAvailability ) ;
                                                                            }

                                                                            @Override
                                                                            public void onWebServiceException( Exception argsExp ) {
                                                                            }
                                                                        } );
    }

    /**
     * Drops late replies once detached and, via the text comparison, replies for an address the
     * user has since edited.
     */
    private void setEmailAvailability( String email, boolean argsAvailability ) {
        if ( !isAdded() || emailInput == null ) { return; }

        // Verify we are checking the right email
        if ( !TextUtils.isEmpty( email ) && email.equals( emailInput.getText().toString() ) ) {
            setEmailState( argsAvailability, false );
        }
    }

    /**
     * Starts the camera with confirmation skipped, writing to the temp file set in
     * takePictureRequest; the result returns with IMAGE_CAPTURE_CODE.
     */
    public void allPermissionGranted() {
        final Intent intent = new CameraActivity.IntentBuilder(getActivity() ).skipConfirm().to( tempOutputFileUri ).build();
        startActivityForResult(intent, IMAGE_CAPTURE_CODE );
    }
}
