// Stand-in for Google Play services' FusedLocationProviderClient: it asks Android's LocationManager
// for its fused provider, and every fix reaches the callback as a LocationResult.
package com.google.android.gms.location

import android.content.Context
import android.location.LocationListener
import android.location.LocationManager
import android.os.Looper

class FusedLocationProviderClient(context: Context) {
    private val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager

    fun requestLocationUpdates(request: LocationRequest, callback: LocationCallback, looper: Looper) {
        removeLocationUpdates(callback)
        val listener = LocationListener { location -> callback.onLocationResult(LocationResult(listOf(location))) }
        listeners[callback] = listener
        locationManager.requestLocationUpdates(LocationManager.FUSED_PROVIDER, request.interval, 0f, listener, looper)
    }

    fun removeLocationUpdates(callback: LocationCallback) {
        listeners.remove(callback)?.let { locationManager.removeUpdates(it) }
    }

    companion object {
        // Each client that the module gets must find the listeners that another one registered.
        private val listeners = HashMap<LocationCallback, LocationListener>()
    }
}
