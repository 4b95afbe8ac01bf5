/*
 * Holds a three-part version whose toString joins the parts with dots, so CsVersion(1, 4, 0)
 * prints 1.4.0.
 */
package com.norletor.commondynamiccontentshared.models.contentServices

data class CsVersion(
    val majorVersion: Int,
    val minorVersion: Int,
    val patchVersion: Int
) {
    override fun toString(): String {
        return "$majorVersion" +
                ".$minorVersion" +
                ".$patchVersion"
    }
}
