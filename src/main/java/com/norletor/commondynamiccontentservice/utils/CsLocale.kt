package com.norletor.commondynamiccontentservice.utils

import java.util.Locale

class CsLocale(private var locale: Locale) {

    //Goal here is to convert ISO Country Codes into the enum values.
    //Conversion errors will default to UNITED_STATES.
    val country: String
        get() = countryLookup[locale.country] ?: "UNITED_STATES"


    //Goal here is to convert ISO language codes into the enum values.
    //Conversion errors will default to ENGLISH_US.
    val language
        get() = specialLanguage()
            ?: languageMap[locale.language]
            ?: "ENGLISH_US"

    //Deal with special cases. For example chinese needs the country to differentiate simplified & traditional
    private fun specialLanguage(): String? {
        // Runs before languageMap, so "en" gives ENGLISH_US unless the country is ENGLAND, CANADA
        // or AUSTRALIA.
        return if (locale.language == "zh") {
            // The country is already mapped, so an unknown region counts as UNITED_STATES and
            // Chinese falls back to simplified.
            when (country) {
                "TAIWAN" -> "CHINESE_TRADITIONAL"
                else -> "CHINESE_SIMPLIFIED"
            }
        } else if (locale.language == "en") {
            when (country) {
                "ENGLAND", "CANADA", "AUSTRALIA" -> "ENGLISH_UK"
                else -> "ENGLISH_US"
            }
        } else if (locale.language == "ar") {
            when (country) {
                "EGYPT" -> "EGYPTIAN_ARABIC"
                else -> "STANDARD_ARABIC"
            }
        } else {
            // Null lets the language getter fall through to languageMap.
            null
        }
    }
}
