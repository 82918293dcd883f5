/*
 * Stand-in for the closed ASAS native library (libASAS3Bridge.so): the
 * audio pre-processor.
 *
 * This is not the vendor's algorithm. It keeps a weighted histogram of 10 ms
 * frame RMS values (220 samples at 22050 Hz) on a log scale; the background
 * noise is its 10th percentile and the signal level its 90th percentile.
 * State is process-global (one recorder at a time) and guarded by a mutex.
 */
#include <jni.h>
#include <math.h>
#include <pthread.h>

#define FRAME_LEN 220          /* 10 ms at 22050 Hz */
#define BINS_PER_OCTAVE 16
#define NBINS (16 * BINS_PER_OCTAVE + 1) /* RMS up to 2^16 */
#define NOISE_PERCENTILE 0.10
#define SIGNAL_PERCENTILE 0.90
#define TARGET_LEVEL 6000.0
#define MIN_FACTOR 1.0
#define MAX_FACTOR 10.0

static pthread_mutex_t pp_lock = PTHREAD_MUTEX_INITIALIZER;

static double pp_amp = 1.0;
static double pp_hist[NBINS];
static double pp_weight = 0.0;  /* sum of pp_hist */
static int pp_has_stats = 0;    /* a frame was analyzed since init/clear */
static short pp_carry[FRAME_LEN];
static int pp_carry_len = 0;

static void pp_reset(void)
{
    for (int i = 0; i < NBINS; i++)
        pp_hist[i] = 0.0;
    pp_weight = 0.0;
    pp_has_stats = 0;
    pp_carry_len = 0;
}

static int rms_bin(double rms)
{
    if (rms < 1.0)
        return 0;
    int b = (int)(log2(rms) * BINS_PER_OCTAVE);
    return b >= NBINS ? NBINS - 1 : b;
}

static double bin_level(int b)
{
    return pow(2.0, (b + 0.5) / BINS_PER_OCTAVE);
}

static void pp_add_frame(const short *s)
{
    double sum = 0.0;
    for (int i = 0; i < FRAME_LEN; i++)
        sum += (double)s[i] * s[i];
    pp_hist[rms_bin(sqrt(sum / FRAME_LEN))] += 1.0;
    pp_weight += 1.0;
    pp_has_stats = 1;
}

/* Level at fraction p of the histogram weight; caller checks pp_has_stats. */
static double pp_percentile(double p)
{
    double goal = p * pp_weight, cum = 0.0;
    for (int b = 0; b < NBINS; b++) {
        cum += pp_hist[b];
        if (pp_hist[b] > 0.0 && cum >= goal)
            return bin_level(b);
    }
    return bin_level(NBINS - 1);
}

static jshort level_or_none(double p)
{
    pthread_mutex_lock(&pp_lock);
    double v = pp_has_stats ? pp_percentile(p) : -1.0;
    pthread_mutex_unlock(&pp_lock);
    if (v < 0.0)
        return -1;
    return (jshort)(v > 32767.0 ? 32767 : lround(v));
}

JNIEXPORT void JNICALL
Java_com_valbelia_asas_ASASUtil_ASASInitPreProcAudio(JNIEnv *env, jclass cls)
{
    (void)env; (void)cls;
    pthread_mutex_lock(&pp_lock);
    pp_reset();
    pthread_mutex_unlock(&pp_lock);
}

JNIEXPORT void JNICALL
Java_com_valbelia_asas_ASASUtil_PreProcClear(JNIEnv *env, jclass cls)
{
    (void)env; (void)cls;
    pthread_mutex_lock(&pp_lock);
    pp_reset();
    pthread_mutex_unlock(&pp_lock);
}

JNIEXPORT void JNICALL
Java_com_valbelia_asas_ASASUtil_PreProcAmplifyShorts(JNIEnv *env, jclass cls,
                                                     jshortArray dst, jint dstOfs,
                                                     jshortArray src, jint srcOfs)
{
    (void)cls;
    if (dst == NULL || src == NULL || dstOfs < 0 || srcOfs < 0)
        return;
    jsize n = (*env)->GetArrayLength(env, dst) - dstOfs;
    jsize m = (*env)->GetArrayLength(env, src) - srcOfs;
    if (m < n)
        n = m;
    if (n <= 0)
        return;

    pthread_mutex_lock(&pp_lock);
    double f = pp_amp;
    pthread_mutex_unlock(&pp_lock);

    jshort *d = (*env)->GetShortArrayElements(env, dst, NULL);
    if (d == NULL)
        return;
    /* src may be the same array as dst; read it through the same pointer then */
    jshort *s = (*env)->IsSameObject(env, dst, src) ? d
              : (*env)->GetShortArrayElements(env, src, NULL);
    if (s == NULL) {
        (*env)->ReleaseShortArrayElements(env, dst, d, JNI_ABORT);
        return;
    }
    for (jsize i = 0; i < n; i++) {
        double v = floor(s[srcOfs + i] * f + 0.5);
        d[dstOfs + i] = (jshort)(v > 32767.0 ? 32767 : (v < -32767.0 ? -32767 : v));
    }
    if (s != d)
        (*env)->ReleaseShortArrayElements(env, src, s, JNI_ABORT);
    (*env)->ReleaseShortArrayElements(env, dst, d, 0);
}

JNIEXPORT jint JNICALL
Java_com_valbelia_asas_ASASUtil_PreProcAnalyzeFrames(JNIEnv *env, jclass cls,
                                                     jshortArray instack, jint size)
{
    (void)cls;
    if (instack == NULL || size <= 0)
        return 0;
    jsize len = (*env)->GetArrayLength(env, instack);
    if (size > len)
        size = len;
    jshort *s = (*env)->GetShortArrayElements(env, instack, NULL);
    if (s == NULL)
        return 0;

    int frames = 0;
    pthread_mutex_lock(&pp_lock);
    for (jint i = 0; i < size; i++) {
        pp_carry[pp_carry_len++] = s[i];
        if (pp_carry_len == FRAME_LEN) {
            pp_add_frame(pp_carry);
            pp_carry_len = 0;
            frames++;
        }
    }
    pthread_mutex_unlock(&pp_lock);

    (*env)->ReleaseShortArrayElements(env, instack, s, JNI_ABORT);
    return frames;
}

JNIEXPORT void JNICALL
Java_com_valbelia_asas_ASASUtil_PreProcAgeStatistics(JNIEnv *env, jclass cls)
{
    (void)env; (void)cls;
    pthread_mutex_lock(&pp_lock);
    for (int i = 0; i < NBINS; i++)
        pp_hist[i] *= 0.5;
    pp_weight *= 0.5;
    pthread_mutex_unlock(&pp_lock);
}

JNIEXPORT void JNICALL
Java_com_valbelia_asas_ASASUtil_PreProcSetAmpFactor(JNIEnv *env, jclass cls, jdouble f)
{
    (void)env; (void)cls;
    if (!isfinite(f) || f <= 0.0)
        return;
    pthread_mutex_lock(&pp_lock);
    pp_amp = f;
    pthread_mutex_unlock(&pp_lock);
}

JNIEXPORT jdouble JNICALL
Java_com_valbelia_asas_ASASUtil_PreProcPredictFactor(JNIEnv *env, jclass cls)
{
    (void)env; (void)cls;
    pthread_mutex_lock(&pp_lock);
    double f = pp_amp;
    if (pp_has_stats) {
        f = TARGET_LEVEL / pp_percentile(SIGNAL_PERCENTILE); /* level >= 1 */
        f = f < MIN_FACTOR ? MIN_FACTOR : (f > MAX_FACTOR ? MAX_FACTOR : f);
    }
    pthread_mutex_unlock(&pp_lock);
    return f;
}

JNIEXPORT jdouble JNICALL
Java_com_valbelia_asas_ASASUtil_PreProcGetSNR(JNIEnv *env, jclass cls)
{
    (void)env; (void)cls;
    double snr = 0.0;
    pthread_mutex_lock(&pp_lock);
    if (pp_has_stats)
        snr = 20.0 * log10(pp_percentile(SIGNAL_PERCENTILE) /
                           pp_percentile(NOISE_PERCENTILE));
    pthread_mutex_unlock(&pp_lock);
    return snr;
}

JNIEXPORT jdouble JNICALL
Java_com_valbelia_asas_ASASUtil_PreProcGetAmpFactor(JNIEnv *env, jclass cls)
{
    (void)env; (void)cls;
    pthread_mutex_lock(&pp_lock);
    double f = pp_amp;
    pthread_mutex_unlock(&pp_lock);
    return f;
}

JNIEXPORT jshort JNICALL
Java_com_valbelia_asas_ASASUtil_PreProcGetSignalLevel(JNIEnv *env, jclass cls)
{
    (void)env; (void)cls;
    return level_or_none(SIGNAL_PERCENTILE);
}

JNIEXPORT jshort JNICALL
Java_com_valbelia_asas_ASASUtil_PreProcGetBackgroundNoise(JNIEnv *env, jclass cls)
{
    (void)env; (void)cls;
    return level_or_none(NOISE_PERCENTILE);
}
