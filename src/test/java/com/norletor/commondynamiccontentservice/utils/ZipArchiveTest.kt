/*
 * Checks that unzipTo writes each entry under the destination folder and creates parent folders as
 * needed, such as n/e. Entries that would land outside the destination are skipped. It returns the
 * paths of the files it wrote.
 */
package com.norletor.commondynamiccontentservice.utils

import java.io.ByteArrayOutputStream
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ZipArchiveTest {
    @Test
    fun unzipToSkipsEntriesLeavingTheDestinationAndMakesMissingFolders() {
        val zip = ByteArrayOutputStream().also { out ->
            ZipOutputStream(out).use { z ->
                for (name in listOf("../evil.txt", "d/", "d/ok.txt", "n/e/ok.txt")) {
                    z.putNextEntry(ZipEntry(name))
                    // Directory entries, named with a trailing slash, get no data.
                    if (!name.endsWith("/")) z.write(1)
                    z.closeEntry()
                }
            }
        }.toByteArray()
        val dest = File(RuntimeEnvironment.getApplication().filesDir, "dest").apply { mkdirs() }
        // Only the two files are listed, in entry order: the "d/" directory entry is left out and
        // "../evil.txt" is skipped.
        assertEquals(listOf("${dest.path}/d/ok.txt", "${dest.path}/n/e/ok.txt"), unzipTo(dest.path, zip.inputStream()))
        assertFalse(File(dest.parentFile, "evil.txt").exists())
    }
}
