// Stands in for Google Maps' BitmapDescriptorFactory: decodes the resource as a bitmap and throws if it is not one.
package com.google.android.gms.maps.model;

import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.util.TypedValue;

public final class BitmapDescriptorFactory {
    /** Set by SupportMapFragment when attached: like the real factory, this one works once a map is set up. */
    public static Resources resources;

    private BitmapDescriptorFactory() {}

    public static BitmapDescriptor fromResource(int resourceId) {
        if (resources == null) throw new IllegalStateException("BitmapDescriptorFactory is not initialized");
        TypedValue file = new TypedValue();
        resources.getValue(resourceId, file, true);
        // An XML drawable is never a bitmap, even where BitmapFactory fakes decoding (Robolectric's legacy graphics).
        if (String.valueOf(file.string).endsWith(".xml") || BitmapFactory.decodeResource(resources, resourceId) == null)
            throw new IllegalArgumentException("Resource is not a bitmap: 0x" + Integer.toHexString(resourceId));
        return new BitmapDescriptor(resourceId);
    }
}
