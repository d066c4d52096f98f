/*
 * Robolectric tests that start the module through HostContext, feed sensor readings in through the
 * shadow sensor manager, and check what follows: which sensors get registered and at what sampling
 * period, the "data" events sent to JavaScript, the messages handed to the wear stub, the wake
 * lock, and the start and stop of BackgroundService. RateRecordingSensorManager puts each
 * registration into a static list that every test reads. Each new test instance clears that list.
 * Several tests sleep in real time so that a reading falls outside the module's per-sensor
 * interval.
 */
package com.reactlibrary

import android.Manifest
import android.app.Notification
import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.Handler
import android.os.PowerManager
import com.facebook.react.bridge.ReadableMap
import com.reactlibrary.HostContext.Companion.sensorList
import com.reactlibrary.app.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowPowerManager
import org.robolectric.shadows.SensorBuilder
import org.robolectric.shadows.ShadowSensorManager

/** Robolectric's sensor manager, also keeping the sampling period of each registration (robolectric.properties). */
@Implements(SensorManager::class)
class RateRecordingSensorManager : ShadowSensorManager() {
    @Implementation
    override fun registerListener(listener: SensorEventListener?, sensor: Sensor, rate: Int, handler: Handler?): Boolean {
        // The pair is recorded before delegating, so the list keeps every registration call in the
        // order it was made.
        periods.add(sensor.type to rate)
        return super.registerListener(listener, sensor, rate, handler)
    }

    companion object {
        /**
         * This list is static and outlives each test, so RecordingTest clears it whenever it
         * constructs an instance.
         */
        val periods = mutableListOf<Pair<Int, Int>>()
    }
}

@RunWith(RobolectricTestRunner::class)
class RecordingTest {
    private val app = RuntimeEnvironment.getApplication()
    private val sensorManager = app.getSystemService(Context.SENSOR_SERVICE) as SensorManager
    /**
     * It is added before any test calls HostContext.start, so every test's module can find a
     * linear acceleration sensor under the name "accelerometer".
     */
    private val accelerometer = addSensor(Sensor.TYPE_LINEAR_ACCELERATION)

    init {
        RateRecordingSensorManager.periods.clear()
    }

    /**
     * The sensor is added to the shadow manager and also returned, so a test can send readings
     * from it.
     */
    private fun addSensor(type: Int) = SensorBuilder.newBuilder().setType(type).build().also { shadowOf(sensorManager).addSensor(it) }

    private fun send(sensor: Sensor, vararg values: Float) {
        // The event reaches each listener registered for that sensor; if no listener is left,
        // nothing is delivered.
        shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, values).build(), sensor)
    }

    /**
     * Each data event carries its readings in a nested "values" map, and `!!` fails the test if
     * that map is missing.
     */
    private fun values(data: Any?): ReadableMap = (data as ReadableMap).getMap("values")!!

    private fun listening() = shadowOf(sensorManager).listeners.isNotEmpty()

    @Test
    fun foregroundRecordingSendsThrottledReadingsUntilStopped() {
        val barometer = addSensor(Sensor.TYPE_PRESSURE)
        val host = HostContext.start()
        host.module.startRecording(sensorList("accelerometer" to 1000.0, "barometer" to 100.0, "compass" to 100.0))
        // Intervals are given in milliseconds and registered in microseconds: 1000.0 becomes
        // 1,000,000 and 100.0 becomes 100,000. Compass has no sensor added, so only two
        // registrations appear.
        assertEquals(listOf(Sensor.TYPE_LINEAR_ACCELERATION to 1000000, Sensor.TYPE_PRESSURE to 100000), RateRecordingSensorManager.periods)

        send(accelerometer, 1f, 2f, 3f)
        send(barometer, 1013.25f)
        send(accelerometer, 9f, 9f, 9f) // within 995 ms of the last one sent: dropped
        // This sleep moves the second barometer reading past the barometer's 100 ms interval. The
        // accelerometer's 1000 ms interval is still running.
        Thread.sleep(100)
        send(barometer, 1000f) // 95 ms or more after the last one sent
        val data = host.events("data").map { it as ReadableMap }
        assertEquals(listOf("accelerometer", "barometer", "barometer"), data.map { it.getString("name") })
        assertEquals(listOf(1.0, 2.0, 3.0), listOf("x", "y", "z").map { values(data[0]).getDouble(it) })
        // The first pressure reading is the baseline, so its relative altitude is exactly zero.
        assertEquals(0.0, values(data[1]).getDouble("relativeAltitude"), 0.0)
        // The expected climb is the difference between standard-atmosphere altitudes. It is
        // positive because the pressure drops from 1013.25 to 1000.
        val climbed = SensorManager.getAltitude(SensorManager.PRESSURE_STANDARD_ATMOSPHERE, 1000f) -
            SensorManager.getAltitude(SensorManager.PRESSURE_STANDARD_ATMOSPHERE, 1013.25f)
        assertEquals(climbed.toDouble(), values(data[2]).getDouble("relativeAltitude"), 0.01)
        assertEquals(1000.0, values(data[2]).getDouble("pressure"), 0.0)

        host.module.stopRecording()
        // Waiting past the accelerometer's 1000 ms interval means a missing event shows that
        // stopping removed the listener, not that the reading was throttled.
        Thread.sleep(1000)
        send(accelerometer, 1f, 2f, 3f)
        assertEquals(3, host.events("data").size)
    }

    @Test
    fun stepsCountFromTheFirstReadingAfterTheStart() {
        val pedometer = addSensor(Sensor.TYPE_STEP_COUNTER)
        val host = HostContext.start()
        host.module.startRecording(sensorList("pedometer" to 5.0))
        send(pedometer, 5000f)
        Thread.sleep(5)
        send(pedometer, 5012f)
        // Steps are counted from the first reading after start: 5000 gives 0, and 5012 gives 5012
        // − 5000 = 12. The 5 ms sleep clears the 5 ms interval.
        assertEquals(listOf(0.0, 12.0), host.events("data").map { values(it).getDouble("steps") })
    }

    @Test
    fun adjustFrequencyRegistersTheSensorAgainAtTheNewRate() {
        val host = HostContext.start()
        host.module.startRecording(sensorList("accelerometer" to 100.0))
        // Clearing the list here leaves only the registration that adjustFrequency makes: 20.0 ms
        // becomes 20,000 µs.
        RateRecordingSensorManager.periods.clear()
        host.module.adjustFrequency(sensorList("accelerometer" to 20.0))
        assertEquals(listOf(Sensor.TYPE_LINEAR_ACCELERATION to 20000), RateRecordingSensorManager.periods)
    }

    @Test
    fun backgroundRecordingRunsInTheForegroundServiceUntilStopped() {
        val powerManager = app.getSystemService(Context.POWER_SERVICE) as PowerManager
        // Partial wake locks are marked as supported, so the module can take one.
        shadowOf(powerManager).setIsWakeLockLevelSupported(PowerManager.PARTIAL_WAKE_LOCK, true)
        // With fine location granted, background recording starts the service. The next test runs
        // without it.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val host = HostContext.start()
        host.module.startRecordingBackground("Trip", "Logging 2 sensors", sensorList("accelerometer" to 100.0), 0)
        val wakeLock = ShadowPowerManager.getLatestWakeLock()
        assertTrue(wakeLock.isHeld)

        val started = shadowOf(app).nextStartedService
        assertEquals(BackgroundService::class.java.name, started.component!!.className)
        // onCreate and then onStartCommand run on the intent the module started, which makes the
        // service post its foreground notification.
        val service = Robolectric.buildService(BackgroundService::class.java, started).create().startCommand(0, 1).get()
        val notification = shadowOf(service).lastForegroundNotification
        assertEquals("Trip", notification.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Logging 2 sensors", notification.extras.getString(Notification.EXTRA_TEXT))
        assertEquals(MainActivity::class.java.name, shadowOf(notification.contentIntent).savedIntent.component!!.className)
        assertTrue(listening())

        host.module.stopRecordingBackground()
        // Stopping releases the wake lock, removes every listener and stops the service.
        assertFalse(wakeLock.isHeld)
        assertFalse(listening())
        assertEquals(BackgroundService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
    }

    @Test
    fun withoutLocationPermissionBackgroundRecordingListensWithoutTheService() {
        val host = HostContext.start()
        host.module.startRecordingBackground("Trip", "Logging", sensorList("accelerometer" to 100.0), 0)
        // Without location permission no service starts, but the sensors are still listened to.
        assertEquals(null, shadowOf(app).nextStartedService)
        assertTrue(listening())
    }

    @Test
    fun watchModeHandsBatchesToTheWearModule() {
        val host = HostContext.start()
        host.module.startRecordingBackground("Trip", "Watch", sensorList("accelerometer" to 5.0), 1)
        send(accelerometer, 1f, 2f, 3f)
        // This re-reads the log on each call, because the wear stub logs every sendMessage under
        // "WearConnectivity".
        val messages = { ShadowLog.getLogsForTag("WearConnectivity").map { it.msg } }
        assertEquals(1, messages().size)
        assertTrue(messages()[0].contains("data"))
        send(accelerometer, 4f, 5f, 6f) // within 100 ms: waits for the next packet
        assertEquals(1, messages().size)
        // After 110 ms the 100 ms batch window is over, so the next reading sends one message with
        // both the held 4,5,6 reading and 7,8,9.
        Thread.sleep(110)
        send(accelerometer, 7f, 8f, 9f)
        assertEquals(2, messages().size)
        assertTrue(messages()[1].contains("x=4.0") && messages()[1].contains("x=7.0"))
        // In watch mode the readings go only to the wear module, and no "data" event is emitted.
        assertTrue(host.events("data").isEmpty())
    }

    @Test
    fun hostLifecycleStopsAndRestartsListening() {
        val host = HostContext.start()
        host.module.startRecording(sensorList("accelerometer" to 100.0))
        host.onHostPause()
        assertFalse(listening())
        host.onHostResume(host.activity)
        assertTrue(listening())

        host.module.stopRecording()
        // After stopRecording, a resume must not register the sensors again.
        host.onHostPause()
        host.onHostResume(host.activity)
        assertFalse(listening())

        host.module.startRecording(sensorList("accelerometer" to 100.0))
        // Destroying the host removes the listeners even while recording is on.
        host.onHostDestroy()
        assertFalse(listening())
    }

    @Test
    fun pauseLeavesListeningOnWhileTheBackgroundServiceRuns() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val host = HostContext.start()
        host.module.startRecordingBackground("Trip", "Logging", sensorList("accelerometer" to 100.0), 0)
        Robolectric.buildService(BackgroundService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
        // While BackgroundService runs, pausing the host leaves the listeners in place.
        host.onHostPause()
        assertTrue(listening())
        host.module.stopRecordingBackground()
    }
}
