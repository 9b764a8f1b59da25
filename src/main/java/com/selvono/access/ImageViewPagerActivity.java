/*
 * Full-screen pager over a list of image paths or URLs taken from the intent. onCreate reads and
 * clamps the start index, then installs an adapter that builds one ImageView per page in code. It
 * also keeps a "n/total" counter in sync through a page-change listener. A missing "path" extra
 * becomes an empty list, so the pager shows no pages and the counter stays hidden.
 */
package com.selvono.access;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.selvono.xsimple.crm.formal.R;

import java.util.ArrayList;

/**
 * Full-screen image viewer: swipe between the images of extra "path" (local paths or URLs),
 * starting at index "cur". A tap on an image closes it.
 */
public class ImageViewPagerActivity extends Activity {

    private ArrayList<String> mPaths;
    private TextView mIndexView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.as_activity_image_pager);
        mPaths = getIntent().getStringArrayListExtra("path");
        if (mPaths == null) {
            mPaths = new ArrayList<String>();
        }
        int cur = getIntent().getIntExtra("cur", 0);
        // Clamps cur into [0, size-1]. For example, cur 7 with 3 paths gives 2 and cur -1 gives 0.
        // With an empty list, min gives -1 and max then lifts it to 0.
        cur = Math.max(0, Math.min(cur, mPaths.size() - 1));

        mIndexView = (TextView) findViewById(R.id.image_pager_index);
        ViewPager pager = (ViewPager) findViewById(R.id.image_pager);
        pager.setAdapter(new ImagePagerAdapter());
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                showIndex(position);
            }
        });
        // Jumps without animation. The counter is then set directly, so it is right even when no
        // page-change event fires for the start page.
        pager.setCurrentItem(cur, false);
        showIndex(cur);
    }

    private void showIndex(int position) {
        // The counter is one-based, so position 1 of 3 shows "2/3". It is hidden when there are
        // fewer than two images.
        mIndexView.setText(mPaths.isEmpty() ? "" : (position + 1) + "/" + mPaths.size());
        mIndexView.setVisibility(mPaths.size() > 1 ? View.VISIBLE : View.GONE);
    }

    private class ImagePagerAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            return mPaths.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            ImageView image = new ImageView(ImageViewPagerActivity.this);
            image.setScaleType(ImageView.ScaleType.FIT_CENTER);
            image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
            container.addView(image, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            ImageLoader.getInstance().displayImage(AccessImages.uri(mPaths.get(position)), image,
                    AccessImages.options());
            return image;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removes the ImageView that instantiateItem returned; isViewFromObject relies on that
            // same object being the page key.
            container.removeView((View) object);
        }
    }
}
