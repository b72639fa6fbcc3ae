// Stands in for Google Maps' MapStyleOptions: the style JSON, which GoogleMap reads through toString().
package com.google.android.gms.maps.model;

import android.content.Context;
import java.util.Scanner;

public final class MapStyleOptions {
    private final String json;

    public MapStyleOptions(String json) { this.json = json; }

    /** Reads the raw resource as UTF-8; a missing one throws Resources.NotFoundException. */
    public static MapStyleOptions loadRawResourceStyle(Context context, int resourceId) {
        try (Scanner s = new Scanner(context.getResources().openRawResource(resourceId), "UTF-8")) {
            return new MapStyleOptions(s.useDelimiter("\\A").hasNext() ? s.next() : "");
        }
    }

    @Override
    public String toString() { return json; }
}
