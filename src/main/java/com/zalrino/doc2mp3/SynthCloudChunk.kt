/*
 * Synthesizes one text chunk through Cloud, passing along the request's rate and pitch.
 */
package com.zalrino.doc2mp3

internal suspend fun ConvertService.synthCloudChunk(engine: String, voice: String,
                                                   chunk: String, req: ConvertService.Request) =
    Cloud.synth(this, engine, voice, chunk, req.rate, req.pitch)
