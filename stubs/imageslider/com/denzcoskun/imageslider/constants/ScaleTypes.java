/*
 * Stand-in for the image slider library (see ImageSlider): how a slide's image is scaled, named
 * after ImageView.ScaleType.
 */
package com.denzcoskun.imageslider.constants;

/**
 * Only CENTER_CROP; the library also has FIT.
 */
public enum ScaleTypes {
    CENTER_CROP
}
