package com.fenranix.app.data.media

import android.content.Intent
import androidx.annotation.OptIn
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.Player
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.session.MediaSession
import androidx.media3.session.MediaSessionService

/**
 * Media3 [MediaSessionService] that owns the single [ExoPlayer] driving noise
 * playback:
 *
 *  - `setHandleAudioBecomingNoisy(false)`: playback is not paused on unplug.
 *  - `setWakeMode(WAKE_MODE_LOCAL)` keeps the CPU awake with the screen off.
 *  - `setContentType(AUDIO_CONTENT_TYPE_MUSIC)` + USAGE_MEDIA.
 *  - `REPEAT_MODE_ONE` loops the single bundled raw asset.
 */
class PlaybackService : MediaSessionService() {

    private var session: MediaSession? = null

    @OptIn(UnstableApi::class)
    override fun onCreate() {
        super.onCreate()
        val player = createPlayer()
        // Every controller gets this same session from onGetSession.
        session = MediaSession.Builder(this, player).build()
    }

    /** Build the looping, audio-focus-independent ExoPlayer for noise. */
    private fun createPlayer(): ExoPlayer {
        val attrs = AudioAttributes.Builder()
            .setUsage(C.USAGE_MEDIA)
            .setContentType(C.AUDIO_CONTENT_TYPE_MUSIC)
            .build()
        return ExoPlayer.Builder(this)
            // handleAudioFocus=false: the player does not manage audio focus itself.
            .setAudioAttributes(attrs, /* handleAudioFocus= */ false)
            .setHandleAudioBecomingNoisy(false)
            .setWakeMode(C.WAKE_MODE_LOCAL) // keeps CPU on with screen off
            .build()
            .apply {
                // Loop the single noise file.
                repeatMode = Player.REPEAT_MODE_ONE
            }
    }

    override fun onGetSession(controllerInfo: MediaSession.ControllerInfo): MediaSession? =
        session

    /**
     * User swiped the app away. Keep noise playing if it was active; otherwise
     * stop ourselves so the service doesn't linger.
     */
    override fun onTaskRemoved(rootIntent: Intent?) {
        val s = session
        // Playback counts as active only when playWhenReady is set and at least one item is
        // queued. A missing session also stops the service.
        if (s == null || s.player.playWhenReady.not() || s.player.mediaItemCount == 0) {
            stopSelf()
        }
    }

    override fun onDestroy() {
        session?.let {
            // The player is released before the session, because the session does not release the
            // player it was built with.
            it.player.release()
            it.release()
        }
        // Cleared so onGetSession returns null once the service is destroyed.
        session = null
        super.onDestroy()
    }
}
