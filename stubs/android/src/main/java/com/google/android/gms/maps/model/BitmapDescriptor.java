// Stand-in for com.google.android.gms.maps.model.BitmapDescriptor (Google Maps SDK), whose renderer
// cannot run here. Made by BitmapDescriptorFactory.
package com.google.android.gms.maps.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

/** A marker image: a bitmap, or a drawable resource of the app. */
public final class BitmapDescriptor {
    private final Bitmap bitmap;
    private final int resourceId;

    BitmapDescriptor(Bitmap bitmap, int resourceId) {
        this.bitmap = bitmap;
        this.resourceId = resourceId;
    }

    /**
     * Stand-in internals (not in the real API): the image to draw, for the stand-in map view.
     * Resources are resolved with the drawing view's context.
     */
    public Drawable toDrawable(Context context) {
        if (bitmap != null) {
            return new BitmapDrawable(context.getResources(), bitmap);
        }
        return context.getDrawable(resourceId);
    }
}
