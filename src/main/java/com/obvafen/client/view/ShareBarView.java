/*
 * Shows a row of icons, one for each share kind in the list given to init, and reports taps on
 * them. init only keeps the list and inflates the layout. The icons are built in the first
 * onMeasure after that, and updateState rebuilds them after a selection changes. Selection lives
 * in the ShareKind objects themselves: selectEntries and selectAvailable switch it on, and
 * getSelected and getSelectedCount read it. The caller's list is held by reference, not copied.
 */
package com.obvafen.client.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.obvafen.client.R;
import com.obvafen.client.VizaarApplication;
import com.obvafen.client.model.ShareKind;
import com.obvafen.client.tool.UserInfoManager;

import java.util.ArrayList;
import java.util.List;

public class ShareBarView extends LinearLayout implements View.OnClickListener {

    private List<ShareKind> shareKindList;
    private boolean initCompleted;
    private ShareBarViewClickListener listener;
    private boolean isInCheckMode;
    private VizaarApplication application;

    public ShareBarView(Context context) {
        super(context);
        application = (VizaarApplication) context.getApplicationContext();
    }

    public ShareBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        application = (VizaarApplication) context.getApplicationContext();
    }

    public void init(List<ShareKind> shareKindList) {
        this.shareKindList = shareKindList;
        LayoutInflater.from(getContext()).inflate(R.layout.view_share_bar, this);
    }


    public void init(List<ShareKind> shareKindList, boolean isInCheckMode) {
        this.shareKindList = shareKindList;
        this.isInCheckMode = isInCheckMode;
        LayoutInflater.from(getContext()).inflate(R.layout.view_share_bar, this);
    }

    public void init(List<ShareKind> shareKindList, boolean isInCheckMode, int customLayout) {
        this.shareKindList = shareKindList;
        this.isInCheckMode = isInCheckMode;
        // Same as the two-argument form but inflates the given layout, which must contain a
        // share_kinds_container view for the icons.
        LayoutInflater.from(getContext()).inflate(customLayout, this);
    }

    /**
     * Only switches kinds on, never off, and rebuilds the row only when at least one kind's
     * network is in entries.
     */
    public void selectEntries(List<String> entries) {
        boolean needUpdate = false;
        for (ShareKind shareKind : shareKindList) {
            if (entries.contains(shareKind.getNetwork())) {
                shareKind.setEnabled(true);
                needUpdate = true;
            }
        }

        if (needUpdate) {
            updateState();
        }
    }

    public List<ShareKind> getShareKindList() {
        return shareKindList;
    }

    public int getSelectedCount() {
        int result = 0;
        for (ShareKind shareKind : shareKindList) {
            result += shareKind.isEnabled() ? 1 : 0;
        }
        return result;
    }

    public List<String> getSelected() {
        List<String> result = new ArrayList<>();
        for (ShareKind shareKind : shareKindList) {
            if (shareKind.isEnabled()) {
                result.add(shareKind.getNetwork());
            }
        }

        return result;
    }

    public void setListener(ShareBarViewClickListener listener) {
        this.listener = listener;
    }

    private void finishInit() {
        int count = 0;

        ViewGroup viewContainer = (ViewGroup) findViewById(R.id.share_kinds_container);
        for (ShareKind shareKind : shareKindList) {
            // Every icon after the first gets a 30dp left gap; the first sits flush.
            viewContainer.addView(buildView(shareKind, count != 0));
            count++;
        }

        initCompleted = true;
    }

    private View buildView(ShareKind kind, boolean hasLeftPadding) {
        ImageView view = new ImageView(getContext());
        view.setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        if (hasLeftPadding) {
            view.setPadding((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, getResources().getDisplayMetrics()), 0, 0, 0);
        }
        // Outside check mode, the icon shows whether the network is a connected sign-in method or
        // is always enabled; in check mode, the ShareKind picks its own picture.
        if (!isInCheckMode) {
            if (UserInfoManager.getInstance(getContext()).getConnectedAuthMethodNames().contains(kind.getNetwork()) || kind.isAlwaysEnabled()) {
                view.setImageResource(kind.getEnabledPic());
            } else {
                view.setImageResource(kind.getNonEnabledPic());
            }
        } else {
            view.setImageResource(kind.getActualPicture());
        }

        // The kind is stored on the icon so that onClick can pass it back to the listener.
        view.setTag(R.id.view_metas, kind);
        view.setOnClickListener(this);

        return view;
    }

    public int calculateMaxItemCount() {
        // Each item is budgeted 64dp (48 plus 16). At 2 pixels per dp that is 128 px, so a
        // measured width of 720 gives 5. Before the first measure the width is 0, and so is the
        // result.
        float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16 + 48, getResources().getDisplayMetrics());
        return (int) (getMeasuredWidth() / px);
    }

    /**
     * Clears the built icons and builds them again from the current list and selection.
     */
    public void updateState() {
        ((ViewGroup) findViewById(R.id.share_kinds_container)).removeAllViews();
        finishInit();
    }


    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Icons are built once, after super.onMeasure and only when init has supplied a list;
        // later measures leave them alone.
        if (!initCompleted && shareKindList != null) {
            finishInit();
        }
    }

    @Override
    public void onClick(View v) {
        // Ignores taps on views without a ShareKind tag, and all taps while no listener is set.
        if (v.getTag(R.id.view_metas) != null && listener != null && v.getTag(R.id.view_metas) instanceof ShareKind) {
            listener.onItemClick((ShareKind) v.getTag(R.id.view_metas));
        }
    }

    public void selectAvailable() {
        for (ShareKind shareKind : shareKindList) {
            // Enables every kind whose network is a connected sign-in method or that is always
            // enabled, then rebuilds the row unconditionally.
            if (UserInfoManager.getInstance(getContext()).getConnectedAuthMethodNames().contains(shareKind.getNetwork()) || shareKind.isAlwaysEnabled()) {
                shareKind.setEnabled(true);
            }
        }

        updateState();
    }

    public interface ShareBarViewClickListener {
        void onItemClick(ShareKind kind);
    }
}
