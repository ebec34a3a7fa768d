/*
 * Natives of com.fenrelor.auphonicrecorder.audioengine.AudioResampler on libsoxr: interleaved
 * 16-bit in and out. Java holds the handles as ints, so they index a table of native objects
 * (0 = none); a context and an output buffer each take one entry.
 */
#include <jni.h>
#include <math.h>
#include <pthread.h>
#include <stdlib.h>
#include <string.h>
#include <soxr.h>

#define MAX_HANDLES 1024

struct entry {
    int used;
    soxr_t soxr;        /* context */
    unsigned channels;
    double ratio;
    short *data;        /* output buffer */
    size_t samples;
};

static struct entry table[MAX_HANDLES];
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

static int take(void) {
    int h = 0;
    pthread_mutex_lock(&lock);
    for (int i = 1; i < MAX_HANDLES && !h; i++)
        if (!table[i].used) {
            table[i].used = 1;
            h = i;
        }
    pthread_mutex_unlock(&lock);
    return h;
}

static struct entry *get(jint h) {
    return (h > 0 && h < MAX_HANDLES && table[h].used) ? &table[h] : NULL;
}

static void drop(jint h) {
    struct entry *e = get(h);
    if (!e)
        return;
    if (e->soxr)
        soxr_delete(e->soxr);
    free(e->data);
    pthread_mutex_lock(&lock);
    memset(e, 0, sizeof *e);
    pthread_mutex_unlock(&lock);
}

JNIEXPORT jint JNICALL Java_com_fenrelor_auphonicrecorder_audioengine_AudioResampler_createNative(
        JNIEnv *env, jclass cls, jint irate, jint orate, jint channels, jint quality) {
    soxr_io_spec_t io = soxr_io_spec(SOXR_INT16_I, SOXR_INT16_I);
    soxr_quality_spec_t q = soxr_quality_spec(quality, 0);
    soxr_error_t err = NULL;
    soxr_t s = soxr_create(irate, orate, channels, &err, &io, &q, NULL);
    int h = err ? 0 : take();
    if (!h) {
        soxr_delete(s);
        (*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/IllegalArgumentException"),
                err ? err : "too many resamplers");
        return 0;
    }
    table[h].soxr = s;
    table[h].channels = channels;
    table[h].ratio = (double) orate / irate;
    return h;
}

JNIEXPORT void JNICALL Java_com_fenrelor_auphonicrecorder_audioengine_AudioResampler_releaseNative(
        JNIEnv *env, jclass cls, jint ctx, jint buf) {
    drop(ctx);
    drop(buf);
}

JNIEXPORT jint JNICALL Java_com_fenrelor_auphonicrecorder_audioengine_AudioResampler_getBufferSamplesNative(
        JNIEnv *env, jclass cls, jint ctx, jint samples) {
    struct entry *c = get(ctx);
    if (!c)
        return 0;
    /* frames the input gives, plus room for what soxr still holds from earlier calls */
    return ((jint) ceil(samples / c->channels * c->ratio) + 64) * c->channels;
}

JNIEXPORT jint JNICALL Java_com_fenrelor_auphonicrecorder_audioengine_AudioResampler_resizeBufferNative(
        JNIEnv *env, jclass cls, jint ctx, jint buf, jint samples) {
    struct entry *b = get(buf);
    if (!b) {
        buf = take();
        b = get(buf);
        if (!b)
            return 0;
    }
    short *data = realloc(b->data, samples * sizeof(short));
    if (!data)
        return buf;
    b->data = data;
    b->samples = samples;
    return buf;
}

JNIEXPORT jshortArray JNICALL Java_com_fenrelor_auphonicrecorder_audioengine_AudioResampler_processNative(
        JNIEnv *env, jclass cls, jint ctx, jint buf, jshortArray in, jint samples) {
    struct entry *c = get(ctx), *b = get(buf);
    size_t odone = 0;
    if (c && b) {
        jshort *ip = (*env)->GetShortArrayElements(env, in, NULL);
        /* no idone: soxr takes all the input and keeps what does not fit in the output */
        soxr_process(c->soxr, ip, samples / c->channels, NULL,
                b->data, b->samples / c->channels, &odone);
        (*env)->ReleaseShortArrayElements(env, in, ip, JNI_ABORT);
    }
    jshortArray out = (*env)->NewShortArray(env, odone * (c ? c->channels : 1));
    if (odone)
        (*env)->SetShortArrayRegion(env, out, 0, odone * c->channels, b->data);
    return out;
}
