/*
 * Tears down a Compose effect that connected a media controller. It marks the shared disposed
 * flag, detaches the playback listener from the controller if one was obtained, and then releases
 * the controller future.
 */
package com.velvonix.companion

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.media3.session.MediaController
import com.google.common.util.concurrent.ListenableFuture
import kotlin.jvm.internal.Ref

internal class ControllerDisposable(
    private val disposed: Ref.BooleanRef,
    private val listener: PlaybackStateListener,
    private val future: ListenableFuture<MediaController>,
    private val controllerState: MutableState<MediaController?>
) : DisposableEffectResult {
    override fun dispose() {
        disposed.element = true
        controllerState.value?.removeListener(listener)
        MediaController.releaseFuture(future)
    }
}
