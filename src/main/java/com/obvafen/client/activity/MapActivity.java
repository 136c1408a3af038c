/*
 * Lets the user pick a meetup spot on a Google map and returns it to the calling activity.
 * onCreate wires up the map, the address search box and the buttons. The marker starts at a
 * Location passed in the intent, or else at the device's current location. Map taps, marker drags
 * and chosen suggestions all move it through putMarker, which keeps a single marker on the map.
 * Typed text is run through the adapter's filter, which calls autocomplete to query place search
 * services and shares the parsed Address list with onItemClick through the addresses field.
 * Pressing done looks up an Address for the marker and finishes with RESULT_OK carrying both the
 * location and the address.
 */
package com.obvafen.client.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Address;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.adjust.sdk.Adjust;
import com.obvafen.client.R;
import com.obvafen.client.VizaarApplication;
import com.obvafen.client.fragment.dialog.SetMeetupPlaceDialog;
import com.obvafen.client.model.Constants;
import com.obvafen.client.model.Location;
import com.obvafen.client.tool.PreferencesHelper;
import com.obvafen.client.tool.event.AppEventManager;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.zenvavo.common.location.LocationProvider;
import com.zenvavo.common.util.Utils;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Formatter;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MapActivity extends ToolbarActivity implements View.OnClickListener, View.OnFocusChangeListener,
        AdapterView.OnItemClickListener, TextWatcher, GoogleMap.OnMarkerDragListener {

    /**
     * Result extra holding the Address found for the saved marker position.
     */
    public static final String BUNDLE_KEY_ADDRESS = "address";
    /**
     * Read as input, a Location to show instead of the current location; also written as a result
     * extra holding the saved marker coordinates.
     */
    public static final String BUNDLE_KEY_LOCATION = "location";
    /**
     * When true, the search box, the location button and the done button are hidden and map taps
     * no longer move the marker, so the screen only displays a spot.
     */
    public static final String BUNDLE_KEY_DISABLE_CONTROLS = "disable_controls";
    /**
     * When true, every marker putMarker creates is made non-draggable.
     */
    public static final String BUNDLE_KEY_DISABLE_DRAGGING = "disable_dragging";

    /**
     * Stored as true once the explanation dialog has been shown, so despite the name a true value
     * means "do not show again".
     */
    private static final String PREFERENCE_SHOW_EXPLAIN_DIALOG = "show_dialog_map";

    /**
     * Request code passed to the Play Services error dialog.
     */
    private static final int RQS_GooglePlayServices = 1;

    private GoogleMap map;
    private Marker marker;

    private boolean disableControls;
    private boolean disableDraggingMarker;

    /**
     * Collects the result extras across onClick and the address callback before being passed to
     * setResult.
     */
    private Intent intent = new Intent();
    private VizaarApplication application;

    private ProgressBar pb;

    private AutoCompleteTextView addressInput;
    private PlacesAutoCompleteAdapter autoCompleteAdapter;
    private Button clearButton;

    private boolean blocked;
    /**
     * Parsed suggestions whose order matches the adapter rows. It is written by publishResults and
     * onResume on the UI thread and read by autocomplete on the filter thread when the input is
     * empty.
     */
    private List<Address> addresses;

    /**
     * Ensures the text-entry analytics event is sent only once per activity instance.
     */
    private boolean textEventFired = false;
    /**
     * Latest map camera position; the search URLs are built around its target, so it must be set
     * before a search runs.
     */
    private CameraPosition cameraPosition;

    /**
     * Shows one string per suggestion, taken from each Address's locality, and lets
     * AutoCompleteTextView fetch suggestions through its filter.
     */
    private class PlacesAutoCompleteAdapter extends ArrayAdapter<String> implements Filterable {
        private List<String> resultList;

        public PlacesAutoCompleteAdapter(Context context, int textViewResourceId) {
            super(context, textViewResourceId);
        }

        @Override
        public int getCount() {
            // Until the first filter result arrives resultList is null, and the dropdown shows no
            // rows.
            return resultList == null ? 0 : resultList.size();
        }

        @Override
        public String getItem(int index) {
            // An out-of-range index or a missing list yields an empty string instead of throwing.
            return resultList != null && index < resultList.size() ? resultList.get(index) : "";
        }

        @Override
        public Filter getFilter() {
            Filter filter = new Filter() {

                @Override
                protected FilterResults performFiltering(CharSequence constraint) {
                    // Filter runs this method on a background thread, which is why autocomplete
                    // can do blocking network requests here.
                    FilterResults filterResults = new FilterResults();

                    if (constraint != null) {

                        // publishResults stores this list in the addresses field and builds the
                        // strings in the same order, so a row position can index addresses in
                        // onItemClick.
                        List<Address> addressList = autocomplete(constraint.toString());

                        if (addressList != null) {
                            // Assign the data to the FilterResults
                            filterResults.values = addressList;
                            filterResults.count = addressList.size();
                        }
                    }

                    return filterResults;
                }

                @Override
                protected void publishResults(CharSequence constraint, FilterResults results) {
                    try {
                        // values is either null or the List<Address> set in performFiltering, so
                        // the cast matches.
                        List<Address> addressList = (List<Address>) results.values;
                        List<String> stringResult = null;
                        if (addressList != null) {
                            stringResult = new ArrayList<String>(addressList.size());
                            for (Address aResultList : addressList) {
                                // For venue results the locality holds the venue name, and for
                                // geocoder results it holds the formatted address; see
                                // addressesFromJsonString.
                                stringResult.add(aResultList.getLocality());
                            }
                        }
                        // A null constraint leaves the previous addresses in place, while
                        // resultList is still replaced, so row positions and addresses can drift
                        // apart in that case.
                        if (constraint != null) {
                            addresses = addressList;
                        }
                        resultList = stringResult;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // If the filter (filterResults) contains data as a result, refresh the adapter list
                    if (results != null && results.count > 0) {

                        // A count of zero, such as a failed search, invalidates the list so the
                        // dropdown drops its stale rows.
                        notifyDataSetChanged();
                    } else {
                        notifyDataSetInvalidated();
                    }
                }
            };

            return filter;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // position indexes addresses directly, relying on publishResults having filled it in the
        // same order as the rows. The chosen Address is saved so that an empty-text focus offers
        // it again.
        if (addresses != null && map != null) {
            putMarker(new LatLng(addresses.get(position).getLatitude(), addresses.get(position).getLongitude()));
            PreferencesHelper.setLastMeetupAddress(MapActivity.this, addresses.get(position));
        }
        Utils.hideKeyboard(addressInput);

    }

    @Override
    protected void onResume() {
        super.onResume();

        Adjust.onResume();
        if (map != null) {
            // Seeds cameraPosition from the map, since the camera-change listener may not have
            // fired yet and getSearchResults needs a target.
            cameraPosition = map.getCameraPosition();
        }
        // Replaces addresses with a one-item list of the last chosen address, which autocomplete
        // returns for empty input.
        Address lastAddress = PreferencesHelper.getLastMeetupAddress(MapActivity.this);
        if (lastAddress != null) {
            addresses = new ArrayList<>();
            addresses.add(lastAddress);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        Adjust.onPause();
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_map);
        setTitle(getString(R.string.map_meet_up_spot));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        application = (VizaarApplication) getApplicationContext();

        Button doneButton = (Button) findViewById(R.id.btnSaveCoordinates);
        doneButton.setOnClickListener(this);

        pb = (ProgressBar) findViewById(R.id.progress_bar);

        Location customLocation = null;
        if (getIntent() != null) {
            // The intent extras are read before the map setup below so that customLocation and the
            // disable flags are known when the marker is first placed.
            customLocation = (Location) getIntent().getSerializableExtra(BUNDLE_KEY_LOCATION);
            disableControls = getIntent().getBooleanExtra(BUNDLE_KEY_DISABLE_CONTROLS, false);
            disableDraggingMarker = getIntent().getBooleanExtra(BUNDLE_KEY_DISABLE_DRAGGING, false);
        }

        autoCompleteAdapter = new PlacesAutoCompleteAdapter(this, android.R.layout.simple_list_item_1);
        addressInput = (AutoCompleteTextView) findViewById(R.id.et_address);
        addressInput.setAdapter(autoCompleteAdapter);
        addressInput.setOnItemClickListener(this);
        addressInput.addTextChangedListener(this);
        addressInput.setOnFocusChangeListener(this);
        // Typing triggers filtering only from three characters on; onFocusChange bypasses this by
        // calling the filter directly with an empty string.
        addressInput.setThreshold(3);

        clearButton = (Button) findViewById(R.id.button_clear);
        clearButton.setVisibility(View.INVISIBLE);
        clearButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                addressInput.setText("");
            }
        });

        ImageView ivUserLocation = (ImageView) findViewById(R.id.iv_user_location);
        ivUserLocation.setOnClickListener(this);

        if (map == null) {
            SupportMapFragment mapFragment = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map));
            // getMap is deprecated and returns null when the map is not ready or Play Services is
            // unavailable, hence the SuppressWarnings and the null branch.
            map = mapFragment.getMap();
            if (map != null) {

                map.getUiSettings().setAllGesturesEnabled(true);

                // Each tap moves the single marker to the tapped point and logs an analytics
                // event.
                map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
                    @Override
                    public void onMapClick(LatLng latLng) {
                        AppEventManager.getInstance().createEvent(R.string.analytics_event_tapped_to_new_location, getApplicationContext());
                        putMarker(latLng);
                    }
                });

                // Keeps cameraPosition current so searches are centred on what the user is looking
                // at.
                map.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
                    @Override
                    public void onCameraChange(CameraPosition cameraPosition) {
                        updateCameraPosition(cameraPosition);
                    }
                });

                // An explicit location from the caller takes precedence over the device location.
                if (customLocation != null) {
                    putMarker(new LatLng(customLocation.getLat(), customLocation.getLng()));
                } else {
                    setUpMap();
                }

            } else {
                // With no map, a dialog from Play Services is shown to explain the failure;
                // exceptions from showing it are only logged.
                int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
                if (status != ConnectionResult.SUCCESS) {
                    try {
                        GooglePlayServicesUtil.getErrorDialog(status, this, RQS_GooglePlayServices).show();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        // Skipped in display-only mode without setting the flag, so the dialog still appears the
        // first time the screen is opened for editing.
        if (!sp.getBoolean(PREFERENCE_SHOW_EXPLAIN_DIALOG, false) && !disableControls) {
            SetMeetupPlaceDialog dialog = new SetMeetupPlaceDialog();
            dialog.show(getSupportFragmentManager(), SetMeetupPlaceDialog.class.getName());
            // commit writes synchronously, so the flag is stored before the activity can be torn
            // down.
            sp.edit().putBoolean(PREFERENCE_SHOW_EXPLAIN_DIALOG, true).commit();
        }

        // This runs after the map setup above, so it removes the tap listener that was installed
        // there.
        if (disableControls) {
            addressInput.setVisibility(View.GONE);
            ivUserLocation.setVisibility(View.GONE);
            doneButton.setVisibility(View.GONE);
            if (map != null) {
                map.setOnMapClickListener(null);
            }
        }
        // Registered even in display-only mode; drags are then limited only by
        // BUNDLE_KEY_DISABLE_DRAGGING.
        if (map != null) {
            map.setOnMarkerDragListener(this);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        GoogleAnalytics.getInstance(this).reportActivityStart(this);
        AppEventManager.getInstance().sendScreenEvent(this, R.string.screen_map);
    }

    @Override
    public void onStop() {
        super.onStop();
        GoogleAnalytics.getInstance(this).reportActivityStop(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean retValue;

        switch (item.getItemId()) {

            case android.R.id.home:
                // The toolbar up arrow behaves like the back button, which finishes without
                // setting a result.
                super.onBackPressed();
                retValue = true;
                break;

            default:
                retValue = false;
                break;
        }

        return retValue;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (hasFocus) {
            // With an empty field, filtering "" makes autocomplete return addresses, so focusing
            // shows the last chosen address as a suggestion.
            if (addressInput.getText().toString().length() == 0) {
                autoCompleteAdapter.getFilter().filter("");
                addressInput.showDropDown();
            }
        } else {
            addressInput.dismissDropDown();
        }

    }

    /**
     * Puts the marker at the user's current location, if the map and that location are available.
     */
    private void setUpMap() {
        if (map != null) {
            // Does nothing when no current location is known, leaving the marker where it was.
            if (LocationProvider.getInstance(this).getCurrentLocation() != null) {
                putMarker(new LatLng(LocationProvider.getInstance(this).getCurrentLocation().getLatitude(), LocationProvider.getInstance(this)
                        .getCurrentLocation().getLongitude()));
            }
        }
    }

    private void putMarker(LatLng coords) {

        if (map != null) {

            // Zoom 15 with zero bearing and tilt gives a flat, north-up street-level view centred
            // on the new point.
            CameraPosition cameraPosition = new CameraPosition.Builder().target(coords).zoom(15).bearing(0).tilt(0).build();

            CameraUpdate cameraUpdate = CameraUpdateFactory.newCameraPosition(cameraPosition);
            map.animateCamera(cameraUpdate);

            // Clearing the map removes the previous marker, so at most one marker exists and the
            // marker field always refers to it.
            map.clear();

            // The anchor (0.5, 1) puts the bottom centre of the pin image on the coordinate.
            marker = map.addMarker(new MarkerOptions().position(coords).icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_map_pin))
                    .draggable(true).anchor(0.5F, 1F));
            if (disableDraggingMarker) {
                marker.setDraggable(false);
            }
        }
    }

    // Saves the marker position, or moves the marker to the user's location
    @Override
    public void onClick(View v) {

        // The user-location button shares this listener, so the view id decides the action.
        if (v.getId() == R.id.btnSaveCoordinates) {

            if (!blocked) {
                // blocked stays set while a save is in progress, so further presses are ignored.
                // A failed address lookup clears it.
                blocked = true;

                // Without a marker there is nothing to save, so the screen closes with
                // RESULT_CANCELED.
                if (marker != null) {
                    double lat = marker.getPosition().latitude;
                    double lng = marker.getPosition().longitude;

                    Location l = new Location();
                    l.setLng(lng);
                    l.setLat(lat);
                    intent.putExtra(BUNDLE_KEY_LOCATION, l);

                    // The activity finishes later, inside the lookup callback, not here.
                    callGetAddress(l);
                    AppEventManager.getInstance().createEvent(R.string.analytics_event_changed_item_location, getApplicationContext());
                } else {
                    setResult(RESULT_CANCELED);
                    finish();
                }
            }

        } else if (v.getId() == R.id.iv_user_location) {
            setUpMap();
        }
    }

    private void callGetAddress(Location location) {
        // Shown while the address lookup runs.
        pb.setVisibility(View.VISIBLE);

        com.obvafen.client.tool.Utils.getAddressAsync(location, this, new com.obvafen.client.tool.Callback<Address>() {
            @Override
            public void onResult(Address result) {
                // On failure blocked is cleared so the user can press done again; the location
                // extra already in intent is overwritten on the next press.
                if(result == null) {
                    blocked = false;
                    Toast.makeText(MapActivity.this, R.string.map_cannot_find_address, Toast.LENGTH_SHORT).show();
                } else {
                    intent.putExtra(BUNDLE_KEY_ADDRESS, result);
                    setResult(RESULT_OK, intent);
                    finish();
                }
            }
        });
    }

    /**
     * Tries providers in enum order and keeps the first one that completes without an exception.
     * If every provider throws, the result is null. The filter stores the result in the addresses
     * field on the UI thread, so it always matches the latest suggestions.
     */
    private List<Address> autocomplete(String input) {
        List<Address> resultList = null;

        // Order matters: a provider that completes without throwing ends the loop, even if it
        // returns an empty list.
        Constants.LOCATION_SEARCH_PROVIDER[] providers = Constants.LOCATION_SEARCH_PROVIDER.values();

        for (Constants.LOCATION_SEARCH_PROVIDER locationProvider : providers) {
            try {
                // Empty input does no network work and returns the cached addresses; this is the
                // path used by onFocusChange.
                if (input.isEmpty()) {
                    resultList = addresses;
                } else {
                    String searchResponse = getSearchResults(input, locationProvider);
                    resultList = addressesFromJsonString(searchResponse, locationProvider);
                }
                break;
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        return resultList;
    }

    private String getSearchResults(String searchString, Constants.LOCATION_SEARCH_PROVIDER searchProvider) throws IOException {

        HttpURLConnection conn = null;
        StringBuilder jsonResults = new StringBuilder();
        StringBuilder sb = null;

        try {
            // Each case builds a full query URL; the user's text is URL-encoded as UTF-8, so
            // spaces and non-ASCII letters survive.
            switch (searchProvider) {

                case FOURSQUARE_API:
                    sb = new StringBuilder("https://api.foursquare.com/v2/venues/search");
                    sb.append("?client_id=YOUR_FOURSQUARE_CLIENT_ID");
                    sb.append("&client_secret=YOUR_FOURSQUARE_CLIENT_SECRET");
                    sb.append("&v=20150929");
                    sb.append("&limit=10");
                    sb.append("&intent=").append("checkin");
                    // Locale.US forces a dot as the decimal separator, e.g. target 48.137154,
                    // 11.575382 becomes "48.13715,11.57538".
                    sb.append("&ll=").append(new Formatter(Locale.US).format("%.5f,%.5f", cameraPosition.target.latitude, cameraPosition.target.longitude));
                    // The venue search is limited to ten results within this radius of the camera
                    // target.
                    sb.append("&radius=100000");
                    sb.append("&query=").append(URLEncoder.encode(searchString, "utf8"));
                    break;

                case GOOGLE_GEOCODER_API:
                    sb = new StringBuilder("https://maps.googleapis.com/maps/api/geocode/json");
                    sb.append("?address=").append(URLEncoder.encode(searchString, "utf8"));
                    sb.append("&sensor=true");
                    sb.append("&language=").append(com.obvafen.client.tool.Utils.getDefaultLanguage());
                    // The region hint is added only when the location provider has address
                    // information, using its lowercased country code.
                    if (LocationProvider.getInstance(this).getAddressInformation() != null) {
                        sb.append("&region=").append(LocationProvider.getInstance(this).getAddressInformation().getCountryCode().toLowerCase());
                    }
                    // A box 0.3 degrees to each side of the target biases results, e.g. target
                    // 48.1, 11.5 gives "47.80000,11.20000|48.40000,11.80000".
                    sb.append("&bounds=").append(new Formatter(Locale.US).format("%.5f,%.5f|%.5f,%.5f", cameraPosition.target.latitude - 0.3, cameraPosition.target
                            .longitude - 0.3, cameraPosition.target.latitude + 0.3, cameraPosition.target.longitude + 0.3));

                    break;
            }
            URL url = new URL(sb.toString());
            conn = (HttpURLConnection) url.openConnection();
            InputStreamReader in = new InputStreamReader(conn.getInputStream());

            // Load the results into a StringBuilder
            int read;
            char[] buff = new char[1024];
            while ((read = in.read(buff)) != -1) {
                jsonResults.append(buff, 0, read);
            }
            // A status other than 200 turns into an IOException, which autocomplete catches before
            // moving on to the next provider.
            int responseCode = conn.getResponseCode();

            if (responseCode != HttpURLConnection.HTTP_OK) {
                throw new IOException("Response code was " + responseCode);
            }
        } finally {
            // Disconnects on success and on failure alike, so the connection is released even when
            // reading throws.
            if (conn != null) {
                conn.disconnect();
            }
        }

        return jsonResults.toString();
    }

    private List<Address> addressesFromJsonString(String jsonResults, Constants.LOCATION_SEARCH_PROVIDER searchProvider) throws JSONException {

        List<Address> resultList = null;

        // A missing key or a malformed body throws JSONException, which autocomplete treats as a
        // failed provider.
        JSONObject jsonObj = new JSONObject(jsonResults.toString());
        JSONArray result;
        JSONObject tmp;
        Address address;
        switch (searchProvider) {

            case FOURSQUARE_API:
                // Venue search results live under response.venues, each with a name and a location
                // object.
                result = jsonObj.getJSONObject("response").getJSONArray("venues");
                resultList = new ArrayList<Address>(result.length());
                for (int i = 0; i < result.length(); i++) {
                    address = new Address(Locale.getDefault());
                    tmp = result.getJSONObject(i);
                    address.setLocality(tmp.getString("name"));
                    // Android's JSONObject.getString coerces numeric values to strings, so
                    // parseDouble works whether lat is sent as a number or as text.
                    address.setLatitude(Double.parseDouble(tmp.getJSONObject("location").getString("lat")));
                    address.setLongitude(Double.parseDouble(tmp.getJSONObject("location").getString("lng")));
                    resultList.add(address);
                }
                break;
            case GOOGLE_GEOCODER_API:
                // Geocoder results are a top-level results array; the coordinates sit under
                // geometry.location.
                result = jsonObj.getJSONArray("results");
                resultList = new ArrayList<Address>(result.length());
                for (int i = 0; i < result.length(); i++) {
                    address = new Address(Locale.getDefault());
                    tmp = result.getJSONObject(i);
                    address.setLocality(tmp.getString("formatted_address"));
                    address.setLatitude(Double.parseDouble(tmp.getJSONObject("geometry").getJSONObject("location").getString("lat")));
                    address.setLongitude(Double.parseDouble(tmp.getJSONObject("geometry").getJSONObject("location").getString("lng")));
                    resultList.add(address);
                }
                break;
        }
        return resultList;
    }

    @Override
    public void onMarkerDragStart(Marker marker) {

    }

    @Override
    public void onMarkerDrag(Marker marker) {

    }

    @Override
    public void onMarkerDragEnd(Marker marker) {
        // Recreates the marker at the drop point through putMarker, which also recentres the
        // camera on it.
        putMarker(marker.getPosition());
    }

    private class CachedAutoCompleteTextView extends AutoCompleteTextView {
        public CachedAutoCompleteTextView(Context context) {
            super(context);
        }
    }

    private void updateCameraPosition(CameraPosition cameraPosition) {
        // Called on every camera change, so the field holds the latest view.
        this.cameraPosition = cameraPosition;
    }

    @Override
    public void afterTextChanged(Editable s) {
        // The clear button is visible only while there is text to clear.
        if (s.toString().length() > 0) {
            clearButton.setVisibility(View.VISIBLE);
        } else {
            clearButton.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // The clear button's setText("") also passes through here and can trigger the event once.
        if (!textEventFired) {
            AppEventManager.getInstance().createEvent(R.string.analytics_event_entered_text_for_address, getApplicationContext());
            textEventFired = true;
        }
    }

}
