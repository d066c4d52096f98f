// Stand-in for Google Play services' LocationCallback: receives the fixes of the fused provider.
package com.google.android.gms.location

abstract class LocationCallback {
    open fun onLocationResult(result: LocationResult) {
    }
}
