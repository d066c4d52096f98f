/*
 * Converts a folder of recorded sensor CSV files into one export file: a JSON array of row
 * objects, a KML route of location placemarks, or a resampled CSV table. exportRecording picks the
 * converter from the "format" option. Each converter returns the output path on success, or null
 * when the folder can't be listed or an IOException is caught. The CSV export builds one CsvReader
 * per input file and steps a shared time cutoff forward, and each reader collapses its rows inside
 * the current window into one group of output fields.
 */
package com.reactlibrary

import com.facebook.react.bridge.ReadableMap

import java.io.BufferedWriter
import java.io.File
import java.io.IOException
import java.math.BigDecimal
import kotlin.math.abs

import org.json.JSONArray
import org.json.JSONObject

class DataConverter {
  fun json(dir: String, output: String): String? {
    // A directory that can't be listed gives null, and no output file is created.
    val files = File(dir).listFiles() ?: return null
    try {
      val out = File(output).bufferedWriter()
      out.write("[")
      // Shared across files, so every object after the very first gets a leading comma, even when
      // it comes from a later file.
      var isNotFirstLine = false
      for (file in files) {
        if (file.name.endsWith(".csv")) {
          isNotFirstLine = jsonStreamFile(file.absolutePath, out, isNotFirstLine)
        }
      }
      out.write("]")
      out.close()
      return output
    } catch (e: IOException) {
      e.printStackTrace()
      return null
    }
  }

  /**
   * Streams one CSV file as JSON objects into the open array and returns the updated "something
   * already written" flag for the next file.
   */
  private fun jsonStreamFile(filePath: String, writer: BufferedWriter, isNotFirstLineIn: Boolean): Boolean {
    var isNotFirstLine = isNotFirstLineIn
    val fileName = filePath.getFileName(false)
    val reader = filePath.readLines()

    var csvLabels: List<String>? = null
    while (true) {
      val line = reader.readLine() ?: break
      // The first non-empty line is taken as the header row and gives the keys for every later
      // row.
      if (line.isEmpty()) continue
      val row = line.split(",")
      if (csvLabels == null) {
        csvLabels = row
      } else {
        val json = JSONObject()
        // Each object is tagged with a name derived from the file path, so rows from different
        // files stay distinguishable in the combined array.
        json.put("sensor", fileName)
        for (i in row.indices) {
          // Fields beyond the header count all go under "unknown", and JSONObject.put overwrites,
          // so only the last extra field survives.
          val label = if (i < csvLabels.size) csvLabels[i] else "unknown"
          val value = row[i]
          json.put(label, value)
          if (label == "serviceUUIDs") {
            // Only a value that contains "|" becomes an array, e.g. "a|b" gives ["a","b"]; a
            // single UUID stays a plain string, like every other value.
            if (value.isNotEmpty() && value.contains("|")) {
              json.put(label, JSONArray(value.split("|")))
            }
          }
        }
        if (isNotFirstLine) {
          writer.append(",")
        } else {
          isNotFirstLine = true
        }
        writer.append(json.toString())
      }
    }
    reader.close()

    return isNotFirstLine
  }

  fun kml(dir: String, output: String): String? {
    // Only files whose names end in "Location.csv" are read; if there are none, nothing is written
    // and null is returned.
    val files = File(dir).listFiles { file -> file.name.endsWith("Location.csv") }
    if (files == null || files.isEmpty()) return null
    try {
      val out = File(output).bufferedWriter()
      out.write(
        """<?xml version="1.0" encoding="UTF-8"?>
          |<kml xmlns="http://www.opengis.net/kml/2.2">
          |  <Document>
          |    <name>Sensor Logger</name>
          |    <Folder>
          |      <name>Route</name>
          |""".trimMargin()
      )

      var timeIndex = -1
      var latIndex = -1
      var lonIndex = -1
      var altIndex = -1

      for (file in files) {
        val reader = file.absolutePath.readLines()
        while (true) {
          val line = reader.readLine() ?: break
          if (line.isBlank()) continue
          val row = line.split(",")
          // The first row that is read holds the column labels
          if (latIndex == -1) {
            latIndex = row.indexOf("latitude")
            lonIndex = row.indexOf("longitude")
            timeIndex = row.indexOf("time")
            altIndex = row.indexOf("altitude")
          } else {
            out.write(makePlacemark(row[timeIndex], row[latIndex], row[lonIndex], row[altIndex]))
          }
        }
        reader.close()
      }

      out.write(
        """    </Folder>
          |  </Document>
          |</kml>
          """.trimMargin()
      )
      out.close()
      return output
    } catch (e: IOException) {
      e.printStackTrace()
      return null
    }
  }

  /**
   * KML coordinates are ordered longitude, latitude, altitude, so the parameters are reordered
   * here; with absolute mode, altitude is read as height above sea level.
   */
  private fun makePlacemark(timestamp: String, lat: String, lon: String, alt: String): String = """      <Placemark>
        |        <TimeStamp>
        |          <when>$timestamp</when>
        |        </TimeStamp>
        |        <Point>
        |          <altitudeMode>absolute</altitudeMode>
        |          <coordinates>$lon,$lat,$alt</coordinates>
        |        </Point>
        |      </Placemark>
        |""".trimMargin()

  private fun csv(dir: String, output: String, options: ReadableMap): String? {
    val files = File(dir).listFiles() ?: return null
    // Kept as BigDecimal so the cutoff grows by exact decimal steps: with 0.1, the tenth step is
    // exactly 1.0 and not a drifting double.
    val timeDelta = BigDecimal.valueOf(options.getDouble("resamplingInterval"))
    val groupingAbsolute = options.getBoolean("groupingAbsolute")
    val numericalGrouping = options.getString("numericalGrouping")
    val categoricalGrouping = options.getString("categoricalGrouping")
    val upsampling = options.getString("upsampling")
    try {
      val out = File(output).bufferedWriter()
      val readers = files
        .filter { it.name.endsWith(".csv") && !it.name.startsWith("Metadata") }
        .map { CsvReader(it.absolutePath, numericalGrouping!!, categoricalGrouping!!, upsampling!!, groupingAbsolute) }
        .filter { !it.isFinished }

      // The output header is "seconds_elapsed" followed by every reader's prefixed column names,
      // in file order.
      out.write("seconds_elapsed," + readers.flatMap { it.headers }.joinToString(",") + "\n")

      var timeCutoff = BigDecimal.ZERO
      // Each pass emits one row for the window [cutoff - delta, cutoff). With delta 0.5, the first
      // row is labelled 0.0 and holds rows with times below 0.5. Rows continue until the longest
      // file is used up.
      while (readers.any { !it.isFinished }) {
        timeCutoff += timeDelta

        val line = readers.map { it.getOutputLine(timeCutoff) }
        out.write("${timeCutoff - timeDelta},${line.joinToString(",")}\n")
      }
      out.close()

      return output
    } catch (e: IOException) {
      e.printStackTrace()
    }
    return null
  }

  companion object {
    /**
     * An unrecognised format returns null without touching the file system.
     */
    fun exportRecording(recordingPath: String, outputPath: String, options: ReadableMap): String? {
      val converter = DataConverter()

      return when (options.getString("format")) {
        "csv" -> converter.csv(recordingPath, outputPath, options)
        "json" -> converter.json(recordingPath, outputPath)
        "kml" -> converter.kml(recordingPath, outputPath)
        else -> null
      }
    }
  }

  /**
   * Reads one sensor CSV lazily, keeping one line of lookahead in curLine. Column 1 is treated as
   * the time in seconds, and columns from 2 onward become output fields.
   */
  class CsvReader(
    path: String,
    private val numericalGrouping: String,
    private val categoricalGrouping: String,
    private val upsampling: String,
    private val groupingAbsolute: Boolean
  ) {
    private val reader = path.readLines()
    private var curLine: String? = reader.readLine()

    val headers: List<String>

    private var previousLine: List<String>

    /**
     * Finished once the lookahead line is null; that is, the file has been fully read.
     */
    val isFinished: Boolean
      get() = curLine == null

    init {
      val labels = curLine?.split(",")
      if (labels != null) {
        // The first two columns are left out; the rest get a prefix derived from the file path, so
        // names from different files don't clash.
        headers = labels.subList(2, labels.size).map { "${path.getFileName(true)}_" + it }
        previousLine = headers.map { "" } // Initialize empty in case first line has no entries
        curLine = reader.readLine()

        // Skip negative times
        while (curLine != null && curLine!!.split(",")[1].toDouble() < 0) {
          // Rows whose time in column 1 is below zero are skipped before any window is built.
          curLine = reader.readLine()
        }
      } else {
        headers = listOf()
        previousLine = listOf()
      }
      // A file used up here is closed now; getLinesTo closes the others at their end.
      if (curLine == null) reader.close()
    }

    // List of lines (as List<String>)
    private fun getLinesTo(maxTime: BigDecimal): MutableList<List<String>> {
      val lines = mutableListOf<List<String>>()
      var items: List<String>
      while (curLine != null) {
        items = curLine!!.split(",")
        if (BigDecimal(items[1]) >= maxTime) break

        lines.add(items)
        curLine = reader.readLine()
        if (curLine == null) reader.close()
      }
      return lines
    }

    private fun median(data: List<Double>): Double {
      val sorted = data.sorted()
      // For an even count this takes the upper middle value: [1,2,3,4] gives index 2, so 3.
      val mid = sorted.size / 2
      return sorted.get(mid)
    }

    private fun mode(data: List<String>): String {
      // get the max number of occurrences
      val map = data.groupingBy { it }.eachCount()
      val max = map.values.maxOrNull()
      // return keys whose values contain the max number of occurrences
      return map.filter { (_, v) -> v == max }.keys.minOrNull() ?: ""
    }

    fun getOutputLine(maxTime: BigDecimal): String {
      val lines = getLinesTo(maxTime)
      if (lines.isEmpty()) {
        // An empty window either repeats the previous output values or writes one empty field per
        // header (three headers give ",,").
        return if (upsampling == "forwardFill") {
          previousLine.joinToString(",")
        } else {
          headers.joinToString(",") { "" }
        }
      }

      val data = headers.indices.map { index ->
        val col = index + 2 // The first two columns are not part of the headers
        val column = lines.map { it[col] }
        val numeric = ArrayList<Double>(column.size)
        var isNumeric = true
        // A column counts as numeric only if every value in the window parses; one empty or
        // non-number value makes the whole column use categorical grouping.
        for (v in column) {
          try {
            if (v == "") throw NumberFormatException()
            val num = v.toDouble()
            // With groupingAbsolute, -3 and 2 group as 3 and 2, so max gives 3.0.
            if (groupingAbsolute) {
              numeric.add(abs(num))
            } else {
              numeric.add(num)
            }
          } catch (e: NumberFormatException) {
            isNumeric = false
            break
          }
        }

        if (!isNumeric) {
          when (categoricalGrouping) {
            "first" -> column.first()
            "last" -> column.last()
            "mode" -> mode(column)
            else -> throw Exception("Invalid categorical grouping")
          }
        } else {
          when (numericalGrouping) {
            "min" -> numeric.min().toString()
            "max" -> numeric.max().toString()
            "median" -> median(numeric).toString()
            "avg" -> numeric.average().toString()
            else -> throw Exception("Invalid numerical grouping")
          }
        }
      }

      // Stored so that forwardFill can repeat these values for later windows that contain no rows.
      previousLine = data
      return data.joinToString(",")
    }
  }
}
