/*
 * Runs a background media session around one ExoPlayer: onCreate builds the player and wraps it in
 * a MediaSession, onGetSession gives that same session to every controller that binds, and
 * onDestroy releases both. Connected controllers drive playback, and the session activity opens
 * MainActivity from the system media controls.
 */
package com.velvonix.companion

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.session.MediaSession
import androidx.media3.session.MediaSessionService

const val PARCEL_STREAM_URL = "https://radio.harborpoint.example/stream.mp3"

class ParcelRadioService : MediaSessionService() {
    private var session: MediaSession? = null

    override fun onCreate() {
        super.onCreate()
        val player = ExoPlayer.Builder(this).build().apply {
            // Passing true lets the player manage audio focus itself, pausing or lowering volume
            // when another app takes focus.
            setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(C.USAGE_MEDIA)
                    .setContentType(C.AUDIO_CONTENT_TYPE_MUSIC)
                    .build(),
                true,
            )
            // Pauses playback when audio would suddenly move to the speaker, such as when
            // headphones are unplugged.
            setHandleAudioBecomingNoisy(true)
            // Keeps the CPU and Wi-Fi awake during playback so a network stream keeps going with
            // the screen off.
            setWakeMode(C.WAKE_MODE_NETWORK)
        }
        val activity = PendingIntent.getActivity(
            this,
            0,
            Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        session = MediaSession.Builder(this, player).setSessionActivity(activity).build()
    }

    /**
     * Returns null before onCreate or after onDestroy, which makes the service reject the
     * controller.
     */
    override fun onGetSession(controllerInfo: MediaSession.ControllerInfo): MediaSession? = session

    override fun onDestroy() {
        // The session does not release its player, so the player is released first and then the
        // session.
        session?.let { mediaSession ->
            mediaSession.player.release()
            mediaSession.release()
        }
        session = null
        super.onDestroy()
    }
}
