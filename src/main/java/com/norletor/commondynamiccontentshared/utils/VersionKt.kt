@file:JvmName("VersionKt")

package com.norletor.commondynamiccontentshared.utils

/**
 * This is a valid replacement dynamic feature if it has the same major version number, but a higher or equal minor version number.
 */
fun Version.isValidReplacementFor(withVersion: Version): Boolean {
    return major == withVersion.major && minor >= withVersion.minor
}

/**
 * Determines whether this has the same major version as the given [withVersion], but a higher version number.
 */
fun Version.isCompatibleButNewer(withVersion: Version): Boolean {
    // Newer minor, or same minor with newer patch: 1.3.0 and 1.2.4 both qualify over 1.2.3.
    return major == withVersion.major && minor > withVersion.minor || major == withVersion.major && minor == withVersion.minor && patch > withVersion.patch
}

/**
 * Missing minor or patch default to 0, so "2" gives 2.0.0; non-numeric parts give null.
 */
fun parseVersion(version: String): Version? {
    return version.split(".").let {
        Version(
                major = it.getOrNull(0)?.toIntOrNull() ?: return null,
                minor = it.getOrNull(1)?.run { toIntOrNull() ?: return null } ?: 0,
                patch = it.getOrNull(2)?.run { toIntOrNull() ?: return null } ?: 0
        )
    }
}
