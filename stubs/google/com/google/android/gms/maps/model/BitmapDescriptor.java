// Stands in for Google Maps' BitmapDescriptor: remembers which drawable it was decoded from.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
    /** Test hook: the drawable resource id. */
    public final int resourceId;

    BitmapDescriptor(int resourceId) { this.resourceId = resourceId; }
}
