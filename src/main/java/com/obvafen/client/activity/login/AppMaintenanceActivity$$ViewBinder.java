/*
 * Connects AppMaintenanceActivity's retry button: it stores the button in the activity's retry
 * field and routes its clicks to onRetryClick. It also returns an unbinder that later removes the
 * click listener and clears the field.
 */
package com.obvafen.client.activity.login;

import android.view.View;
import android.widget.Button;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import com.obvafen.client.R;

public class AppMaintenanceActivity$$ViewBinder<T extends AppMaintenanceActivity> implements ViewBinder<T>
{
    @Override
    public Unbinder bind(final Finder finder, final T target, Object source)
    {
        // Kept as a separate method so a subclass can supply its own unbinder.
        InnerUnbinder<T> unbinder = createUnbinder(target);

        View view;
        // ButterKnife's findRequiredView fails when the layout has no retry_button, so binding is
        // done only with the layout that has one.
        view = finder.findRequiredView(source, R.id.retry_button, "method 'onRetryClick'");
        target.retry = finder.castView(view, R.id.retry_button, "field 'retry'");
        unbinder.retryButtonView = view;

        // The debouncing listener drops clicks that arrive in quick succession, so one tap starts
        // only one retry.
        view.setOnClickListener(new DebouncingOnClickListener()
        {
            @Override
            public void doClick(View v)
            {
                target.onRetryClick(v);
            }
        });

        return unbinder;
    }

    protected InnerUnbinder<T> createUnbinder(T target)
    {
        return new InnerUnbinder<>(target);
    }

    protected static class InnerUnbinder<T extends AppMaintenanceActivity> implements Unbinder
    {
        private T target;

        View retryButtonView;

        protected InnerUnbinder(T target)
        {
            this.target = target;
        }

        @Override
        public final void unbind()
        {
            // The target is nulled after the first unbind, so a second call fails instead of
            // clearing things twice.
            if (target == null) throw new IllegalStateException("Bindings already cleared.");
            unbind(target);
            target = null;
        }

        protected void unbind(T target)
        {
            // Removing the listener stops the button from keeping the activity reachable through
            // the click callback.
            retryButtonView.setOnClickListener(null);
            target.retry = null;
        }
    }
}
