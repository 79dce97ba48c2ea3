// Stand-in for com.google.android.gms.maps.SupportMapFragment (Google Maps SDK), whose renderer
// cannot run here. Its view is a plain View drawing the markers where the camera puts them; a tap on
// a marker is a marker click.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.Marker;

import java.util.ArrayList;
import java.util.List;

/** A fragment showing one map, handed out through {@link #getMapAsync}. */
public class SupportMapFragment extends Fragment {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<OnMapReadyCallback> waiting = new ArrayList<>();
    private GoogleMap map;

    public SupportMapFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        MapView view = new MapView(inflater.getContext());
        if (map == null) {
            map = new GoogleMap(view);
        } else {
            map.attach(view);
        }
        view.map = map;
        for (OnMapReadyCallback callback : waiting) {
            deliver(callback);
        }
        waiting.clear();
        return view;
    }

    /**
     * Hands the map to the callback from the main thread, once the fragment has made its view (at
     * once, if it has one already).
     */
    public void getMapAsync(OnMapReadyCallback callback) {
        // The real method must be called on the main thread; this stub does not check which thread
        // calls it.
        if (map == null) {
            waiting.add(callback);
        } else {
            deliver(callback);
        }
    }

    private void deliver(OnMapReadyCallback callback) {
        final GoogleMap ready = map;
        handler.post(() -> callback.onMapReady(ready));
    }

    /** Draws the map's markers at their projected positions, with their titles. */
    static final class MapView extends View {
        GoogleMap map;
        private final float density;
        private final int touchSlop;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private float downX;
        private float downY;

        MapView(Context context) {
            super(context);
            density = context.getResources().getDisplayMetrics().density;
            touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
            paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 11,
                context.getResources().getDisplayMetrics()));
            paint.setTextAlign(Paint.Align.CENTER);
        }

        /** The marker's image bounds on screen: anchored at its bottom centre. */
        private Rect bounds(Marker marker, Drawable icon) {
            PointF p = map.toScreen(marker.getPosition());
            int w = icon != null && icon.getIntrinsicWidth() > 0
                    ? icon.getIntrinsicWidth() : Math.round(16 * density);
            int h = icon != null && icon.getIntrinsicHeight() > 0
                    ? icon.getIntrinsicHeight() : Math.round(16 * density);
            int left = Math.round(p.x - w / 2f);
            int top = Math.round(p.y - h);
            return new Rect(left, top, left + w, top + h);
        }

        private Drawable icon(Marker marker) {
            BitmapDescriptor descriptor = marker.getIcon();
            try {
                return descriptor == null ? null : descriptor.toDrawable(getContext());
            } catch (RuntimeException e) {
                return null; // a resource that cannot be read: drawn as the default marker
            }
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            canvas.drawColor(0xFFE8E8E8);
            if (map == null) return;
            for (Marker marker : map.markers()) {
                Drawable icon = icon(marker);
                Rect r = bounds(marker, icon);
                if (icon != null) {
                    icon.setBounds(r);
                    icon.draw(canvas);
                } else {
                    paint.setColor(Color.RED);
                    canvas.drawCircle(r.exactCenterX(), r.exactCenterY(), r.width() / 2f, paint);
                }
                // This stub draws every marker's title under it at all times, while the real map
                // shows a title only in the info window of a tapped marker.
                if (marker.getTitle() != null) {
                    paint.setColor(Color.DKGRAY);
                    canvas.drawText(marker.getTitle(), r.exactCenterX(),
                            r.bottom + paint.getTextSize(), paint);
                }
            }
        }

        /**
         * Only a tap on a marker is handled here; drags and pinches leave the camera where it is,
         * unlike the real map, whose gestures pan and zoom it.
         */
        @Override
        public boolean onTouchEvent(MotionEvent event) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    downX = event.getX();
                    downY = event.getY();
                    return true;
                case MotionEvent.ACTION_UP:
                    if (map != null && Math.abs(event.getX() - downX) < touchSlop
                            && Math.abs(event.getY() - downY) < touchSlop) {
                        List<Marker> all = map.markers();
                        for (int i = all.size() - 1; i >= 0; i--) {
                            Marker marker = all.get(i);
                            if (bounds(marker, icon(marker)).contains(
                                    Math.round(event.getX()), Math.round(event.getY()))) {
                                map.clickMarker(marker);
                                break;
                            }
                        }
                    }
                    return true;
                default:
                    return true;
            }
        }
    }
}
