/*
 * Robolectric tests of exportRecording. A recording folder holds Accelerometer, Location and
 * Metadata CSV files, and each test exports it as csv, json or kml into a temporary folder, then
 * reads the file at the resolved path. The csv() helper uses a 0.5 s resampling interval and
 * returns rows keyed by header label, so a test can vary one grouping or upsampling option at a
 * time. The recording is created lazily on first use, so a test can still delete a file in it
 * before its next export.
 */
package com.reactlibrary

import com.facebook.react.bridge.JavaOnlyMap
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ExportTest {
    @get:Rule
    val folder = TemporaryFolder()

    /**
     * Accelerometer rows sit at seconds_elapsed -0.5, 0.0, 0.1, 0.2, 0.3 and 1.2, and Location
     * rows at 0.1, 0.2 and 0.4. The altitude column mixes numbers with "n/a".
     */
    private val recording by lazy {
        folder.newFolder("recording").also {
            File(it, "Accelerometer.csv").writeText(
                "time,seconds_elapsed,z,y,x\n100,-0.5,100,100,100\n200,0.0,1,-2,3\n300,0.1,3,-4,5\n" +
                    "400,0.2,5,0,1\n500,0.3,7,-6,7\n600,1.2,2,2,2\n")
            File(it, "Location.csv").writeText(
                "time,seconds_elapsed,latitude,longitude,altitude\n1000,0.1,52.0,13.0,34\n" +
                    "2000,0.2,53.0,14.0,n/a\n3000,0.4,54.0,15.0,n/a\n")
            File(it, "Metadata.csv").writeText("device,serviceUUIDs\npixel,a|b\n")
        }
    }
    private val host by lazy { HostContext.start() }

    /**
     * Returns whatever the call resolves, either the output path or null.
     */
    private fun export(format: String, dir: String = recording.path, vararg options: Any): Any? {
        val promise = HostPromise()
        // The output file is named after the format, such as out.csv.
        val output = File(folder.root, "out.$format").path
        host.module.exportRecording(dir, output, JavaOnlyMap.of("format", format, *options), promise)
        return promise.value
    }

    /** Exports as csv and gives each row by its column labels. */
    private fun csv(numerical: String = "avg", categorical: String = "first", upsampling: String = "forwardFill",
                    absolute: Boolean = false): List<Map<String, String>> {
        // Options follow the format as alternating key and value arguments to JavaOnlyMap.of.
        val output = export("csv", recording.path, "resamplingInterval", 0.5, "groupingAbsolute", absolute,
            "numericalGrouping", numerical, "categoricalGrouping", categorical, "upsampling", upsampling) as String
        val lines = File(output).readLines().map { it.split(",") }
        // Kotlin's split keeps empty cells, so a blank cell maps to "".
        return lines.drop(1).map { lines[0].zip(it).toMap() }
    }

    private fun Map<String, String>.cells(vararg labels: String) = labels.map { this[it] }

    @Test
    fun csvResamplesTheRecordingIntoOneTable() {
        val rows = csv()
        assertEquals(
            setOf("seconds_elapsed", "accelerometer_z", "accelerometer_y", "accelerometer_x",
                "location_latitude", "location_longitude", "location_altitude"),
            rows[0].keys)
        // The row at -0.5 s is dropped. The 0.5 s intervals start at 0.0, 0.5 and 1.0.
        assertEquals(listOf("0.0", "0.5", "1.0"), rows.map { it["seconds_elapsed"] })
        // The first interval holds z 1, 3, 5, 7, whose average is 4. It holds y -2, -4, 0, -6,
        // whose average is -3, and latitudes 52, 53, 54, whose average is 53. Altitude is
        // categorical, and its first value is 34.
        assertEquals(listOf("4.0", "-3.0", "4.0", "53.0", "14.0", "34"),
            rows[0].cells("accelerometer_z", "accelerometer_y", "accelerometer_x", "location_latitude", "location_longitude", "location_altitude"))
        // The empty interval and the used-up file repeat the last values; the last row is grouped anew.
        assertEquals(rows[0] - "seconds_elapsed", rows[1] - "seconds_elapsed")
        // Only the 1.2 s row falls in the interval at 1.0. Location has no rows left there, so it
        // repeats 53.0.
        assertEquals(listOf("2.0", "2.0", "2.0", "53.0"), rows[2].cells("accelerometer_z", "accelerometer_y", "accelerometer_x", "location_latitude"))
    }

    @Test
    fun csvGroupingRules() {
        val acceleration = arrayOf("accelerometer_z", "accelerometer_y", "accelerometer_x")
        assertEquals(listOf("1.0", "-6.0", "1.0"), csv("min")[0].cells(*acceleration))
        assertEquals(listOf("7.0", "0.0", "7.0"), csv("max")[0].cells(*acceleration))
        // With four values the median is the upper middle: z 1, 3, 5, 7 gives 5, and y -6, -4, -2,
        // 0 gives -2.
        assertEquals(listOf("5.0", "-2.0", "5.0"), csv("median")[0].cells(*acceleration))
        // Absolute y values 2, 4, 0 and 6 average to 3.
        assertEquals(listOf("4.0", "3.0", "4.0"), csv("avg", absolute = true)[0].cells(*acceleration))
        // A non-number in the interval makes the column categorical.
        assertEquals("n/a", csv(categorical = "last")[0]["location_altitude"])
        assertEquals("n/a", csv(categorical = "mode")[0]["location_altitude"])
        // Without forward fill an empty interval is blank.
        assertEquals(listOf("", "", ""), csv(upsampling = "none")[1].cells(*acceleration))
        // Grouping names that are not recognized make the call throw.
        assertThrows(Exception::class.java) { csv("mean") }
        assertThrows(Exception::class.java) { csv(categorical = "most") }
    }

    @Test
    fun jsonHoldsEveryRowOfEveryCsvFile() {
        val rows = JSONArray(File(export("json") as String).readText())
        val objects = (0 until rows.length()).map { rows.getJSONObject(it) }
        // Each data row of each file becomes one object, tagged with the file name without its
        // extension: 6, 3 and 1 rows.
        assertEquals(mapOf("Accelerometer" to 6, "Location" to 3, "Metadata" to 1), objects.groupingBy { it.getString("sensor") }.eachCount())
        val first = objects.first { it.getString("sensor") == "Location" }
        // Cells keep the text they have in the file.
        assertEquals(listOf("1000", "0.1", "52.0", "13.0", "34"),
            listOf("time", "seconds_elapsed", "latitude", "longitude", "altitude").map { first.getString(it) })
        val uuids = objects.first { it.getString("sensor") == "Metadata" }.getJSONArray("serviceUUIDs")
        // A serviceUUIDs cell is split on "|" into an array.
        assertEquals(listOf("a", "b"), (0 until uuids.length()).map { uuids.getString(it) })
    }

    @Test
    fun kmlHoldsThePlacemarksOfTheRoute() {
        val kml = File(export("kml") as String).readText()
        // Each Location row becomes one Placemark. Its when comes from the time column, and its
        // coordinates are longitude, latitude and altitude.
        assertEquals(3, Regex("<Placemark>").findAll(kml).count())
        assertEquals(listOf("1000", "2000", "3000"), Regex("<when>(.*)</when>").findAll(kml).map { it.groupValues[1] }.toList())
        assertEquals("13.0,52.0,34", Regex("<coordinates>(.*)</coordinates>").find(kml)!!.groupValues[1])
    }

    @Test
    fun unknownFormatsAndMissingFoldersResolveNull() {
        // An unknown format resolves null. So does kml after Location.csv is removed, and so do
        // json and csv for a missing folder.
        assertNull(export("xml"))
        File(recording, "Location.csv").delete()
        assertNull(export("kml"))
        val missing = File(folder.root, "missing").path
        assertNull(export("json", missing))
        assertNull(export("csv", missing, "resamplingInterval", 0.5, "groupingAbsolute", false,
            "numericalGrouping", "avg", "categoricalGrouping", "first", "upsampling", "forwardFill"))
    }
}
