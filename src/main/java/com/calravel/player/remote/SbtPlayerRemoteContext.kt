package com.calravel.player.remote

import com.annimon.stream.Optional
import com.calravel.player.SbtPlayer

/**
 * The cast side of the player: the remote player while a cast session is connected. Nothing
 * connects one yet (Cast isn't in the build), so there is no player and it reports no connection.
 */
class SbtPlayerRemoteContext {

    private var remote: SbtPlayer? = null
    private var onConnected: ((SbtPlayer) -> Unit)? = null
    private var onDisconnected: ((SbtPlayer, Int) -> Unit)? = null

    val player: Optional<SbtPlayer> get() = Optional.ofNullable(remote)

    val isConnected: Boolean get() = remote != null

    fun setOnConnected(listener: (SbtPlayer) -> Unit) {
        onConnected = listener
    }

    fun setOnDisconnected(listener: (SbtPlayer, Int) -> Unit) {
        onDisconnected = listener
    }

    fun disconnect() {
        // Does nothing while no remote player is connected, so a second call sends no second
        // event.
        val player = remote ?: return
        // Cleared before the listener runs, so the listener already sees isConnected false and no
        // player.
        remote = null
        onDisconnected?.invoke(player, DISCONNECTED_BY_USER)
    }

    companion object {
        const val DISCONNECTED_BY_USER = 0
    }
}
