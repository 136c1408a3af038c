package com.obvafen.client.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Square image for category tiles and brand logos: the height always follows the measured width,
 * so grid cells of any column width stay square.
 */
public class CategoryImageView extends ImageView {

    public CategoryImageView(Context context) {
        super(context);
    }

    public CategoryImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CategoryImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        setMeasuredDimension(getMeasuredWidth(), getMeasuredWidth());
    }
}
