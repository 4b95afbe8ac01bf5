package com.norletor.commondynamiccontentshared.models.contentServices

/**
 * @property locale A logical name for the grade system (["UK", "US", "AU"])
 * @property levels A list of valid grade levels ([1, 2, 3,...])
 */
data class CsGrade(val locale: String, val levels: List<Int>)
