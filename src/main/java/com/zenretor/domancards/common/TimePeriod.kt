/*
 * Selectable time spans, each with a string id and a length in milliseconds.
 */
package com.zenretor.domancards.common

enum class TimePeriod(var id: String, var millis: Long) {
    SECONDS_5("five", 5000L),
    SECONDS_10("ten", 10000L),
    SECONDS_15("fifteen", 15000L),
    SECONDS_20("twenty", 20000L)
}
