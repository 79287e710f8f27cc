/*
 * Stand-in for the device's TTS engine: a Robolectric shadow of TextToSpeech, plus register(),
 * which installs the engine in Robolectric's package manager as the default TTS engine. Init
 * reports SUCCESS on the main looper, as a bound engine does (initStatus makes it fail); Arabic and English voices;
 * synthesizeToFile writes espeak-ng's WAV of the text in the current voice's language at the set
 * rate and pitch, reporting onStart/onDone (onError when espeak-ng fails) from a worker thread.
 * speak reports start and done through ShadowTextToSpeech.
 */
package com.zalrino.doc2mp3.stubs;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.speech.tts.Voice;
import java.io.File;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import org.robolectric.Shadows;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTextToSpeech;

@Implements(TextToSpeech.class)
public class TtsEngineShadow extends ShadowTextToSpeech {
    public static final String PACKAGE = "com.zalrino.doc2mp3.stubs.engine";
    public static final String LABEL = "eSpeak NG";

    private static final List<Voice> VOICES = List.of(
        voice("ar-x-espeak-local", new Locale("ar")),
        voice("en-us-x-espeak-local", Locale.US),
        voice("en-gb-x-espeak-local", Locale.UK));

    // One engine process: utterances are spoken one after another.
    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "tts-engine");
        t.setDaemon(true);
        return t;
    });

    /** The status init reports: a test sets ERROR for an engine that fails to start, then back. */
    public static volatile int initStatus = TextToSpeech.SUCCESS;

    private volatile Voice current = VOICES.stream()
        .filter(v -> v.getLocale().getLanguage().equals(Locale.getDefault().getLanguage()))
        .findFirst().orElse(VOICES.get(0));
    private volatile float rate = 1f;
    private volatile float pitch = 1f;

    private static Voice voice(String name, Locale locale) {
        return new Voice(name, locale, Voice.QUALITY_NORMAL, Voice.LATENCY_NORMAL, false, Collections.emptySet());
    }

    /** Installs the engine as an installed TTS service and makes it the default engine. */
    @SuppressWarnings("deprecation")
    public static void register(Application app) {
        Intent service = new Intent(TextToSpeech.Engine.INTENT_ACTION_TTS_SERVICE);
        boolean known = app.getPackageManager().queryIntentServices(service, 0).stream()
            .anyMatch(r -> PACKAGE.equals(r.serviceInfo.packageName));
        if (!known) {
            ApplicationInfo ai = new ApplicationInfo();
            ai.packageName = PACKAGE;
            ai.nonLocalizedLabel = LABEL;
            PackageInfo pi = new PackageInfo();
            pi.packageName = PACKAGE;
            pi.applicationInfo = ai;
            Shadows.shadowOf(app.getPackageManager()).installPackage(pi);
            ResolveInfo ri = new ResolveInfo();
            ri.serviceInfo = new ServiceInfo();
            ri.serviceInfo.packageName = PACKAGE;
            ri.serviceInfo.name = PACKAGE + ".EngineService";
            ri.serviceInfo.applicationInfo = ai;
            ri.nonLocalizedLabel = LABEL;
            Shadows.shadowOf(app.getPackageManager()).addResolveInfoForIntent(service, ri);
        }
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.TTS_DEFAULT_SYNTH, PACKAGE);
    }

    @Implementation
    public void __constructor__(Context context, TextToSpeech.OnInitListener listener, String engine,
                                String packageName, boolean useFallback) {
        super.__constructor__(context, listener, engine, packageName, useFallback);
        if (listener != null) {
            int status = initStatus;
            new Handler(Looper.getMainLooper()).post(() -> listener.onInit(status));
        }
    }

    @Implementation
    public String getDefaultEngine() {
        return PACKAGE;
    }

    @Implementation
    public Set<Voice> getVoices() {
        return new HashSet<>(voices());
    }

    @Implementation
    public Voice getVoice() {
        return current;
    }

    @Implementation
    public int setVoice(Voice voice) {
        for (Voice v : VOICES) {
            if (voice != null && v.getName().equals(voice.getName())) { current = v; return TextToSpeech.SUCCESS; }
        }
        return TextToSpeech.ERROR;
    }

    @Implementation
    public int isLanguageAvailable(Locale locale) {
        int best = TextToSpeech.LANG_NOT_SUPPORTED;
        for (Voice v : voices()) {
            if (!v.getLocale().getLanguage().equals(locale.getLanguage())) continue;
            boolean country = !locale.getCountry().isEmpty() && v.getLocale().getCountry().equals(locale.getCountry());
            best = Math.max(best, country ? TextToSpeech.LANG_COUNTRY_AVAILABLE : TextToSpeech.LANG_AVAILABLE);
        }
        return best;
    }

    /** Switches to the language's voice for the locale's country, else its first voice. */
    @Implementation
    public int setLanguage(Locale locale) {
        int result = isLanguageAvailable(locale);
        Voice pick = null;
        for (Voice v : voices()) {
            if (!v.getLocale().getLanguage().equals(locale.getLanguage())) continue;
            if (pick == null || v.getLocale().getCountry().equals(locale.getCountry())
                && !pick.getLocale().getCountry().equals(locale.getCountry())) pick = v;
        }
        if (pick != null) current = pick;
        return result;
    }

    @Implementation
    public int setSpeechRate(float speechRate) {
        if (speechRate <= 0) return TextToSpeech.ERROR;
        rate = speechRate;
        return TextToSpeech.SUCCESS;
    }

    @Implementation
    public int setPitch(float pitch) {
        if (pitch <= 0) return TextToSpeech.ERROR;
        this.pitch = pitch;
        return TextToSpeech.SUCCESS;
    }

    @Implementation
    public int synthesizeToFile(CharSequence text, Bundle params, File file, String utteranceId) {
        if (isShutdown()) return TextToSpeech.ERROR;
        Locale l = current.getLocale();
        String voice = l.getCountry().isEmpty() ? l.getLanguage() : l.getLanguage() + "-" + l.getCountry().toLowerCase(Locale.ROOT);
        String said = text.toString();
        float r = rate, p = pitch;
        WORKER.execute(() -> {
            UtteranceProgressListener listener = getUtteranceProgressListener();
            if (listener != null) listener.onStart(utteranceId);
            try {
                Speech.INSTANCE.wav(said, voice, r, p, file);
            } catch (Exception e) {
                if (listener != null) listener.onError(utteranceId, TextToSpeech.ERROR_SYNTHESIS);
                return;
            }
            if (listener != null) listener.onDone(utteranceId);
        });
        return TextToSpeech.SUCCESS;
    }

    /** A language the engine has no voice for, for a test of such an engine (null: all present); reset it after. */
    public static volatile String missingLang = null;

    private static List<Voice> voices() {
        return VOICES.stream().filter(v -> !v.getLocale().getLanguage().equals(missingLang)).collect(java.util.stream.Collectors.toList());
    }
}
