// Stands in for Google Maps' GoogleMap: a plain model that keeps its markers, camera and listeners, and draws nothing.
package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONException;

public class GoogleMap {
    public static final int MAP_TYPE_NORMAL = 1;

    public interface OnMarkerClickListener { boolean onMarkerClick(Marker marker); }
    public interface OnInfoWindowClickListener { void onInfoWindowClick(Marker marker); }
    public interface OnCameraIdleListener { void onCameraIdle(); }
    public interface OnCameraMoveStartedListener {
        int REASON_GESTURE = 1, REASON_API_ANIMATION = 2, REASON_DEVELOPER_ANIMATION = 3;
        void onCameraMoveStarted(int reason);
    }

    private final List<Marker> markers = new ArrayList<>();
    private final UiSettings uiSettings = new UiSettings();
    private CameraPosition camera = CameraPosition.fromLatLngZoom(new LatLng(0, 0), 2);
    private int mapType = MAP_TYPE_NORMAL;
    private OnMarkerClickListener markerClick;
    private OnInfoWindowClickListener infoWindowClick;
    private OnCameraIdleListener cameraIdle;

    GoogleMap() {}

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options);
        markers.add(marker);
        return marker;
    }

    /** Moves the camera at once; the idle listener registered when the posted message runs is then called. */
    public void animateCamera(CameraUpdate update) {
        camera = update.position;
        new Handler(Looper.getMainLooper()).post(() -> { if (cameraIdle != null) cameraIdle.onCameraIdle(); });
    }

    public CameraPosition getCameraPosition() { return camera; }
    public Projection getProjection() { return new Projection(camera); }
    public UiSettings getUiSettings() { return uiSettings; }
    public int getMapType() { return mapType; }
    public void setMapType(int type) { mapType = type; }
    public void setOnMarkerClickListener(OnMarkerClickListener listener) { markerClick = listener; }
    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) { infoWindowClick = listener; }
    public void setOnCameraIdleListener(OnCameraIdleListener listener) { cameraIdle = listener; }

    /** True when the style is null (default style) or its JSON is an array of style rules. */
    public boolean setMapStyle(MapStyleOptions style) {
        try {
            if (style != null) new JSONArray(style.toString());
            return true;
        } catch (JSONException e) {
            return false;
        }
    }

    /** Test hook: the markers added so far, oldest first. */
    public List<Marker> getMarkers() { return Collections.unmodifiableList(markers); }

    /**
     * Test hook: a tap on the marker. The click listener runs; unless it returns true, the map shows the
     * marker's info window and centres the camera on it, as a real map does.
     */
    public boolean clickMarker(Marker marker) {
        if (markerClick != null && markerClick.onMarkerClick(marker)) return true;
        marker.showInfoWindow();
        animateCamera(new CameraUpdate(CameraPosition.fromLatLngZoom(marker.getPosition(), camera.zoom)));
        return false;
    }

    /** Test hook: a tap on the marker's info window. */
    public void clickInfoWindow(Marker marker) {
        if (infoWindowClick != null) infoWindowClick.onInfoWindowClick(marker);
    }
}
