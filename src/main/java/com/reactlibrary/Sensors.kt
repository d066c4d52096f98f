/*
 * Collects readings from Android hardware sensors and from fused, GPS and network location, and
 * forwards each one to JavaScript. All state lives in the companion object, and init must run
 * first because it fills the lateinit fields that the other calls use. setListen stores which
 * names to record and how often to pass them through, and startListening registers them via
 * recordSensors. The registered callbacks reach sendData, directly or via onLocation, which
 * throttles each name and then either emits the reading or batches it for the WearConnectivity
 * module. stopListening removes every registration that startListening made.
 */
package com.reactlibrary

import android.content.Context
import android.content.pm.PackageManager
import android.hardware.Sensor
import android.hardware.Sensor.TYPE_ACCELEROMETER
import android.hardware.Sensor.TYPE_ACCELEROMETER_UNCALIBRATED
import android.hardware.Sensor.TYPE_GAME_ROTATION_VECTOR
import android.hardware.Sensor.TYPE_GEOMAGNETIC_ROTATION_VECTOR
import android.hardware.Sensor.TYPE_GRAVITY
import android.hardware.Sensor.TYPE_GYROSCOPE
import android.hardware.Sensor.TYPE_GYROSCOPE_UNCALIBRATED
import android.hardware.Sensor.TYPE_HEART_RATE
import android.hardware.Sensor.TYPE_LIGHT
import android.hardware.Sensor.TYPE_LINEAR_ACCELERATION
import android.hardware.Sensor.TYPE_MAGNETIC_FIELD
import android.hardware.Sensor.TYPE_MAGNETIC_FIELD_UNCALIBRATED
import android.hardware.Sensor.TYPE_PRESSURE
import android.hardware.Sensor.TYPE_ROTATION_VECTOR
import android.hardware.Sensor.TYPE_STEP_COUNTER
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.SystemClock

import androidx.core.content.ContextCompat
import androidx.core.location.LocationListenerCompat

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactContext
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.WritableArray
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule.RCTDeviceEventEmitter
import com.facebook.react.modules.core.PermissionAwareActivity
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import com.wearconnectivity.WearConnectivityModule
import java.util.concurrent.ConcurrentHashMap

class Sensors {

    companion object {

        /**
         * Set true by startListening and false by stopListening or setActive; nothing in this
         * object reads it except the getter.
         */
        private var isActive = false

        /**
         * These lateinit fields are only assigned in init, so calling any method that touches them
         * before init throws UninitializedPropertyAccessException.
         */
        private lateinit var sensorManager: SensorManager
        private lateinit var emitter: RCTDeviceEventEmitter
        private lateinit var context: ReactContext
        private lateinit var locationCallback: LocationCallback
        private lateinit var locationListenerGps: LocationListener
        private lateinit var locationListenerNetwork: LocationListener
        private lateinit var sensorCallback: SensorEventListener

        /**
         * Mode 0 emits each reading at once and mode 1 batches readings for the watch; any other
         * value drops readings after throttling.
         */
        private var sendMode = 0
        /**
         * Looked up on the first reading sent in mode 1 and reused after that.
         */
        private var wearModule: WearConnectivityModule? = null
        /**
         * Guards cachedDataArray and lastSent, because sendData runs on each sensor's own handler
         * thread and on the main looper at the same time.
         */
        private val cachedDataLock = Any()
        private var cachedDataArray: WritableArray = Arguments.createArray()
        private var lastSent: Long = 0

        /**
         * A batch is flushed once more than 100 ms have passed since the last flush or more than
         * 500 readings are queued; the check runs after the push, so a batch holds at most 501
         * readings.
         */
        private const val SEND_INTERVAL_MS = 100L
        private const val MAX_DATA_POINTS = 500

        fun isActive(): Boolean {
            return isActive
        }

        fun setActive(active: Boolean){
            isActive = active
        }

        fun getSendMode(): Int {
            return sendMode
        }

        fun setSendMode(mode: Int) {
            this.sendMode = mode
        }

        /**
         * Stays null until setListen runs, and startListening registers nothing while it is null.
         */
        private var sensorsToListen: List<HashMap<String, Any>>? = null
        // Written and read from each sensor's thread, the main thread and the module's thread.
        private val sensorsToFrequency = ConcurrentHashMap<String, Long>()
        /**
         * Wall-clock milliseconds of the last reading that passed the throttle, per name.
         */
        private val sensorsLastUpdate = ConcurrentHashMap<String, Long>()

        /**
         * Every entry needs a String "name" or the cast throws; names from earlier calls keep
         * their intervals, because entries are only overwritten and never removed.
         */
        fun setListen(sensors: ReadableArray) {
            sensorsToListen = sensors.toArrayList() as List<HashMap<String, Any>>
            for (sensor in sensorsToListen!!) {
                val name = sensor["name"] as String
                // Example: sampleFrequencyMs 100.0 gives 95, so a reading that arrives up to 5 ms
                // early still passes; a missing value gives -5, and any value below 5 gives a
                // negative interval, which sendData never throttles.
                sensorsToFrequency[name] = (sensor["sampleFrequencyMs"] as? Double ?: 0).toLong() - 5
            }
            // Discards readings queued under the previous selection so they are never flushed with
            // the new ones.
            synchronized(cachedDataLock){
                cachedDataArray = Arguments.createArray()
            }
        }

        internal var initialAltitude: Float? = null
        internal var numSteps: Double? = null
        /**
         * Nanoseconds added to elapsedRealtimeNanos to turn it into time since the epoch; set by
         * startListening.
         */
        internal var timeOffset = 0L

        /**
         * Keys are platform sensor types plus the three negative location types, and values are
         * the names JS uses; linear acceleration is reported as "accelerometer" and raw
         * acceleration as "totalacceleration".
         */
        internal val typeToName = mutableMapOf(
            TYPE_ROTATION_VECTOR to "orientation",
            TYPE_GAME_ROTATION_VECTOR to "gameorientation",
            TYPE_GEOMAGNETIC_ROTATION_VECTOR to "geomagneticorientation",
            TYPE_LIGHT to "light",
            TYPE_LINEAR_ACCELERATION to "accelerometer",
            TYPE_GRAVITY to "gravity",
            TYPE_MAGNETIC_FIELD to "magnetometer",
            TYPE_MAGNETIC_FIELD_UNCALIBRATED to "magnetometeruncalibrated",
            TYPE_PRESSURE to "barometer",
            TYPE_GYROSCOPE to "gyroscope",
            TYPE_GYROSCOPE_UNCALIBRATED to "gyroscopeuncalibrated",
            TYPE_ACCELEROMETER to "totalacceleration",
            TYPE_STEP_COUNTER to "pedometer",
            TYPE_HEART_RATE to "heartrate",
            TYPE_LOCATION to "location",
            TYPE_LOCATION_NETWORK to "locationnetwork",
            TYPE_LOCATION_GPS to "locationgps",
        )
        /**
         * The reverse of typeToName, built once; no entry is lost because every name is unique,
         * and it is mutable so init can add an entry.
         */
        private val nameToType = typeToName.entries.associate{(k,v)->v to k}.toMutableMap()
        /**
         * Companion initializers run in textual order, so both maps exist before this block adds
         * the uncalibrated accelerometer on API 26 and above.
         */
        init {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                typeToName[TYPE_ACCELEROMETER_UNCALIBRATED] = "accelerometeruncalibrated"
                nameToType["accelerometeruncalibrated"] = TYPE_ACCELEROMETER_UNCALIBRATED
            }
        }

        // These are not actually sensors
        private const val TYPE_LOCATION_GPS = -3
        private const val TYPE_LOCATION_NETWORK = -2
        private const val TYPE_LOCATION = -1

        @Suppress("DEPRECATION")
        internal fun onLocation(location: Location, name: String) {
            val data: WritableMap = Arguments.createMap()
            // Example: with timeOffset 6,000,000,000 and elapsedRealtimeNanos 5,000,000,000, time
            // becomes 11,000,000,000.
            data.putDouble("time", (location.elapsedRealtimeNanos + timeOffset).toDouble())
            data.putString("name", name)
            val values: WritableMap = Arguments.createMap()
            values.putDouble("latitude", location.latitude)
            values.putDouble("longitude", location.longitude)
            values.putDouble("altitude", location.altitude)
            values.putDouble("bearing", location.bearing.toDouble())
            values.putDouble("speed", location.speed.toDouble())
            values.putDouble("horizontalAccuracy", location.accuracy.toDouble())
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                values.putDouble("verticalAccuracy", location.verticalAccuracyMeters.toDouble())
                values.putDouble("speedAccuracy", location.speedAccuracyMetersPerSecond.toDouble())
                values.putDouble("bearingAccuracy", location.bearingAccuracyDegrees.toDouble())
            }
            data.putMap("values", values)
            sendData(name, data)
        }

        /**
         * Must run before every other method, because it fills the emitter, the sensor manager and
         * the listener objects.
         */
        fun init(context: ReactContext) {
            this.context = context
            emitter = context.getJSModule(
                RCTDeviceEventEmitter::class.java
            )
            sensorManager =
                context.getSystemService(Context.SENSOR_SERVICE) as SensorManager

            // Each callback and listener is created once here, so the later remove and unregister
            // calls target the same instances that were registered.
            locationCallback = SensorsLocationCallback()
            locationListenerGps = LocationListenerCompat {
                    location -> onLocation(location,"locationgps") }
            locationListenerNetwork = LocationListenerCompat {
                    location -> onLocation(location,"locationnetwork") }

            sensorCallback = SensorsSensorCallback()
        }


        /**
         * Drops a reading that arrives within its name's interval of the last accepted one, then
         * dispatches it according to sendMode.
         */
        fun sendData(name: String, data: WritableMap) {
            // Names that setListen never saw are throttled to 100 ms.
            val frequency = sensorsToFrequency[name] ?: 100L
            if(frequency >= 0){
                // frequencies less than 0 are things like location updates,
                // which are not tied automatically to a sensor, so updating
                // per frequency is not needed.
                val lastRecorded = sensorsLastUpdate[name] ?: 0L
                val currentTime = System.currentTimeMillis()
                val timeSinceLastSent = currentTime - lastRecorded
                // Example: with interval 95 and the last reading at 1,000 ms, a reading at 1,090
                // is dropped; one at 1,100 passes and becomes the new mark.
                if(timeSinceLastSent < frequency){
                    // If we are not over the last update per the frequency,
                    // drop the data.
                    return
                }
                // if we are over the frequency, continue to send
                sensorsLastUpdate[name] = currentTime;
            }
            // The packet is built inside the lock but sent after it is released, so the wear call
            // never runs while holding cachedDataLock.
            var packet: WritableMap? = null
            if (sendMode == 0) {
                // Direct mode: send via emitter
                emitter.emit("data", data)
            } else if (sendMode == 1) {
                // Watch mode: forward batched data via the WearConnectivity module
                if (wearModule == null) {
                    // Looked up once and cached in wearModule for later readings.
                    wearModule = context.getNativeModule("WearConnectivity") as WearConnectivityModule
                }
                synchronized(cachedDataLock) {
                    cachedDataArray.pushMap(data)
                    val currentTime = System.currentTimeMillis()
                    val packetSize = cachedDataArray.size()
                    val delta = currentTime - lastSent
                    // Example: with lastSent at 2,000 and 40 readings queued, a push at 2,080
                    // waits; a push at 2,101 flushes all 41 readings.
                    if (delta > SEND_INTERVAL_MS || packetSize > MAX_DATA_POINTS) {
                        packet = Arguments.createMap()
                        // The queued array moves into the packet and a new one replaces it, so
                        // later pushes never change an array that is already sent.
                        packet.putArray("data", cachedDataArray)
                        cachedDataArray = Arguments.createArray()
                        lastSent = currentTime
                    }
                }
                packet?.let { packetMap ->
                    wearModule?.sendMessage(packetMap) {}
                }
            }
        }



        /**
         * Resets per-session state, then registers everything listed by setListen.
         */
        fun startListening() {
            // Offset from elapsedRealtimeNanos (where 0 is device startup)
            // to nanoseconds since epoch (Jan 1, 1970)
            timeOffset = ((System.currentTimeMillis() - SystemClock.elapsedRealtime()) * 1000000)

            // Set initial step count to null. the first step event will set this properly
            numSteps = null
            // This is set before the null check, so the flag is true even when there is no list
            // and nothing gets registered.
            isActive = true;
            val sensors = sensorsToListen ?: return
            // Set initial altitude to null. the first location event will set this properly
            initialAltitude = null
            recordSensors(sensors)
        }

        /**
         * Reads location permission once for the whole list; names not in nameToType are skipped,
         * and every known entry must carry a Double sampleFrequencyMs or the cast throws.
         */
        fun recordSensors(sensors:List<HashMap<String, Any>>) {
            val locationPermission = hasLocationPermission()
            for (sensor in sensors) {
                val sensorType = (sensor["name"] as? String)?.let { nameToType[it] } ?: continue
                when (sensorType) {
                    // Both raw providers share requestAdditionalLocationUpdates and differ only in
                    // the provider string and the listener.
                    TYPE_LOCATION_NETWORK -> {
                        val sampleFrequencyMs = sensor["sampleFrequencyMs"] as Double
                        requestAdditionalLocationUpdates(sampleFrequencyMs, locationPermission, "network",locationListenerNetwork)
                    }
                    TYPE_LOCATION_GPS -> {
                        val sampleFrequencyMs = sensor["sampleFrequencyMs"] as Double
                        requestAdditionalLocationUpdates(sampleFrequencyMs, locationPermission, "gps",locationListenerGps)
                    }
                    TYPE_LOCATION -> {
                        val sampleFrequencyMs = sensor["sampleFrequencyMs"] as Double
                        requestLocationUpdates(sampleFrequencyMs, locationPermission)
                    }
                    else -> {
                        val sampleFrequencyMs = sensor["sampleFrequencyMs"] as Double
                        requestSensor(sensorType, sampleFrequencyMs)
                    }
                }
            }
        }


        /**
         * Removes the fused callback, both provider listeners and every sensor registration of
         * sensorCallback; the handler threads stay alive for reuse.
         */
        fun stopListening() {
            isActive = false;
            val client = LocationServices.getFusedLocationProviderClient(context)
            client.removeLocationUpdates(locationCallback)

            val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
            locationManager.removeUpdates(locationListenerGps)
            locationManager.removeUpdates(locationListenerNetwork)
            sensorManager.unregisterListener(sensorCallback)
        }

        /**
         * Lists the names whose type resolves to a sensor on this device; location names never
         * appear, because getSensor returns null for negative types.
         */
        val sensors: WritableArray
            get() {
                val sensors = Arguments.createArray()
                for (sensor in nameToType.keys) {
                    if (hasSensor(sensor)) {
                        sensors.pushString(sensor)
                    }
                }
                return sensors
            }

        /*
         * Returns 0 if no location permission is granted
         * Returns 1 if full permission is granted
         * Returns 2 if foreground-only permission is granted
         */
        fun hasLocationPermission(): Int {

            // Background access alone gives 0, because foreground requires ACCESS_FINE_LOCATION;
            // coarse-only access also gives 0.
            val background =
                ContextCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_BACKGROUND_LOCATION) ==
                PackageManager.PERMISSION_GRANTED

            val foreground =
                ContextCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_FINE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED

            return if(foreground && background){
                1 // foreground and background, full permission granted
            } else if(foreground){
                2 // only foreground permission
            } else {
                0 // no permission
            }
        }

        /**
         * Returns 1 if ACTIVITY_RECOGNITION is granted and 0 otherwise, in the same style as
         * hasLocationPermission.
         */
        fun hasPedometerPermission(): Int {
            // Pedometer/step counter requires ACTIVITY_RECOGNITION permission
            return if (ContextCompat.checkSelfPermission(context, android.Manifest.permission.ACTIVITY_RECOGNITION) == PackageManager.PERMISSION_GRANTED) {
                1 // permission granted
            } else {
                0 // permission denied
            }
        }

        /**
         * Any type other than "foreground" is treated as a background request; either way the
         * promise resolves with the code from hasLocationPermission rather than the raw grant
         * result.
         */
        fun requestLocationPermission(activity: PermissionAwareActivity, type:String, callback: Promise){
            val permissions = if(type == "foreground"){
                arrayOf(android.Manifest.permission.ACCESS_FINE_LOCATION)
            } else {
                // Below Android Q there is no separate background location permission to request
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                    arrayOf()
                } else {
                    arrayOf(android.Manifest.permission.ACCESS_BACKGROUND_LOCATION)
                }
            }
            // An empty list only happens for a background request below Q, and then the promise
            // resolves at once with the current status.
            val alreadyGranted = permissions.isEmpty()
            if(!alreadyGranted){
                activity.requestPermissions(permissions,0){_,_,_->
                    callback.resolve(hasLocationPermission())
                    // Returning true tells React Native the listener is done and can be removed.
                    true
                }
            } else {
                callback.resolve(hasLocationPermission())
            }
        }

        /**
         * Prefers a wake-up variant of the type, otherwise the first one listed, and returns null
         * when the device has none.
         */
        private fun getSensor(type: Int): Sensor? {
            // Location types are no sensors; -1 would ask for every sensor (Sensor.TYPE_ALL).
            if (type < 0) return null
            val sensors = sensorManager.getSensorList(type)
            for (sensor in sensors) {
                if (sensor.isWakeUpSensor) {
                    return sensor
                }
            }
            return sensors.firstOrNull()
        }

        private fun hasSensor(sensor: String): Boolean {
            val type = nameToType[sensor] ?: return false
            return getSensor(type) != null
        }

        /**
         * One HandlerThread per sensor type, created on first use and kept for the life of the
         * process, so restarting reuses the same threads.
         */
        private val sensorThreads = mutableMapOf<Int, Handler>()

        /**
         * Synchronized so two callers never start two threads for the same type.
         */
        private fun getSensorHandler(sensorType: Int): Handler {
            synchronized(sensorThreads) {
                // Check if thread and handler already exist
                if (!sensorThreads.containsKey(sensorType)) {
                    // Create dedicated thread for this sensor
                    val thread = HandlerThread("SensorThread-$sensorType").apply {
                        start()
                    }
                    // Create handler for this sensor's thread
                    val handler = Handler(thread.looper)
                    sensorThreads[sensorType] = handler
                }
                return sensorThreads[sensorType]!!
            }
        }


        /**
         * A missing sensor is skipped without error.
         */
        private fun requestSensor(sensorType: Int, sampleFrequencyMs: Double) {
            val sensorObj = getSensor(sensorType)
            if(sensorObj != null) {
                // Unregistering first makes a repeated request replace the old rate instead of
                // adding a second registration.
                sensorManager.unregisterListener(sensorCallback,sensorObj)
                val handler = getSensorHandler(sensorType)
                // The rate is converted from milliseconds to microseconds; example: 20.0 ms
                // becomes 20,000 µs.
                sensorManager.registerListener(sensorCallback, sensorObj, (sampleFrequencyMs*1000).toInt(),handler)
            }
        }

        /**
         * Does nothing without permission or when the provider is switched off.
         */
        private fun requestAdditionalLocationUpdates(sampleFrequencyMs: Double, locationPermission:Int, provider:String, listener:LocationListener) {
            if (locationPermission == 0 ) {
                return
            }
            val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
            val locationUpdatesEnabled = locationManager.isProviderEnabled(provider)
            if(locationUpdatesEnabled){
                locationManager.removeUpdates(listener)
                // A minimum distance of 0 makes updates depend only on time.
                locationManager.requestLocationUpdates(
                    provider,
                    sampleFrequencyMs.toLong(),
                    0f,
                    listener
                )
            }

        }

        /**
         * Asks the fused provider for high-accuracy fixes at exactly the requested interval, and
         * delivers them on the main looper.
         */
        private fun requestLocationUpdates(sampleFrequencyMs: Double, locationPermission:Int) {
            if (locationPermission == 0 ) {
                return
            }
            val locationRequest = LocationRequest.create()
            locationRequest.interval = sampleFrequencyMs.toLong()
            locationRequest.fastestInterval = sampleFrequencyMs.toLong()
            locationRequest.priority = LocationRequest.PRIORITY_HIGH_ACCURACY
            val client = LocationServices.getFusedLocationProviderClient(context)
            // Removing the callback first keeps a repeated call from leaving two requests active.
            client.removeLocationUpdates(locationCallback)
            client.requestLocationUpdates(
                locationRequest,
                locationCallback,
                Looper.getMainLooper()
            )
        }

        /**
         * Returns null for unknown names and for location names; the other values describe the
         * sensor that getSensor picks.
         */
        fun getSensorInfo(sensorName: String): WritableMap? {
            val response: WritableMap = Arguments.createMap()
            val type = nameToType[sensorName] ?: return null
            val sensor = getSensor(type) ?: return null
            response.putString("power use", "${sensor.power}mA")
            response.putDouble("resolution", sensor.resolution.toDouble())
            response.putDouble("max value", sensor.maximumRange.toDouble())
            // A minDelay of 0 marks a sensor that reports only on change, so no rate is given;
            // example: minDelay 5,000 µs gives 1,000,000 / 5,000 = 200 Hz.
            if (sensor.minDelay != 0) {
                response.putInt("max frequency (hz)", 1000000 / sensor.minDelay)
            }
            response.putString("version", sensor.version.toString())
            response.putString("vendor", sensor.vendor)
            response.putString("name", sensor.name)
            response.putBoolean("wake up", sensor.isWakeUpSensor)
            return response
        }
    }
}
