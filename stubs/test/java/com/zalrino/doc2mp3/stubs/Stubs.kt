/*
 * Installs the stand-ins for what Robolectric's Android lacks: the device's TTS engine
 * (TtsEngineShadow, which robolectric.properties also lists as a shadow), the device's audio
 * output (AudioOut) and, once per JVM, the server standing for the cloud services and the model
 * downloads (StubServer), with the system property doc2mp3.endpoint pointing at it. It also plays
 * the system's part in binding PlaybackService, as MediaController asks for it.
 */
package com.zalrino.doc2mp3.stubs

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import androidx.media3.session.MediaSessionService
import com.zalrino.doc2mp3.PlaybackService
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

object Stubs {
    /** The key the server takes for both cloud services, e.g. `Cloud.setKey(app, Cloud.GOOGLE, Stubs.KEY, null)`. */
    const val KEY = "stub-cloud-key-0123456789"
    const val ENDPOINT = "doc2mp3.endpoint"
    private var playback: ServiceController<PlaybackService>? = null

    /** Call for each test's application (Robolectric resets the package manager and settings). */
    fun install(app: Application) {
        TtsEngineShadow.register(app)
        AudioOut.install()
        // One media session at a time: the previous test's service goes first. Robolectric has
        // reset that test's application, so unregistering its player's receivers fails: the
        // session is released first, then the rest of onDestroy may fail.
        playback?.let { old -> old.get().sessions.forEach { it.release() }; runCatching { old.destroy() } }
        val service = Robolectric.buildService(PlaybackService::class.java).create().also { playback = it }
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, PlaybackService::class.java),
            service.get().onBind(Intent(MediaSessionService.SERVICE_INTERFACE)))
        // The JVM's properties are shared by every Robolectric sandbox, so one server serves all.
        synchronized(System.getProperties()) {
            if (System.getProperty(ENDPOINT) == null)
                System.setProperty(ENDPOINT, "http://127.0.0.1:" + StubServer.start(KEY))
        }
    }
}
