/*
 * Lets the user pick a location from a searchable list, starting with countries loaded from the
 * web service. Typing in the search field filters the list by case-insensitive substring match.
 * Picking a country starts RegionSelectActivity under request code 13002, and a successful result
 * from that step is handed back unchanged to this screen's caller. Subclasses reuse the layout,
 * filter and flow by overriding the hint, loadData, convertFrom and onItemClick.
 */
package com.obvafen.client.activity.login;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ListView;
import android.widget.TextView;

import com.obvafen.client.R;
import com.obvafen.client.activity.AbstractLoadingActivity;
import com.obvafen.client.model.v2.Country;
import com.obvafen.client.remoting.ActivityDataRequestCallback;
import com.obvafen.client.tool.event.AppEventManager;
import com.zenvavo.common.util.Utils;

import java.util.ArrayList;
import java.util.List;

public class CountrySelectActivity extends AbstractLoadingActivity implements TextWatcher,
  AdapterView.OnItemClickListener, View.OnClickListener, View.OnTouchListener
{
  public static final String BUNDLE_KEY_COUNTRY = "country";
  public static final String BUNDLE_KEY_REGION = "region";
  public static final String BUNDLE_KEY_CITY = "city";

  /**
   * Request code under which a caller can start this screen. 13002 is used internally for the
   * region step.
   */
  public static final int ACTION_SELECT_COUNTRY = 13001;
  protected ListView list;
  private EditText searchInput;

  @Override
  public void onStart()
  {
    super.onStart();
    AppEventManager.getInstance().sendScreenEvent(this, R.string.screen_country_select);
  }

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_country_select);

    overridePendingTransition(R.anim.go_next_in, R.anim.go_next_out);
    // Any touch on the root view hides the keyboard; onTouch does not consume the event.
    findViewById(R.id.root).setOnTouchListener(this);
    list = (ListView) findViewById(R.id.list);
    list.setOnItemClickListener(this);
    findViewById(R.id.back_button).setOnClickListener(this);
    findViewById(R.id.search_button).setOnClickListener(this);
    searchInput = (EditText) findViewById(R.id.text_input);
    // A subclass can return 0 or less to keep the hint from the layout.
    if (getTextInpurHintResource() > 0)
    {
      searchInput.setHint(getTextInpurHintResource());
    }
    searchInput.addTextChangedListener(this);
    // loadData runs last, so the list and the search field already exist when its callback calls
    // setData.
    loadData();
  }

  protected int getTextInpurHintResource()
  {
    return R.string.country_select_activity_hint;
  }

  protected void loadData()
  {
    setLoading(true);

    getWebService().getCountries(new ActivityDataRequestCallback<List<Country>>(this, this)
    {

      @Override
      public void onRetryClicked()
      {
        loadData();
      }

      @Override
      public void onHandledWebServiceResult(List<Country> result)
      {
        setData(result);
      }
    });
  }

  /**
   * A resource id of 0 is ignored and the current hint is kept.
   */
  protected void setTextInputHintRes(int res)
  {
    if (res != 0)
    {
      ((EditText) findViewById(R.id.text_input)).setHint(res);
    }
  }

  /**
   * Maps a Country to an item whose value is the country code and whose name is the displayed
   * country name.
   */
  protected WrappedSelectableItem convertFrom(final Object object)
  {
    return new WrappedSelectableItem()
    {
      @Override
      public String getValue()
      {
        return ((Country) object).getCode();
      }

      @Override
      public String getName()
      {
        return ((Country) object).getName();
      }
    };
  }

  /**
   * For a null or empty result no adapter is set. The list then stays empty and onTextChanged has
   * nothing to filter.
   */
  protected void setData(List<?> data)
  {
    setLoading(false);
    showData(true);
    if (data != null && data.size() != 0)
    {
      list.setAdapter(new CountrySelectAdapter(this, getWrappedItemsList(data)));
    }
  }

  private List<WrappedSelectableItem> getWrappedItemsList(List<?> data)
  {
    List<WrappedSelectableItem> result = new ArrayList<>();
    if (data == null || data.size() == 0)
    {
      return result;
    }
    else
    {
      for (Object object : data)
      {
        result.add(convertFrom(object));
      }
    }
    return result;
  }

  // implements TextWatcher

  @Override
  public void afterTextChanged(Editable s)
  {
  }

  @Override
  public void beforeTextChanged(CharSequence s, int start, int count, int after)
  {
  }

  @Override
  public void onTextChanged(CharSequence s, int start, int before, int count)
  {
    // Every keystroke re-runs the filter on the full list, not on the previous filtered result.
    if (list != null && list.getAdapter() != null)
    {
      ((CountrySelectAdapter) list.getAdapter()).getFilter()
        .filter(s.toString());
    }
  }

  // implements OnItemClickListener

  @Override
  public void onItemClick(AdapterView<?> parentView, View view, int position, long id)
  {
    if (parentView != null && parentView.getAdapter() != null)
    {
      // Only the country code is passed on; the region screen continues the chain.
      Intent intent = new Intent(this, RegionSelectActivity.class);
      intent.putExtra(BUNDLE_KEY_COUNTRY,
                      ((CountrySelectAdapter) parentView.getAdapter()).getItem(position)
                        .getValue());
      startActivityForResult(intent, 13002);
    }
  }

  @Override
  public void onClick(View v)
  {
    // The search button focuses the field and opens the keyboard. The only other registered click
    // source is the back button, which closes the screen.
    if (v.getId() == R.id.search_button)
    {
      searchInput.requestFocus();
      Utils.showKeyboard(searchInput);
    }
    else
    {
      finish();
    }
  }

  /**
   * Keeps two copies of the items: originalData, which the filter always searches, and
   * filteredData, which getCount, getItem and getView read. Positions seen by click handlers are
   * therefore positions in the filtered list.
   */
  protected class CountrySelectAdapter extends ArrayAdapter<WrappedSelectableItem> implements
    Filterable
  {
    private List<WrappedSelectableItem> filteredData;
    private List<WrappedSelectableItem> originalData;

    public CountrySelectAdapter(Context parentActivity, List<WrappedSelectableItem> countries)
    {
      super(parentActivity, 0, countries);
      // Both lists are copies, so filtering never changes the list passed in.
      filteredData = new ArrayList<>(countries);
      originalData = new ArrayList<>(countries);
    }

    @Override
    public int getCount()
    {
      return filteredData.size();
    }

    @Override
    public WrappedSelectableItem getItem(int position)
    {
      return filteredData.get(position);
    }

    @Override
    public long getItemId(int position)
    {
      return position;
    }

    @Override
    public ItemFilter getFilter()
    {
      return mFilter;
    }

    /**
     * Created once per adapter, so every getFilter call returns the same filter.
     */
    private ItemFilter mFilter = new ItemFilter();

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
      if (convertView == null)
      {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        convertView = inflater.inflate(R.layout.item_country_select_list, parent, false);
      }
      TextView text = (TextView) convertView.findViewById(R.id.text);
      text.setText(getItem(position).getName());
      return convertView;
    }

    /**
     * Returns the index in the unfiltered list, or -1 if the item is not in it.
     */
    public int getItemRealPosition(Object item)
    {
      return originalData.indexOf(item);
    }

    private class ItemFilter extends Filter
    {
      @Override
      protected FilterResults performFiltering(CharSequence constraint)
      {
        // The match is a lowercase substring test. For example, "AN" keeps names such as "France"
        // or "Japan", and an empty text keeps every item.
        String filterString = constraint.toString()
          .toLowerCase();

        FilterResults results = new FilterResults();
        final List<WrappedSelectableItem> resultList = new ArrayList<>();

        for (int i = 0; i < originalData.size(); i++)
        {
          final String filterableString = originalData.get(i)
            .getName();
          if (TextUtils.isEmpty(filterString)
            || filterableString.toLowerCase()
              .contains(filterString))
          {
            resultList.add(originalData.get(i));
          }
        }
        results.values = resultList;
        results.count = resultList.size();

        return results;
      }

      @Override
      protected void publishResults(CharSequence constraint, FilterResults results)
      {

        // The new list replaces the one read by getCount and getItem, and the list view redraws
        // from it.
        filteredData = (ArrayList<WrappedSelectableItem>) results.values;
        notifyDataSetChanged();
      }
    }
  }

  /**
   * Gives the list a common shape for countries and strings: getName is shown and filtered on, and
   * getValue is what gets returned.
   */
  public interface WrappedSelectableItem
  {
    String getValue();

    String getName();
  }

  @Override
  public void finish()
  {
    super.finish();
    // Plays the backward transition, the mirror of the forward one set in onCreate. Subclasses get
    // it too.
    overridePendingTransition(R.anim.go_prev_in, R.anim.go_prev_out);
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent intent)
  {
    super.onActivityResult(requestCode, resultCode, intent);
    // Only a successful region step, request 13002, ends this screen. The country, region and city
    // extras in its intent are passed back unchanged.
    if (requestCode == 13002 && resultCode == RESULT_OK)
    {
      Log.e("info", "all variables selected: country = [" + intent.getStringExtra(BUNDLE_KEY_COUNTRY)
        + "], region = [" + intent.getStringExtra(BUNDLE_KEY_REGION) + "], city = ["
        + intent.getStringExtra(BUNDLE_KEY_CITY) + "]");
      setResult(RESULT_OK, intent);
      finish();
    }
  }

  @Override
  @SuppressLint("ClickableViewAccessibility")
  public boolean onTouch(View view, MotionEvent motionEvent)
  {
    Utils.hideKeyboard(this);
    // Returning false leaves the touch unconsumed, so views below still receive it.
    return false;
  }
}
