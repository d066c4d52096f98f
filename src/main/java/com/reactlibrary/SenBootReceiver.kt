/*
 * Opens a stored URL after the device finishes booting, but only when a file named "boot" exists
 * in the app's files directory. The file's whole text is parsed as a URI and opened with
 * ACTION_VIEW in a new task.
 */
package com.reactlibrary

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log

import java.io.File

class SenBootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action == Intent.ACTION_BOOT_COMPLETED) {
            val file = File(context.filesDir, "boot");

            // Only launch the app when there's a boot file.
            Log.i("sensor", "boot file exists: " + file.exists());

            if (file.exists()) {
                // The file stores the boot url.
                val url = file.readText();

                Log.i("sensor", "launching: " + url);

                val intentLaunch = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                // Starting an activity from a receiver context, which has no task, requires
                // FLAG_ACTIVITY_NEW_TASK.
                intentLaunch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                context.startActivity(intentLaunch)
            }
        }
    }
}
