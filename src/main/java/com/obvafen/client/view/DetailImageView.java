/*
 * Image view whose height follows its width. The measured height is the width times a ratio read
 * from XML (default 0.75), or equals the width when square mode is set. Each measure pass with
 * positive sizes also reports the chosen size to an optional listener.
 */
package com.obvafen.client.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.obvafen.client.R;

public class DetailImageView extends ImageView {

    private float level = 0.75F;
    private boolean isSquare;

    private OnImageMeasuredListener listener;

    public DetailImageView(Context context) {
        super(context);
    }

    public DetailImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        checkArguments(context, attrs);
    }

    public DetailImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        checkArguments(context, attrs);
    }

    private void checkArguments(Context context, AttributeSet attrs) {
        final TypedArray arr = context.obtainStyledAttributes(attrs, R.styleable.DetailImageView);
        // Indexes 0 and 1 are positions within R.styleable.DetailImageView. The one-argument
        // constructor skips this method and keeps 0.75 and non-square.
        level = arr.getFloat(0, 0.75F);
        isSquare = arr.getBoolean(1, false);
        arr.recycle();
    }

    public void setOnImageMeasuredListener(OnImageMeasuredListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        int width = View.MeasureSpec.getSize(widthMeasureSpec);
        // For example, a width of 400 at 0.75 gives a height of 300. The height spec is never
        // read.
        int height = (int) Math.round(width * level);

        // A zero width, or a ratio that rounds the height to zero, skips the callback, but the
        // size is still set below.
        if (listener != null && width > 0 && height > 0) {
            listener.onImageMeasured(width, isSquare ? width : height);
        }

        setMeasuredDimension(width, isSquare ? width : height);
    }

    public interface OnImageMeasuredListener {
        public void onImageMeasured(int width, int height);
    }
}
