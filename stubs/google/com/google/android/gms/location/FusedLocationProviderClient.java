// Stands in for Play services' FusedLocationProviderClient: only a field type; there is no fused provider to get one from.
package com.google.android.gms.location;

public final class FusedLocationProviderClient {
    private FusedLocationProviderClient() {}
}
