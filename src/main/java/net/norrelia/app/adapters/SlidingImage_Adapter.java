/*
 * Supplies a ViewPager with one ImageView per ImageModel, creating a page's view when the pager
 * asks for it and removing it when the pager releases that page.
 */
package net.norrelia.app.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import java.util.ArrayList;

import net.norrelia.app.pojo.ImageModel;

/**
 * One page per image of the intro.
 */
public class SlidingImage_Adapter extends PagerAdapter {

    private final Context context;
    /**
     * Held by reference, so changes to this list must be followed by notifyDataSetChanged before
     * the pager shows them.
     */
    private final ArrayList<ImageModel> imageModelArrayList;

    public SlidingImage_Adapter(Context context, ArrayList<ImageModel> imageModelArrayList) {
        this.context = context;
        this.imageModelArrayList = imageModelArrayList;
    }

    @Override
    public int getCount() {
        return imageModelArrayList.size();
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        ImageView imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imageView.setImageResource(imageModelArrayList.get(position).getImage_drawable());
        container.addView(imageView);
        // The view itself is returned as the page key, which is why isViewFromObject compares by
        // identity and destroyItem casts the key back to View.
        return imageView;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        return view == object;
    }
}
