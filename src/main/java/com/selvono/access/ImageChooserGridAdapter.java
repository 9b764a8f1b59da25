/*
 * Fills a GridView with one album's thumbnails. Each cell is sized to the grid's column width so
 * it is square. The selection state lives in each ImageItem, so a caller changes isSelected and
 * refreshes the adapter to move the mark. Images load through the shared AccessImages options and
 * URI rules.
 */
package com.selvono.access;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.selvono.adapter.base.CommonAdapter;
import com.selvono.adapter.base.ViewHolder;
import com.selvono.xsimple.crm.formal.R;

import java.util.List;

/**
 * Square thumbnails of one album; a selected image shows a mark and a shade.
 */
public class ImageChooserGridAdapter extends CommonAdapter<ImageChooserGridAdapter.ImageItem> {

    /** One grid cell: the image path and whether the user picked it. */
    public static class ImageItem {
        public String imagePath;
        public boolean isSelected;
    }

    /**
     * Read only for its column width; it may be null, and then cells keep their layout height.
     */
    private final GridView mGridView;

    public ImageChooserGridAdapter(Context context, List<ImageItem> list, GridView gridView) {
        super(context, list, R.layout.kim_item_image_grid);
        mGridView = gridView;
    }

    @Override
    public void convert(ViewHolder helper, ImageItem item) {
        View cell = helper.getConvertView();
        // A zero width, as when there is no grid, leaves the cell as laid out.
        int side = mGridView != null ? mGridView.getColumnWidth() : 0;
        if (side > 0) {
            ViewGroup.LayoutParams lp = cell.getLayoutParams();
            if (lp == null) {
                // A recycled view without params gets new ones with both sides set to the column
                // width, for example 240x240 for a 240-pixel column.
                lp = new AbsListView.LayoutParams(side, side);
            }
            lp.height = side;
            cell.setLayoutParams(lp);
        }
        // The check mark and the shade share one visibility value, so they always appear or
        // disappear together.
        int selected = item.isSelected ? View.VISIBLE : View.GONE;
        helper.getView(R.id.grid_item_check).setVisibility(selected);
        helper.getView(R.id.grid_item_shade).setVisibility(selected);
        ImageView image = helper.getView(R.id.grid_item_image);
        ImageLoader.getInstance().displayImage(AccessImages.uri(item.imagePath), image, AccessImages.options());
    }
}
