/*
 * Defines two enum constants, AUTO and MANUAL, each carrying a mutable string id.
 */
package com.zenretor.domancards.common

enum class ViewModeApp(var id: String) {
    AUTO("auto"),
    MANUAL("manual")
}
