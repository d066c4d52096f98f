package com.reactlibrary

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import com.facebook.react.bridge.BridgeReactContext
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaScriptModule
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.PromiseImpl
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.reactlibrary.app.MainActivity
import com.wearconnectivity.WearConnectivityModule
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * React Native's part: the context that it gives the modules, with the events that they emit to
 * JavaScript recorded, and the native modules that the host registered.
 */
class HostContext(base: Context) : BridgeReactContext(base) {
    val events: MutableList<Pair<String, Any?>> = java.util.Collections.synchronizedList(mutableListOf())
    val modules = LinkedHashMap<String, NativeModule>()
    lateinit var activity: MainActivity

    private val emitter = object : DeviceEventManagerModule.RCTDeviceEventEmitter {
        override fun emit(eventName: String, data: Any?) {
            events.add(eventName to data)
        }
    }

    @Suppress("UNCHECKED_CAST")
    override fun <T : JavaScriptModule> getJSModule(jsInterface: Class<T>): T = emitter as T

    override fun getNativeModule(moduleName: String): NativeModule? = modules[moduleName]

    // React Native shows a module's exception in its error screen; here it fails the caller.
    override fun handleException(e: Exception) = throw e

    fun events(name: String): List<Any?> = synchronized(events) { events.filter { it.first == name }.map { it.second } }

    val module: ReactNativeBackgroundSensorsModule
        get() = modules["ReactNativeBackgroundSensors"] as ReactNativeBackgroundSensorsModule

    companion object {
        /** A sensor list as the bridge hands it over: HashMaps of name and sampleFrequencyMs. */
        fun sensorList(vararg sensors: Pair<String, Double>): JavaOnlyArray =
            JavaOnlyArray.from(sensors.map { hashMapOf("name" to it.first, "sampleFrequencyMs" to it.second) })

        /** What a method resolves on the promise that it is handed. */
        fun resolved(call: (HostPromise) -> Unit): Any? = HostPromise().also(call).value

        /**
         * Starts as a React Native app does: installs MainActivity as the launch activity, resumes
         * it, registers the package's modules and the WearConnectivity stand-in, and initializes them.
         */
        fun start(): HostContext {
            val app = RuntimeEnvironment.getApplication()
            val launcher = ComponentName(app, MainActivity::class.java)
            shadowOf(app.packageManager).addActivityIfNotPresent(launcher)
            shadowOf(app.packageManager).addIntentFilterForActivity(launcher,
                IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
            val context = HostContext(app)
            context.activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            context.onHostResume(context.activity)
            val modules = ReactNativeBackgroundSensorsPackage().createNativeModules(context) + WearConnectivityModule(context)
            for (module in modules) {
                context.modules[module.name] = module
            }
            modules.forEach { it.initialize() }
            return context
        }
    }
}

/**
 * The promise that the bridge hands to a method: it keeps what the method resolves or rejects.
 */
class HostPromise : PromiseImpl(null, null) {
    var settled = false
    var value: Any? = null
    var rejection: String? = null

    override fun resolve(value: Any?) {
        settled = true
        this.value = value
    }

    override fun reject(code: String?, message: String?, throwable: Throwable?, userInfo: WritableMap?) {
        settled = true
        rejection = "$code: $message"
    }
}
