/*
 * Color step of the sell flow: a fixed palette shown as a list in which any number of colors can
 * be checked. Each resume builds a new adapter, seeded from the "colors" names in the hosting
 * activity's shared bundle. Each tap toggles a color and saves the checked names back at once, so
 * the selection survives leaving and returning. canGoNext refuses to continue with no color
 * checked, and otherwise saves once more into the bundle it is given.
 */
package com.obvafen.client.fragment.sell;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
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
import com.obvafen.client.model.sell.Color;
import com.obvafen.client.tool.event.AppEventManager;

import java.util.ArrayList;
import java.util.List;

public class ColorSelectFragment extends AbstractFragment implements AdapterView.OnItemClickListener, SellItemDetailsActivity.NextPageListener {

    private ListView listView;

    /**
     * Static palette shared by every instance, in display order. Each entry pairs the name stored
     * in the bundle with the value used to paint its swatch.
     */
    private static final List<Color> COLORS = new ArrayList<>();

    static {
        COLORS.add(new Color("white", "#ffffff"));
        COLORS.add(new Color("beige", "#f5f5dc"));
        COLORS.add(new Color("silver", "#c0c0c0"));
        COLORS.add(new Color("gray", "#cccccc"));
        COLORS.add(new Color("yellow", "#fef060"));
        COLORS.add(new Color("gold", "#ffd957"));
        COLORS.add(new Color("orange", "#ffac48"));
        COLORS.add(new Color("pink", "#ff1487"));
        COLORS.add(new Color("red", "#d43923"));
        COLORS.add(new Color("purple", "#8d1484"));
        COLORS.add(new Color("blue", "#3b4dcc"));
        COLORS.add(new Color("turquoise", "#bee2e9"));
        COLORS.add(new Color("green", "#37a356"));
        COLORS.add(new Color("khaki", "#918b5e"));
        COLORS.add(new Color("brown", "#723915"));
        COLORS.add(new Color("black", "#000000"));
        // multicolor has no hex value, so getView never parses it and shows a separate multicolor
        // view instead.
        COLORS.add(new Color("multicolor", "multicolor"));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        actionBarTitle = getString(R.string.item_color_title);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setHasOptionsMenu(false);
        AppEventManager.getInstance().sendScreenEvent(getActivity(), R.string.screen_sell_item_color);
        return inflater.inflate(R.layout.fragment_item_detail_list, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setTitle(getString(R.string.item_color_title));
        ((TextView) view.findViewById(R.id.section_title_view)).setText(R.string.item_color_section_title);
        listView = (ListView) view.findViewById(R.id.list);
        listView.setOnItemClickListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        Bundle data = ((SellItemDetailsActivity) getActivity()).getData();
        // A missing bundle or key means nothing starts checked.
        ArrayList<String> savedColors = data == null ? null : data.getStringArrayList("colors");
        listView.setAdapter(new ColorListAdapter(getActivity(), COLORS, savedColors));
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        ColorListAdapter adapter = (ColorListAdapter) parent.getAdapter();
        // Checked entries are the same COLORS objects as the list items, so toggling finds them
        // with contains and remove.
        adapter.toggleColor(adapter.getItem(position));

        // Saving on every tap keeps the bundle current even when the user leaves without pressing
        // next. isAdded skips the save when the fragment is no longer attached to an activity.
        if (isAdded()) {
            saveData(((SellItemDetailsActivity) getActivity()).getData());
        }
    }

    @Override
    public boolean canGoNext(Bundle data) {
        if (!checkIsAlive()) {
            return false;
        }

        // Without an adapter there is no selection to read, so the same choose-color prompt is
        // shown.
        if ((listView == null) || (listView.getAdapter() == null)) {
            Toast.makeText(getActivity(), R.string.sell_toast_choose_color, Toast.LENGTH_SHORT).show();
            return false;
        }

        List<Color> colors = ((ColorListAdapter) listView.getAdapter()).getChecked();
        if (colors.size() == 0) {
            Toast.makeText(getActivity(), R.string.sell_toast_choose_color, Toast.LENGTH_SHORT).show();
            return false;
        }

        saveData(data);

        return true;
    }

    private void saveData(Bundle data) {
        if (data == null) {
            return;
        }

        // Names follow checkedList order: palette order for colors restored at construction, then
        // tap order for colors checked later.
        List<Color> colors = ((ColorListAdapter) listView.getAdapter()).getChecked();
        // An empty selection removes any existing "colors" entry.
        if (colors.size() != 0) {
            List<String> colorNames = new ArrayList<>();
            for (Color color : colors) {
                colorNames.add(color.getName());
            }

            // putStringArrayList takes an ArrayList, so the names are copied into one.
            data.putStringArrayList("colors", new ArrayList<>(colorNames));
        } else {
            data.remove("colors");
        }
    }

    @Override
    public boolean shouldOverrideBackButton() {
        return false;
    }

    private class ColorListAdapter extends ArrayAdapter<Color> {
        /**
         * Holds the shared Color instances, so checked state is tracked per palette object.
         */
        List<Color> checkedList = new ArrayList<>();

        public ColorListAdapter(Context context, List<Color> colorList, List<String> checkedColors) {
            super(context, 0, colorList);
            // Walks the palette rather than the saved names. Saved names that are not in the
            // palette are dropped, and restored colors keep palette order.
            if (checkedColors != null) {
                for (Color color : colorList) {
                    if (checkedColors.contains(color.getName())) {
                        checkedList.add(color);
                    }
                }
            }
        }

        public void toggleColor(Color color) {
            if (checkedList.contains(color)) {
                checkedList.remove(color);
            } else {
                checkedList.add(color);
            }
            notifyDataSetChanged();
        }

        public List<Color> getChecked() {
            return checkedList;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_color_list, parent, false);
            }
            Color color = getItem(position );
            View colorView = convertView.findViewById(R.id.color_view);
            // setBackground exists only from API 16; older versions use setBackgroundDrawable.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                // White uses the gray-stroke circle drawable; every other color uses the plain
                // circle.
                colorView.setBackgroundDrawable(getResources().getDrawable(color.getName().equals("white") ? R.drawable.circle_view_gray_stroke_background : R.drawable.circle_view_background));
            } else {
                colorView.setBackground(getResources().getDrawable(color.getName().equals("white") ? R.drawable.circle_view_gray_stroke_background : R.drawable.circle_view_background));
            }
            // The background is cast to GradientDrawable and tinted with the parsed hex value.
            // multicolor is skipped because its value cannot be parsed as a color.
            if (!getItem(position).getName().equals("multicolor")) {
                ((GradientDrawable) colorView.getBackground()).setColor(android.graphics.Color.parseColor(color.getColor()));
            }
            // For multicolor the swatch is hidden and the dedicated multicolor view is shown in
            // its place.
            colorView.setVisibility(color.getColor().equals("multicolor") ? View.GONE : View.VISIBLE);
            convertView.findViewById(R.id.multi_color_view).setVisibility(color.getColor().equals("multicolor") ? View.VISIBLE : View.GONE);
            String name = color.getName();
            // Upper-cases only the first letter in the default locale; for example, "turquoise"
            // becomes "Turquoise".
            name = name.substring(0, 1).toUpperCase() + name.substring(1);
            ((TextView) convertView.findViewById(R.id.color_name)).setText(name);
            // The checkbox follows checkedList membership, which toggleColor refreshes through
            // notifyDataSetChanged.
            convertView.findViewById(R.id.checkbox).setVisibility(checkedList.contains(color) ? View.VISIBLE : View.GONE);
            return convertView;
        }
    }
}
