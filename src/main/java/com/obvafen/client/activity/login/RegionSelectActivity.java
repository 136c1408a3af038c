/*
 * Shows the regions or cities of the country named in the start intent, using the list screen
 * inherited from CountrySelectActivity. The loaded region list gets the capital label and the
 * secondary cities put in front, and firstRegion marks where the real regions begin. Picking a
 * city, including the capital or a secondary city, returns it at once. Picking a region opens
 * CitySelectActivity with request 13003, and that screen's result is passed straight back to the
 * caller.
 */
package com.obvafen.client.activity.login;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;

import com.obvafen.client.R;
import com.obvafen.client.model.v2.CountryRegionsCities;
import com.obvafen.client.remoting.ActivityDataRequestCallback;
import com.obvafen.client.tool.event.AppEventManager;

public class RegionSelectActivity extends CountrySelectActivity {
    public static final String BUNDLE_KEY_COUNTRY = "country";
    public static final int ACTION_SELECT_REGION = 13002;
    private String selectedCountry;
    private int firstRegion;
    private CountryRegionsCities regionCitiesWrapper;

    @Override
    public void onStart() {
        super.onStart();

        AppEventManager.getInstance().sendScreenEvent(this, R.string.screen_region_select);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The country is read before super.onCreate, so it is already set for any call the base
        // onCreate makes.
        if (getIntent() != null) {
            selectedCountry = getIntent().getStringExtra(BUNDLE_KEY_COUNTRY);
        }

        super.onCreate(savedInstanceState);
    }

    @Override
    protected int getTextInpurHintResource() {
        // No hint until data arrives; loadData then sets a city or region hint.
        return 0;
    }

    @Override
    protected void loadData() {
        // Without a country there is nothing to load, so the screen closes.
        if (TextUtils.isEmpty(selectedCountry)) {
            finish();
        } else {
            setLoading(true);
            getWebService().getRegionsCities(selectedCountry, new ActivityDataRequestCallback<CountryRegionsCities>(this, this) {
                @Override
                public void onRetryClicked() {
                    loadData();
                }

                @Override
                public void onHandledWebServiceResult(CountryRegionsCities result) {
                    if (result != null && !result.isEmpty()) {
                        regionCitiesWrapper = result;
                        // Reset on every result, so a retry does not start from an old offset.
                        firstRegion = 0;

                        // The capital label is added only when there are regions to put it in
                        // front of; it always takes index 0.
                        if (regionCitiesWrapper.hasCapital() && regionCitiesWrapper.hasRegions()) {
                            regionCitiesWrapper.getRegions().add(firstRegion, String.format(getString(R.string.region_select_capital_format), regionCitiesWrapper.getCapital()));
                            firstRegion++;
                        }

                        if (regionCitiesWrapper.hasSecondaryCities()) {
                            // Each secondary city is inserted at the same index, so they end up in
                            // reverse order, and firstRegion grows by the number of secondary cities.
                            // With a capital and one secondary city, the list starts with the
                            // capital label, then that city, then the regions, and firstRegion is
                            // 2.
                            for (int j = 0; j < regionCitiesWrapper.getSecondaryCities().size(); j++) {
                                regionCitiesWrapper.getRegions().add(firstRegion, regionCitiesWrapper.getSecondaryCities().get(j));
                            }
                            firstRegion += regionCitiesWrapper.getSecondaryCities().size();
                        }

                        // When the country has cities, the city list is shown and the expanded
                        // region list is not used.
                        setTextInputHintRes(result.hasCities() ? R.string.city_select_activity_hint : R.string.region_select_activity_hint);
                        setData(result.hasCities() ? result.getCities() : result.getRegions());
                    }
                }
            });
        }
    }

    @Override
    protected WrappedSelectableItem convertFrom(final Object object) {
        // The same string serves as both the shown name and the returned value.
        return new WrappedSelectableItem() {
            @Override
            public String getValue() {
                return (String) object;
            }

            @Override
            public String getName() {
                return (String) object;
            }
        };
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (parent != null && parent.getAdapter() != null && regionCitiesWrapper != null) {
            Intent i = new Intent(this, CitySelectActivity.class);
            i.putExtra(BUNDLE_KEY_COUNTRY, selectedCountry);

            // The real position in the unfiltered list is compared with firstRegion. With a
            // capital and two secondary cities, firstRegion is 3: positions 0 to 2 return a city,
            // and 3 and above open the region's cities.
            if (regionCitiesWrapper.hasCities() || (((CountrySelectAdapter) list.getAdapter()).getItemRealPosition(parent.getAdapter().getItem
                    (position)) < firstRegion)) {
                // is capital city or city
                i.putExtra("city", regionCitiesWrapper.hasCapital() && ((CountrySelectAdapter) list.getAdapter()).getItemRealPosition(parent.getAdapter().getItem
                        (position)) == 0
                        ? regionCitiesWrapper.getCapital() : ((WrappedSelectableItem) parent.getAdapter().getItem(position)).getValue());

                setResult(RESULT_OK, i);
                finish();
            } else { // is region
                i.putExtra("region", ((WrappedSelectableItem) parent.getAdapter().getItem(position)).getValue());

                // The country goes along with the region, so CitySelectActivity can look up that
                // region's cities.
                startActivityForResult(i, 13003);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The city picked on the next screen is passed straight back, so the caller gets it
        // without a second step.
        if (requestCode == 13003 && resultCode == RESULT_OK) {
            setResult(RESULT_OK, data);
            finish();
        }
    }
}
