/* JNI glue for LameEncoder: mono 16-bit PCM in at the given rate, constant bit rate MP3 out. */
#include <jni.h>
#include <stdint.h>
#include <lame/lame.h>

JNIEXPORT jlong JNICALL Java_com_zalrino_doc2mp3_LameEncoder_nativeInit(
        JNIEnv *env, jclass cls, jint inRate, jint kbps, jint quality) {
    lame_global_flags *gf = lame_init();
    if (!gf) return 0;
    lame_set_num_channels(gf, 1);
    lame_set_mode(gf, MONO);
    lame_set_in_samplerate(gf, inRate);
    lame_set_VBR(gf, vbr_off);
    lame_set_brate(gf, kbps);
    lame_set_quality(gf, quality);
    if (lame_init_params(gf) < 0) {
        lame_close(gf);
        return 0;
    }
    return (jlong) (intptr_t) gf;
}

JNIEXPORT jint JNICALL Java_com_zalrino_doc2mp3_LameEncoder_nativeEncode(
        JNIEnv *env, jclass cls, jlong h, jshortArray pcm, jint n, jbyteArray out) {
    jshort *in = (*env)->GetShortArrayElements(env, pcm, NULL);
    jbyte *buf = (*env)->GetByteArrayElements(env, out, NULL);
    int written = lame_encode_buffer((lame_global_flags *) (intptr_t) h, in, NULL, n,
                                     (unsigned char *) buf, (*env)->GetArrayLength(env, out));
    (*env)->ReleaseShortArrayElements(env, pcm, in, JNI_ABORT);
    (*env)->ReleaseByteArrayElements(env, out, buf, 0);
    return written;
}

JNIEXPORT jint JNICALL Java_com_zalrino_doc2mp3_LameEncoder_nativeFlush(
        JNIEnv *env, jclass cls, jlong h, jbyteArray out) {
    jbyte *buf = (*env)->GetByteArrayElements(env, out, NULL);
    int written = lame_encode_flush((lame_global_flags *) (intptr_t) h, (unsigned char *) buf,
                                    (*env)->GetArrayLength(env, out));
    (*env)->ReleaseByteArrayElements(env, out, buf, 0);
    return written;
}

JNIEXPORT void JNICALL Java_com_zalrino_doc2mp3_LameEncoder_nativeClose(
        JNIEnv *env, jclass cls, jlong h) {
    lame_close((lame_global_flags *) (intptr_t) h);
}
