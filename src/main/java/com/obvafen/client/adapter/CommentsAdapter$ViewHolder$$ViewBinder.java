/*
 * Binds the four views of a CommentsAdapter.ViewHolder from a source object through Butter Knife's
 * Finder, and sends clicks on the username and image views to the holder's onClick through
 * debouncing listeners. bind looks up each required view, casts it into the matching holder field,
 * and returns an unbinder. The unbinder keeps the two clickable views so it can detach their
 * listeners later. unbind may run once per bind, and a second call throws.
 */
package com.obvafen.client.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import com.obvafen.client.R;

public class CommentsAdapter$ViewHolder$$ViewBinder<T extends CommentsAdapter.ViewHolder> implements ViewBinder<T> {
  @Override public Unbinder bind(final Finder finder, final T target, Object source) {
    InnerUnbinder<T> unbinder = createUnbinder(target);
    View view;
    // The description string only names the field and method in the error raised when the id is
    // missing from the source.
    view = finder.findRequiredView(source, R.id.username, "field 'username' and method 'onClick'");
    target.username = finder.castView(view, R.id.username, "field 'username'");
    // The raw view is kept on the unbinder so unbind can still reach it to remove the listener
    // after target.username has been nulled.
    unbinder.usernameView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = finder.findRequiredView(source, R.id.image, "field 'image' and method 'onClick'");
    target.image = finder.castView(view, R.id.image, "field 'image'");
    unbinder.imageView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    // comment and time get fields only and no listener, so the unbinder does not need to keep
    // their views.
    view = finder.findRequiredView(source, R.id.comment, "field 'comment'");
    target.comment = finder.castView(view, R.id.comment, "field 'comment'");
    view = finder.findRequiredView(source, R.id.time, "field 'time'");
    target.time = finder.castView(view, R.id.time, "field 'time'");
    return unbinder;
  }

  /**
   * A protected hook, so a subclass binder can return its own InnerUnbinder subclass.
   */
  protected InnerUnbinder<T> createUnbinder(T target) {
    return new InnerUnbinder<>(target);
  }

  protected static class InnerUnbinder<T extends CommentsAdapter.ViewHolder> implements Unbinder {
    private T target;

    View usernameView;

    View imageView;

    protected InnerUnbinder(T target) {
      this.target = target;
    }

    @Override
    public final void unbind() {
      // target is nulled after the first unbind, so a repeated call fails here instead of touching
      // cleared bindings.
      if (target == null) throw new IllegalStateException("Bindings already cleared.");
      unbind(target);
      target = null;
    }

    /**
     * Listeners are detached through the kept views, so this does not depend on the holder fields
     * that are nulled next to them.
     */
    protected void unbind(T target) {
      usernameView.setOnClickListener(null);
      target.username = null;

      imageView.setOnClickListener(null);
      target.image = null;

      target.comment = null;
      target.time = null;
    }
  }
}
