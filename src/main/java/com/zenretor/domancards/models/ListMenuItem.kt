/*
 * Base of all menu entries; getType returns one TYPE constant so callers can tell entries apart.
 */
package com.zenretor.domancards.models

abstract class ListMenuItem {
    companion object {

        const val TYPE_HEADER = 0
        const val TYPE_CATEGORY = 1
        const val TYPE_GAME = 2
    }

    abstract fun getType(): Int
}
