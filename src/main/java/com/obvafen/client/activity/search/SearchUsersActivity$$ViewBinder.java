/*
 * Connects SearchUsersActivity's annotated fields to views in its layout and returns an unbinder
 * that reverses the binding. bind looks up each view by resource ID with findRequiredView and
 * casts it where the field type needs. It also puts a debounced click listener on the layer view
 * that calls clickOnLayer. InnerUnbinder keeps the target and the layer view, so unbind can null
 * the fields and remove that listener; it works once, and a second call throws.
 */
package com.obvafen.client.activity.search;

import android.view.View;
import android.widget.ListView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import com.obvafen.client.R;
import com.malinskiy.superrecyclerview.SuperRecyclerView;

public class SearchUsersActivity$$ViewBinder<T extends SearchUsersActivity> implements ViewBinder<T> {
  @Override public Unbinder bind(Finder finder, T target, Object source) {
    InnerUnbinder<T> unbinder = createUnbinder(target);
    View view;
    view = finder.findRequiredView(source, R.id.user_list, "field 'userList'");
    target.userList = finder.castView(view, R.id.user_list, "field 'userList'");
    view = finder.findRequiredView(source, R.id.no_results_container, "field 'noResultsContainer'");
    target.noResultsContainer = view;
    view = finder.findRequiredView(source, R.id.latest_searches, "field 'searches'");
    target.searches = finder.castView(view, R.id.latest_searches, "field 'searches'");
    view = finder.findRequiredView(source, R.id.layer, "field 'layer' and method 'clickOnLayer'");
    target.layer = view;
    // Held on the unbinder so unbind can clear the click listener through its own reference.
    unbinder.layerView = view;
    ((View) view).setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.clickOnLayer(p0);
      }
    });
    return unbinder;
  }

  protected InnerUnbinder<T> createUnbinder(T target) {
    return new InnerUnbinder<>(target);
  }

  protected static class InnerUnbinder<T extends SearchUsersActivity> implements Unbinder {
    private T target;

    View layerView;

    protected InnerUnbinder(T target) {
      this.target = target;
    }

    @Override
    public final void unbind() {
      if (target == null) throw new IllegalStateException("Bindings already cleared.");
      unbind(target);
      target = null;
    }

    /**
     * Protected so a subclass binder can clear more fields, while the final unbind() keeps the
     * single-use guard.
     */
    protected void unbind(T target) {
      target.userList = null;
      target.noResultsContainer = null;
      target.searches = null;
      layerView.setOnClickListener(null);
      target.layer = null;
    }
  }
}
