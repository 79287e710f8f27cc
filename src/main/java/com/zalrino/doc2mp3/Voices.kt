package com.zalrino.doc2mp3

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.provider.Settings
import android.speech.tts.TextToSpeech
import android.speech.tts.Voice
import com.zalrino.doc2mp3.ui.Fmt
import java.util.Locale

/** Helpers for discovering installed TTS engines and their on-device voices. */
object Voices {

    data class Engine(val pkg: String, val label: String)

    /** All installed TTS engines, the system default first. */
    fun engines(ctx: Context): List<Engine> {
        val pm = ctx.packageManager
        val intent = Intent(TextToSpeech.Engine.INTENT_ACTION_TTS_SERVICE)
        val def = defaultEngine(ctx)
        return pm.queryIntentServices(intent, PackageManager.GET_META_DATA)
            .map { Engine(it.serviceInfo.packageName, it.loadLabel(pm).toString()) }
            .distinctBy { it.pkg }
            .sortedBy { it.pkg != def }   // system default first
    }

    /** The user/system default TTS engine package, if any. */
    fun defaultEngine(ctx: Context): String? = try {
        Settings.Secure.getString(
            ctx.contentResolver, Settings.Secure.TTS_DEFAULT_SYNTH)
    } catch (_: Exception) {
        null
    }

    fun isInstalled(ctx: Context, pkg: String) = try {
        ctx.packageManager.getPackageInfo(pkg, 0); true
    } catch (_: PackageManager.NameNotFoundException) {
        false
    }

    /**
     * Voices available on this engine. Filtered to offline-usable, installed ones,
     * optionally to a language (e.g. "ar", "en"); sorted: names ending in "local"
     * first, then by quality, then by name.
     */
    fun local(t: TextToSpeech, lang: String? = null): List<Voice> {
        // Reading voices can throw or return null, for example before the engine finishes binding;
        // both become an empty list.
        val all = try { t.voices?.toList() } catch (_: Exception) { null } ?: emptyList()
        return all.filter { v ->
            !v.isNetworkConnectionRequired &&
                v.features?.contains(TextToSpeech.Engine.KEY_FEATURE_NOT_INSTALLED) != true &&
                (lang == null || v.locale.language == lang)
        }.sortedWith(
            compareBy<Voice>({ !it.name.endsWith("local") }, { -it.quality }, { it.name })
        )
    }

    /** The single default voice for [lang] on this engine: prefer a local voice
     *  matching the engine's current voice locale, then the first local voice. */
    fun bestLocal(t: TextToSpeech, lang: String): Voice? {
        val local = local(t, lang)
        val curr = try { t.voice } catch (_: Exception) { null }
        // A null current voice never matches, because locale.language is never null. A current
        // voice in another language cannot match either, because local() already filtered by lang.
        local.firstOrNull { it.locale.language == curr?.locale?.language &&
            it.locale.country == curr?.locale?.country }?.let { return it }
        return local.firstOrNull()
    }

    /**
     * The on-device voices of this engine for [lang], the one [bestLocal] takes first: the voice
     * the engine would speak this language with heads the list.
     */
    fun forLang(t: TextToSpeech, lang: String): List<Voice> {
        val best = bestLocal(t, lang) ?: return emptyList()
        return listOf(best) + local(t, lang).filter { it != best }
    }

    /** [voices] with those speaking [lang] first; the order is otherwise kept. */
    fun rank(voices: List<Voice>, lang: String): List<Voice> =
        voices.sortedBy { it.locale.language != lang }

    /**
     * A voice's name where no Context is at hand: its language in Arabic, with the region when
     * the voice has a real one ("الإنجليزية (المملكة المتحدة)"). Null if the locale has no name.
     */
    fun nameOf(v: Voice): String? {
        val ar = Locale("ar")
        val c = v.locale.country
        // XA (pseudo-region) and 001 (world) name no real region.
        return (if (c.isNullOrEmpty() || c == "XA" || c == "001") v.locale.getDisplayLanguage(ar)
            else v.locale.getDisplayName(ar)).ifBlank { null }
    }

    /** The short language name of [locale] for the card's lines, as in the voice labels. */
    fun langLabel(ctx: Context, locale: Locale): String = langShort(ctx, locale.language)

    /** Short, recognizable language name for voice labels. */
    fun langShort(ctx: Context, lang: String): String = when (lang) {
        "ar" -> ctx.getString(R.string.lang_ar)
        "en" -> ctx.getString(R.string.lang_en_ar)
        else -> Locale(lang).getDisplayLanguage(Locale("ar")).ifBlank { lang }
    }

    /** A voice plus its friendly menu title and subtitle. */
    data class Named(val voice: Voice, val title: String, val subtitle: String)

    /**
     * Gives each voice a clean, human-friendly name — [language] [number], e.g.
     * "Arabic 1", "English 2" — plus a subtitle with the regional accent and
     * quality label. No engine/service package info is shown.
     */
    fun named(ctx: Context, voices: List<Voice>): List<Named> {
        val out = ArrayList<Named>()
        for ((lang, group) in voices.groupBy { it.locale.language }) {
            // Numbering restarts at 1 for each language and follows country code, then name, so
            // the quality-first order from local() does not decide which voice is "1".
            group.sortedWith(compareBy({ it.locale.country }, { it.name }))
                .forEachIndexed { i, v: Voice ->
                    // Accent/dialect name in Arabic: "إنجليزي الولايات المتحدة" etc.
                    val loc = nameOf(v).orEmpty()
                    // VERY_HIGH also counts as high, and LOW and below count as low.
                    val q = when {
                        v.quality >= Voice.QUALITY_HIGH -> ctx.getString(R.string.q_label_high)
                        v.quality >= Voice.QUALITY_NORMAL -> ctx.getString(R.string.q_label_normal)
                        else -> ctx.getString(R.string.q_label_low)
                    }
                    out.add(Named(v,
                        ctx.getString(R.string.voice_name, langShort(ctx, lang), Fmt.n(i + 1)),
                        "$loc · $q"))
                }
        }
        /**
         * Arabic voices come first, then other languages by language code, then by title, a
         * shorter title first so that number 10 follows 9. The sort is stable, so voices with
         * equal titles keep their insertion order.
         */
        return out.sortedWith(
            compareBy({ it.voice.locale.language != "ar" }, { it.voice.locale.language }, { it.title.length }, { it.title })
        )
    }
}
