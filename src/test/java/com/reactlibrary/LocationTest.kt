/*
 * Checks location recording and the location and pedometer permission calls under Robolectric.
 * Each test starts a host and grants or denies permissions through the application's shadow. It
 * then reads back either the promise values or how many location requests each fused, GPS and
 * network provider holds on the shadow LocationManager. The three source names in allSources are
 * expected to map, in that order, onto those three providers, which listeners counts and fix
 * feeds. Permission requests are answered by delivering a result intent to the activity, as the
 * system's dialog would.
 */
package com.reactlibrary

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import com.facebook.react.bridge.ReadableMap
import com.reactlibrary.HostContext.Companion.resolved
import com.reactlibrary.HostContext.Companion.sensorList
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LocationTest {
    private val app = RuntimeEnvironment.getApplication()
    private val locationManager = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    private val providers = listOf(LocationManager.FUSED_PROVIDER, LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
    /**
     * Each source is sampled every 1000 ms, in the HashMap form the bridge hands over.
     */
    private val allSources = sensorList("location" to 1000.0, "locationgps" to 1000.0, "locationnetwork" to 1000.0)

    /**
     * Counts the requests registered with the shadow for one provider; a count of 0 means none are
     * left.
     */
    private fun listeners(provider: String) = shadowOf(locationManager).getLocationRequests(provider).size

    /**
     * Only the latitude varies between calls, so it shows which provider a data event came from,
     * while the fixed fields let the mapping of each value be checked.
     */
    private fun fix(provider: String, latitude: Double) = Location(provider).apply {
        this.latitude = latitude
        longitude = 13.4
        altitude = 34.0
        bearing = 90f
        speed = 1.5f
        accuracy = 5f
        verticalAccuracyMeters = 3f
        speedAccuracyMetersPerSecond = 0.5f
        bearingAccuracyDegrees = 10f
    }

    @Test
    fun eachLocationSourceGivesDataEventsUntilStopped() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // The network provider is switched on explicitly before recording starts.
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true)
        val host = HostContext.start()
        host.module.startRecording(allSources)
        // Exactly one request per provider, in the order fused, GPS, network.
        assertEquals(listOf(1, 1, 1), providers.map { listeners(it) })

        // Fixes get latitudes by index: fused 52.0, GPS 53.0, network 54.0.
        providers.forEachIndexed { i, provider -> shadowOf(locationManager).simulateLocation(fix(provider, 52.0 + i)) }
        shadowOf(Looper.getMainLooper()).idle()
        val data = host.events("data").map { it as ReadableMap }
        assertEquals(listOf("location", "locationgps", "locationnetwork"), data.map { it.getString("name") })
        assertEquals(listOf(52.0, 53.0, 54.0), data.map { it.getMap("values")!!.getDouble("latitude") })
        val values = data[0].getMap("values")!!
        // Float fields come back as doubles (90f becomes 90.0); accuracy is reported under
        // horizontalAccuracy, and the per-field accuracies under their shorter names.
        assertEquals(
            listOf(13.4, 34.0, 90.0, 1.5, 5.0, 3.0, 0.5, 10.0),
            listOf("longitude", "altitude", "bearing", "speed", "horizontalAccuracy", "verticalAccuracy",
                "speedAccuracy", "bearingAccuracy").map { values.getDouble(it) })

        host.module.stopRecording()
        // Stopping removes every request from all three providers.
        assertEquals(listOf(0, 0, 0), providers.map { listeners(it) })
    }

    @Test
    fun withoutPermissionNothingIsRequestedAndADisabledProviderIsSkipped() {
        val host = HostContext.start()
        host.module.startRecording(allSources)
        // Without location permission, starting registers nothing and does not throw.
        assertEquals(listOf(0, 0, 0), providers.map { listeners(it) })

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true)
        host.module.startRecording(allSources)
        // A second start on the same host, now permitted, requests the fused and network providers
        // and skips the disabled GPS provider.
        assertEquals(listOf(1, 0, 1), providers.map { listeners(it) })
    }

    @Test
    fun locationPermissionLevels() {
        val host = HostContext.start()
        val level = { resolved(host.module::hasLocationPermission) }
        assertEquals(0, level())
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
        assertEquals(0, level())
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        assertEquals(1, level())
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
        // Background alone gives 0, fine with background gives 1, and fine alone gives 2.
        assertEquals(2, level())
    }

    @Test
    fun requestLocationPermissionAsksTheActivityAndResolvesTheNewLevel() {
        val host = HostContext.start()
        // The rounds share one host, so granting fine first means the background round expects
        // level 1, with both permissions held, matching the levels checked above.
        for ((type, permission, level) in listOf(
            Triple("foreground", Manifest.permission.ACCESS_FINE_LOCATION, 2),
            Triple("background", Manifest.permission.ACCESS_BACKGROUND_LOCATION, 1))) {
            val promise = HostPromise()
            host.module.requestLocationPermission(type, promise)
            // Each request asks for exactly the one permission its type names.
            assertEquals(listOf(permission), shadowOf(host.activity).lastRequestedPermission.requestedPermissions.toList())
            // The user grants it in the system's dialog, whose result reaches the activity.
            shadowOf(app).grantPermissions(permission)
            val granted = Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, arrayOf(permission))
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, intArrayOf(PackageManager.PERMISSION_GRANTED))
            // The result goes back against the intent that the permission request started, with
            // names and grant results under the PackageManager extras the system uses.
            shadowOf(host.activity).receiveResult(shadowOf(host.activity).nextStartedActivityForResult.intent, Activity.RESULT_OK, granted)
            assertEquals(level, promise.value)
        }
    }

    @Test
    fun requestLocationPermissionRejectsWithoutAPermissionAwareActivity() {
        val host = HostContext.start()
        // A plain Activity becomes the current activity, and the request is expected to reject
        // rather than stay pending.
        host.onHostResume(Robolectric.buildActivity(Activity::class.java).setup().get())
        val promise = HostPromise()
        host.module.requestLocationPermission("foreground", promise)
        assertNotNull(promise.rejection)
    }

    @Test
    fun pedometerPermission() {
        val host = HostContext.start()
        assertEquals(0, resolved(host.module::hasPedometerPermission))
        shadowOf(app).grantPermissions(Manifest.permission.ACTIVITY_RECOGNITION)
        // Granting ACTIVITY_RECOGNITION moves the pedometer level from 0 to 1.
        assertEquals(1, resolved(host.module::hasPedometerPermission))
    }
}
