/*
 * Names the available games; the values carry no data beyond their names.
 */
package com.zenretor.domancards.common

enum class GameApp {
    WHO_UNNEEDED,
    SHOW_SAME,
    WHO_IS_MISSING,
    WHERE_IS,
    PUZZLE
}
