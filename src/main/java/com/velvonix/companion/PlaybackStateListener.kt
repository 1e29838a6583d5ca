/*
 * Mirrors player state into Compose holders, recomputing the title, error, playing and buffering
 * flags from the player on each event batch.
 */
package com.velvonix.companion

import androidx.compose.runtime.MutableState
import androidx.media3.common.Player

internal class PlaybackStateListener(
    private val currentTitle: MutableState<String>,
    private val failed: MutableState<Boolean>,
    private val playing: MutableState<Boolean>,
    private val buffering: MutableState<Boolean>
) : Player.Listener {
    override fun onEvents(player: Player, events: Player.Events) {
        currentTitle.value = player.currentMediaItem?.mediaMetadata?.title?.toString().orEmpty()
        failed.value = player.playerError != null
        // Playing means play-when-ready with no error, so this reads the failed value just written
        // above.
        playing.value = player.playWhenReady && !failed.value
        buffering.value = player.playbackState == Player.STATE_BUFFERING
    }
}
