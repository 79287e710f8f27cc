/*
 * Stand-in for the device's audio output, where Robolectric's own never finishes a sample:
 * - AudioTrack (this shadow): Robolectric counts only byte writes, so a float write returns 0 and
 *   the playback head never moves. Here float writes are taken whole and the head advances in
 *   real time from play() at the track's rate, up to what was written.
 * - MediaPlayer (install()): Robolectric refuses any data source it has no media info for. Here
 *   a file's duration comes from its MP3 frame headers, so the player completes after it.
 */
package com.zalrino.doc2mp3.stubs;

import android.media.AudioTrack;
import java.io.File;
import java.nio.file.Files;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

@Implements(AudioTrack.class)
public class AudioOut extends ShadowAudioTrack {
    @RealObject private AudioTrack track;
    private volatile long floats;
    private volatile long playedSince = -1;

    /** Floats a track takes before its writes return 0, as when the output device goes away: a test sets it, then back. */
    public static volatile long cutAfter = Long.MAX_VALUE;

    @Implementation
    protected int native_write_float(float[] data, int offset, int size, int format, boolean blocking) {
        int taken = (int) Math.max(0, Math.min(size, cutAfter - floats));
        floats += taken;
        return taken;
    }

    @Implementation
    public void play() {
        super.play();
        if (playedSince < 0) playedSince = System.nanoTime();
    }

    @Implementation
    public void flush() {
        super.flush();
        floats = 0;
    }

    @Implementation
    public int getPlaybackHeadPosition() {
        long written = super.getPlaybackHeadPosition() + floats / Math.max(1, track.getChannelCount());
        long played = playedSince < 0 ? 0 : (System.nanoTime() - playedSince) / 1000 * track.getSampleRate() / 1_000_000;
        return (int) Math.min(written, played);
    }

    /** Lets MediaPlayer play MP3 files (for the current test: Robolectric resets it). */
    public static void install() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            String path = ReflectionHelpers.getField(source, "dataSource");
            try {
                int ms = mp3Millis(Files.readAllBytes(new File(path).toPath()));
                return ms > 0 ? new ShadowMediaPlayer.MediaInfo(ms, 0) : null;
            } catch (Exception e) {
                return null;
            }
        });
    }

    private static final int[] KBPS_V1 = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320};
    private static final int[] KBPS_V2 = {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160};
    // By the header's version bits: 0 MPEG 2.5, 1 reserved, 2 MPEG 2, 3 MPEG 1.
    private static final int[][] RATES = {{11025, 12000, 8000}, {0, 0, 0}, {22050, 24000, 16000}, {44100, 48000, 32000}};

    /** Sum of the layer III frames' durations; bytes between frames are skipped. */
    static int mp3Millis(byte[] b) {
        long samples = 0;
        int rate = 0;
        for (int i = 0; i + 4 <= b.length; ) {
            int h = (b[i] & 0xff) << 24 | (b[i + 1] & 0xff) << 16 | (b[i + 2] & 0xff) << 8 | (b[i + 3] & 0xff);
            int ver = h >> 19 & 3, layer = h >> 17 & 3, br = h >> 12 & 15, sr = h >> 10 & 3;
            if ((h >>> 21) != 0x7ff || ver == 1 || layer != 1 || br == 0 || br == 15 || sr == 3) { i++; continue; }
            rate = RATES[ver][sr];
            int perFrame = ver == 3 ? 1152 : 576;
            int kbps = (ver == 3 ? KBPS_V1 : KBPS_V2)[br];
            samples += perFrame;
            i += perFrame / 8 * kbps * 1000 / rate + (h >> 9 & 1);
        }
        return rate == 0 ? 0 : (int) (samples * 1000 / rate);
    }
}
