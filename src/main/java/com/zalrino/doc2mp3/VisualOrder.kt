package com.zalrino.doc2mp3

import java.text.Bidi
import java.text.Normalizer

/**
 * Превращает порядок страницы (visual order) в логический порядок символов
 * с помощью java.text.Bidi:
 *   - юниты с presentation-формами нормализуются по NFKC;
 *   - уровень каждого юнита берётся по его первому символу;
 *   - порядок юнитов строится через Bidi.reorderVisually;
 *   - одиночные скобки в RTL-юнитах заменяются зеркальной парой.
 */
object VisualOrder {

    // Зеркальные пары (группы скобок) для RTL.
    private val MIRROR: Map<Char, Char> = mapOf(
        '(' to ')', ')' to '(', '[' to ']', ']' to '[', '{' to '}', '}' to '{',
        '«' to '»', '»' to '«', '<' to '>', '>' to '<', '‹' to '›', '›' to '‹',
    )

    private fun isAlef(s: String): Boolean =
        s == "ا" || s == "ﺍ" || s == "ﺎ"   // базовая, изолированная или конечная форма alef

    private fun normalizeUnit(units: List<String>, i: Int): String {
        val u = units[i]
        // Без presentation-форм: возвращаем как есть.
        val hasPresentation = u.any { it.code in 0xFB00..0xFDFF || it.code in 0xFE70..0xFEFF }
        if (!hasPresentation) return u
        // Лигатура с alef-соседом → фиксированная последовательность.
        if (u == "ﷲ") {
            val prev = units.getOrNull(i - 1)
            if (prev != null && isAlef(prev)) return "لله"
            val next = units.getOrNull(i + 1)
            if (next != null && isAlef(next)) return "لله"
            // без alef-соседа — погоняем по общему NFKC ниже
        }
        // Trimming can leave an empty unit, which toLogical then drops.
        return Normalizer.normalize(u, Normalizer.Form.NFKC).trim()
    }

    fun toLogical(rawUnits: List<String>): String {
        // 1) нормализация presentation-форм по NFKC, пустые юниты отбрасываются.
        val units = rawUnits.indices.map { normalizeUnit(rawUnits, it) }.filter { it.isNotEmpty() }
        if (units.isEmpty()) return ""
        val text = units.joinToString("")

        // 2) если чистый LTR — это и есть логика.
        val bidi = Bidi(text, Bidi.DIRECTION_DEFAULT_LEFT_TO_RIGHT)
        // Unmixed text with a left-to-right base level is already in logical order and is returned
        // joined.
        if (!bidi.isMixed && bidi.baseLevel == Bidi.DIRECTION_LEFT_TO_RIGHT) return text

        // 3) per-unit уровень (по первому символу юнита) → reorderVisually.
        val levels = ByteArray(units.size)
        var pos = 0
        units.forEachIndexed { i, u ->
            levels[i] = bidi.getLevelAt(pos).toByte()
            pos += u.length
        }
        // reorderVisually permutes an Object array, so unit indices are boxed here and cast back
        // below.
        val order = Array<Any>(units.size) { it }
        Bidi.reorderVisually(levels, 0, order, 0, units.size)

        val out = StringBuilder(text.length)
        for (o in order) {
            val idx = o as Int
            val u = units[idx]
            // Odd embedding levels are right-to-left, so only single-character bracket units at
            // those levels get their mirrored partner.
            if ((levels[idx].toInt() and 1) == 1 && u.length == 1 && MIRROR.containsKey(u[0])) {
                out.append(MIRROR[u[0]])
            } else {
                out.append(u)
            }
        }
        return out.toString()
    }
}
