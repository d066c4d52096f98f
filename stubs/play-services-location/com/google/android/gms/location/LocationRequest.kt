// Stand-in for Google Play services' LocationRequest: the interval, fastest interval and priority
// that the module sets.
package com.google.android.gms.location

class LocationRequest {
    var interval: Long = 0
    var fastestInterval: Long = 0
    var priority: Int = PRIORITY_HIGH_ACCURACY

    companion object {
        const val PRIORITY_HIGH_ACCURACY = 100

        @JvmStatic
        fun create(): LocationRequest = LocationRequest()
    }
}
