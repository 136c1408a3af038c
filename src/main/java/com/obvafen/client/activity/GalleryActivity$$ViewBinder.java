/*
 * Binds three views from a layout source into a GalleryActivity's pager, thumbnail strip and
 * close-button fields, and returns an unbinder that clears them again. bind looks up each view by
 * id as required, then casts it to the field's declared type. The unbinder keeps the target only
 * until its first unbind call, so a second call throws instead of clearing twice.
 */
package com.obvafen.client.activity;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageButton;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import com.obvafen.client.R;
import com.obvafen.client.view.HandledViewPager;

public class GalleryActivity$$ViewBinder<T extends GalleryActivity> implements ViewBinder<T> {
  @Override public Unbinder bind(final Finder finder, final T target, Object source) {
    // The unbinder is created before any lookup, so a subclass overriding createUnbinder gets the
    // target even if a later required lookup throws.
    InnerUnbinder<T> unbinder = createUnbinder(target);
    View view;
    view = finder.findRequiredView(source, R.id.pager, "field '_pager'");
    target._pager = finder.castView(view, R.id.pager, "field '_pager'");
    view = finder.findRequiredView(source, R.id.thumbnails_scroll, "field '_thumbnails'");
    target._thumbnails = finder.castView(view, R.id.thumbnails_scroll, "field '_thumbnails'");
    view = finder.findRequiredView(source, R.id.btn_close, "field '_closeButton'");
    target._closeButton = finder.castView(view, R.id.btn_close, "field '_closeButton'");
    return unbinder;
  }

  /**
   * Protected hook: a subclass binder can return its own InnerUnbinder subclass that also clears
   * extra fields.
   */
  protected InnerUnbinder<T> createUnbinder(T target) {
    return new InnerUnbinder<>(target);
  }

  protected static class InnerUnbinder<T extends GalleryActivity> implements Unbinder {
    private T target;

    protected InnerUnbinder(T target) {
      this.target = target;
    }

    @Override public final void unbind() {
      if (target == null) throw new IllegalStateException("Bindings already cleared.");
      unbind(target);
      target = null;
    }

    /**
     * Clears the same three fields that bind assigned; a subclass adding bindings overrides this
     * and should call super.
     */
    protected void unbind(T target) {
      target._pager = null;
      target._thumbnails = null;
      target._closeButton = null;
    }
  }
}
