/*
 * Flattens a list of compound stats into one ListView sequence. Each compound entry's display name
 * becomes a String header, followed by its inner stats as regular rows. The row type comes from
 * the item's runtime class, StatsEntry for regular rows and String for headers, so
 * getItemViewType, getView and onItemClick all depend on that flattened list. A click on a regular
 * row looks up the compound entry that holds it and passes both to the listener.
 */
package com.obvafen.client.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.obvafen.client.R;
import com.obvafen.client.model.stats.CompoundStatsEntry;
import com.obvafen.client.model.stats.NumberStatsEntry;
import com.obvafen.client.model.stats.StatsEntry;

import java.util.ArrayList;
import java.util.List;

public class DiscoverItemSearchAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {

  private static final int TYPE_REGULAR = 0;
  private static final int TYPE_HEADER = 1;

  /**
   * Mixed list of header Strings and StatsEntry rows. Example: stats [A with inner x, y; B with
   * inner z] gives [A's name, x, y, B's name, z].
   */
  private List<Object> allItemsList;
  private List<CompoundStatsEntry> stats;
  private LayoutInflater inflater;
  private Context context;
  private OnStatsClickListener listener;

  public DiscoverItemSearchAdapter(Context context, List<CompoundStatsEntry> nonNullStats, OnStatsClickListener listener) {
    this.inflater = LayoutInflater.from(context);
    allItemsList = new ArrayList<>();
    this.context = context;
    for (CompoundStatsEntry entry : nonNullStats) {
      // Headers are told apart from rows only by being a String, which is why the name is added as
      // a String object.
      allItemsList.add( new String(entry.getDisplayName()));
      if (entry.getInnerStats() != null) {
        allItemsList.addAll(entry.getInnerStats());
      } else {
        // A null inner list still leaves the header, with no rows under it; the case is reported
        // to Crashlytics instead of failing.
        Crashlytics.logException(new AssertionError("InnerStates are null at: " + entry.getName()));
      }
    }
    // Kept so a clicked entry can be traced back to its parent.
    this.stats = nonNullStats;
    this.listener = listener;
  }

  @Override public int getCount() {
    return allItemsList.size();
  }

  @Override public int getViewTypeCount() {
    // Must equal the number of TYPE constants, so the ListView only hands back a recycled view
    // built from the same layout.
    return 2;
  }

  /**
   * Returns the first compound entry whose inner list contains the entry by equals. If an entry
   * sits in two lists the earlier one wins, and an entry in none throws.
   */
  public CompoundStatsEntry getCompoundStats(StatsEntry entry) {
    for (CompoundStatsEntry stats : stats) {
      if (stats.getInnerStats() != null && stats.getInnerStats().contains(entry)) {
        return stats;
      }
    }
    throw new AssertionError("Error. Undefined stats entry");
  }

  @Override public int getItemViewType(int position) {
    Object item = getItem(position);
    if (item instanceof StatsEntry) return TYPE_REGULAR;
    else if (item instanceof String) return TYPE_HEADER;
    else throw new AssertionError("Error. Undefined itemType");
  }

  @Override public Object getItem(int i) {
    return allItemsList.get(i);
  }

  @Override public long getItemId(int i) {
    return i;
  }

  @Override public View getView(int position, View convertView, ViewGroup parent) {
    final int type = getItemViewType(position);
    Object item = getItem(position);
    switch (type) {
      case TYPE_REGULAR:
        if (convertView == null) {
          // A recycled view of this type already has the regular layout, so it is only inflated
          // when none is given.
          convertView = inflater.inflate(R.layout.layout_search_discover_list_item, null);
        }
        StatsEntry currentStats = (StatsEntry) item;
        TextView titleLabel = (TextView) convertView.findViewById(R.id.search_stats_name_label);
        titleLabel.setText(currentStats.getDisplayName());
        final View accessory = convertView.findViewById(R.id.right_arrow);
        final TextView itemsCountLabel =
            (TextView) convertView.findViewById(R.id.items_count_label);
        // Both views are set on every branch because a recycled row keeps its earlier visibility.
        // A compound entry shows the arrow, other entries hide both, and the block below then
        // shows the count for a NumberStatsEntry.
        if (currentStats instanceof CompoundStatsEntry) {
          itemsCountLabel.setVisibility(View.GONE);
          accessory.setVisibility(View.VISIBLE);
        } else {
          itemsCountLabel.setVisibility(View.GONE);
          accessory.setVisibility(View.GONE);
        }
        if (currentStats instanceof NumberStatsEntry) {
          itemsCountLabel.setVisibility(View.VISIBLE);
          itemsCountLabel.setText(context.getString(R.string.new_search_items_count_string,((NumberStatsEntry) currentStats).getNumber()));
        }
        break;
      case TYPE_HEADER:
        if (convertView == null) {
          convertView = inflater.inflate(R.layout.layout_search_discover_header_list_item, null);
        }
        TextView textLabel = (TextView) convertView.findViewById(R.id.header_text_label);
        // The no-argument toUpperCase uses the default locale.
        textLabel.setText(((String) item).toUpperCase());
        break;
    }
    return convertView;
  }

  @Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    Object item = getItem(position);
    // Header taps fall through with no callback.
    if (item instanceof StatsEntry) {
      listener.onStatsClicked(getCompoundStats((StatsEntry) item),(StatsEntry)item);
    }
  }

  public interface OnStatsClickListener {
    public void onStatsClicked(CompoundStatsEntry parent, StatsEntry entry);
  }
}
