// Stands in for Play services' LocationRequest: keeps its values; nothing here ever serves it.
package com.google.android.gms.location;

public final class LocationRequest {
    public static final int PRIORITY_HIGH_ACCURACY = 100;
    private int priority;
    private long interval, fastestInterval;

    private LocationRequest() {}

    /**
     * Here create() leaves the priority and both intervals at 0, unlike Play services, where
     * create() starts from non-zero defaults.
     */
    public static LocationRequest create() { return new LocationRequest(); }

    public int getPriority() { return priority; }
    public void setPriority(int priority) { this.priority = priority; }
    public long getInterval() { return interval; }
    public void setInterval(long millis) { interval = millis; }
    public long getFastestInterval() { return fastestInterval; }
    public void setFastestInterval(long millis) { fastestInterval = millis; }
}
