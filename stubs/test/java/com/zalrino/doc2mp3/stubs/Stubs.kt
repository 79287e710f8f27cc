/*
 * Installs the stand-ins for what Robolectric's Android lacks: the device's TTS engine
 * (TtsEngineShadow, which robolectric.properties also lists as a shadow), the device's audio
 * output (AudioOut) and, once per JVM, the server standing for the cloud services and the model
 * downloads (StubServer), with the system property doc2mp3.endpoint pointing at it.
 */
package com.zalrino.doc2mp3.stubs

import android.app.Application

object Stubs {
    /** The key the server takes for both cloud services, e.g. `Cloud.setKey(app, Cloud.GOOGLE, Stubs.KEY, null)`. */
    const val KEY = "stub-cloud-key-0123456789"
    const val ENDPOINT = "doc2mp3.endpoint"

    /** Call for each test's application (Robolectric resets the package manager and settings). */
    fun install(app: Application) {
        TtsEngineShadow.register(app)
        AudioOut.install()
        // The JVM's properties are shared by every Robolectric sandbox, so one server serves all.
        synchronized(System.getProperties()) {
            if (System.getProperty(ENDPOINT) == null)
                System.setProperty(ENDPOINT, "http://127.0.0.1:" + StubServer.start(KEY))
        }
    }
}
