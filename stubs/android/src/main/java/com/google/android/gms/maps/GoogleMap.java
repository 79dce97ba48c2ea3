// Stand-in for com.google.android.gms.maps.GoogleMap (Google Maps SDK), whose renderer cannot run
// here. It keeps the markers, the camera and the listeners the app and the clustering stand-in use;
// SupportMapFragment's view draws it. Two test hooks (not in the real API): getMarkers() and
// clickMarker(marker).
package com.google.android.gms.maps;

import android.graphics.PointF;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A flat, north-up Web Mercator map. Camera moves take effect at once; the camera-idle listener is
 * told afterwards from the main thread, as on a real map.
 */
public class GoogleMap {

    /** Told when a marker is tapped; returning true consumes the tap. */
    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    /** Told when the camera has stopped moving. */
    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    /** The type of animateCamera's callback; the app passes none, and the stand-in calls none. */
    public interface CancelableCallback {
    }

    static final float MIN_ZOOM = 2f;
    static final float MAX_ZOOM = 21f;
    /** The world is 256 dp wide at zoom 0. */
    static final double TILE_DP = 256;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<Marker> markers = new ArrayList<>();
    private final UiSettings uiSettings = new UiSettings();
    private View view;
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), MIN_ZOOM);
    private OnMarkerClickListener markerClickListener;
    private OnCameraIdleListener cameraIdleListener;
    private boolean myLocationEnabled;
    private final Runnable cameraIdle = () -> {
        if (cameraIdleListener != null) cameraIdleListener.onCameraIdle();
    };

    GoogleMap(View view) {
        this.view = view;
    }

    /** The map is shown by a new view (SupportMapFragment made its view again). */
    void attach(View view) {
        this.view = view;
        view.invalidate();
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, m -> {
            if (markers.remove(m)) view.invalidate();
        });
        markers.add(marker);
        view.invalidate();
        return marker;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public void setOnCameraIdleListener(OnCameraIdleListener listener) {
        cameraIdleListener = listener;
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public void moveCamera(CameraUpdate update) {
        setCamera(apply(update));
    }

    /** Moves the camera. The stand-in does not animate: the camera is at its end at once. */
    public void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
        setCamera(apply(update));
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public boolean setMapStyle(MapStyleOptions style) {
        return true;
    }

    public boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }

    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
    }

    /** Test hook (not in the real API): the markers on the map, in the order they were added. */
    public List<Marker> getMarkers() {
        return Collections.unmodifiableList(new ArrayList<>(markers));
    }

    /**
     * Test hook (not in the real API), also used by the stand-in map view for taps: the marker is
     * tapped. The click listener hears it; if it does not consume it, the camera centres on the
     * marker, as the real map does by default.
     *
     * @return whether the listener consumed the tap
     */
    public boolean clickMarker(Marker marker) {
        if (markerClickListener != null && markerClickListener.onMarkerClick(marker)) {
            return true;
        }
        animateCamera(new CameraUpdate((current, w, h, density) ->
                new CameraPosition(marker.getPosition(), current.zoom)), 250, null);
        return false;
    }

    // ---- internals for the view and CameraUpdateFactory ----

    List<Marker> markers() {
        return markers;
    }

    private CameraPosition apply(CameraUpdate update) {
        float density = view.getResources().getDisplayMetrics().density;
        return update.move.apply(camera, view.getWidth(), view.getHeight(), density);
    }

    private void setCamera(CameraPosition next) {
        camera = next;
        view.invalidate();
        handler.removeCallbacks(cameraIdle);
        handler.post(cameraIdle);
    }

    static float clampZoom(float zoom) {
        if (Float.isNaN(zoom)) return MIN_ZOOM;
        return Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
    }

    /** Longitude to 0..1 across the world. */
    static double worldX(double longitude) {
        return (longitude + 180.0) / 360.0;
    }

    /** Latitude to 0 (north) ..1 (south) down the Mercator world. */
    static double worldY(double latitude) {
        double sin = Math.sin(Math.toRadians(latitude));
        sin = Math.max(-0.9999, Math.min(0.9999, sin));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    static double latitudeOf(double worldY) {
        return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * worldY))));
    }

    /** Where a point is on the view, in pixels, for the current camera. */
    PointF toScreen(LatLng point) {
        double size = TILE_DP * view.getResources().getDisplayMetrics().density
                * Math.pow(2, camera.zoom);
        double dx = worldX(point.longitude) - worldX(camera.target.longitude);
        if (dx > 0.5) dx -= 1;
        if (dx < -0.5) dx += 1;
        double dy = worldY(point.latitude) - worldY(camera.target.latitude);
        return new PointF((float) (view.getWidth() / 2.0 + dx * size),
                (float) (view.getHeight() / 2.0 + dy * size));
    }
}
