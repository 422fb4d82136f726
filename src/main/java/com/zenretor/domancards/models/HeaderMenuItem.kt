/*
 * Menu entry that holds a header string and reports TYPE_HEADER from getType.
 */
package com.zenretor.domancards.models

class HeaderMenuItem(val header: String) : ListMenuItem() {
    override fun getType(): Int {
        return ListMenuItem.TYPE_HEADER
    }
}
