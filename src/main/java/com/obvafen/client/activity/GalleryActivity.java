/*
 * Shows a list of image locations, passed in by intent, as a swipeable zoomable pager with a
 * horizontal thumbnail strip. onCreate binds the views, reads the list, attaches the pager
 * adapter, optionally jumps to a preselected image and then wires the thumbnail strip. A thumbnail
 * click comes back through onItemClicked and moves the pager. The inner pager adapter reads the
 * activity's _images directly, so the list must be set before the adapter is attached. Each page
 * loads its bitmap with Glide and keeps the request target in its view tag, so destroyItem can
 * cancel it.
 */
package com.obvafen.client.activity;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.obvafen.client.R;
import com.obvafen.client.adapter.GalleryThumbnailsAdapter;
import com.obvafen.client.view.HandledViewPager;

import java.util.ArrayList;

import junit.framework.Assert;

public class GalleryActivity extends AppCompatActivity implements GalleryThumbnailsAdapter.clickListener {
    public static final String TAG = "GalleryActivity";

    public static final String EXTRA_SELECTED_IMAGE = "selected_image";
    /**
     * Key for the required ArrayList<String> of image locations; onCreate stops at the assertion
     * if it is absent.
     */
    public static final String EXTRA_NAME = "images";
    @BindView(R.id.pager) HandledViewPager _pager;
    @BindView(R.id.thumbnails_scroll) RecyclerView _thumbnails;
    @BindView(R.id.btn_close) ImageButton _closeButton;

    private ArrayList<String> _images;
    private GalleryPagerAdapter _adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gallery);
        ButterKnife.bind(this);
        _images = (ArrayList<String>) getIntent().getSerializableExtra(EXTRA_NAME);
        // A missing list fails here with an AssertionFailedError, instead of later inside
        // getCount.
        Assert.assertNotNull(_images);

        _adapter = new GalleryPagerAdapter(this);
        _pager.setAdapter(_adapter);
        _pager.setOffscreenPageLimit(6);

        // The selection applies only when the extra names an entry in the list; indexOf takes the
        // first match, so for [a, b, a] with "a" selected the pager opens at page 0.
        if (getIntent().hasExtra(EXTRA_SELECTED_IMAGE) && _images.contains(getIntent().getStringExtra(EXTRA_SELECTED_IMAGE))) {
            _pager.setCurrentItem(_images.indexOf(getIntent().getStringExtra(EXTRA_SELECTED_IMAGE)));
        }

        _closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "Close clicked");
                finish();
            }
        });

        // The thumbnails use the same list as the pager, so a thumbnail's position is also a valid
        // pager index for onItemClicked.
        GalleryThumbnailsAdapter adapter = new GalleryThumbnailsAdapter(_images, this, this);
        LinearLayoutManager manager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        _thumbnails.setLayoutManager(manager);
        _thumbnails.setItemAnimator(new DefaultItemAnimator());
        _thumbnails.setAdapter(adapter);
    }

    @Override
    public void onItemClicked(int position) {
        _pager.setCurrentItem(position);
    }

    /**
     * Non-static inner class, so getCount and instantiateItem read the enclosing activity's
     * _images list.
     */
    class GalleryPagerAdapter extends PagerAdapter {
        Context _context;
        LayoutInflater _inflater;

        public GalleryPagerAdapter(Context context) {
            _context = context;
            _inflater = (LayoutInflater) _context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return _images.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the inflated page view itself, so an identity check is
            // enough; the cast relies on pager_gallery_item having a LinearLayout root.
            return view == ((LinearLayout) object);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Inflating with attachToRoot false and then calling addView returns the page view
            // itself rather than the container.
            View view = _inflater.inflate(R.layout.pager_gallery_item, container, false);
            container.addView(view);
            SubsamplingScaleImageView imageView = (SubsamplingScaleImageView)view.findViewById(R.id.image);
            // Caps pinch zoom at 6x, and double tap zooms to 4x.
            imageView.setMaxScale(6.0f);
            imageView.setDoubleTapZoomScale(4.0f);

            // Loading through this activity ties the request to the activity lifecycle, and
            // destroyItem clears it when the page is removed.
            SimpleTarget<Bitmap> target = Glide.with(GalleryActivity.this).load(_images.get(position))
                    .asBitmap()
                    .animate(R.anim.abc_fade_in)
                    .into(new SimpleTarget<Bitmap>() {
                        @Override
                        public void onResourceReady(Bitmap resource, GlideAnimation glideAnimation) {
                            imageView.setImage(ImageSource.bitmap(resource));
                        }
                    });
            // The tag is the only link from the page view to its request, and destroyItem reads it
            // from there.
            view.setTag(target);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {

            // Clearing the target cancels a pending load and releases the bitmap before the page
            // view leaves the container.
            Glide.clear((SimpleTarget<?>) ((View) object).getTag());
            container.removeView((LinearLayout) object);
        }
    }
}
