/*
 * Copies an input stream to an output stream in 1024-byte chunks. The output side is closed even
 * if a read or write throws. The input stream is left open.
 */
@file:JvmName("StreamsKt")

package com.norletor.commondynamiccontentservice.utils

import java.io.BufferedOutputStream
import java.io.InputStream
import java.io.OutputStream

fun copyStream(inputStream: InputStream, outputStream: OutputStream) {
    val bufferedOutputStream = BufferedOutputStream(outputStream)

    try {
        // Transfer bytes from in to out
        val buffer = ByteArray(1024)
        var len = inputStream.read(buffer)
        // read returns -1 at end of stream, and a 0 result also ends the loop.
        while (len > 0) {
            bufferedOutputStream.write(buffer, 0, len)
            len = inputStream.read(buffer)
        }
    } finally {
        // Closing the wrapper flushes its buffered bytes into outputStream.
        bufferedOutputStream.close()
        outputStream.close()
    }
}
