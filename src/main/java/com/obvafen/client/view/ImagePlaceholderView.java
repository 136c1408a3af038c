/*
 * Shows either a placeholder (an icon and text taken from styled attributes) or a picked image
 * with a close button, plus a loading overlay. init stacks the children as placeholder, image,
 * close button, overlay, so the overlay covers everything while it is enabled. loadAndSetImage and
 * clearImage switch which of the image, placeholder and close button is visible. A tap on the
 * placeholder text goes to the listener from setOnClickListener. A tap on the close button reports
 * the removed image to the callback and returns to the placeholder.
 */
package com.obvafen.client.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.obvafen.client.R;
import com.zenvavo.common.util.Utils;

public class ImagePlaceholderView extends RelativeLayout implements View.OnClickListener {

    private View placeholderView;
    private ImageView imageView;
    private ImageView closeButtonView;
    private FrameLayout progressLayout;
    private Uri imageUri;

    private OnClickListener clickListener;
    private ImagePlaceholderViewCallback callback;

    /**
     * Only the constructors that take attributes call init, so this one builds no child views.
     */
    public ImagePlaceholderView(Context context) {
        super(context);
    }

    public ImagePlaceholderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public ImagePlaceholderView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.ImagePlaceholderView);
        // Styleable index 0 is the placeholder text and index 1 its icon, each 0 when unset; the
        // array is recycled once both are read.
        int textRes = attributes.getResourceId(0, 0);
        int iconRes = attributes.getResourceId(1, 0);
        attributes.recycle();

        placeholderView = buildPlaceholder(iconRes, textRes);
        addView(placeholderView);
        // A 5dp inset, used on all sides of the image and on the right of the close button.
        int padding = Utils.convertDpToPixels(context, 5);
        imageView = new ImageView(context);
        imageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        imageView.setPadding(padding, padding, padding, padding);
        imageView.setVisibility(GONE);
        addView(imageView);

        closeButtonView = new ImageView(context);
        closeButtonView.setVisibility(GONE);
        closeButtonView.setImageResource(R.drawable.delete_icon);
        closeButtonView.setAdjustViewBounds(true);
        closeButtonView.setPadding(0, 0, padding, 0);
        closeButtonView.setOnClickListener(this);
        // The close button is 24dp wide and pinned to the top-right corner, over the image.
        LayoutParams params = new LayoutParams(Utils.convertDpToPixels(context, 24), ViewGroup.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        closeButtonView.setLayoutParams(params);
        addView(closeButtonView);

        progressLayout = new FrameLayout(context);
        progressLayout.setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        progressLayout.setBackgroundColor(getResources().getColor(R.color.progress_bar_bg));
        // Added last so it draws above the other children; it starts hidden.
        addView(progressLayout);

        ProgressBar progressBar = new ProgressBar(context);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.CENTER;
        progressBar.setLayoutParams(layoutParams);
        progressLayout.addView(progressBar);
        progressLayout.setVisibility(GONE);
    }

    public void enableLoader(boolean enable) {
        progressLayout.setVisibility(enable ? VISIBLE : GONE);
    }

    public void setCallback(ImagePlaceholderViewCallback callback) {
        this.callback = callback;
    }

    private View buildPlaceholder(int iconRes, int textRes) {
        // Inflated without attaching so that init adds it as the first child. Only the text, not
        // the icon, gets this view's click handling.
        View view = LayoutInflater.from(getContext()).inflate(R.layout.view_image_placeholder, this, false);
        TextView textView = (TextView) view.findViewById(R.id.text);
        textView.setText(textRes);
        textView.setOnClickListener(this);

        ImageView photo = (ImageView) view.findViewById(R.id.photo);
        photo.setImageResource(iconRes);

        return view;
    }

    public void loadAndSetImage(Uri imageUri) {
        // A null URI skips loading and shows the placeholder; unlike clearImage, it leaves the
        // previous bitmap in the hidden image view.
        if (imageUri != null) {
            Glide.with(getContext().getApplicationContext())
                    .load(imageUri.buildUpon().toString())
                    .animate(R.anim.abc_fade_in)
                    .into(imageView);
        }

        this.imageUri = imageUri;
        imageView.setVisibility(imageUri == null ? GONE : VISIBLE);
        placeholderView.setVisibility(imageUri == null ? VISIBLE : GONE);
        closeButtonView.setVisibility(imageUri != null ? VISIBLE : GONE);
    }

    public void clearImage() {
        imageUri = null;
        imageView.setImageBitmap(null);
        imageView.setVisibility(GONE);
        placeholderView.setVisibility(VISIBLE);
        closeButtonView.setVisibility(GONE);
    }

    @Override
    public void setOnClickListener(OnClickListener l) {
        // The listener is also kept so that a tap on the placeholder text can be forwarded with
        // this whole view as the source.
        super.setOnClickListener(l);
        clickListener = l;
    }

    @Override
    public void onClick(View view) {
        // Only the placeholder text and the close button use this handler, so any other id means
        // the close button.
        if (view.getId() == R.id.text) {
            if (clickListener != null) {
                clickListener.onClick(this);
            }
        } else {
            if (callback != null) {
                // The callback runs before clearImage so it still receives the current URI; the
                // view passed is the close button's parent, which is this layout.
                callback.onImageRemoved(imageUri, (View) view.getParent());
            }
            clearImage();
        }
    }

    public interface ImagePlaceholderViewCallback {
        void onImageRemoved(Uri uri, View view);
    }
}
