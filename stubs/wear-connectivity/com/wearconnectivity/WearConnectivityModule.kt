// Stand-in for the "WearConnectivity" native module, which sends messages to a paired watch (a
// device) through Google Play services. No watch is paired here: sendMessage logs each message and
// sends no reply.
package com.wearconnectivity

import android.util.Log

import com.facebook.react.bridge.Callback
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap

class WearConnectivityModule(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {
    override fun getName(): String {
        return "WearConnectivity"
    }

    @ReactMethod
    fun sendMessage(messageData: ReadableMap, replyCb: Callback) {
        Log.i("WearConnectivity", "sendMessage: $messageData")
    }
}
