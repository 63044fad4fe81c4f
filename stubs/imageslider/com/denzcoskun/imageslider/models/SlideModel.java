/*
 * Stand-in for the image slider library (see ImageSlider): one slide, a drawable and its scale.
 */
package com.denzcoskun.imageslider.models;

import com.denzcoskun.imageslider.constants.ScaleTypes;

/**
 * Drawable only; the library also takes URLs.
 */
public class SlideModel {
    private final int image;
    private final ScaleTypes scaleType;

    public SlideModel(int image, ScaleTypes scaleType) {
        this.image = image;
        this.scaleType = scaleType;
    }

    public int getImage() {
        return image;
    }

    public ScaleTypes getScaleType() {
        return scaleType;
    }
}
