/*
 * Connects the views of a CommentsActivity to its fields. bind looks up each required view by id
 * in the given source, casts it to the field's type and stores it on the target. It also routes
 * the send button's clicks to onClickSend. The returned InnerUnbinder remembers the send button
 * view, so its unbind can clear all five bound fields and detach that click listener; a second
 * unbind call throws.
 */
package com.obvafen.client.activity;

import android.view.View;
import android.widget.ImageView;
import android.widget.MultiAutoCompleteTextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import com.obvafen.client.R;
import com.malinskiy.superrecyclerview.SuperRecyclerView;

public class CommentsActivity$$ViewBinder<T extends CommentsActivity> implements ViewBinder<T> {
  @Override public Unbinder bind(Finder finder, final T target, Object source) {
    CommentsActivity$$ViewBinder.InnerUnbinder<T> unbinder = createUnbinder(target);
    View view;
    view = (View) finder.findRequiredView(source, R.id.comments_recyclerview, "field 'mRecycler'");
    target.mRecycler = (SuperRecyclerView) finder.castView(view, R.id.comments_recyclerview, "field 'mRecycler'");
    view = (View) finder.findRequiredView(source, R.id.message_text, "field 'messageText'");
    target.messageText = (MultiAutoCompleteTextView) finder.castView(view, R.id.message_text, "field 'messageText'");
    // The send button is looked up once and used for both its field and its click handler, so the
    // description names both in case the view is missing.
    view = (View) finder.findRequiredView(source, R.id.send_message_button, "field 'sendCommentButton' and method 'onClickSend'");
    target.sendCommentButton = (ImageView) finder.castView(view, R.id.send_message_button, "field 'sendCommentButton'");
    // Kept on the unbinder so unbind can detach the click listener from the view itself, not
    // through the target's field.
    unbinder.sendButtonView = view;
    // The debouncing listener keeps rapid repeated taps from calling onClickSend several times in
    // a row.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onClickSend(p0);
      }
    });
    view = (View) finder.findRequiredView(source, R.id.add_comment_cancel_button, "field 'cancelButton'");
    target.cancelButton = (ImageView) finder.castView(view, R.id.add_comment_cancel_button, "field 'cancelButton'");
    view = (View) finder.findRequiredView(source, R.id.send_message_bar, "field 'addCommentContainer'");
    target.addCommentContainer = view;
    return unbinder;
  }

  protected CommentsActivity$$ViewBinder.InnerUnbinder<T> createUnbinder(T target) {
    return new CommentsActivity$$ViewBinder.InnerUnbinder<T>(target);
  }

  protected static class InnerUnbinder<T extends CommentsActivity> implements Unbinder {
    private T target;

    View sendButtonView;

    protected InnerUnbinder(T target) {
      this.target = target;
    }

    @Override
    public final void unbind() {
      // target is nulled after the first unbind, so calling unbind again fails fast instead of
      // clearing the fields twice.
      if (target == null) throw new IllegalStateException("Bindings already cleared.");
      unbind(target);
      target = null;
    }

    protected void unbind(T target) {
      target.mRecycler = null;
      target.messageText = null;
      // The listener is removed from the remembered view because the target's field for it may
      // already be null or reassigned.
      sendButtonView.setOnClickListener(null);
      target.sendCommentButton = null;
      target.cancelButton = null;
      target.addCommentContainer = null;
    }
  }
}
