@file:JvmName("ZipArchiveKt")

package com.norletor.commondynamiccontentservice.utils

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.util.zip.ZipInputStream

/**
 * Returns only the paths of extracted files. Directory entries and skipped entries are left out.
 */
@Throws(IOException::class)
fun unzipTo(destination: String, inputStream: InputStream): List<String> {
    val list = mutableListOf<String>()
    val zipIn = ZipInputStream(inputStream)
    var entry = zipIn.nextEntry
    // iterates over entries in the zip file
    while (entry != null) {
        // The check below canonicalises this joined path. An entry that resolves to the
        // destination itself also fails it.
        val filePath: String = destination + "/" + entry.name
        val file = File(filePath)
        // skip entries that would resolve outside the destination directory
        if (!file.canonicalPath.startsWith(File(destination).canonicalPath + File.separator)) {
            zipIn.closeEntry()
            entry = zipIn.nextEntry
            continue
        }
        // FileOutputStream does not create parent folders, so a file entry's folder is made first.
        if (!entry.isDirectory) {
            // if the entry is a file, extract it
            file.parentFile?.mkdirs()
            copyStream(zipIn, FileOutputStream(filePath))
            zipIn.closeEntry()
            list.add(filePath)
        }  else {
            // if the entry is a directory, make the directory
            file.mkdirs()
            zipIn.closeEntry()
        }
        entry = zipIn.nextEntry
    }
    zipIn.close()
    return list
}
