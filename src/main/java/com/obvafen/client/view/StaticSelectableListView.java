/*
 * Builds a vertical list of sections inside one LinearLayout: each addItems call inflates a header
 * row followed by one row per item, and keeps a copy of that item list under the header in an
 * insertion-ordered map. Item rows are tagged with their integer key, and header help icons with
 * the header object. onClick tells the two apart by view id and tag type and reports the matching
 * key to the listener. getListItemByKey searches the stored lists in the order the sections were
 * added, and updateItemView rebuilds a row from an item and swaps it in for the view found by that
 * key tag.
 */
package com.obvafen.client.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obvafen.client.R;
import com.obvafen.client.tool.ViewGroupUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class StaticSelectableListView extends LinearLayout implements View.OnClickListener {

	// ******************************** INNER CLASSES *******************************

	public interface StaticSelectableListViewListener {
		/**
		 * Receives the key of the tapped item row, read back from the row's Integer tag.
		 */
		public void onListItemSelected(int selKey);
		/**
		 * Receives the header's key; only fired from a help icon, which exists only when
		 * showHelpMsg is true and helpIconRes is above zero.
		 */
		public void onHeaderButtonClicked(int selKey);

	}

	/**
	 * Has no equals override, so as a map key a header is matched by identity; passing the same
	 * header object to addItems again replaces its stored list while the rows added earlier stay
	 * in the layout.
	 */
	public static final class StaticSelectableListHeader {
		public int key;
		public String title;
		public String helpMsg;
		public boolean showHelpMsg;
		public int helpIconRes;

		public StaticSelectableListHeader() {
			super();
		}

		public StaticSelectableListHeader(int key, String title) {
			super();
			this.key = key;
			this.title = title;
		}

		public StaticSelectableListHeader(int key, String title, String helpMsg) {
			super();
			this.key = key;
			this.title = title;
			this.helpMsg = helpMsg;
			// Constructors that take a help message turn showHelpMsg on; the two without one leave
			// it false, so no help text or icon is shown.
			this.showHelpMsg = true;
		}

		public StaticSelectableListHeader(int key, String title, String helpMsg, int helpIconRes) {
			super();
			this.key = key;
			this.title = title;
			this.helpMsg = helpMsg;
			this.helpIconRes = helpIconRes;
			this.showHelpMsg = true;
		}
	}

	public static final class StaticSelectableListItem {
		public String title;
		public String description;
		public String selectedText;
		public int key;
		public int iconRes;
		public int selectedIconRes;
		public int selectedTextColorRes;
		/**
		 * Defaults to true; a false value keeps the row in the layout but sets it to GONE.
		 */
		public boolean visible = true;

		public StaticSelectableListItem() {
			super();
		}

		public StaticSelectableListItem(int key, String title) {
			super();
			this.key = key;
			this.title = title;
		}

		public StaticSelectableListItem(int key, String title, String description) {
			super();
			this.key = key;
			this.title = title;
			this.description = description;
		}

		public StaticSelectableListItem(int key, String title, String description, boolean visible) {
			super();
			this.key = key;
			this.title = title;
			this.description = description;
			this.visible = visible;
		}

		public StaticSelectableListItem(int key, String title, int iconRes, int selectedIconRes, int selectedTextColorRes) {
			super();
			this.key = key;
			this.title = title;
			this.iconRes = iconRes;
			this.selectedIconRes = selectedIconRes;
			this.selectedTextColorRes = selectedTextColorRes;
		}

		public StaticSelectableListItem(int key, String title, int iconRes, int selectedIconRes, int selectedTextColorRes, boolean visible) {
			super();
			this.key = key;
			this.title = title;
			this.iconRes = iconRes;
			this.selectedIconRes = selectedIconRes;
			this.selectedTextColorRes = selectedTextColorRes;
			this.visible = visible;
		}

		/**
		 * Compares visible, iconRes, key, title, description and selectedText only, so two items
		 * that differ just in selectedIconRes or selectedTextColorRes are equal; hashCode below
		 * mixes exactly the same fields, keeping the equals/hashCode contract.
		 */
		@Override
		public boolean equals(Object o) {
			if (this == o) return true;
			if (o == null || getClass() != o.getClass()) return false;

			StaticSelectableListItem that = (StaticSelectableListItem) o;

			if (visible != that.visible) return false;
			if (iconRes != that.iconRes) return false;
			if (key != that.key) return false;
			if (title != null ? !title.equals(that.title) : that.title != null) return false;
			if (description != null ? !description.equals(that.description) : that.description != null)
				return false;
			return !(selectedText != null ? !selectedText.equals(that.selectedText) : that.selectedText != null);

		}

		@Override
		public int hashCode() {
			int result = visible ? 1 : 0;
			result = 31 * result + iconRes;
			result = 31 * result + key;
			result = 31 * result + (title != null ? title.hashCode() : 0);
			result = 31 * result + (description != null ? description.hashCode() : 0);
			result = 31 * result + (selectedText != null ? selectedText.hashCode() : 0);
			return result;
		}
	}

	// ********************************** VARIABLES *********************************
	
	private Map<StaticSelectableListHeader, List<StaticSelectableListItem>> itemsMap;
	/**
	 * While null, every tap is ignored.
	 */
	private StaticSelectableListViewListener onListItemSelectedListener;

	// **************************** GETTERS & SETTERS *******************************

	public void setOnListItemSelectedListener(StaticSelectableListViewListener onListItemSelectedListener) {
		this.onListItemSelectedListener = onListItemSelectedListener;
	}

	// ************************ CONSTRUCTOR & Co. **********************
	
	public StaticSelectableListView(Context context) {
		super(context);
		init();
	}

	public StaticSelectableListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public StaticSelectableListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	/**
	 * Every constructor runs this; the LinkedHashMap keeps sections in the order they were added,
	 * which decides which item getListItemByKey finds first.
	 */
	private void init() {
		this.itemsMap = new LinkedHashMap<StaticSelectableListHeader, List<StaticSelectableListItem>>();
		this.setOrientation(VERTICAL);
	}

	// *********************** PUBLIC METHODS ************************

	public void addItems(StaticSelectableListHeader header, List<StaticSelectableListItem> items) {
		// The list is copied but the item objects are shared, so changing an item's fields and
		// passing it to updateItemView changes both the stored data and its row.
		itemsMap.put(header, new ArrayList<StaticSelectableListItem>(items));
		this.addView(getHeaderView(header));
		for (StaticSelectableListItem item : items) {
			View v = getItemView(item);
			// Only item rows are wired here; the header's help icon gets this same listener in
			// getHeaderView.
			v.setOnClickListener(this);
			this.addView(v);
		}
	}

	/**
	 * Matches with the item's equals, so a different object with the same compared fields finds
	 * the same header; returns the first section in insertion order, or null.
	 */
	private StaticSelectableListHeader getHeaderFor(StaticSelectableListItem item) {
		if (itemsMap != null && itemsMap.size() != 0) {
			for (Map.Entry<StaticSelectableListHeader, List<StaticSelectableListItem>> entry : itemsMap.entrySet()) {
				if (entry.getValue() != null && entry.getValue().contains(item)) {
					return entry.getKey();
				}
			}
		}
		return null;
	}

	private View getHeaderView(StaticSelectableListHeader header) {
		// Inflated against this layout for its layout params but not attached, because addItems
		// adds it itself.
		View view = LayoutInflater.from(getContext()).inflate(R.layout.static_selectable_list_view_header, this, false);
		((TextView)view.findViewById(R.id.title)).setText(header.title);
		if (header.showHelpMsg) {
			((TextView) view.findViewById(R.id.help_text)).setText(header.helpMsg);
			view.findViewById(R.id.help_text).setVisibility(VISIBLE);
		}
		// The icon needs both flags, so a helpIconRes without a help message shows nothing; the
		// header tag lets onClick read the key.
		if (header.showHelpMsg && header.helpIconRes > 0) {
			((ImageView)view.findViewById(R.id.help_icon)).setImageResource(header.helpIconRes);
			View v = view.findViewById(R.id.help_icon);
			v.setVisibility(VISIBLE);
			v.setTag(header);
			v.setOnClickListener(this);
		}
		view.setTag(header);
		return view;
	}

	/**
	 * An item counts as selected when selectedText is non-empty: then the title takes
	 * selectedTextColorRes (if above zero) and the icon takes selectedIconRes (if non-zero). For
	 * example iconRes A, selectedIconRes B and selectedText "x" show B, while an empty
	 * selectedText shows A.
	 */
	private View getItemView(StaticSelectableListItem item) {
		View view = LayoutInflater.from(getContext()).inflate(R.layout.static_selectable_list_view_item, this, false);
		TextView title = (TextView) view.findViewById(R.id.title);
		title.setText(item.title);
		if (!TextUtils.isEmpty(item.selectedText) && item.selectedTextColorRes > 0) {
			title.setTextColor(getResources().getColor(item.selectedTextColorRes));
		}
		TextView description = (TextView) view.findViewById(R.id.description);
		TextView selectedText = (TextView) view.findViewById(R.id.selected_text);
		ImageView icon = (ImageView) view.findViewById(R.id.icon);
		description.setText(item.description);
		selectedText.setText(item.selectedText);
		icon.setImageResource(TextUtils.isEmpty(item.selectedText) || item.selectedIconRes == 0 ? item.iconRes :
				item.selectedIconRes);
		description.setVisibility(TextUtils.isEmpty(item.description) ? GONE : VISIBLE);
		selectedText.setVisibility(TextUtils.isEmpty(item.selectedText) ? GONE : VISIBLE);
		// Visibility depends on iconRes alone, so a selected icon is shown only when iconRes is
		// also above zero.
		icon.setVisibility(item.iconRes > 0 ? VISIBLE : GONE);
		view.setVisibility(item.visible ? VISIBLE : GONE);
		// The boxed key is what onClick reports and what updateItemView searches for.
		view.setTag(item.key);
		return view;
	}

	/**
	 * Linear scan over all sections; returns the first item with that key, or null when nothing
	 * has been added or no key matches.
	 */
	public StaticSelectableListItem getListItemByKey(int key) {
		if (itemsMap == null || itemsMap.size() == 0) {
			return null;
		}
		for (Map.Entry<StaticSelectableListHeader, List<StaticSelectableListItem>> entry : itemsMap.entrySet()) {
			if (entry.getValue() == null) {
				continue;
			}
			for (StaticSelectableListItem item : entry.getValue()) {
				if (item.key == key) {
					return item;
				}
			}
		}
		return null;
	}

	public void updateItemView(StaticSelectableListItem item) {
		// findViewWithTag compares tags with equals, so the boxed key matches the Integer tag set
		// in getItemView; if no row carries this key, nothing changes.
		View v = findViewWithTag(item.key);
		if (v != null) {
			View newView = getItemView(item);
			// The freshly inflated row has no listener yet, so it needs one to stay tappable.
			newView.setOnClickListener(this);
			ViewGroupUtils.replaceView(v, newView);
		}
	}

	// ************************* OVERRIDDEN METHODS ************************

	@Override
	public void onClick(View v) {
		// Help icons are told apart by their view id; every other view that reaches here is an
		// item row.
		if (v.getId() == R.id.help_icon) {
			if (v.getTag() != null && v.getTag() instanceof StaticSelectableListHeader &&
					onListItemSelectedListener != null) {
				StaticSelectableListHeader header  = (StaticSelectableListHeader)v.getTag();
				onListItemSelectedListener.onHeaderButtonClicked(header.key);
			}
		} else {
			// The Integer check keeps only item rows, whose tag is their key.
			if (v.getTag() != null && v.getTag() instanceof Integer && onListItemSelectedListener != null) {
				onListItemSelectedListener.onListItemSelected((Integer)v.getTag());
			}
		}

	}
}
