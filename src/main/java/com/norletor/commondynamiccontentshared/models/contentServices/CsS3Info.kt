package com.norletor.commondynamiccontentshared.models.contentServices

/**
 * Contains the key(path), bucket (which key portion) and the preferred resolution of associated image
 *
 * @property bucketName The bucket name portion of S3 file path
 * @property key The key portion of S3 file path
 * @property resolution Preferred resolution of the image
 */
data class CsS3Info(
    val bucketName: String,
    val key: String,
    val resolution: Int,
)
