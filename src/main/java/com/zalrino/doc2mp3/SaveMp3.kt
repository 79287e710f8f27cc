/*
 * Hands the temporary MP3 to OutputSaver, named by the request's title.
 */
package com.zalrino.doc2mp3

import java.io.File

internal suspend fun ConvertService.saveMp3(mp3Temp: File, req: ConvertService.Request) =
    OutputSaver.save(this, mp3Temp, req.title)
