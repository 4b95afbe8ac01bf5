package com.norletor.commondynamiccontentshared.models.contentServices

/**
 * Contains the absolute url (which could be a URL or a file if it is precached) of associated image
 *
 * @property mimeType The mime type of the file included in this CsUrlInfo (e.g. `image/gif` is a GIF file)
 * @property regex Contains RegEx to extract data from the `url` field
 * @property s3Info CsS3Info object containing info about the file (only if type=S3)
 * @property type Tells if `url` path contains an absolute url or an S3 Url
 * @property url The absolute URI of the image
 */
data class CsUrlInfo(
    val mimeType: String?,
    val regex: String?,
    val s3Info: CsS3Info?,
    val type: String?,
    val url: String,
)
