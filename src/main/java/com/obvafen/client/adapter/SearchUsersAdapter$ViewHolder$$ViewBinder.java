/*
 * Wires the three views of a search-result row into the fields of SearchUsersAdapter.ViewHolder
 * and clears them again. bind looks up each view by id in source, casts it to the field's type and
 * stores it on the target. It then returns an unbinder that holds the target. That unbinder's
 * unbind nulls the same three fields and drops its reference, so it can run only once.
 */
package com.obvafen.client.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import com.obvafen.client.R;

public class SearchUsersAdapter$ViewHolder$$ViewBinder<T extends SearchUsersAdapter.ViewHolder> implements ViewBinder<T> {
    @Override
    public Unbinder bind(final Finder finder, final T target, Object source) {
        // Created before the lookups so that a subclass overriding createUnbinder can supply its
        // own unbinder. The quoted field names label the error thrown when a view is missing or
        // has the wrong type.
        InnerUnbinder<T> unbinder = createUnbinder(target);
        View view;

        view = (View) finder.findRequiredView(source, R.id.title, "field 'name'");
        target.name = (TextView) finder.castView(view, R.id.title, "field 'name'");
        view = (View) finder.findRequiredView(source, R.id.image, "field 'userPicture'");
        target.userPicture = (ImageView) finder.castView(view, R.id.image, "field 'userPicture'");
        view = (View) finder.findRequiredView(source, R.id.follow, "field 'followButton'");
        target.followButton = (ImageView) finder.castView(view, R.id.follow, "field 'followButton'");

        return unbinder;
    }

    protected InnerUnbinder<T> createUnbinder(T target) {
        return new InnerUnbinder<>(target);
    }

    protected static class InnerUnbinder<T extends SearchUsersAdapter.ViewHolder> implements Unbinder {
        private T target;

        protected InnerUnbinder(T target) {
            this.target = target;
        }

        @Override
        public final void unbind() {
            // A second call throws because the first call nulls target.
            if (target == null) {
                throw new IllegalStateException("Bindings already cleared.");
            }
            unbind(target);
            target = null;
        }

        protected void unbind(T target) {
            target.name = null;
            target.userPicture = null;
            target.followButton = null;
        }
    }
}
