package com.reactlibrary

import android.os.Looper
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The example: plays React Native's part for the calls given as JSON in -Dcalls, such as
 * [["getSensors"],["exportRecording","rec","out.csv",{"format":"csv",...}]], and prints what each
 * resolves or rejects and every event emitted. Left out of the normal test run.
 */
@RunWith(RobolectricTestRunner::class)
class ExampleHost {
    @Test
    fun run() {
        val host = HostContext.start()
        val calls = JSONArray(System.getProperty("calls") ?: "[]")
        for (i in 0 until calls.length()) {
            val call = calls.getJSONArray(i)
            val name = call.getString(0)
            val method = host.module.javaClass.methods
                .first { it.name == name && it.isAnnotationPresent(ReactMethod::class.java) }
            val promise = HostPromise()
            val args = method.parameterTypes.mapIndexed { p, type ->
                if (type == Promise::class.java) promise else bridged(call.get(p + 1), type)
            }
            method.invoke(host.module, *args.toTypedArray())
            shadowOf(Looper.getMainLooper()).idle()
            if (promise.settled) println("$name -> ${promise.rejection ?: promise.value}")
        }
        host.events.forEach { (event, data) -> println("event $event: $data") }
    }

    /** Converts a JSON argument as the bridge does: numbers to the parameter's type, objects in arrays to HashMaps. */
    private fun bridged(value: Any, type: Class<*>): Any = when {
        type == Int::class.javaPrimitiveType -> (value as Number).toInt()
        type == Double::class.javaPrimitiveType -> (value as Number).toDouble()
        type == ReadableArray::class.java -> JavaOnlyArray.from(plain(value) as List<*>)
        type == ReadableMap::class.java -> JavaOnlyMap.of(*(plain(value) as Map<*, *>).flatMap { it.toPair().toList() }.toTypedArray())
        else -> value
    }

    private fun plain(value: Any): Any? = when (value) {
        is JSONObject -> value.keys().asSequence().associateWithTo(HashMap()) { plain(value.get(it)) }
        is JSONArray -> (0 until value.length()).map { plain(value.get(it)) }
        is Number -> value.toDouble()
        JSONObject.NULL -> null
        else -> value
    }
}
