// Stands in for Google Maps' Projection: only the visible region, worked out from the camera.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

public final class Projection {
    private final CameraPosition camera;

    Projection(CameraPosition camera) { this.camera = camera; }

    /**
     * Bounds of an assumed 1080 x 1920 px map view centred on the camera target, in Web Mercator with
     * 256 px tiles: the world is 256 * 2^zoom px wide, so one px spans 2 pi / (256 * 2^zoom) radians of
     * longitude and of Mercator y = ln(tan(pi / 4 + lat / 2)), whose inverse is lat = atan(sinh(y)).
     */
    public VisibleRegion getVisibleRegion() {
        double perPx = 2 * Math.PI / (256 * Math.pow(2, camera.zoom));
        double lat = Math.toRadians(camera.target.latitude), lng = camera.target.longitude;
        double y = Math.log(Math.tan(Math.PI / 4 + lat / 2)), halfLng = Math.min(Math.toDegrees(540 * perPx), 179.999);
        return new VisibleRegion(new LatLngBounds(new LatLng(latitude(y - 960 * perPx), lng - halfLng),
                new LatLng(latitude(y + 960 * perPx), lng + halfLng)));
    }

    private static double latitude(double y) { return Math.toDegrees(Math.atan(Math.sinh(y))); }
}
