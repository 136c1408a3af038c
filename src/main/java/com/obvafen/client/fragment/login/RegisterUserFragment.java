/*
 * Collects the profile details for a new account, namely username, email, country and an optional
 * photo, into a RegisterUserInfo and hands it to the hosting RegisterUserActivity. onCreateView
 * takes userInfo from setUserInfo or the arguments, shows or hides fields by whether the username
 * is already registered and which network signed in, loads any existing picture and fills the
 * country spinner. The Next button validates with isDataValid, copies the field values into
 * userInfo and calls goNext. The photo button launches a camera or picker whose result arrives in
 * onActivityResult and waits in imageFileUri until goNext; photo and email edits each log an
 * analytics event.
 */
package com.obvafen.client.fragment.login;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.Spinner;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.commonsware.cwac.cam2.CameraActivity;
import com.obvafen.client.R;
import com.obvafen.client.activity.RegisterUserActivity;
import com.obvafen.client.adapter.base.SimpleTextSpinnerAdapter;
import com.obvafen.client.fragment.common.AbstractFragment;
import com.obvafen.client.model.AppEvent;
import com.obvafen.client.tool.EmailValidator;
import com.obvafen.client.tool.PictureChooser;
import com.obvafen.client.tool.Utils;
import com.obvafen.client.tool.event.AppEventManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.TreeMap;
import java.util.regex.Pattern;

public class RegisterUserFragment extends AbstractFragment implements View.OnClickListener, TextWatcher, View.OnTouchListener {
    /**
     * Two-letter ISO codes shown straight after the default country, in this list order, which the
     * comparator below follows by index.
     */
    private static final List<String> TARGETED_COUNTRIES = Arrays.asList("MY", "PH", "SG", "TH", "ID", "HK", "TW", "AU", "NZ", "US");
    private static final int IMAGE_REQUEST_CODE = 1;
    private static final int IMAGE_QUALITY = 80;
    /**
     * Picked images are previewed at no more than 128 by 128 pixels through Glide's override.
     */
    private static final int IMAGE_MAX_SIZE = 128;
    private RegisterUserActivity activity;
    private RegisterUserActivity.RegisterUserInfo userInfo;

    /**
     * imageFileUri is set only by a successful pick, while tempOutputFileUri is the file the
     * camera or picker is asked to write and is renewed on every photo button press.
     */
    private Uri imageFileUri;
    private Uri tempOutputFileUri;
    private ImageView ivUserPic;
    private EditText etEmail;
    private Spinner spCountry;
    private EditText etUsername;
    /**
     * True only for the "FB" and "TW" networks; it decides whether the email field is shown and
     * validated.
     */
    private boolean withEmail;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast requires a RegisterUserActivity host; any other host throws ClassCastException.
        this.activity = (RegisterUserActivity) activity;
    }

    /**
     * Takes precedence over the arguments only if called before onCreateView, which reads
     * userInfo.
     */
    public void setUserInfo(RegisterUserActivity.RegisterUserInfo userInfo) {
        this.userInfo = userInfo;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_register_user, container, false);
        activity.setTitle(R.string.register_create_account);
        ivUserPic = (ImageView) view.findViewById(R.id.iv_profile_photo);
        spCountry = (Spinner) view.findViewById(R.id.spinner);
        etEmail = (EditText) view.findViewById(R.id.et_email);
        etUsername = (EditText) view.findViewById(R.id.et_name);
        view.findViewById(R.id.btn_next).setOnClickListener(this);
        view.findViewById(R.id.btn_pick_photo).setOnClickListener(this);
        view.findViewById(R.id.data).setOnTouchListener(this);

        // userInfo must be non-null after this, since the next lines dereference it; it comes from
        // setUserInfo or the "bundle_user_info" argument.
        obtainUserInfo();

        if (userInfo.userNameRegistered) {
            etUsername.setVisibility(View.GONE);
        }

        if (userInfo.networkName.equals("FB") || userInfo.networkName.equals("TW")) {
            withEmail = true;
            etEmail.setVisibility(View.VISIBLE);
        } else {
            withEmail = false;
            // Without the email field the username is the last input, so its keyboard action
            // becomes Done.
            etUsername.setImeOptions(EditorInfo.IME_ACTION_DONE);
            etEmail.setVisibility(View.GONE);
        }
        if (userInfo.userPicture != null && userInfo.userPicture.length() > 0) {

            Glide.with(getApplication().getApplicationContext()).load(userInfo.userPicture).asBitmap().centerCrop()
                    .animate(R.anim.abc_fade_in).into(new BitmapImageViewTarget(ivUserPic) {
                @Override
                protected void setResource(Bitmap resource) {
                    RoundedBitmapDrawable circularBitmapDrawable = RoundedBitmapDrawableFactory.create(ivUserPic.getContext().getResources(), resource);
                    // Using the view's layout width as the corner radius turns the bitmap into a
                    // circle when the view has a fixed square size.
                    circularBitmapDrawable.setCornerRadius(ivUserPic.getLayoutParams().width);
                    ivUserPic.setImageDrawable(circularBitmapDrawable);
                }
            });
        }
        if (!TextUtils.isEmpty(userInfo.email)) {
            etEmail.setText(userInfo.email);
        }
        ArrayAdapter<String> adapter = new SimpleTextSpinnerAdapter(getActivity(), getCountryList());
        spCountry.setAdapter(adapter);

        spCountry.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Rebuilds the list and stores the display name at that position; onClick later
                // replaces it with the ISO code.
                userInfo.country = getCountryList().get(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        etEmail.addTextChangedListener(this);
        return view;
    }


    private void obtainUserInfo() {
        // userInfo may already have been set through setUserInfo
        if (userInfo == null) {
            if (getArguments() != null) {
                // The argument is read only when present, otherwise userInfo stays null.
                if (getArguments().getSerializable("bundle_user_info") != null) {
                    userInfo = (RegisterUserActivity.RegisterUserInfo) getArguments().getSerializable("bundle_user_info");
                }
            }
        }
    }

    private void hideUi(boolean hide) {
        // Hides the form and shows loading while the activity moves on; nothing in this fragment
        // shows it again.
        showData(!hide);
        setLoading(hide);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_next) {
            if (isDataValid()) {
                hideUi(true);
                //collect data
                userInfo.email = etEmail.getText().toString();
                userInfo.userName = etUsername.getText().toString();
                // The spinner's display name is mapped back to a two-letter code here.
                userInfo.country = getSelectedCountry();

                goNext();
            }
        } else if (v.getId() == R.id.btn_pick_photo) {
            // A timestamped file name gives each press a new cache file for the capture or pick.
            File imagePath = PictureChooser.getUploadCacheFile(getApplication(), Long.toString(System.currentTimeMillis()) + ".jpg");
            tempOutputFileUri = Uri.fromFile(imagePath);
            PopupMenu popupMenu = Utils.getImageChooserMenu(getActivity(), v);
            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem menuItem) {
                    Intent intent;
                    if (menuItem.getItemId() == R.id.photo_from_camera) {
                        intent = new CameraActivity.IntentBuilder(getActivity())
                                .skipConfirm()
                                .to(tempOutputFileUri)
                                .build();
                    } else {
                        intent = PictureChooser.createImagePickerIntent(getActivity(), tempOutputFileUri);
                    }
                    // Both choices return under IMAGE_REQUEST_CODE, so onActivityResult handles
                    // them alike.
                    startActivityForResult(intent, IMAGE_REQUEST_CODE);
                    return true;
                }
            });
            popupMenu.show();
        }

    }

    private boolean isDataValid() {
        String username = etUsername.getText().toString();
        // Username rules apply only while the field is visible: at least 3 characters, only
        // letters, digits, hyphen and underscore, and no hyphen or underscore at either end, so
        // "ab" fails length, "a b" fails characters, "_abc" fails the ends and "ab-c" passes.
        // Email checks follow only when withEmail is set, and the first failure shows a toast and
        // returns false.
        if (etUsername.getVisibility() == View.VISIBLE && username.length() < 3) {
            showToast(getString(R.string.register_username_error_too_short));
        } else if (etUsername.getVisibility() == View.VISIBLE && !Pattern.matches("[a-zA-Z0-9\\-\\_]+", username)) {
            showToast(getString(R.string.register_username_characters));
        } else if (etUsername.getVisibility() == View.VISIBLE && (username.startsWith("-")
                || username.startsWith("_") || username.endsWith("-") || username.endsWith("_"))) {
            showToast(getString(R.string.register_username_error_start_end));
        } else if (!withEmail) {
            return true;
        } else if (etEmail.getText().length() == 0) {
            showToast(getString(R.string.login_error_empty_email));
        } else if (!new EmailValidator().validate(etEmail.getText().toString())) {
            showToast(getString(R.string.login_error_invalid_email));
        } else {
            return true;
        }
        return false;
    }

    /**
     * Scans ISO codes for one whose display name in the default locale equals the selected spinner
     * text; it returns an empty string when spCountry is null or no name matches.
     */
    private String getSelectedCountry() {
        String result = "";
        if (spCountry != null) {
            for (String country : Locale.getISOCountries()) {
                Locale loc = new Locale("", country);
                if (!TextUtils.isEmpty(loc.getCountry()) && !TextUtils.isEmpty(loc.getDisplayCountry())) {
                    if (loc.getDisplayCountry().equals(spCountry.getSelectedItem())) {
                        result = loc.getCountry();
                        break;
                    }
                }
            }
        }
        return result;
    }

    private void goNext() {
        // Only a newly picked image replaces the picture and sets updateUserPicture; otherwise
        // both keep the values userInfo already had.
        if (imageFileUri != null) {
            userInfo.userPicture = imageFileUri.getPath();
            userInfo.updateUserPicture = true;
        }
        activity.goNextFragment(userInfo);
    }

    private void showToast(String msg) {
        // Skipped when detached, because the activity is used as the toast context.
        if (activity != null && isAdded()) {
            Toast.makeText(activity, msg, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == IMAGE_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                // Cleared first so that a pick whose URI cannot be read leaves no earlier
                // selection for goNext.
                imageFileUri = null;
                Uri originalImageUri = PictureChooser.getUriFromChooserIntent(data, resultCode, tempOutputFileUri);
                if (originalImageUri != null) {
                    imageFileUri = originalImageUri;
                    Glide.with(getActivity().getApplicationContext())
                            .load(originalImageUri.toString())
                            .animate(R.anim.abc_fade_in)
                            .override(IMAGE_MAX_SIZE, IMAGE_MAX_SIZE)
                            .into(ivUserPic);

                    AppEventManager.getInstance().createEvent(AppEvent.createEvent(R.string.analytics_event_edit_profile_picture, getActivity()));

                }
            }
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // the edit event is reported only once
        etEmail.removeTextChangedListener(this);
        AppEventManager.getInstance().createEvent(AppEvent.createEvent(R.string.analytics_event_edit_email, getActivity()));
    }

    private List<String> getCountryList() {
        // Starts as the device locale's country name and is replaced by the location provider's
        // country name when one is available.
        String defaultCountry = Locale.getDefault().getDisplayCountry();
        List<String> countries = new ArrayList<>();

        TreeMap<String, String> targetedCountriesMap = new TreeMap<>(new TargetedCountriesComparator());
        if (getLocationProvider().getAddressInformation() != null && !TextUtils.isEmpty(getLocationProvider().getAddressInformation().getCountryName())) {
            defaultCountry = getLocationProvider().getAddressInformation().getCountryName();
        }
        for (String country : Locale.getISOCountries()) {
            Locale loc = new Locale("", country);
            // Only codes with a non-empty code and display name and exactly two letters are taken.
            if (!TextUtils.isEmpty(loc.getCountry()) && !TextUtils.isEmpty(loc.getDisplayCountry()) && loc.getCountry().length() == 2) {
                String countryName = loc.getDisplayCountry();

                // Targeted codes go into the map and the rest into the plain list, while the
                // default country's name is kept out of both and any repeated display name is
                // skipped.
                if (TARGETED_COUNTRIES.contains(loc.getCountry()) && !targetedCountriesMap.containsKey(loc.getCountry()) && !countryName.equals(defaultCountry)) {
                    targetedCountriesMap.put(loc.getCountry(), countryName);
                } else if (!countries.contains(loc.getDisplayCountry()) && !loc.getDisplayCountry().equals(defaultCountry)) {
                    countries.add(loc.getDisplayCountry());
                }
            }
        }
        // default country first, then targeted countries, then the rest alphabetically
        Collections.sort(countries);
        // The default country comes first, then the targeted names, then the rest sorted; with an
        // English locale and Singapore as the default, the list begins Singapore, Malaysia,
        // Philippines, Thailand, Indonesia.
        countries.addAll(0, targetedCountriesMap.values());
        countries.add(0, defaultCountry);
        return countries;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        com.zenvavo.common.util.Utils.hideKeyboard(getActivity());
        return false;
    }

    /**
     * Orders two listed codes by their index in TARGETED_COUNTRIES and treats any pair not both
     * listed as equal; only listed codes are put into the map, so its values come out in list
     * order.
     */
    private class TargetedCountriesComparator implements Comparator<String> {
        @Override
        public int compare(String lhs, String rhs) {
            if (TARGETED_COUNTRIES.contains(lhs) && TARGETED_COUNTRIES.contains(rhs)) {
                return TARGETED_COUNTRIES.indexOf(lhs) > TARGETED_COUNTRIES.indexOf(rhs) ? 1 : -1;
            }
            return 0;
        }
    }
}
