/*
 * Shows the fixed list of item conditions for the sell flow and keeps the chosen value under
 * "condition" in the host SellItemDetailsActivity's shared Bundle. onResume builds a new adapter
 * seeded from that Bundle. A tap stores the choice at once, logs an analytics event and asks the
 * activity to advance. canGoNext blocks advancing until a value is selected. ConditionAdapter
 * holds the current selection and shows a check mark on the matching row.
 */
package com.obvafen.client.fragment.sell;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.obvafen.client.R;
import com.obvafen.client.activity.sell.SellItemDetailsActivity;
import com.obvafen.client.fragment.common.AbstractFragment;
import com.obvafen.client.model.AppEvent;
import com.obvafen.client.model.Condition;
import com.obvafen.client.tool.event.AppEventManager;

import java.util.List;

public class ConditionFragment extends AbstractFragment implements SellItemDetailsActivity.NextPageListener,
        AdapterView.OnItemClickListener  {

  private ListView listView;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    actionBarTitle = getString(R.string.item_condition_title);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup vg, Bundle savedInstanceState) {
    setHasOptionsMenu(false);

    return inflater.inflate(R.layout.fragment_item_detail_list, vg, false);
  }

  @Override
  public void onViewCreated(View v, Bundle savedInstanceState) {
    super.onViewCreated(v, savedInstanceState);

    setTitle(getString(R.string.item_condition_title));
    ((TextView)v.findViewById(R.id.section_title_view)).setText(R.string.item_condition_section_title);
    listView = (ListView) v.findViewById(R.id.list);
    listView.setOnItemClickListener(this);
  }

  @Override
  public void onResume() {
    super.onResume();

    // The cast assumes the host is SellItemDetailsActivity. Because a new adapter is built on each
    // resume, the check mark follows the stored "condition" value and not whatever an earlier
    // adapter held.
    Bundle data = ((SellItemDetailsActivity) getActivity()).getData();
    listView.setAdapter(new ConditionAdapter(getActivity(), Condition.asList(), data.getString("condition")));
  }

  @Override
  public boolean canGoNext(Bundle data) {
    // When checkIsAlive() is false, this returns false with no toast and without touching
    // getActivity().
    if (!checkIsAlive()) {
      return false;
    }

    // The adapter is still null before the first onResume, so that case falls through to the same
    // toast and returns false.
    if (null != listView && null != listView.getAdapter()) {
      String selectedCondition = ((ConditionAdapter) listView.getAdapter()).getSelectedCondition();
      if (TextUtils.isEmpty(selectedCondition)) {
        Toast.makeText(getActivity(),
                R.string.sell_toast_choose_condidtion, Toast.LENGTH_SHORT)
                .show();
        return false;
      }
      // The value goes into the Bundle the caller passed in, which is not necessarily the one
      // returned by getData().
      data.putString("condition", selectedCondition);
      return true;
    }

    Toast.makeText(getActivity(),
            R.string.sell_toast_choose_condidtion, Toast.LENGTH_SHORT)
            .show();

    return false;
  }

  @Override
  public boolean shouldOverrideBackButton(){
    return false;
  }

  @Override
  public void onItemClick(AdapterView<?> parent, View view, int i, long l) {
    // setSelected calls notifyDataSetChanged, so the check mark moves to the tapped row before
    // navigation starts.
    ConditionAdapter adapter = (ConditionAdapter) parent.getAdapter();
    adapter.setSelected(adapter.getItem(i));
    ((SellItemDetailsActivity) getActivity()).getData().putString("condition", adapter.getSelectedCondition());
    AppEventManager.getInstance().createEvent(AppEvent.createEvent(
            R.string.analytics_event_selected_listing_condition, getActivity()));
    goNext();
  }

  /**
   * Navigation is skipped when checkIsAlive() is false.
   */
  private void goNext() {
    if (checkIsAlive()) {
      ((SellItemDetailsActivity) getActivity()).goNext();
    }
  }

  /**
   * Passes 0 as the layout resource because getView inflates its own row layout. selectedCondition
   * stays null until a value is stored or tapped.
   */
  private class ConditionAdapter extends ArrayAdapter<String> {

    private String selectedCondition;

    public ConditionAdapter(Context context, List<String> conditionList, String selectedCondition) {
      super(context, 0, conditionList);
      this.selectedCondition = selectedCondition;
    }

    public void setSelected(String condition) {
      selectedCondition = condition;
      notifyDataSetChanged();
    }

    public String getSelectedCondition() {
      return selectedCondition;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      View view = convertView;
      if (view == null) {
        view = LayoutInflater.from(getContext()).inflate(R.layout.item_condition_list, parent, false);
      }
      ((TextView) view.findViewById(R.id.title)).setText(getConditionTitle(getItem(position)));
      ((TextView) view.findViewById(R.id.subtitle)).setText(getConditionSubtitle(getItem(position)));
      // Only the row whose value equals the selection shows the checkbox. Every other row sets it
      // to GONE, which also clears the mark on recycled rows that showed it before.
      view.findViewById(R.id.checkbox).setVisibility(
              !TextUtils.isEmpty(selectedCondition) && selectedCondition.equals(getItem(position)) ? View.VISIBLE : View.GONE);

      return view;
    }


    /**
     * "withtags", "new" and "asnew" each map to their own title. Any other value, including an
     * unknown one, gets the used title. A null item would throw on equals.
     */
    private String getConditionTitle(String condition) {
      return condition.equals("withtags") ?
              getResources().getString(R.string.item_condition_new_tags_title) :
              condition.equals("new") ?
                      getResources().getString(R.string.item_condition_new_title) :
                      condition.equals("asnew") ?
                              getResources().getString(R.string.item_condition_as_new_title) :
                              getResources().getString(R.string.item_condition_used_title);
    }

    /**
     * Uses the same key mapping as getConditionTitle, but returns the description strings.
     * Unrecognised keys fall back to the used description.
     */
    private String getConditionSubtitle(String condition) {
      return condition.equals("withtags") ?
              getResources().getString(R.string.item_condition_new_tags_description) :
              condition.equals("new") ?
                      getResources().getString(R.string.item_condition_new_description) :
                      condition.equals("asnew") ?
                              getResources().getString(R.string.item_condition_as_new_description) :
                              getResources().getString(R.string.item_condition_used_description);
    }
  }
}
