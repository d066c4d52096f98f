package com.reactlibrary

import java.io.BufferedReader
import java.io.File

/**
 * Opens the file at this path for reading line by line; readLine() gives null after the last line.
 */
fun String.readLines(): BufferedReader = File(this).bufferedReader()

/**
 * The file's name without folders and extension, so ".../Accelerometer.csv" gives "Accelerometer",
 * or "accelerometer" when lowerCase is true.
 */
fun String.getFileName(lowerCase: Boolean): String {
    val name = File(this).nameWithoutExtension
    return if (lowerCase) name.lowercase() else name
}
