/*
 * Lists the supported locales, each with the language code that translation lookups use.
 */
package com.zenretor.domancards.common

enum class LocaleApp(val language: String) {
    ENGLISH("en"),
    RUSSIAN("ru"),
    UKRAINIAN("uk"),
    PORTUGUESE("pt")
}
