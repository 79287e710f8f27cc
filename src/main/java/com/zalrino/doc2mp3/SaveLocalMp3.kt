/*
 * Saves the temporary local MP3 through OutputSaver under the request's title.
 */
package com.zalrino.doc2mp3

import java.io.File

internal suspend fun ConvertService.saveLocalMp3(mp3Temp: File, req: ConvertService.Request) =
    OutputSaver.save(this, mp3Temp, req.title)
