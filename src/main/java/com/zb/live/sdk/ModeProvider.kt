/*
 * Supplies the coordinator's current live mode each time it is invoked.
 */
package com.zb.live.sdk

import room.LiveMode
import room.RoomCoordinator

class ModeProvider(
    private val coordinator: RoomCoordinator
) : () -> LiveMode {
    override fun invoke(): LiveMode {
        return coordinator.currentMode()
    }
}
