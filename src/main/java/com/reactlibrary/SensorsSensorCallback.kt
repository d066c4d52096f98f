/*
 * Turns each SensorEvent from a type listed in Sensors.typeToName into a values map shaped by the
 * sensor type, adds a shifted timestamp and the sensor's name, and passes the result to
 * Sensors.sendData. Pressure and step readings are reported relative to baselines held in the
 * shared fields Sensors.initialAltitude and Sensors.numSteps. The first reading fills each
 * baseline while it is null, and that baseline holds until code outside this class clears it.
 */
package com.reactlibrary

import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.WritableMap

/**
 * Turns each reading of a known sensor into a "data" map {time, name, values} for Sensors.sendData.
 */
class SensorsSensorCallback : SensorEventListener {
    override fun onSensorChanged(event: SensorEvent) {
        val type = event.sensor.type
        // A type missing from typeToName ends here, and nothing is sent.
        val name = Sensors.typeToName[type] ?: return
        val v = event.values
        val values: WritableMap = Arguments.createMap()
        // A mapped type with no branch below is still sent, with an empty values map.
        when (type) {
            Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_LINEAR_ACCELERATION, Sensor.TYPE_GRAVITY,
            Sensor.TYPE_MAGNETIC_FIELD, Sensor.TYPE_GYROSCOPE -> putAll(values, v, "x", "y", "z")
            Sensor.TYPE_ACCELEROMETER_UNCALIBRATED, Sensor.TYPE_MAGNETIC_FIELD_UNCALIBRATED,
            Sensor.TYPE_GYROSCOPE_UNCALIBRATED -> putAll(values, v, "x", "y", "z", "xBias", "yBias", "zBias")
            Sensor.TYPE_ROTATION_VECTOR, Sensor.TYPE_GAME_ROTATION_VECTOR,
            Sensor.TYPE_GEOMAGNETIC_ROTATION_VECTOR -> {
                // The quaternion comes as w, x, y, z; the orientation as azimuth (yaw), pitch, roll.
                val quaternion = FloatArray(4)
                SensorManager.getQuaternionFromVector(quaternion, v)
                putAll(values, quaternion, "qw", "qx", "qy", "qz")
                val rotation = FloatArray(9)
                SensorManager.getRotationMatrixFromVector(rotation, v)
                // getOrientation fills the given array and returns it, with angles in radians.
                putAll(values, SensorManager.getOrientation(rotation, FloatArray(3)), "yaw", "pitch", "roll")
            }
            Sensor.TYPE_LIGHT -> putAll(values, v, "lux")
            Sensor.TYPE_PRESSURE -> {
                putAll(values, v, "pressure")
                // Example: altitudes of 100 m on the first reading and 103 m later give
                // relativeAltitude 0 and then 3.
                val altitude = SensorManager.getAltitude(SensorManager.PRESSURE_STANDARD_ATMOSPHERE, v[0])
                // The first reading after startListening is the reference altitude.
                val initial = Sensors.initialAltitude ?: altitude.also { Sensors.initialAltitude = it }
                values.putDouble("relativeAltitude", (altitude - initial).toDouble())
            }
            Sensor.TYPE_STEP_COUNTER -> {
                // The counter runs since boot, so steps count from the first reading after startListening.
                val initial = Sensors.numSteps ?: v[0].toDouble().also { Sensors.numSteps = it }
                // Example: a counter of 5000 on the first reading and 5012 later gives steps 0 and
                // then 12.
                values.putDouble("steps", v[0] - initial)
            }
            Sensor.TYPE_HEART_RATE -> putAll(values, v, "bpm")
        }
        val data: WritableMap = Arguments.createMap()
        // A WritableMap holds no Long, so the shifted timestamp is sent as a Double.
        data.putDouble("time", (event.timestamp + Sensors.timeOffset).toDouble())
        data.putString("name", name)
        data.putMap("values", values)
        Sensors.sendData(name, data)
    }

    /**
     * Writes values[i] under keys[i]. Values beyond the keys are dropped, and more keys than
     * values would throw ArrayIndexOutOfBoundsException.
     */
    private fun putAll(map: WritableMap, values: FloatArray, vararg keys: String) {
        keys.forEachIndexed { i, key -> map.putDouble(key, values[i].toDouble()) }
    }

    override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) {
    }
}
