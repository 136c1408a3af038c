/*
 * Merges several BaseAdapters into one list, each preceded by a header row showing the section's
 * name. addSection fills the sections map and the HeaderAdapter together in the same order, so the
 * n-th section's header is headers item n. Each position method walks the sections in insertion
 * order, treating each one as a header plus its adapter's rows, and subtracts each block it
 * passes. Invisible sections are counted only as a total: getCount drops that many rows, while
 * getItem, getItemViewType and getView first shift the position forward by the same amount.
 */
package com.obvafen.client.adapter.base;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.obvafen.client.R;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SeparatedListAdapter extends BaseAdapter {


    /**
     * LinkedHashMap keeps insertion order, which every position walk depends on. Adding a name
     * again replaces its adapter in the map, but the header list gains a second entry.
     */
    public Map<String, BaseAdapter> sections = new LinkedHashMap<>();
    public List<String> invisibleSections = new ArrayList<>();
    public HeaderAdapter headers;
    public final static int TYPE_SECTION_HEADER = 0;
    public int headerListResource;

    public SeparatedListAdapter(Context context, int headerResourceList) {
        headers = new HeaderAdapter(context, headerResourceList);
        headerListResource = headerResourceList;
    }

    public void addSection(String section, BaseAdapter adapter) {
        headers.add(section);
        sections.put(section, adapter);
    }

    public void addSection(String section, BaseAdapter adapter, boolean isVisible) {
        addSection(section, adapter);
        if (!isVisible) {
            invisibleSections.add(section);
        }
    }

    public Object getItem(int position) {
        // The shift by the number of invisible sections matches the rows drawn by getView.
        position += invisibleSections.size();
        // Example with sections of 2 and 3 items and none invisible: position 4 passes the first
        // block of size 3, leaving 1, which is the second section's first item.
        for (Object section : sections.keySet()) {
            Adapter adapter = sections.get(section);
            int size = adapter.getCount() + 1;
            if (position == 0) return section;
            if (position < size) return adapter.getItem(position - 1);

            // otherwise jump into next section
            position -= size;
        }
        return null;
    }

    /**
     * Unlike the other walks, this one takes a combined row with no invisible-section shift.
     * Headers are never enabled, and a position past the end gives false.
     */
    public boolean isItemEnabled(int position) {
        for (Object section : sections.keySet()) {
            BaseAdapter adapter = sections.get(section);
            int size = adapter.getCount() + 1;
            if (position == 0) return false;
            if (position < size) return adapter.isEnabled(position - 1);

            // otherwise jump into next section
            position -= size;
        }
        return false;
    }

    public int getCount() {
        // total together all sections, plus one for each section header
        int total = 0;
        for (Adapter adapter : sections.values()) {
            total += adapter.getCount() + 1;
        }
        // Example: two sections of 3 items each, one of them invisible, give 4 + 4 - 1 = 7 rows.
        return total - invisibleSections.size();
    }

    public int getViewTypeCount() {
        // assume that headers count as one, then total all sections
        int total = 1;
        for (Adapter adapter : sections.values()) {
            total += adapter.getViewTypeCount();
        }
        return total;
    }

    /**
     * Headers are type 0. Each section's item types are offset by 1 plus the type counts of
     * earlier sections. With sections of 2 and 1 types, the first uses types 1 and 2 and the
     * second uses 3, all below getViewTypeCount's 1 + 2 + 1 = 4. A position past the end gives -1.
     */
    public int getItemViewType(int position) {
        int type = 1;
        position += invisibleSections.size();
        for (Object section : sections.keySet()) {
            Adapter adapter = sections.get(section);
            int size = adapter.getCount() + 1;
            if (position == 0) return TYPE_SECTION_HEADER;
            if (position < size) {
                return type + adapter.getItemViewType(position - 1);

            }
            position -= size;
            type += adapter.getViewTypeCount();
        }
        return -1;
    }

    public boolean areAllItemsSelectable() {
        return false;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        // Both calls examine combined row position + 1, because getItemViewType adds the invisible
        // count back. So a row is enabled when the row after it is a section item that its adapter
        // enables. Position 0 is always enabled.
        return (getItemViewType(position + 1 - invisibleSections.size()) == TYPE_SECTION_HEADER ? false : isItemEnabled(position + 1)) || position == 0;
    }


    public View getView(int position, View convertView, ViewGroup parent) {

        int sectionnum = 0;
        position += invisibleSections.size();
        for (Object section : sections.keySet()) {
            Adapter adapter = sections.get(section);
            int size = adapter.getCount() + 1;
            // sectionnum counts every section passed, invisible ones included, so it indexes
            // headers in addSection order. convertView is passed through unchanged, and the
            // distinct view types from getItemViewType keep a recycled header away from item rows.
            if (position == 0) return headers.getView(sectionnum, convertView, parent);
            if (position < size) return adapter.getView(position - 1, convertView, parent);
            position -= size;
            sectionnum++;
        }
        return null;
    }

    public long getItemId(int position) {
        // Returns the position itself, except that position 0 reports 1.
        return (position == 0) ? position + 1 : position;
    }

    private class HeaderAdapter extends ArrayAdapter<String> {
        public HeaderAdapter(Context context, int header_layout) {
            super(context, header_layout);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                LayoutInflater inflater = LayoutInflater.from(getContext());
                // A resource id of 0 falls back to the default section layout. Either layout needs
                // a TextView with id title.
                convertView = inflater.inflate(headerListResource == 0 ? R.layout.item_leftmenu_section : headerListResource, null);
            }

            TextView title = (TextView) convertView.findViewById(R.id.title);
            title.setText(getItem(position));
            return convertView;
        }
    }


}
