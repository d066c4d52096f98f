/*
 * Exercises the module's device-facing calls under Robolectric: sensor discovery, copying files
 * into a picked folder, the overlay permission, the proximity wake lock, interval timers, battery
 * temperature, quitting and the boot receiver. Most tests build a fresh host with
 * HostContext.start(), call module methods with a HostPromise, and check the promise's value or
 * what the Android service shadows recorded. FolderDocumentsProvider supports the copy test by
 * mapping document ids straight to files in one shared folder, so files the module writes through
 * the tree URI can be read back from disk. Results of activities the module starts are fed back
 * through host.onActivityResult with the request code that activity was started with.
 */
package com.reactlibrary

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.ProviderInfo
import android.database.Cursor
import android.database.MatrixCursor
import android.hardware.Sensor
import android.hardware.SensorManager
import android.net.Uri
import android.os.CancellationSignal
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.os.PowerManager
import android.os.Process
import android.provider.DocumentsContract
import android.provider.DocumentsProvider
import android.provider.Settings
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.ReadableMap
import com.reactlibrary.HostContext.Companion.resolved
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPowerManager
import org.robolectric.shadows.ShadowProcess
import org.robolectric.shadows.SensorBuilder
import org.robolectric.shadows.ShadowSettings
import java.io.File
import java.time.Duration

/** The device's storage as a documents provider: each document is a file in one folder. */
class FolderDocumentsProvider : DocumentsProvider() {
    /**
     * Returning true reports a successful start, so the provider serves requests once
     * Robolectric's create has run.
     */
    override fun onCreate() = true

    /**
     * The parent and MIME type are ignored: the display name is both the file name under root and
     * the returned document id, so a later openDocument with that id reaches the same file.
     */
    override fun createDocument(parentDocumentId: String, mimeType: String, displayName: String): String {
        File(root, displayName).createNewFile()
        return displayName
    }

    /**
     * Any document counts as a child of "root" and of nothing else; the tree URI in the copy test
     * names "root", so every created document falls inside the granted tree.
     */
    override fun isChildDocument(parentDocumentId: String, documentId: String) = parentDocumentId == "root"

    /**
     * The id is read as a file name under root, and parseMode turns a mode string such as "w" into
     * descriptor flags.
     */
    override fun openDocument(documentId: String, mode: String, signal: CancellationSignal?): ParcelFileDescriptor =
        ParcelFileDescriptor.open(File(root, documentId), ParcelFileDescriptor.parseMode(mode))

    /**
     * The query methods return cursors with the requested columns, or none when the projection is
     * null, and no rows.
     */
    override fun queryRoots(projection: Array<String>?): Cursor = MatrixCursor(projection ?: arrayOf())
    override fun queryDocument(documentId: String, projection: Array<String>?): Cursor = MatrixCursor(projection ?: arrayOf())
    override fun queryChildDocuments(parentDocumentId: String, projection: Array<String>?, sortOrder: String?): Cursor =
        MatrixCursor(projection ?: arrayOf())

    companion object {
        // Kept in the companion because Robolectric, not the test, constructs the provider; it
        // must be set before any document call, or reading it throws
        // UninitializedPropertyAccessException.
        lateinit var root: File
    }
}

@RunWith(RobolectricTestRunner::class)
class DeviceCallsTest {
    /**
     * The rule gives each test a new directory and deletes it afterwards.
     */
    @get:Rule
    val folder = TemporaryFolder()

    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun sensorDiscoveryListsAndDescribesTheDevicesSensors() {
        val sensorManager = app.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        // A minimum delay of 10000 µs is what the expected maximum frequency of 100 Hz is checked
        // against.
        val gyroscope = SensorBuilder.newBuilder().setType(Sensor.TYPE_GYROSCOPE).setMinDelay(10000).setName("Gyro").build()
        shadowOf(sensorManager).addSensor(gyroscope)
        shadowOf(sensorManager).addSensor(SensorBuilder.newBuilder().setType(Sensor.TYPE_LIGHT).build())
        val module = HostContext.start().module

        // Light is expected before gyroscope, the reverse of the order the two were added in.
        assertEquals(JavaOnlyArray.of("light", "gyroscope"), resolved(module::getSensors))
        val info = resolved { module.getSensorInfo("gyroscope", it) } as ReadableMap
        assertEquals(setOf("power use", "resolution", "max value", "max frequency (hz)", "version", "vendor", "name", "wake up"),
            info.toHashMap().keys)
        // 1,000,000 µs per second / 10,000 µs minimum delay = 100 Hz.
        assertEquals(100, info.getInt("max frequency (hz)"))
        assertEquals("Gyro", info.getString("name"))
        // The light sensor was built with no minimum delay, and its description is expected to
        // leave the frequency key out.
        assertFalse((resolved { module.getSensorInfo("light", it) } as ReadableMap).hasKey("max frequency (hz)"))
        // Names with no matching sensor on this device resolve null rather than rejecting.
        for (name in listOf("compass", "barometer", "location")) {
            assertNull(resolved { module.getSensorInfo(name, it) })
        }
    }

    @Test
    fun openCopiesEachFileIntoThePickedFolder() {
        // The root is set before the provider is created, so every document call already sees it.
        FolderDocumentsProvider.root = folder.newFolder("picked")
        // The provider is registered under this authority, guarded by MANAGE_DOCUMENTS for reads
        // and writes.
        val info = ProviderInfo().apply {
            authority = "com.example.storage"
            exported = true
            grantUriPermissions = true
            readPermission = android.Manifest.permission.MANAGE_DOCUMENTS
            writePermission = android.Manifest.permission.MANAGE_DOCUMENTS
        }
        Robolectric.buildContentProvider(FolderDocumentsProvider::class.java).create(info)
        // Each body contains its own file name, so copies swapped between the two files would fail
        // the comparison below.
        val sources = listOf("Accelerometer.csv", "Location.csv").map { name ->
            folder.newFile(name).also { it.writeText("time,$name\n1,2\n") }
        }
        val host = HostContext.start()

        val promise = HostPromise()
        host.module.open("text/csv", JavaOnlyArray.from(sources.map { Uri.fromFile(it).toString() }), promise)
        val picker = shadowOf(host.activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.intent.action)
        // The module is expected to start the tree picker with request code 998; the result below
        // must carry the same code.
        assertEquals(998, picker.requestCode)
        val tree = DocumentsContract.buildTreeDocumentUri("com.example.storage", "root")
        // The picker's answer is the tree URI; the promise is checked right after, so the copies
        // are expected to be finished when this call returns.
        host.onActivityResult(host.activity, 998, Activity.RESULT_OK, Intent().setData(tree))
        assertEquals(true, promise.value)
        for (source in sources) {
            // Each copy keeps its source's file name inside the picked folder.
            assertEquals(source.readText(), File(FolderDocumentsProvider.root, source.name).readText())
        }

        val cancelled = HostPromise()
        host.module.open("text/csv", JavaOnlyArray.of(), cancelled)
        // A cancelled picker delivers no data intent, and the module must resolve false instead of
        // reading it.
        host.onActivityResult(host.activity, 998, Activity.RESULT_CANCELED, null)
        assertEquals(false, cancelled.value)
    }

    @Test
    fun overlayPermissionIsAskedInTheSettingsScreen() {
        val host = HostContext.start()
        assertEquals(false, resolved(host.module::hasOverlayPermission))
        val promise = HostPromise()
        host.module.requestOverlayPermission(promise)
        val settings = shadowOf(host.activity).nextStartedActivityForResult
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, settings.intent.action)
        assertEquals(5469, settings.requestCode)
        // The promise stays pending while the settings screen is open.
        assertFalse(promise.settled)
        // The grant is set before the result arrives, because the resolved value is expected to
        // reflect the permission once the screen closes.
        ShadowSettings.setCanDrawOverlays(true)
        host.onActivityResult(host.activity, 5469, Activity.RESULT_OK, null)
        assertEquals(true, promise.value)
        // With the permission already held, the request resolves true at once instead of opening
        // the settings screen.
        assertEquals(true, resolved(host.module::requestOverlayPermission))
    }

    @Test
    fun proximityLockIsHeldOnceWhereSupported() {
        val powerManager = app.getSystemService(Context.POWER_SERVICE) as PowerManager
        HostContext.start().module.setProximityLock(true)
        // On a device without proximity wake-lock support, no lock is created even when one is
        // asked for.
        assertNull(ShadowPowerManager.getLatestWakeLock())

        shadowOf(powerManager).setIsWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, true)
        val module = HostContext.start().module
        // The lock already exists right after start, before any setProximityLock call.
        val lock = ShadowPowerManager.getLatestWakeLock()
        module.setProximityLock(true)
        module.setProximityLock(true)
        // A second acquire while held does not acquire again, so the hold count stays at 1.
        assertEquals(1, shadowOf(lock).timesHeld)
        module.setProximityLock(false)
        assertFalse(lock.isHeld)
    }

    @Test
    fun intervalsEmitTimeoutsUntilCleared() {
        val host = HostContext.start()
        host.module.setInterval(7, 1000)
        host.module.setInterval(9, 1500)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000))
        // Within 3000 ms, id 7 fires at 1000, 2000 and 3000 and id 9 at 1500 and 3000, five
        // events; at the shared 3000 mark, 9 is expected before 7.
        assertEquals(listOf(7, 9, 7, 9, 7), host.events("timeout"))
        host.module.clearInterval(7)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000))
        // After 7 is cleared, the next 3000 ms (up to 6000) adds only id 9's firings at 4500 and
        // 6000.
        assertEquals(listOf(7, 9, 7, 9, 7, 9, 9), host.events("timeout"))
    }

    @Test
    fun batteryTemperatureComesFromTheStickyIntent() {
        val module = HostContext.start().module
        // With no battery broadcast sent yet, the module is expected to resolve -990.
        assertEquals(-990, resolved(module::getBatteryTemperature))
        // A sticky broadcast stays readable after sending; "temperature" is the key
        // BatteryManager.EXTRA_TEMPERATURE uses, and the value is expected back unchanged.
        app.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("temperature", 315))
        assertEquals(315, resolved(module::getBatteryTemperature))
    }

    @Test
    fun quitKillsTheAppsProcess() {
        HostContext.start().module.quitApp()
        // ShadowProcess records the kill, so the test process itself survives.
        assertTrue(ShadowProcess.wasKilled(Process.myPid()))
    }

    @Test
    fun bootOpensTheStoredUrlOnlyWhenThereIsOne() {
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        // Idling the main looper runs the boot receiver; with no "boot" file in filesDir, nothing
        // is started.
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(shadowOf(app).nextStartedActivity)

        File(app.filesDir, "boot").writeText("myapp://resume")
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        shadowOf(Looper.getMainLooper()).idle()
        val started = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals(Uri.parse("myapp://resume"), started.data)
        // FLAG_ACTIVITY_NEW_TASK is required to start an activity from a context that is not an
        // activity, such as a broadcast receiver.
        assertTrue(started.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
    }
}
