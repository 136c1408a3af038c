/*
 * Wires the search screen's layout to a NewSearchActivity. It looks up three views in the source,
 * stores two of them in the activity's fields and attaches debounced click listeners that call the
 * activity's handlers. It returns an InnerUnbinder that keeps the clickable views, so unbind can
 * later detach their listeners and null the fields, and that works only once.
 */
package com.obvafen.client.activity;

import android.support.design.widget.FloatingActionButton;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import com.obvafen.client.R;

public class NewSearchActivity$$ViewBinder<T extends NewSearchActivity> implements ViewBinder<T> {
  @Override
  public Unbinder bind(final Finder finder, final T target, Object source) {
    InnerUnbinder<T> unbinder = createUnbinder(target);
    // findRequiredView throws if the view is absent, and the description string names the field
    // and method in that error message.
    View view = finder.<View>findRequiredView(source, R.id.floating_action_button, "field 'floatingActionButton' and method 'onClickSell'");
    target.floatingActionButton = finder.castView(view, R.id.floating_action_button, "field 'floatingActionButton'");
    // The view is kept so that unbind can clear this listener.
    unbinder.floatingActionButtonView = view;
    // The debouncing listener drops rapid repeat clicks, so a double tap opens the sell screen
    // once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickSell();
      }
    });
    // totalResults gets no listener, so the unbinder does not keep its view.
    view = finder.<View>findRequiredView(source, R.id.total_results, "field 'totalResults'");
    target.totalResults = finder.castView(view, R.id.total_results, "field 'totalResults'");
    // The filters container is bound for its click only and is not stored in any field of the
    // activity.
    view = finder.<View>findRequiredView(source, R.id.filters_container, "method 'showFiltersScreen'");
    unbinder.filtersContainerView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.showFiltersScreen(p0);
      }
    });
    view = finder.<View>findRequiredView(source, R.id.back_button, "method 'onBackClick'");
    unbinder.backButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onBackClick(p0);
      }
    });
    return unbinder;
  }

  protected InnerUnbinder<T> createUnbinder(T target) {
    return new InnerUnbinder<T>(target);
  }

  /**
   * Holds the target until unbind and the views whose listeners must be cleared.
   */
  protected static class InnerUnbinder<T extends NewSearchActivity> implements Unbinder {
    private T target;

    View floatingActionButtonView;

    View filtersContainerView;

    View backButtonView;

    protected InnerUnbinder(T target) {
      this.target = target;
    }

    @Override
    public final void unbind() {
      // target is nulled after the first unbind, so a second call throws instead of clearing
      // twice.
      if (target == null) throw new IllegalStateException("Bindings already cleared.");
      unbind(target);
      target = null;
    }

    /**
     * Kept protected so a subclass can extend the cleanup and still run through the final unbind.
     */
    protected void unbind(T target) {
      floatingActionButtonView.setOnClickListener(null);
      target.floatingActionButton = null;
      target.totalResults = null;

      filtersContainerView.setOnClickListener(null);

      backButtonView.setOnClickListener(null);

    }
  }
}
