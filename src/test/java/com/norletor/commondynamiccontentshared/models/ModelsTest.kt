/*
 * Covers several small models and helpers. Widget models and Version are written to a Parcel and
 * read back. The version rules decide compatibility and updates. CsLocale maps locales, with a
 * fallback for unknown ones. SingletonHolder and Bundle.getJson are checked, along with unzipTo's
 * handling of entries outside the destination.
 */
package com.norletor.commondynamiccontentshared.models

import android.os.Parcel
import androidx.core.os.bundleOf
import com.google.gson.reflect.TypeToken
import com.norletor.commondynamiccontentservice.utils.CsLocale
import com.norletor.commondynamiccontentservice.utils.unzipTo
import com.norletor.commondynamiccontentshared.models.contentServices.WidgetTemplateVersion
import com.norletor.commondynamiccontentshared.utils.*
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.Locale
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.parcelize.parcelableCreator
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ModelsTest {
    /**
     * Manifest with the given widget version and id, SDK minimum "1.0", lastUsed 5 and bytesSize
     * 6.
     */
    private fun m(v: String, id: String = "w") =
        WidgetManifest("S", id, v, "1.0", WidgetConfigurationLoad("html"), WidgetConfigurationSize(1f, 2f), listOf(), 5, 6)

    @Test
    fun parcelRoundTrips() {
        val manifest = m("1.2.3").copy(capabilities = listOf(WidgetCapability.WHITEBOARD), thumbnailRelativePath = "t.png")
        val template = WidgetTemplate("t", "T", "w", "1.0.0", "{}", null, WidgetConfigurationSize(3f, 4f), listOf(WidgetCapability("X")))
        val ref = WidgetSourceReference("zip", "1.0.0")
        val p = Parcel.obtain()
        // All four objects go into one Parcel in order; after rewinding they must be read back in
        // the same order.
        listOf(manifest, template, ref, Version(1, 2, 3)).forEach { it.writeToParcel(p, 0) }
        p.setDataPosition(0)
        assertEquals(manifest, WidgetManifest.CREATOR.createFromParcel(p))
        assertEquals(template, WidgetTemplate.createFromParcel(p))
        assertEquals(ref, WidgetSourceReference.CREATOR.createFromParcel(p))
        assertEquals(Version(1, 2, 3), parcelableCreator<Version>().createFromParcel(p))
    }

    @Test
    fun versionRules() {
        // A bare major number parses with minor and patch set to 0.
        assertEquals(Version(2, 0, 0), parseVersion("2"))
        // Parts are compared as numbers: minor 10 beats minor 9.
        assertTrue(Version(1, 10, 0) > Version(1, 9, 5))
        val w = m("2.3.0")
        // A manifest at 2.3.0 serves requests of the same id and major version up to its own:
        // 2.1.9 passes, while 2.4.0 (newer), 3.0.0 (another major) and id "x" fail.
        assertTrue(w.isCompatibleWith("w", Version(2, 1, 9)))
        assertFalse(w.isCompatibleWith("w", Version(2, 4, 0)) || w.isCompatibleWith("w", Version(3, 0, 0)) || w.isCompatibleWith("x", Version(2, 1, 0)))
        // An update must keep the major version and be strictly higher: 1.1.9 to 1.2.0 and 1.1.2
        // to 1.1.3 pass, while 1.9.0 to 2.0.0 and an equal version fail.
        assertTrue(m("1.2.0").isMinorOrPatchUpdateOfWidget(m("1.1.9")) && m("1.1.3").isMinorOrPatchUpdateOfWidget(m("1.1.2")))
        assertFalse(m("2.0.0").isMinorOrPatchUpdateOfWidget(m("1.9.0")) || m("1.1.2").isMinorOrPatchUpdateOfWidget(m("1.1.2")))
        val v = Version(1, 2, 3)
        // Newer within the same major passes; an equal version or a new major does not.
        assertTrue(Version(1, 3, 0).isCompatibleButNewer(v) && Version(1, 2, 4).isCompatibleButNewer(v))
        assertFalse(v.isCompatibleButNewer(v) || Version(2, 0, 0).isCompatibleButNewer(v))
        // For 1.2.3, the lower patch 1.2.0 is a valid replacement, but 1.1.9 (lower minor) and
        // 2.2.3 (other major) are not.
        assertTrue(Version(1, 2, 0).isValidReplacementFor(v))
        assertFalse(Version(1, 1, 9).isValidReplacementFor(v) || Version(2, 2, 3).isValidReplacementFor(v))
        // In this example the non-numeric "beta" is passed over and the trailing 4 is dropped,
        // giving 1.2.3.
        assertEquals(WidgetTemplateVersion(1, 2, 3), WidgetTemplateVersion.parseVersion("1.beta.2.3.4"))
        // Fewer than three numeric parts give null.
        assertNull(WidgetTemplateVersion.parseVersion("1.2"))
        // An unparseable version is no version: callers rely on null (e.g. "Invalid version").
        assertFalse(m("1.0.0-beta").isCompatibleWith("w", Version(1, 0, 0)))
    }

    @Test
    fun csLocale() {
        // en-IE maps to ENGLISH_US and the unknown xx-ZZ falls back to ENGLISH_US/UNITED_STATES.
        mapOf(
            "zh-TW" to "CHINESE_TRADITIONAL/TAIWAN", "zh-CN" to "CHINESE_SIMPLIFIED/CHINA",
            "en-GB" to "ENGLISH_UK/ENGLAND", "en-IE" to "ENGLISH_US/IRELAND",
            "ar-EG" to "EGYPTIAN_ARABIC/EGYPT", "ar-MA" to "STANDARD_ARABIC/MOROCCO",
            "fr-CA" to "FRENCH/CANADA", "xx-ZZ" to "ENGLISH_US/UNITED_STATES",
        ).forEach { (tag, cs) ->
            val l = CsLocale(Locale.forLanguageTag(tag))
            assertEquals(tag, cs, "${l.language}/${l.country}")
        }
    }

    @Test
    fun singletonHolderAndGetJson() {
        // Without an argument getInstance returns null until an instance exists; after that the
        // first instance is kept, and "b" is ignored.
        val holder = object : SingletonHolder<StringBuilder, String>({ StringBuilder(it) }) {}
        assertNull(holder.getInstance())
        val first = holder.getInstance("a")
        assertSame(first, holder.getInstance("b"))
        assertEquals("a", "$first")
        val type = object : TypeToken<List<Int>>() {}.type
        val b = bundleOf("l" to "[1,2]", "bad" to "[")
        assertEquals(listOf(1, 2), b.getJson<List<Int>>("l", type))
        // getJson returns null both for malformed JSON and for a missing key.
        assertNull(b.getJson<List<Int>>("bad", type))
        assertNull(b.getJson("none", String::class.java))
    }

    @Test
    fun unzipSkipsEntriesOutsideTheDestination() {
        val dir = kotlin.io.path.createTempDirectory().toFile()
        val dest = File(dir, "out").apply { mkdir() }
        val zip = ByteArrayOutputStream().also { o ->
            ZipOutputStream(o).use { z -> listOf("d/", "d/a.txt", "../outx").forEach { z.putNextEntry(ZipEntry(it)); z.write(1) } }
        }
        // The expected path is built from the File's string form, the same as dest.path.
        assertEquals(listOf("$dest/d/a.txt"), unzipTo(dest.path, zip.toByteArray().inputStream()))
        assertFalse(File(dir, "outx").exists())
    }
}
