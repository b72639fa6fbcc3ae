// Stands in for the Places SDK's Places: only records that initialize was called; nothing here talks to the service.
package com.google.android.libraries.places.api;

import android.content.Context;

public final class Places {
    private static boolean initialized;

    private Places() {}

    public static synchronized boolean isInitialized() { return initialized; }
    public static synchronized void initialize(Context context, String apiKey) { initialized = true; }
}
