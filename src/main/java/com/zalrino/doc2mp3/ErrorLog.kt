/*
 * Every public call goes through dir, which creates the folder on demand, and add and read share
 * the id format timestamp_kind.
 */
package com.zalrino.doc2mp3

import android.content.Context
import java.io.File

/**
 * Журнал ошибок конвертации: каждая ошибка сохраняется отдельным файлом
 * filesDir/errors/<id>.txt (строка 1 — сама ошибка, ниже — переданный текст).
 * Хранятся последние MAX записей.
 */
object ErrorLog {
    private const val MAX = 30

    private fun dir(ctx: Context) = File(ctx.filesDir, "errors").apply { mkdirs() }

    fun add(ctx: Context, kind: String, error: String, body: String): String {
        // Putting the timestamp first makes descending name order newest first, as long as the
        // timestamps have the same digit count.
        val id = "${System.currentTimeMillis()}_$kind"
        // Newlines are flattened so the error stays on line one, which read splits off.
        val content = error.replace('\n', ' ').take(500) + "\n" + body
        File(dir(ctx), "$id.txt").writeText(content)
        // Pruning sorts all files, not only .txt ones, and deletes everything past the newest MAX.
        dir(ctx).listFiles()?.sortedByDescending { it.name }?.drop(MAX)
            ?.forEach { it.delete() }
        return id
    }

    data class Entry(val id: String, val time: Long, val kind: String, val error: String, val text: String)

    fun list(ctx: Context): List<Entry> =
        (dir(ctx).listFiles { f -> f.name.endsWith(".txt") }?.toList() ?: emptyList())
            .sortedByDescending { it.name }
            .mapNotNull { read(it) }

    fun get(ctx: Context, id: String): Entry? = read(File(dir(ctx), "$id.txt"))

    fun count(ctx: Context) = dir(ctx).listFiles { f -> f.name.endsWith(".txt") }?.size ?: 0

    fun clear(ctx: Context) { dir(ctx).listFiles()?.forEach { it.delete() } }

    /**
     * Unreadable files give null and are skipped by list; a non-numeric prefix falls back to
     * lastModified.
     */
    private fun read(f: File): Entry? = try {
        val name = f.name.removeSuffix(".txt")
        val body = f.readText()
        Entry(
            id = name,
            time = name.substringBefore('_').toLongOrNull() ?: f.lastModified(),
            kind = name.substringAfter('_', ""),
            error = body.substringBefore('\n'),
            text = body.substringAfter('\n')
        )
    } catch (e: Exception) { null }
}
