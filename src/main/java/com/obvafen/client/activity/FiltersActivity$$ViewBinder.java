/*
 * Binds the views of a FiltersActivity layout to the activity's fields and listeners, and returns
 * an unbinder that undoes that work. bind looks up each id through the Finder, casts the typed
 * views, assigns them to the target, and attaches click or item-selected listeners that forward to
 * the activity's handlers. Each view that gets a listener is also kept in an InnerUnbinder field.
 * This lets unbind detach the listener through that reference while it nulls the target's fields.
 * createUnbinder is the hook that chooses which InnerUnbinder holds these references.
 */
package com.obvafen.client.activity;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Finder;
import butterknife.internal.Utils;
import butterknife.internal.ViewBinder;

import com.obvafen.client.R;

@SuppressWarnings("ALL")
public class FiltersActivity$$ViewBinder<T extends FiltersActivity> implements ViewBinder<T> {
    /**
     * Each lookup uses Butter Knife's findRequiredView, which throws when the id is absent from
     * source. A layout missing any of these ids therefore stops binding partway. The quoted
     * descriptions only label the field or method in that error.
     */
    @Override public Unbinder bind(Finder finder, T target, Object source) {
        InnerUnbinder<T> unbinder = createUnbinder(target);
        View view;
        // container is a plain field with no listener, so the unbinder keeps no reference to it.
        view = finder.findRequiredView(source, R.id.filters_container, "field 'container'");
        target.container = view;
        // This view is both a field and a click source. It is stored on the unbinder as well,
        // because unbind must clear its listener after target.sortContainer is nulled.
        view = finder.findRequiredView(source, R.id.activity_filter_container_sort, "field 'sortContainer' and method 'onClick'");
        target.sortContainer = view;
        unbinder.sortContainerView = view;
        // The debouncing listener suppresses a click that arrives while an earlier one is still
        // being dispatched. Rapid taps therefore do not call onClick several times in a row.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override public void doClick(View p0) {
                target.onClick(p0);
            }
        });
        view = finder.findRequiredView(source, R.id.filter_textview_brand, "field 'brandTextView'");
        // castView returns the view as the field's declared type. The description names the field
        // in the error raised when the layout's view has a different type.
        target.brandTextView = finder.castView(view, R.id.filter_textview_brand, "field 'brandTextView'");
        view = finder.findRequiredView(source, R.id.filter_textview_category, "field 'categoryTextView'");
        target.categoryTextView = finder.castView(view, R.id.filter_textview_category, "field 'categoryTextView'");
        view = finder.findRequiredView(source, R.id.filter_textview_subcategory, "field 'subcategoryTextView'");
        target.subcategoryTextView = finder.castView(view, R.id.filter_textview_subcategory, "field 'subcategoryTextView'");
        view = finder.findRequiredView(source, R.id.filter_spinner_distance, "field 'distanceSpinner'");
        target.distanceSpinner = finder.castView(view, R.id.filter_spinner_distance, "field 'distanceSpinner'");
        view = finder.findRequiredView(source, R.id.filter_spinner_sort, "field 'sortSpinner'");
        target.sortSpinner = finder.castView(view, R.id.filter_spinner_sort, "field 'sortSpinner'");
        // One lookup serves both the minPriceSpinner field and the onItemSelectedMinPrice handler,
        // so the description names both.
        view = finder.findRequiredView(source, R.id.filter_spinner_min_price, "field 'minPriceSpinner' and method 'onItemSelectedMinPrice'");
        target.minPriceSpinner = finder.castView(view, R.id.filter_spinner_min_price, "field 'minPriceSpinner'");
        unbinder.minPriceSpinnerView = view;
        ((AdapterView<?>) view).setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            // Only the position is forwarded, and the row view and id are dropped. This also runs
            // when the activity itself calls setSelection, which is how the min/max swap in the
            // activity reaches this listener again.
            @Override public void onItemSelected(AdapterView<?> p0, View p1, int p2, long p3) {
                target.onItemSelectedMinPrice(p2);
            }

            // A cleared selection is ignored, because the activity has no handler for it.
            @Override public void onNothingSelected(AdapterView<?> p0) {
            }
        });
        view = finder.findRequiredView(source, R.id.filter_spinner_max_price, "field 'maxPriceSpinner' and method 'onItemSelectedMaxPrice'");
        target.maxPriceSpinner = finder.castView(view, R.id.filter_spinner_max_price, "field 'maxPriceSpinner'");
        unbinder.maxPriceSpinnerView = view;
        ((AdapterView<?>) view).setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override public void onItemSelected(AdapterView<?> p0, View p1, int p2, long p3) {
                target.onItemSelectedMaxPrice(p2);
            }

            @Override public void onNothingSelected(AdapterView<?> p0) {
            }
        });
        view = finder.findRequiredView(source, R.id.filter_spinner_condition, "field 'conditionSpinner'");
        target.conditionSpinner = finder.castView(view, R.id.filter_spinner_condition, "field 'conditionSpinner'");
        view = finder.findRequiredView(source, R.id.latest_searches, "field 'searches'");
        target.searches = finder.castView(view, R.id.latest_searches, "field 'searches'");
        // layer is the view the activity shows alongside the search history list. Tapping it
        // routes to clickOnLayer.
        view = finder.findRequiredView(source, R.id.layer, "field 'layer' and method 'clickOnLayer'");
        target.layer = view;
        unbinder.layerView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override public void doClick(View p0) {
                target.clickOnLayer(p0);
            }
        });
        // The following containers are bound only for clicks and have no field. Most of them share
        // onClick, which tells them apart by view id.
        view = finder.findRequiredView(source, R.id.activity_filter_container_distance, "method 'onClick'");
        unbinder.distanceContainerView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override public void doClick(View p0) {
                target.onClick(p0);
            }
        });
        view = finder.findRequiredView(source, R.id.activity_filter_container_max_price, "method 'onClick'");
        unbinder.maxPriceContainerView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override public void doClick(View p0) {
                target.onClick(p0);
            }
        });
        view = finder.findRequiredView(source, R.id.activity_filter_container_min_price, "method 'onClick'");
        unbinder.minPriceContainerView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override public void doClick(View p0) {
                target.onClick(p0);
            }
        });
        view = finder.findRequiredView(source, R.id.activity_filter_container_category, "method 'onClick'");
        unbinder.categoryContainerView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override public void doClick(View p0) {
                target.onClick(p0);
            }
        });
        view = finder.findRequiredView(source, R.id.activity_filter_container_subcategory, "method 'onClick'");
        unbinder.subcategoryContainerView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override public void doClick(View p0) {
                target.onClick(p0);
            }
        });
        view = finder.findRequiredView(source, R.id.activity_filter_container_brand, "method 'onClick'");
        unbinder.brandContainerView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override public void doClick(View p0) {
                target.onClick(p0);
            }
        });
        view = finder.findRequiredView(source, R.id.activity_filter_container_condition, "method 'onClick'");
        unbinder.conditionContainerView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override public void doClick(View p0) {
                target.onClick(p0);
            }
        });
        // The filter button is the path that applies the filter and returns the result, through
        // applyFilter.
        view = finder.findRequiredView(source, R.id.filter_button, "method 'applyFilter'");
        unbinder.filterButtonView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override public void doClick(View p0) {
                target.applyFilter(p0);
            }
        });
        // The list keeps the order of the ids given here. Each id is required, so one missing
        // container fails the whole list.
        target.containers = Utils.listOf(
            finder.findRequiredView(source, R.id.filter_value_container_price, "field 'containers'"), 
            finder.findRequiredView(source, R.id.filter_value_container_sort, "field 'containers'"), 
            finder.findRequiredView(source, R.id.filter_value_container_brand, "field 'containers'"), 
            finder.findRequiredView(source, R.id.filter_value_container_condition, "field 'containers'"), 
            finder.findRequiredView(source, R.id.filter_value_container_category, "field 'containers'"), 
            finder.findRequiredView(source, R.id.filter_value_container_distance, "field 'containers'"), 
            finder.findRequiredView(source, R.id.filter_value_container_subcategory, "field 'containers'"));
        // The returned unbinder is the only way to clear these bindings. It holds the target until
        // unbind is called.
        return unbinder;
    }

    /**
     * Subclasses can override this to supply an InnerUnbinder subclass that clears extra bindings.
     */
    protected InnerUnbinder<T> createUnbinder(T target) {
        return new InnerUnbinder<T>(target);
    }

    /**
     * Holds the target and every view that received a listener, so unbind can reach those views
     * after the target's fields are nulled.
     */
    protected static class InnerUnbinder<T extends FiltersActivity> implements Unbinder {
        private T target;

        View sortContainerView;
        View minPriceSpinnerView;
        View maxPriceSpinnerView;
        View layerView;
        View distanceContainerView;
        View maxPriceContainerView;
        View minPriceContainerView;
        View categoryContainerView;
        View subcategoryContainerView;
        View brandContainerView;
        View conditionContainerView;
        View filterButtonView;

        protected InnerUnbinder(T target) {
            this.target = target;
        }

        /**
         * target is nulled after the first call, so a second unbind throws instead of clearing
         * twice.
         */
        @Override public final void unbind() {
            if (target == null) throw new IllegalStateException("Bindings already cleared.");
            unbind(target);
            target = null;
        }

        /**
         * Listeners are removed through the stored view references, not through target fields, so
         * nulling a field before or after its listener is cleared makes no difference. Spinner
         * listeners need the AdapterView cast to reach setOnItemSelectedListener(null).
         */
        protected void unbind(T target) {
            target.container = null;
            sortContainerView.setOnClickListener(null);
            target.sortContainer = null;
            target.brandTextView = null;
            target.categoryTextView = null;
            target.subcategoryTextView = null;
            target.distanceSpinner = null;
            target.sortSpinner = null;
            ((AdapterView<?>) minPriceSpinnerView).setOnItemSelectedListener(null);
            target.minPriceSpinner = null;
            ((AdapterView<?>) maxPriceSpinnerView).setOnItemSelectedListener(null);
            target.maxPriceSpinner = null;
            target.conditionSpinner = null;
            target.searches = null;
            layerView.setOnClickListener(null);
            target.layer = null;
            distanceContainerView.setOnClickListener(null);
            maxPriceContainerView.setOnClickListener(null);
            minPriceContainerView.setOnClickListener(null);
            categoryContainerView.setOnClickListener(null);
            subcategoryContainerView.setOnClickListener(null);
            brandContainerView.setOnClickListener(null);
            conditionContainerView.setOnClickListener(null);
            filterButtonView.setOnClickListener(null);
            target.containers = null;
        }
    }
}
