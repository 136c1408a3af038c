/*
 * Binds list items to inflated row layouts through a caller-defined view holder, and fills
 * individual views from typed values. getView inflates a row only when no recycled view is given,
 * stores the holder from createViewHolder as a tag, then hands holder, item and position to
 * setItemData. Subclasses can call setDataPerType from setItemData to format text, integers, dates
 * and images. The date formats and on/off image resources are instance state read during binding,
 * so the initialize methods must run before rows are bound to take effect.
 */
package com.zenvavo.common.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.zenvavo.common.R;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * T is the item type and V is the subclass's holder type, stored and recovered by tag without a
 * type check.
 */
public abstract class AbstractViewHolderAdapter<T, V> extends FilterableArrayAdapter<T> {

    public static final int KEY_TYPE_DEFAULT = 0;
    public static final int KEY_TYPE_INTEGER = 1;
    public static final int KEY_TYPE_PRICE = 2;
    public static final int KEY_TYPE_DATE = 3;
    public static final int KEY_TYPE_REMOTE_IMAGE = 4;
    public static final int KEY_TYPE_IMAGE_ON_OFF = 5;
    public static final int KEY_TYPE_IMAGE = 6;
    public static final String DEFAULT_INPUT_DATE_PATTERN = "yyyy-MM-dd'T'HH:mm:ssZ";
    private int layoutRes;
    private LayoutInflater inflater;
    private DateFormat outputDateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM);
    private DateFormat inputDateFormat = new SimpleDateFormat(DEFAULT_INPUT_DATE_PATTERN, Locale.US);
    private int onImage;
    private int offImage;

    public AbstractViewHolderAdapter(Context context, int layoutRes) {
        this(context, layoutRes, new ArrayList<T>());
    }

    public AbstractViewHolderAdapter(Context context, int layoutRes, T[] objects) {
        this(context, layoutRes, Arrays.asList(objects));
    }

    /**
     * Passes 0 as the resource to the super constructor because rows are inflated here from
     * layoutRes instead.
     */
    public AbstractViewHolderAdapter(Context context, int layoutRes, List<T> objects) {
        super(context, 0, objects);
        this.layoutRes = layoutRes;
        this.inflater = LayoutInflater.from(context);
    }

    /**
     * Returns null when position is not below getCount().
     */
    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        View view = null;

        if (position < getCount()) {
            if (convertView == null) {
                view = this.inflater.inflate(this.layoutRes, null);
                // The holder is created once per inflated row; a recycled convertView already
                // carries it under the same tag key.
                view.setTag(R.id.view_metas, createViewHolder(view));
            } else {
                view = convertView;
            }


            // Unchecked cast: the tag must be what createViewHolder returned for this adapter's
            // layout.
            V viewHolder = (V) view.getTag(R.id.view_metas);
            T object = getItem(position);


            setItemData(viewHolder, object, position);
        }

        return view;
    }

    public abstract V createViewHolder(View view);

    public abstract void setItemData(V viewHolder, T data, int position);

    protected LayoutInflater getInflater() {
        return inflater;
    }

    /**
     * typeData selects the formatter, and data must match the cast in that branch or a
     * ClassCastException follows.
     */
    protected void setDataPerType(View view, Object data, int typeData) {
        switch (typeData) {
            case KEY_TYPE_DEFAULT:
                setText((TextView) view, (String) data);
                break;

            case KEY_TYPE_INTEGER:
                setText((TextView) view, ((Integer)data).toString());
                break;

            case KEY_TYPE_DATE:
                // Dates may come as epoch milliseconds, a Date, or otherwise a String parsed with
                // inputDateFormat.
                if (data instanceof Long) {
                    setDate((TextView) view, ((Long) data).longValue());
                }else if (data instanceof Date) {
                    setDate((TextView) view, (Date) data);
                }else {
                    setDate((TextView) view, (String) data);
                }
                break;

            case KEY_TYPE_REMOTE_IMAGE:
                setRemoteImage((ImageView) view, (String) data);
                break;

            case KEY_TYPE_IMAGE_ON_OFF:
                setOnOffImage((ImageView) view, (Boolean) data);
                break;
            case KEY_TYPE_IMAGE:
                setRemoteImage((ImageView) view, (String) data);
                break;
        }
    }


    private void setText(TextView view, String text) {
        // Null or empty text hides the view with INVISIBLE, which keeps its space in the layout.
        if (!TextUtils.isEmpty(text)) {
            view.setVisibility(View.VISIBLE);
            view.setText(text);
        } else {
            view.setVisibility(View.INVISIBLE);
        }
    }

    private void setRemoteImage(ImageView view, String imgUrl) {
        Glide.with(getContext().getApplicationContext())
                .load(imgUrl)
                .dontAnimate()
                .into(view);
    }

    /**
     * A resource of 0 counts as unset, so the image is cleared rather than loaded.
     */
    private void setOnOffImage(ImageView view, boolean on) {
        if (on) {
            if (onImage != 0) {
                view.setImageResource(onImage);
            } else {
                view.setImageDrawable(null);
            }
        } else if (offImage != 0) {
            view.setImageResource(offImage);
        } else {
            view.setImageDrawable(null);
        }
    }

    private void setDate(TextView view, Date date) {
        if (date != null) {
            view.setText(outputDateFormat.format(date));
        } else {
            view.setText("");
        }
    }

    /**
     * An empty string or a ParseException both end in empty text instead of an error.
     */
    private void setDate(TextView view, String dateString) {
        try {
            setDate(view, TextUtils.isEmpty(dateString) ? null : inputDateFormat.parse(dateString));
        } catch (ParseException e) {
            setDate(view, (Date) null);
        }
    }

    /**
     * Values of 0 or below count as missing; for example 0 gives empty text.
     */
    private void setDate(TextView view, long dateLong) {
        setDate(view, dateLong > 0 ? new Date(dateLong) : null);
    }

    public void initializeOutputDateFormat(DateFormat outputDateFormat) {
        this.outputDateFormat = outputDateFormat;
    }

    public void initializeOutputDatePattern(String datePattern) {
        // Output uses the device's default locale, while input parsing stays on Locale.US so
        // parsing does not depend on it.
        this.outputDateFormat = new SimpleDateFormat(datePattern, Locale.getDefault());
    }

    public void initializeInputDatePattern(String datePattern) {
        this.inputDateFormat = new SimpleDateFormat(datePattern, Locale.US);
    }

    public void initializeOnOffImages(int onImage, int offImage) {
        this.onImage = onImage;
        this.offImage = offImage;
    }
}
