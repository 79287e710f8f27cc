/*
 * Runs the media player inside a session service so audio keeps playing and can be controlled from
 * outside the app, and remembers how far the user got in each item. A main-thread runnable saves
 * the position every five seconds while playing. A player listener starts or stops that loop and
 * saves once on pause. Reaching the end of an item clears its saved position. Positions are keyed
 * by media id, which item() sets to the URI string, the same key Positions.get builds from a URI.
 */
package com.zalrino.doc2mp3

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.MimeTypes
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.session.MediaSession
import androidx.media3.session.MediaSessionService

class PlaybackService : MediaSessionService() {

    private var session: MediaSession? = null
    private val ui = Handler(Looper.getMainLooper())

    private val saver = object : Runnable {
        override fun run() {
            save()
            // Reposts itself only while playing, so the loop ends on its own once playback stops.
            if (session?.player?.isPlaying == true) ui.postDelayed(this, 5_000)
        }
    }

    override fun onCreate() {
        super.onCreate()
        // Uses the speech content type with audio focus handling on, pauses when headphones are
        // unplugged, and makes the seek buttons jump 15 s back and 30 s forward.
        val player = ExoPlayer.Builder(this)
            .setAudioAttributes(
                AudioAttributes.Builder().setUsage(C.USAGE_MEDIA).setContentType(C.AUDIO_CONTENT_TYPE_SPEECH).build(),
                true
            )
            .setHandleAudioBecomingNoisy(true)
            .setSeekBackIncrementMs(15_000)
            .setSeekForwardIncrementMs(30_000)
            .build()
        player.addListener(object : Player.Listener {
            override fun onIsPlayingChanged(isPlaying: Boolean) {
                // Save periodically while playing; save once on pause/stop.
                ui.removeCallbacks(saver)
                if (isPlaying) ui.postDelayed(saver, 5_000) else save()
            }
            override fun onPlaybackStateChanged(state: Int) {
                // Storing 0 makes Positions drop the key, since it removes any value under 5
                // seconds, so a finished item starts again from the beginning.
                if (state == Player.STATE_ENDED) Positions.set(this@PlaybackService, player.currentMediaItem?.mediaId ?: return, 0)
            }
            override fun onPlayerError(error: PlaybackException) {
                AppLog.e("player", "playback error ${error.errorCodeName}", error)
            }
        })

        val activityIntent = PendingIntent.getActivity(
            this, 0,
            Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        session = MediaSession.Builder(this, player).setSessionActivity(activityIntent).build()
    }

    private fun save() {
        val p = session?.player ?: return
        val id = p.currentMediaItem?.mediaId ?: return
        // Skipped once playback has ended, so a periodic or pause save does not overwrite the
        // reset made on STATE_ENDED with the final position.
        if (p.playbackState != Player.STATE_ENDED) Positions.set(this, id, p.currentPosition)
    }

    override fun onGetSession(controllerInfo: MediaSession.ControllerInfo): MediaSession? = session

    override fun onTaskRemoved(rootIntent: Intent?) {
        // Stop the service when the task is swiped away and nothing is set to play.
        val p = session?.player
        if (p == null || !p.playWhenReady || p.mediaItemCount == 0) {
            stopSelf()
        }
    }

    override fun onDestroy() {
        // Saves before releasing, because the position can no longer be read from a released
        // player.
        save()
        ui.removeCallbacks(saver)
        session?.run {
            player.release()
            release()
        }
        session = null
        super.onDestroy()
    }

    companion object {
        fun item(uri: Uri, title: String) = MediaItem.Builder()
            .setUri(uri)
            .setMediaId(uri.toString())
            .setMimeType(MimeTypes.AUDIO_MPEG)
            .setMediaMetadata(
                MediaMetadata.Builder()
                    .setTitle(title)
                    .setArtist("Doc2MP3")
                    .build()
            )
            .build()
    }
}
