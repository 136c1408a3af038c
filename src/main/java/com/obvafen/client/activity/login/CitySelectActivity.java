/*
 * Third step of the location picker, reusing CountrySelectActivity's searchable list. It reads a
 * country and region from its intent, loads that region's city names, and shows each name as both
 * its label and its value. When the user picks a city, it returns the city, region and country to
 * its caller and closes.
 */
package com.obvafen.client.activity.login;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;

import com.obvafen.client.R;
import com.obvafen.client.remoting.ActivityDataRequestCallback;
import com.obvafen.client.tool.event.AppEventManager;

import java.util.List;

public class CitySelectActivity extends CountrySelectActivity
{
  public static final String BUNDLE_KEY_COUNTRY = "country";
  public static final String BUNDLE_KEY_REGION = "region";

  /**
   * Request code under which a caller can start this screen.
   */
  public static final int ACTION_SELECT_CITY = 13003;
  private String selectedRegion;
  private String selectedCountry;

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    // The extras must be read before super.onCreate, because the parent's onCreate ends by calling
    // loadData, which needs both values.
    if (getIntent() != null)
    {
      selectedCountry = getIntent().getStringExtra(BUNDLE_KEY_COUNTRY);
      selectedRegion = getIntent().getStringExtra(BUNDLE_KEY_REGION);
    }
    super.onCreate(savedInstanceState);
  }

  @Override
  public void onStart()
  {
    super.onStart();
    AppEventManager.getInstance().sendScreenEvent(this, R.string.screen_city_select);
  }

  @Override
  protected int getTextInpurHintResource()
  {
    return R.string.city_select_activity_hint;
  }

  @Override
  protected void loadData()
  {
    // Without both a country and a region no city list can be requested, so the screen closes
    // immediately and returns no result.
    if (TextUtils.isEmpty(selectedCountry) || TextUtils.isEmpty(selectedRegion))
    {
      // if one of the field is not set we cannot get the list of cities, therefore we must go back
      finish();
    }
    else if (!TextUtils.isEmpty(selectedCountry) && !TextUtils.isEmpty(selectedRegion))
    {
      setLoading(true);
      // The retry action of the error handling simply repeats the same request.
      getWebService().getCities(selectedCountry, selectedRegion, new ActivityDataRequestCallback<List<String>>(this, this)
      {

        @Override
        public void onRetryClicked()
        {
          loadData();
        }

        @Override
        public void onHandledWebServiceResult(List<String> result)
        {
          setData(result);
        }
      });
    }
  }

  @Override
  protected CountrySelectActivity.WrappedSelectableItem convertFrom(final Object object)
  {
    // Cities arrive as plain strings, so the value and the displayed name are the same string.
    return new WrappedSelectableItem()
    {
      @Override
      public String getValue()
      {
        return (String) object;
      }

      @Override
      public String getName()
      {
        return (String) object;
      }
    };
  }

  @Override
  public void onItemClick(AdapterView<?> parentView, View view, int position, long id)
  {
    if (parentView != null && parentView.getAdapter() != null)
    {
      Intent intent = new Intent();
      // The position comes from the adapter, so after filtering it still points into the filtered
      // list.
      intent.putExtra(BUNDLE_KEY_CITY,
                      ((CountrySelectActivity.WrappedSelectableItem) parentView.getAdapter()
                        .getItem(position)).getValue());
      intent.putExtra(BUNDLE_KEY_REGION, selectedRegion);
      intent.putExtra(BUNDLE_KEY_COUNTRY, selectedCountry);
      setResult(RESULT_OK, intent);
      finish();
    }
  }
}
