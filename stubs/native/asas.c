/*
 * Stand-in for the closed ASAS native library (libASAS.so): the end-pointer.
 *
 * This is not the vendor's algorithm. It is a plain energy-based detector on
 * 10 ms frames (220 samples at 22050 Hz) that gives com.valbelia.asas.ASASUtil
 * the same JNI entry points and the tag contract the app relies on:
 * 0 = none, 1 = utt_begin (once), 2 = utt_end (once, after utt_begin).
 * State is process-global (one recorder at a time) and guarded by a mutex.
 */
#include <jni.h>
#include <math.h>
#include <pthread.h>

#define FRAME_LEN 220          /* 10 ms at 22050 Hz */
#define FRAME_MS 10
#define BEGIN_MS 60            /* voiced time needed for utt_begin */
#define DEFAULT_PAUSE_MS 600
#define MIN_THRESHOLD 50.0     /* absolute floor on the frame RMS threshold */

#define TAG_NONE 0
#define TAG_BEGIN 1
#define TAG_END 2

static pthread_mutex_t ep_lock = PTHREAD_MUTEX_INITIALIZER;

/* Settings: kept across ASASInitEndPointer. */
static double ep_signal = 1000.0;
static double ep_noise = 200.0;
static long ep_max_pause_ms = DEFAULT_PAUSE_MS;
static int ep_ref_wavelength_ms = 0; /* stored only */

/* Detection state: reset by ASASInitEndPointer. */
static int ep_level = 1;
static short ep_carry[FRAME_LEN];
static int ep_carry_len = 0;
static long ep_frames = 0;       /* frames seen since init */
static long ep_voiced_run = 0;   /* consecutive voiced frames */
static long ep_silent_run = 0;   /* consecutive unvoiced frames */
static long ep_run_start = 0;    /* frame index where the voiced run began */
static int ep_began = 0;
static int ep_ended = 0;
static int ep_begin_on_start = 0;

static double ep_threshold(void)
{
    static const double k[3] = { 0.5, 0.35, 0.2 };
    int lv = ep_level < 0 ? 0 : (ep_level > 2 ? 2 : ep_level);
    double thr = ep_noise + (ep_signal - ep_noise) * k[lv];
    return thr < MIN_THRESHOLD ? MIN_THRESHOLD : thr;
}

static double frame_rms(const short *s)
{
    double sum = 0.0;
    for (int i = 0; i < FRAME_LEN; i++)
        sum += (double)s[i] * s[i];
    return sqrt(sum / FRAME_LEN);
}

/* Feeds one full frame; returns the tag it produces. utt_end is held back while
   can_end is 0 so one call never reports both tags; the pause then still counts
   and the end is reported by the next frame that extends it. */
static int ep_process_frame(const short *frame, int can_end)
{
    int tag = TAG_NONE;
    int voiced = frame_rms(frame) > ep_threshold();

    if (voiced) {
        if (ep_voiced_run == 0)
            ep_run_start = ep_frames;
        ep_voiced_run++;
        ep_silent_run = 0;
    } else {
        ep_voiced_run = 0;
        ep_silent_run++;
    }
    ep_frames++;

    if (!ep_began) {
        if (ep_voiced_run * FRAME_MS >= BEGIN_MS) {
            ep_began = 1;
            ep_begin_on_start = (ep_run_start == 0);
            tag = TAG_BEGIN;
        }
    } else if (can_end && !ep_ended && ep_silent_run * FRAME_MS >= ep_max_pause_ms) {
        ep_ended = 1;
        tag = TAG_END;
    }
    return tag;
}

JNIEXPORT jint JNICALL
Java_com_valbelia_asas_ASASUtil_ASASInitEndPointer(JNIEnv *env, jclass cls,
                                                   jint level, jint format)
{
    (void)env; (void)cls;
    (void)format; /* the app passes its max silent time; the pause comes from SetMaxiPause */
    pthread_mutex_lock(&ep_lock);
    ep_level = level < 0 ? 0 : (level > 2 ? 2 : level);
    ep_carry_len = 0;
    ep_frames = ep_voiced_run = ep_silent_run = ep_run_start = 0;
    ep_began = ep_ended = ep_begin_on_start = 0;
    pthread_mutex_unlock(&ep_lock);
    return 0;
}

JNIEXPORT jint JNICALL
Java_com_valbelia_asas_ASASUtil_ASASGetEPTag(JNIEnv *env, jclass cls,
                                             jshortArray buffer, jint size)
{
    (void)cls;
    if (buffer == NULL || size <= 0)
        return TAG_NONE;
    jsize len = (*env)->GetArrayLength(env, buffer);
    if (size > len)
        size = len;
    jshort *s = (*env)->GetShortArrayElements(env, buffer, NULL);
    if (s == NULL)
        return TAG_NONE;

    int result = TAG_NONE;
    pthread_mutex_lock(&ep_lock);
    for (jint i = 0; i < size; i++) {
        ep_carry[ep_carry_len++] = s[i];
        if (ep_carry_len == FRAME_LEN) {
            int tag = ep_process_frame(ep_carry, result != TAG_BEGIN);
            ep_carry_len = 0;
            if (tag != TAG_NONE)
                result = tag;
        }
    }
    pthread_mutex_unlock(&ep_lock);

    (*env)->ReleaseShortArrayElements(env, buffer, s, JNI_ABORT);
    return result;
}

JNIEXPORT jdouble JNICALL
Java_com_valbelia_asas_ASASUtil_GetSignalLevel(JNIEnv *env, jclass cls)
{
    (void)env; (void)cls;
    pthread_mutex_lock(&ep_lock);
    double v = ep_signal;
    pthread_mutex_unlock(&ep_lock);
    return v;
}

JNIEXPORT jdouble JNICALL
Java_com_valbelia_asas_ASASUtil_GetBackgroundNoise(JNIEnv *env, jclass cls)
{
    (void)env; (void)cls;
    pthread_mutex_lock(&ep_lock);
    double v = ep_noise;
    pthread_mutex_unlock(&ep_lock);
    return v;
}

JNIEXPORT jboolean JNICALL
Java_com_valbelia_asas_ASASUtil_SetSignalAndNoise(JNIEnv *env, jclass cls,
                                                  jdouble signal, jdouble noise)
{
    (void)env; (void)cls;
    if (!isfinite(signal) || !isfinite(noise) || signal < 0.0 || noise < 0.0)
        return JNI_FALSE;
    pthread_mutex_lock(&ep_lock);
    ep_signal = signal;
    ep_noise = noise;
    pthread_mutex_unlock(&ep_lock);
    return JNI_TRUE;
}

JNIEXPORT jint JNICALL
Java_com_valbelia_asas_ASASUtil_GetMaxiPause(JNIEnv *env, jclass cls)
{
    (void)env; (void)cls;
    pthread_mutex_lock(&ep_lock);
    jint v = (jint)ep_max_pause_ms;
    pthread_mutex_unlock(&ep_lock);
    return v;
}

JNIEXPORT jboolean JNICALL
Java_com_valbelia_asas_ASASUtil_SetMaxiPause(JNIEnv *env, jclass cls, jlong ms)
{
    (void)env; (void)cls;
    if (ms <= 0 || ms > 0x7fffffffL)
        return JNI_FALSE;
    pthread_mutex_lock(&ep_lock);
    ep_max_pause_ms = (long)ms;
    pthread_mutex_unlock(&ep_lock);
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL
Java_com_valbelia_asas_ASASUtil_SetReferenceWaveLength(JNIEnv *env, jclass cls,
                                                       jint ms)
{
    (void)env; (void)cls;
    if (ms <= 0)
        return JNI_FALSE;
    pthread_mutex_lock(&ep_lock);
    ep_ref_wavelength_ms = ms;
    pthread_mutex_unlock(&ep_lock);
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL
Java_com_valbelia_asas_ASASUtil_IsUttBeginOnStart(JNIEnv *env, jclass cls)
{
    (void)env; (void)cls;
    pthread_mutex_lock(&ep_lock);
    int v = ep_begin_on_start;
    pthread_mutex_unlock(&ep_lock);
    return v ? JNI_TRUE : JNI_FALSE;
}
