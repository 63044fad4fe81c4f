/*
 * Stand-in for the image slider library, which no reachable registry serves: the view the app
 * declares in its layout, showing the slides' images one at a time and flipping on by itself.
 */
package com.denzcoskun.imageslider;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.ViewFlipper;

import com.denzcoskun.imageslider.models.SlideModel;

import java.util.List;

/**
 * Fixed 3 s flip; the library reads timing from layout attributes.
 */
public class ImageSlider extends ViewFlipper {
    private static final int FLIP_INTERVAL_MS = 3000;

    public ImageSlider(Context context, AttributeSet attrs) {
        super(context, attrs);
        setFlipInterval(FLIP_INTERVAL_MS);
    }

    public void setImageList(List<SlideModel> slides) {
        removeAllViews();
        for (SlideModel slide : slides) {
            ImageView image = new ImageView(getContext());
            image.setScaleType(ImageView.ScaleType.valueOf(slide.getScaleType().name()));
            image.setImageResource(slide.getImage());
            addView(image, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }
        startFlipping();
    }
}
