// Stands in for Play services' LocationServices: without Play services, every settings check answers SETTINGS_CHANGE_UNAVAILABLE.
package com.google.android.gms.location;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public final class LocationServices {
    public static final Api API = new Api();
    public static final SettingsApi SettingsApi = (client, request) ->
            new PendingResult<>(new LocationSettingsResult(new Status(LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE)));

    private LocationServices() {}
}
