// Stand-in for Google Play services' LocationResult: the fixes handed to a LocationCallback.
package com.google.android.gms.location

import android.location.Location

class LocationResult(val locations: List<Location>)
