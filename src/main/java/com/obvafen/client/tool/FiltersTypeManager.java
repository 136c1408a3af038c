/*
 * Holds the app-wide current filter type, starting as "recommended", and pushes each real change
 * to registered listeners in registration order. The eagerly created singleton does no locking.
 */
package com.obvafen.client.tool;

import java.util.ArrayList;

public class FiltersTypeManager {
    private static FiltersTypeManager ourInstance = new FiltersTypeManager();

    private String filterType = "recommended";
    private ArrayList<OnFilterTypeChangeListener> listeners = new ArrayList<>();

    private FiltersTypeManager() {

    }

    public static FiltersTypeManager getInstance() {
        return ourInstance;
    }

    /**
     * Null and the current value are ignored, so listeners hear only actual changes.
     */
    public void setNewFilterType(String newFilterType) {
        if (newFilterType != null && !filterType.equals(newFilterType)) {
            filterType = newFilterType;
            reportFilterChanged();
        }
    }

    public String getFilterType() {
        return filterType;
    }

    private void reportFilterChanged() {
        // A listener that registers or unregisters during this loop makes the ArrayList iterator
        // throw ConcurrentModificationException.
        for (OnFilterTypeChangeListener listener : listeners) {
            listener.onFilterTypeChanged(filterType);
        }
    }

    public void registerOnFilterTypeChangeListener(OnFilterTypeChangeListener listener) {
        if (listener != null) {
            // Duplicates are kept and notified once per registration; remove drops one occurrence.
            listeners.add(listener);
        }
    }

    public void unregisterOnFilterTypeChangeListener(OnFilterTypeChangeListener listener) {
        if (listener != null) {
            listeners.remove(listener);
        }
    }

    public interface OnFilterTypeChangeListener {
        void onFilterTypeChanged(String filterType);
    }
}
