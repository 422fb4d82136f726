/*
 * Menu entry that wraps a GameApp and reports TYPE_GAME from getType.
 */
package com.zenretor.domancards.models

import com.zenretor.domancards.common.GameApp

class GameMenuItem(val game: GameApp) : ListMenuItem() {
    override fun getType(): Int {
        return ListMenuItem.TYPE_GAME
    }
}
