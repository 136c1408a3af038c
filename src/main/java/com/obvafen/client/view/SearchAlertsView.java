/*
 * A panel that lists search alerts under a header with a done button, sliding in from below and
 * out again. It starts hidden with the loading indicator shown. setData hides the indicator and
 * installs a new adapter whose delete and check events are passed to the listener. show and hide
 * animate whichever of the list or the loading container is visible, and a shared handler delays
 * the final GONE until the slide-out has finished.
 */
package com.obvafen.client.view;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.obvafen.client.R;
import com.obvafen.client.adapter.v2.SearchAlertAdapter;
import com.obvafen.client.model.v2.SearchAlert;

import java.util.Map;

public class SearchAlertsView extends LinearLayout implements SearchAlertAdapter.SearchAlertAdapterListener {
    private View loadingContainer;
    private ListView list;
    private SearchAlertAdapter adapter;
    /**
     * Holds the delayed hide; show clears it so that a hide followed quickly by show does not
     * leave the panel gone.
     */
    private final Handler hideHandler = new Handler();

    public void setListener(SearchAlertsViewListener listener) {
        this.listener = listener;
    }

    private SearchAlertsViewListener listener;

    public SearchAlertsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        LayoutInflater.from(context).inflate(R.layout.view_search_alerts, this, true);
        // The panel starts hidden, with no adapter on the list and the loading indicator visible,
        // the same state that prepare restores.
        setVisibility(View.GONE);

        list = (ListView) findViewById(R.id.list);
        loadingContainer = findViewById(R.id.loading_indicator_container);
        list.addHeaderView(getHeader(getResources().getString(R.string.search_alerts_header)));

        list.setAdapter(null);
        setLoading(true);
    }

    public void prepare() {
        list.setAdapter(null);
        setLoading(true);
    }

    public void show() {
        hideHandler.removeCallbacksAndMessages(null);
        View visibleView = list.getVisibility() == VISIBLE ? list : loadingContainer;
        this.setVisibility(View.VISIBLE);
        // Slides up from 3000 pixels below into place over 500 ms and keeps the final position.
        TranslateAnimation anim = new TranslateAnimation(0, 0, 3000, 0);
        anim.setDuration(500);
        anim.setFillAfter(true);
        visibleView.startAnimation(anim);
    }

    public void hide() {
        TranslateAnimation anim = new TranslateAnimation(0, 0, 0, 3000);
        anim.setDuration(500);
        anim.setFillAfter(true);
        (list.getVisibility() == VISIBLE ? list : loadingContainer).startAnimation(anim);

        Handler h = hideHandler;
        // Runs after the 500 ms slide, so the panel is hidden only once it has moved off screen.
        h.postDelayed(new Runnable() {
            @Override
            public void run() {
                setVisibility(View.GONE);
            }
        }, 500);
    }

    public void setLoading(boolean b) {
        loadingContainer.setVisibility(b ? VISIBLE : GONE);
    }

    public void setData(Map<SearchAlert, Boolean> alertsMap) {
        setLoading(false);
        adapter = new SearchAlertAdapter(getContext(), R.layout.item_search_alert, alertsMap);
        adapter.setListener(this);
        list.setAdapter(adapter);
    }

    private View getHeader(String title) {
        // Inflated without a parent because it is handed to the list as a header view.
        View header = LayoutInflater.from(getContext()).inflate(R.layout.item_advanced_search_header, null);
        ((TextView) header.findViewById(R.id.title)).setText(title);

        header.findViewById(R.id.done).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onDonePressed();
                }
            }
        });

        return header;
    }

    @Override
    public void onItemDelete(SearchAlert searchAlert) {
        if (listener != null) {
            listener.onDeletePressed(searchAlert);
        }
        // Delete events come only from the adapter created in setData, so adapter is set here; the
        // listener is told before the row is removed.
        adapter.deleteItem(searchAlert);
    }

    @Override
    public void onItemCheckChanged(SearchAlert searchAlert, boolean isChecked) {
        if (listener != null) {
            listener.onAlertCheckChanged(searchAlert, isChecked);
        }
    }

    public interface SearchAlertsViewListener {
        void onAlertCheckChanged(SearchAlert searchAlert, boolean isChecked);

        void onDonePressed();

        void onDeletePressed(SearchAlert searchAlert);
    }
}
