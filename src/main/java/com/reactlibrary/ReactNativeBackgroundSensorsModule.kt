/*
 * Bridges JavaScript calls to sensor recording, a background service, wake locks, repeating
 * timers, overlay permission and copying files into a folder the user picks. Recording calls pass
 * settings to the Sensors object and start or stop its listening. Where location permission is
 * granted, background recording also starts BackgroundService. Lifecycle callbacks stop
 * foreground-only listening on pause and restart it on resume. The open and
 * requestOverlayPermission methods store a promise. onActivityResult settles that promise later
 * when the result arrives with request code 998 or 5469. setInterval and clearInterval share the
 * runnables map and the main-thread handler.
 */
package com.reactlibrary

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.os.Process
import android.provider.DocumentsContract
import android.provider.Settings
import android.util.Log

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.facebook.react.bridge.ActivityEventListener
import com.facebook.react.bridge.LifecycleEventListener
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.facebook.react.modules.core.PermissionAwareActivity

import java.util.concurrent.ConcurrentHashMap

class ReactNativeBackgroundSensorsModule(reactContext: ReactApplicationContext):
  ReactContextBaseJavaModule(reactContext), LifecycleEventListener, ActivityEventListener {
    /**
     * Set only when onHostPause itself stopped listening, so onHostResume restarts only what the
     * pause stopped.
     */
    var didPause: Boolean = false
    private var overlayCallback: Promise? = null
    private var proximityLock: PowerManager.WakeLock? = null
    private var cpuWakeLock: PowerManager.WakeLock? = null
    /**
     * Keyed by the interval id from JavaScript. A repeating runnable keeps running only while its
     * id is present here. The map is concurrent because it is written by bridge calls and read by
     * runnables on the main thread.
     */
    private val runnables: MutableMap<Int, Runnable> = ConcurrentHashMap()
    private val handler: Handler = Handler(Looper.getMainLooper())
    /**
     * files, mimeType and pickerCallback are filled by open and read back in onActivityResult once
     * the folder picker returns.
     */
    private var files: List<String> = listOf()
    private var mimeType: String? = null
    private var pickerCallback: Promise? = null

    override fun getName(): String {
        return "ReactNativeBackgroundSensors"
    }

    override fun initialize() {
        Sensors.init(reactApplicationContext)
        reactApplicationContext.addLifecycleEventListener(this)
        reactApplicationContext.addActivityEventListener(this)

        val powerManager: PowerManager = reactApplicationContext.getSystemService(Context.POWER_SERVICE) as PowerManager

        // Each wake lock is created only if the device supports its level; otherwise the field
        // stays null and later lock calls do nothing.
        if (powerManager.isWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK)) {
            proximityLock = powerManager.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "sl:screenlock");
        }

        if (powerManager.isWakeLockLevelSupported(PowerManager.PARTIAL_WAKE_LOCK)) {
            cpuWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "sl:cpulock")
        }
    }

    @ReactMethod
    fun startRecordingBackground(title: String, description: String, sensors: ReadableArray, sendMode: Int) {
        // Acquired once with no timeout, so it is held until stopRecordingBackground releases it.
        if (cpuWakeLock?.isHeld != true) cpuWakeLock?.acquire()

        Sensors.setSendMode(sendMode)

        Sensors.setListen(sensors)

        // Without fine or coarse location permission the service is not started, and recording
        // falls back to listening inside the app process.
        if(!hasLocationPerms(reactApplicationContext)) {
            Sensors.startListening()
            return;
        }

        BackgroundService.startService(reactApplicationContext, title, description)
    }

    @ReactMethod
    fun adjustFrequency(sensors: ReadableArray) {
        // Each element of the array is converted to a map of sensor settings before it is handed
        // to Sensors.recordSensors.
        @Suppress("UNCHECKED_CAST")
        Sensors.recordSensors(sensors.toArrayList() as List<HashMap<String, Any>>)
    }

    @ReactMethod
    fun stopRecordingBackground() {
        // Checked first because releasing a wake lock that is not held throws.
        if (cpuWakeLock?.isHeld == true) {
            cpuWakeLock?.release()
        }
        Sensors.stopListening()
        BackgroundService.stopService(reactApplicationContext)
    }

    @ReactMethod
    fun startRecording(sensors: ReadableArray) {
        // Foreground recording always resets the send mode to 0, whatever mode an earlier
        // background start set.
        Sensors.setSendMode(0)

        Sensors.setListen(sensors)
        Sensors.startListening()
    }

    @ReactMethod
    fun stopRecording() {
        Sensors.stopListening()
    }

    @ReactMethod
    fun getSensorInfo(sensorName: String, callback: Promise) {
        callback.resolve(Sensors.getSensorInfo(sensorName)) 
    }

    @ReactMethod
    @Throws(Exception::class)
    fun exportRecording(recordingPath: String, outputPath: String, options: ReadableMap, callback: Promise) {
        callback.resolve(DataConverter.exportRecording(recordingPath, outputPath, options))
    }

    @ReactMethod
    fun open(mimeType: String, files: ReadableArray, callback: Promise) {
        pickerCallback = callback;
        this.mimeType = mimeType
        this.files = files.toArrayList() as List<String>

        // Opens the system folder picker, limited to local storage. The chosen tree comes back in
        // onActivityResult under request code 998.
        val intent = Intent(Intent.ACTION_OPEN_DOCUMENT_TREE)
        intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true)

        currentActivity!!.startActivityForResult(intent, 998)
    }

    @ReactMethod
    fun addListener(eventName: String) {
        // Keep: Required for RN built in Event Emitter Calls.
    }

    @ReactMethod
    fun removeListeners(count: Int) {
        // Keep: Required for RN built in Event Emitter Calls.
    }

    private fun hasLocationPerms(context: ReactContext): Boolean {
        // Fine permission is checked first, and coarse permission alone is also enough to return
        // true.
        val hasFine = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
        if (hasFine == PackageManager.PERMISSION_GRANTED) {
            return true;
        }

        val hasCoarse = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION)
        return hasCoarse == PackageManager.PERMISSION_GRANTED;
    }

    @ReactMethod
    fun quitApp() {
        Process.killProcess(Process.myPid());
    }

    @ReactMethod
    fun hasLocationPermission(callback: Promise) {
        callback.resolve(Sensors.hasLocationPermission())
    }

    @ReactMethod
    fun hasPedometerPermission(callback: Promise) {
        callback.resolve(Sensors.hasPedometerPermission())
    }

    @ReactMethod
    fun requestLocationPermission(type: String, callback: Promise) {
        val activity = currentActivity

        // Requesting permissions at runtime needs an activity that implements
        // PermissionAwareActivity; otherwise the promise is rejected.
        if (activity is PermissionAwareActivity) {
            Sensors.requestLocationPermission(activity, type, callback)
        } else {
            callback.reject("Activity not PermissionAwareActivity", "The ReactActivity base did not implement PermissionAwareActivity")
        }
    }

    @ReactMethod
    fun getSensors(callback: Promise) {
        callback.resolve(Sensors.sensors)
    }

    // Overlay permissions

    @ReactMethod
    fun hasOverlayPermission(callback: Promise) {
        callback.resolve(Settings.canDrawOverlays(reactApplicationContext))
    }

    @ReactMethod
    fun requestOverlayPermission(callback: Promise) {
        // If the permission is already granted, the promise resolves true at once. Otherwise the
        // promise is kept and the settings screen opens; request code 5469 brings control back to
        // onActivityResult.
        if(!Settings.canDrawOverlays(reactApplicationContext)) {
            overlayCallback = callback
            val intent = Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + reactApplicationContext.packageName))
            ActivityCompat.startActivityForResult(currentActivity!!, intent, 5469, null)
        } else {
            callback.resolve(true)
        }
    }

    @ReactMethod
    fun setProximityLock(enabled: Boolean) {
        // Stays null when the device lacks proximity wake locks, so the call is ignored. Otherwise
        // the lock is only acquired or released when its held state differs from enabled.
        if (proximityLock == null) {
            return
        } else if (enabled && !proximityLock!!.isHeld) {
            proximityLock!!.acquire()
        } else if (!enabled && proximityLock!!.isHeld) {
            proximityLock!!.release()
        }
    }

    @ReactMethod
    fun setInterval(id: Int, timeout: Int) {
        // The runnable posts itself again after each run. For example, setInterval(3, 1000) emits
        // "timeout" with 3 about every 1000 ms until clearInterval(3) is called.
        val runnable = object : Runnable {
            override fun run() {
                // A run that was already queued when clearInterval removed the id stops here
                // instead of emitting.
                if (runnables[id] == null) {
                    return
                }

                reactApplicationContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
                        .emit("timeout", id)

                // The next run is scheduled only after the emit, so each period is counted from
                // the end of the previous run.
                handler.postDelayed(this, timeout.toLong())
            }
        }

        runnables[id] = runnable
        handler.postDelayed(runnable, timeout.toLong())
    }

    @ReactMethod
    fun clearInterval(id: Int) {
        val runnable = runnables[id]

        if (runnable != null) {
            handler.removeCallbacks(runnable)
            runnables.remove(id)
        }
    }

    @ReactMethod
    fun getBatteryTemperature(callback: Promise) {
        // Registering a null receiver only returns the last sticky battery broadcast and installs
        // no receiver.
        val intent = reactApplicationContext.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
        // Temperature in tenths of a degree Celsius, -990 when unavailable
        callback.resolve(intent?.getIntExtra("temperature", -990) ?: -990)
    }

    // Sensors

    override fun onNewIntent(intent: Intent?) {
    }

    override fun onHostResume() {
        Log.i("Location", "resume")

        if (didPause) {
            didPause = false
            Sensors.startListening()
        }
    }

    override fun onHostPause() {
        Log.i("Location", "pause")

        // Listening is stopped on pause only when nothing keeps it alive in the background.
        if(Sensors.isActive() && !BackgroundService.isActive) {
            didPause = true;
            Sensors.stopListening()
        }
    }

    override fun onHostDestroy() {
        Log.i("Location", "destory")
        // On destroy, listening stops even while the background service is running.
        Sensors.stopListening()
    }

    override fun onActivityResult(activity: Activity?, requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == 998) {
            if (resultCode != Activity.RESULT_OK) {
                // A cancelled picker resolves the promise with false rather than rejecting it.
                pickerCallback!!.resolve(false);
                return;
            }

            val uri = data!!.data!!;
            val folder = fromTreeUri(currentActivity!!, uri);

            val resolver = reactApplicationContext.applicationContext.contentResolver
            // Persisting write access keeps the picked folder usable after the app restarts.
            resolver.takePersistableUriPermission(uri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

            // Each source URI is copied into a new document in the picked folder, named after its
            // last path segment and given the stored mimeType.
            for (pathStr in files) {
                val path = Uri.parse(pathStr)

                // Create a file in the picked folder
                val fileName = path.lastPathSegment!!
                val output = DocumentsContract.createDocument(resolver, folder, mimeType!!, fileName)!!;

                val outStream = resolver.openOutputStream(output)!!;
                val inStream = resolver.openInputStream(path)!!;

                val buffer = ByteArray(10240)
                // read returns -1 at the end of the stream, which ends the loop. Each pass copies
                // at most the 10240-byte buffer.
                var read = inStream.read(buffer)
                while (read > 0) {
                    outStream.write(buffer, 0, read);

                    read = inStream.read(buffer);
                }
                inStream.close();
                outStream.close();
            }

            pickerCallback!!.resolve(true);
        } else if (requestCode == 5469) {
            // Once the user returns from settings, the permission is checked again, and the
            // promise resolves with whatever state is now current.
            hasOverlayPermission(overlayCallback!!);
        }
    }

    // Builds the document uri of the picked tree folder
    private fun fromTreeUri(context: Context, treeUri: Uri): Uri {
        // When treeUri is already a document URI, its own document id is used; otherwise the id
        // comes from the tree root.
        val documentId = DocumentsContract.getTreeDocumentId(treeUri)
        return DocumentsContract.buildDocumentUriUsingTree(
            treeUri,
            if (DocumentsContract.isDocumentUri(context, treeUri)) DocumentsContract.getDocumentId(treeUri) else documentId
        )
    }
}
