/*
 * Adds the lengths of every entry the walk visits into one byte total.
 */
@file:JvmName("FileUtilsKt")

package com.norletor.commondynamiccontentservice.utils

import java.io.File

fun File.bytesSize(): Long = walk().fold(0L) { acc, file -> acc + file.length() }
