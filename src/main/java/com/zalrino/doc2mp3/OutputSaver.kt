/*
 * Writes a finished MP3 from a temporary file into a music folder and returns a URI a player can
 * open, plus a path to show the user. On Android 10 and later it goes through MediaStore under
 * Music/Doc2MP3. On older versions it copies the file into the app's own external music folder and
 * exposes it through FileProvider.
 */
package com.zalrino.doc2mp3

import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import androidx.core.content.FileProvider
import java.io.File

object OutputSaver {
    const val FOLDER = "Doc2MP3"

    /** Copies [temp] into a Doc2MP3 music folder and returns (playableUri, displayPath). */
    fun save(ctx: Context, temp: File, title: String): Pair<Uri, String> {
        val name = "$title.mp3"
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val resolver = ctx.contentResolver
            val values = ContentValues().apply {
                put(MediaStore.Audio.Media.DISPLAY_NAME, name)
                put(MediaStore.Audio.Media.TITLE, title)
                put(MediaStore.Audio.Media.MIME_TYPE, "audio/mpeg")
                put(MediaStore.Audio.Media.RELATIVE_PATH, Environment.DIRECTORY_MUSIC + "/" + FOLDER)
                // IS_PENDING=1 hides the new entry from other apps until the bytes are written and
                // the flag is cleared below.
                put(MediaStore.Audio.Media.IS_PENDING, 1)
            }
            val uri = resolver.insert(MediaStore.Audio.Media.getContentUri("external_primary"), values)
                ?: error("MediaStore insert failed")
            try {
                resolver.openOutputStream(uri)!!.use { out -> temp.inputStream().use { it.copyTo(out, 65536) } }
                values.clear()
                values.put(MediaStore.Audio.Media.IS_PENDING, 0)
                resolver.update(uri, values, null, null)
            } catch (e: Exception) {
                // Deletes the half-written entry so a failed copy leaves no empty track behind,
                // then rethrows to the caller.
                resolver.delete(uri, null, null)
                throw e
            }
            return uri to "Music/$FOLDER/$name"
        } else {
            val dir = File(ctx.getExternalFilesDir(Environment.DIRECTORY_MUSIC), FOLDER).apply { mkdirs() }
            var out = File(dir, name)
            var i = 2
            // Picks a free name by adding a counter. If "Talk.mp3" and "Talk (2).mp3" already
            // exist, the loop stops at "Talk (3).mp3", so copyTo never meets an existing target.
            while (out.exists()) out = File(dir, "$title ($i).mp3").also { i++ }
            temp.copyTo(out)
            // The authority must match a FileProvider declared for this package, or getUriForFile
            // throws.
            val uri = FileProvider.getUriForFile(ctx, ctx.packageName + ".files", out)
            return uri to out.absolutePath
        }
    }
}
