// Stand-in for Google Play services' location API (com.google.android.gms:play-services-location).
// The fused provider runs inside the Play services app, which no machine here has; this stand-in
// holds only the members that the module calls and hands on to Android's own fused provider.
package com.google.android.gms.location

import android.content.Context

object LocationServices {
    @JvmStatic
    fun getFusedLocationProviderClient(context: Context): FusedLocationProviderClient =
        FusedLocationProviderClient(context)
}
