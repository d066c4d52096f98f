/*
 * Checks that HostContext brings up the module under its React name, and that getSensors resolves
 * its promise with the names of the sensors present on the device. A gyroscope is added first, so
 * "gyroscope" must appear in that list.
 */
package com.reactlibrary

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorManager
import com.facebook.react.bridge.JavaOnlyArray
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorBuilder

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun hostStartsThePackagesModuleAndItAnswers() {
        val sensorManager = RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE) as SensorManager
        shadowOf(sensorManager).addSensor(SensorBuilder.newBuilder().setType(Sensor.TYPE_GYROSCOPE).build())
        val host = HostContext.start()
        assertEquals("ReactNativeBackgroundSensors", host.module.name)

        // HostPromise keeps the value it is resolved with, so the array can be read after
        // getSensors returns.
        val promise = HostPromise()
        host.module.getSensors(promise)
        assertEquals(true, (promise.value as JavaOnlyArray).toArrayList().contains("gyroscope"))
    }
}
