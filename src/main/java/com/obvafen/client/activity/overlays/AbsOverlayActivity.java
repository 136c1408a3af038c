/*
 * Forms the base for modal overlay screens that are launched for a result. OverlaysFactory maps an
 * overlay type string to a concrete subclass and passes the properties and the type as extras, and
 * onCreate reads them back into fields that subclasses use. setContentView resizes the layout's
 * content view to 85% of screen width. The back button is disabled, so an overlay closes only
 * through finish, which returns RESULT_OK with the overlay type and records that type as shown in
 * OverlayManager. revealViews and finishWithDelay stagger the entry animations and delay the exit
 * on the main thread.
 */
package com.obvafen.client.activity.overlays;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.crashlytics.android.Crashlytics;
import com.obvafen.client.R;
import com.obvafen.client.model.OverlayProperties;
import com.obvafen.client.tool.OverlayManager;

import java.util.LinkedList;

public class AbsOverlayActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Result extra holding the overlay type, set in finish.
     */
    public static final String OUTPUT_PARAM_OVERLAY_TYPE = "OUTPUT_PARAM_OVERLAY_TYPE";
    protected static final String BUNDLE_ARG_PROPERTIES = "BUNDLE_ARG_PROPERTIES";
    protected static final String BUNDLE_ARG_OVERLAY_TYPE = "BUNDLE_ARG_OVERLAY_TYPE";
    /**
     * Request code openOverlay starts overlays with, so callers can match it in onActivityResult.
     */
    public static final int OVERLAY_REQUEST_CODE = 123;
    /**
     * Fraction of screen width given to the content view; for example, a 1080 px wide screen gives
     * (int)(1080 * 0.85) = 918 px.
     */
    private static final float WIDTH_COEF = 0.85f;

    protected OverlayProperties properties;
    protected String overlayType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // If the extras are absent, properties and overlayType stay null.
        if (getIntent() != null) {
            properties = getIntent().getParcelableExtra(BUNDLE_ARG_PROPERTIES);
            overlayType = getIntent().getStringExtra(BUNDLE_ARG_OVERLAY_TYPE);
        }
    }

    public static class OverlaysFactory {
        private OverlaysFactory() { }

        public static void openOverlay(Activity activity, String overlayType, OverlayProperties overlayProperties) {
            // Precondition: a null or empty type, null properties or null inner properties throw
            // IllegalArgumentException before anything is launched.
            if (overlayProperties == null || TextUtils.isEmpty(overlayType) || overlayProperties.getProperties() == null) {
                throw new IllegalArgumentException();
            }
            Intent intent = null;
            switch (overlayType) {
                case "sellerofferstate":
                    intent = new Intent(activity, SellerOfferStateOverlayActivity.class);
                    break;
                case "buyerofferstate":
                    intent = new Intent(activity, BuyerOfferStateOverlayActivity.class);
                    break;
                case "offerstate":
                    intent = new Intent(activity, OfferStateOverlayActivity.class);
                    break;
                default:
                    // An unknown type is logged to Crashlytics rather than thrown, and no activity
                    // starts.
                    Crashlytics.logException(new IllegalStateException("Error. Trying to open undefined overlay: " + overlayType));
                    break;
            }
            if (intent != null) {
                intent.putExtra(BUNDLE_ARG_PROPERTIES, overlayProperties);
                intent.putExtra(BUNDLE_ARG_OVERLAY_TYPE, overlayType);
                activity.startActivityForResult(intent, OVERLAY_REQUEST_CODE);
            }
        }
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        int width = getResources().getDisplayMetrics().widthPixels;
        // Every layout passed in must contain a view with id content, because it is resized
        // unconditionally.
        View content = findViewById(R.id.content);

        ViewGroup.LayoutParams lp;
        // Existing params are reused so the parent-specific LayoutParams subclass and its other
        // fields are kept; only width and height change.
        if (content.getLayoutParams() != null) {
            lp = content.getLayoutParams();
            lp.width = (int) (width * WIDTH_COEF);
            lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        } else {
            lp = new ViewGroup.LayoutParams((int) (width * WIDTH_COEF), ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        content.setLayoutParams(lp);
    }

    @Override
    public void onBackPressed() {
        // Overlays can't be dismissed with the back button
    }

    @Override
    public void finish() {
        // Each call returns RESULT_OK with the type, whichever button or path led here.
        Intent intent = new Intent();
        intent.putExtra(OUTPUT_PARAM_OVERLAY_TYPE, overlayType);
        setResult(RESULT_OK, intent);
        OverlayManager.getInstance(getApplicationContext()).markOverlayAsShown(overlayType);
        super.finish();
        // Called after super.finish so that the fade replaces the default exit transition.
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    /**
     * Consumes the caller's list: each step removes the first view, shows it with a 200 ms
     * animation and schedules the next one 100 ms later, so consecutive animations overlap;
     * recursion stops when the list is empty.
     */
    protected void revealViews(final LinkedList<View> views) {
        if (!views.isEmpty()) {
            final View view = views.pollFirst();
            Animation animation = AnimationUtils.loadAnimation(this, R.anim.card_appearing_anim);
            animation.setDuration(200);
            view.setVisibility(View.VISIBLE);
            view.startAnimation(animation);
            //utilizing handlers since views were created on UI Thread
            Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    revealViews(views);
                }
            }, 100);
        }
    }

    protected void finishWithDelay() {
        // Closes 300 ms later, which lets a tap's effects start before the overlay fades.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        }, 300);
    }

    /**
     * No-op default; subclasses override it and call super first.
     */
    @Override
    public void onClick(View v) {
    }
}
