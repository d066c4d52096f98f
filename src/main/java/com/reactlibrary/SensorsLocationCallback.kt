package com.reactlibrary

import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationResult

/**
 * Hands each fix of the fused provider on as a "location" reading.
 */
class SensorsLocationCallback : LocationCallback() {
    override fun onLocationResult(result: LocationResult) {
        for (location in result.locations) {
            Sensors.onLocation(location, "location")
        }
    }
}
