/*
 * Draws imageB over imageA from the top-left corner onto a new bitmap with imageA's size and
 * config, so any part of imageB beyond those bounds is cut off.
 */
package com.melleren.mainful.SupportView;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;

public class OverlayImage {

    public OverlayImage(){
    }
    public Bitmap Overlay(Bitmap imageA, Bitmap imageB)
    {
        Bitmap overlayImg = Bitmap.createBitmap(imageA.getWidth(), imageA.getHeight(), imageA.getConfig());
        Canvas canvas = new Canvas(overlayImg);
        canvas.drawBitmap(imageA, new Matrix(), null);
        canvas.drawBitmap(imageB, new Matrix(), null);
        return overlayImg;

    }
}
