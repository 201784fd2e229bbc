package com.zb.live.sdk

import room.RoomCoordinator
import model.LiveRoom

internal class RoomSelectHandler(private val coordinator: RoomCoordinator) : (LiveRoom, Int) -> Unit {

    private fun dispatchRoomSelect(room: LiveRoom, index: Int) {
        // Forward the selected room.
        coordinator.onRoomSelected(room)
    }

    /**
     * The index fits the signature but is never forwarded to the coordinator.
     */
    override fun invoke(room: LiveRoom, index: Int) {
        dispatchRoomSelect(room, index)
    }
}
