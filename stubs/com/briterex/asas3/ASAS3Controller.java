/*
 * Stand-in for the ASAS3 speech-scoring engine (the vendor library cannot be
 * had here). Pure Java, no model data: words are found by frame energy and a
 * recording is graded by comparing its energy envelope with the teacher's.
 *
 * OWV file layout read here: a 44-byte header -- bytes 0..3 ASCII "OWV5",
 * bytes 4..7 little-endian int = number of PCM data bytes, bytes 8..9 zero,
 * bytes 10..12 ASCII "LAB", bytes 13..43 zero -- followed by 16-bit
 * little-endian mono PCM at 22050 Hz. Files shorter than 44 bytes or without
 * "LAB" (any case) at 10..12 are rejected; a data length larger than the file
 * is cut to what is there.
 */
package com.briterex.asas3;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class ASAS3Controller {

    public static final Object lock = new Object();
    public static final Object renew_lock = new Object();

    private static final int RATE = 22050;
    private static final int FRAME = 220;        // 10 ms
    private static final int MERGE_GAP = 12;     // frames (120 ms)
    private static final int MIN_RUN = 5;        // frames (50 ms)
    private static final int MAX_DTW = 400;      // envelope points used by DTW

    public short[] saOutShortArray = new short[0];
    public int nOutNum;
    public int nPlayStart;
    public int nPlayEnd;
    public byte[] cbAlignResult = new byte[0];
    public byte[] strScoreResult = new byte[0];
    public int nMatchedIndex = -1;

    /** One loaded teacher sentence. */
    private static class Tutor {
        short[] samples;
        Env env;
        int[] starts;   // word starts, samples
        int[] ends;     // word ends, samples, inclusive
    }

    /** Energy envelope of a recording plus its segmentation. */
    private static class Env {
        float[] db;
        float floor, peak;
        boolean voiced;
        int[] starts, ends;   // voiced runs in samples (inclusive ends)
    }

    private final HashMap<Integer, Tutor> tutors = new HashMap<Integer, Tutor>();
    private final List<Integer> possible = new ArrayList<Integer>();
    private int lastTutor = -1;
    private int[] stuStarts = new int[0];
    private int[] stuEnds = new int[0];

    public ASAS3Controller() {
    }

    public int GetProcessID() {
        return (int) ProcessHandle.current().pid();
    }

    public String ASAS3LibVersion() {
        return "ASAS3-standin-1.0";
    }

    public int ASASInitialize(String appDataDir) {
        return 0;
    }

    /** The stand-in needs no model data; it only checks that the file exists. */
    public int ASASLoadModelFile(String path, int type) {
        return path != null && new File(path).isFile() ? 0 : -1;
    }

    // ---------------------------------------------------------------- tutor

    public int TutorLoadAndAlign(int idx, String owvPath) {
        if (owvPath == null) {
            return -1;
        }
        byte[] b;
        try {
            b = Files.readAllBytes(new File(owvPath).toPath());
        } catch (Exception e) {
            return -1;
        }
        if (b.length < 44) {
            return -2;
        }
        String lab = new String(b, 10, 3, StandardCharsets.US_ASCII);
        if (!lab.equalsIgnoreCase("LAB")) {
            return -3;
        }
        long len = (b[4] & 0xffL) | (b[5] & 0xffL) << 8 | (b[6] & 0xffL) << 16 | (b[7] & 0xffL) << 24;
        if (len > b.length - 44) {
            len = b.length - 44;
        }
        int n = (int) (len / 2);
        if (n <= 0) {
            return -4;
        }
        short[] s = new short[n];
        for (int i = 0; i < n; i++) {
            s[i] = (short) ((b[44 + 2 * i] & 0xff) | (b[45 + 2 * i] << 8));
        }
        Tutor t = new Tutor();
        t.samples = s;
        t.env = analyse(s, n);
        t.starts = t.env.starts;
        t.ends = t.env.ends;
        tutors.put(idx, t);
        lastTutor = idx;
        return 0;
    }

    public int TutorGetAudioSamples(int idx) {
        Tutor t = tutors.get(idx);
        if (t == null) {
            return -1;
        }
        saOutShortArray = Arrays.copyOf(t.samples, t.samples.length);
        nOutNum = t.samples.length;
        return 0;
    }

    public int TutorGetWordPositionInUtternace(int idx, int wordIdx) {
        Tutor t = tutors.get(idx);
        if (t == null || wordIdx < 0 || wordIdx >= t.starts.length) {
            return -1;
        }
        nPlayStart = t.starts[wordIdx];
        nPlayEnd = t.ends[wordIdx];
        return 0;
    }

    public int TutorGetAlignResult(int idx, int active) {
        Tutor t = tutors.get(idx);
        if (t == null) {
            return -1;
        }
        StringBuilder sb = new StringBuilder();
        sb.append("<t_sentence_idx>").append(idx).append("</t_sentence_idx>");
        sb.append("<t_active>").append(active).append("</t_active>");
        sb.append("<t_number_of_samples>").append(t.samples.length).append("</t_number_of_samples>");
        sb.append("<t_number_of_words>").append(t.starts.length).append("</t_number_of_words>");
        for (int i = 0; i < t.starts.length; i++) {
            sb.append("<t_word idx='").append(i).append("' start='").append(t.starts[i])
              .append("' end='").append(t.ends[i]).append("'/>");
        }
        cbAlignResult = sb.toString().getBytes(StandardCharsets.UTF_8);
        lastTutor = idx;
        return 0;
    }

    public void TutorResetAudios() {
        tutors.clear();
        lastTutor = -1;
    }

    public boolean TutorAudioHasAnalyzed(int idx) {
        return tutors.containsKey(idx);
    }

    /** Longest pause between words of the last loaded/aligned sentence, in ms. */
    public int GetMaxPauaseDurationFromTuttor() {
        Tutor t = tutors.get(lastTutor);
        if (t == null) {
            return 0;
        }
        int max = 0;
        for (int i = 1; i < t.starts.length; i++) {
            max = Math.max(max, t.starts[i] - t.ends[i - 1] - 1);
        }
        return (int) (max * 1000L / RATE);
    }

    /** Overlap-add time stretch (pitch kept): speed 0.7 gives about n/0.7 samples. */
    public void AdjustAudioSpeed(short[] samples, int n, float speed) {
        n = Math.min(n, samples.length);
        if (speed <= 0f || n <= 0) {
            saOutShortArray = Arrays.copyOf(samples, Math.max(n, 0));
            nOutNum = Math.max(n, 0);
            return;
        }
        int win = 1024, hs = win / 2;
        int outLen = (int) (n / speed);
        float[] out = new float[outLen + win];
        float[] norm = new float[outLen + win];
        for (int k = 0; (long) k * hs < outLen; k++) {
            int ia = (int) ((long) k * hs * speed), os = k * hs;
            for (int i = 0; i < win && ia + i < n; i++) {
                float w = (float) (0.5 - 0.5 * Math.cos(2 * Math.PI * i / win));
                out[os + i] += samples[ia + i] * w;
                norm[os + i] += w;
            }
        }
        short[] r = new short[outLen];
        for (int i = 0; i < outLen; i++) {
            float v = norm[i] > 0.05f ? out[i] / norm[i] : out[i];
            r[i] = (short) Math.max(-32768, Math.min(32767, Math.round(v)));
        }
        saOutShortArray = r;
        nOutNum = outLen;
    }

    // -------------------------------------------------------------- student

    public void StudentResetPossibleSentence() {
        possible.clear();
    }

    public int StudentAddPossibleSentence(int idx) {
        if (!tutors.containsKey(idx)) {
            return -1;
        }
        if (!possible.contains(idx)) {
            possible.add(idx);
        }
        return 0;
    }

    /**
     * Grades against every possible sentence and keeps the best. The app passes
     * the sample count as nSamples; min(nSamples, samples.length) is used.
     */
    public int StudentGrade(short[] samples, int nSamples) {
        int n = samples == null ? 0 : Math.min(nSamples, samples.length);
        if (possible.isEmpty() || n <= 0) {
            return -1;
        }
        for (int idx : possible) {
            if (!tutors.containsKey(idx)) {
                return -2;   // sentence was reset after it was added
            }
        }
        Env se = analyse(samples, n);
        int best = -1, bestIdx = -1;
        String bestXml = null;
        int[][] bestWords = null;
        for (int idx : possible) {
            Tutor t = tutors.get(idx);
            int[][] words = new int[2][t.starts.length];
            StringBuilder wx = new StringBuilder();
            int score = grade(t, se, n, words, wx);
            if (score > best) {
                best = score;
                bestIdx = idx;
                bestWords = words;
                bestXml = "<FlashGame APReturn='SCORE' SentenceIdx='" + idx + "' Score='" + score
                        + "' RecQ='" + (se.peak - se.floor >= 12f ? 1 : 0) + "' ErrCode='0'>"
                        + "<number_of_words>" + t.starts.length + "</number_of_words>"
                        + wx + "</FlashGame>";
            }
        }
        nMatchedIndex = bestIdx;
        stuStarts = bestWords[0];
        stuEnds = bestWords[1];
        strScoreResult = bestXml.getBytes(StandardCharsets.UTF_8);
        return best;
    }

    public int StudentGetWordPositionInUtternace(int wordIdx) {
        if (wordIdx < 0 || wordIdx >= stuStarts.length) {
            return -1;
        }
        nPlayStart = stuStarts[wordIdx];
        nPlayEnd = stuEnds[wordIdx];
        return 0;
    }

    public int GetScoreSentenceIdx() {
        return nMatchedIndex;
    }

    /** Scores one sentence; fills words[0]/[1] (student word bounds) and the word XML. */
    private int grade(Tutor t, Env se, int n, int[][] words, StringBuilder wx) {
        Env te = t.env;
        int tOff = t.starts[0] / FRAME, tEnd = t.ends[t.ends.length - 1] / FRAME;
        int sOff = se.starts[0] / FRAME, sEnd = se.ends[se.ends.length - 1] / FRAME;
        float[] a = resample(normalise(te, tOff, tEnd), MAX_DTW);
        float[] b = resample(normalise(se, sOff, sEnd), MAX_DTW);
        int na = tEnd - tOff + 1, nb = sEnd - sOff + 1;

        // time-normalised comparison: a linear stretch and a banded DTW
        float lin = 0;
        for (int i = 0; i < a.length; i++) {
            lin += Math.abs(a[i] - b[(int) ((long) i * b.length / a.length)]);
        }
        lin /= a.length;
        int[] first = new int[a.length], last = new int[a.length];
        float dtw = dtw(a, b, first, last);
        float envSim = clip(1f - 2.5f * (0.5f * dtw + 0.5f * lin));
        int tw = t.starts.length, sw = se.voiced ? se.starts.length : 0;
        float wordSim = 1f - (float) Math.abs(tw - sw) / Math.max(tw, Math.max(sw, 1));
        float durSim = (float) Math.min(na, nb) / Math.max(na, nb);
        float level = clip((se.peak - se.floor - 6f) / 12f);
        float total = (0.6f * envSim + 0.2f * wordSim + 0.2f * durSim) * (0.25f + 0.75f * level);

        // map teacher word bounds through the alignment into the recording
        int prev = 0;
        for (int k = 0; k < tw; k++) {
            int i0 = Math.min(a.length - 1, (int) ((long) (t.starts[k] / FRAME - tOff) * a.length / na));
            int i1 = Math.min(a.length - 1, (int) ((long) (t.ends[k] / FRAME - tOff) * a.length / na));
            i0 = Math.max(0, i0);
            i1 = Math.max(i0, i1);
            int f0 = sOff + (int) ((long) first[i0] * nb / b.length);
            int f1 = sOff + (int) (((long) last[i1] + 1) * nb / b.length) - 1;
            int s0 = Math.max(prev, Math.min(n - 1, f0 * FRAME));
            int s1 = Math.max(s0, Math.min(n - 1, (Math.max(f1, f0) + 1) * FRAME - 1));
            words[0][k] = s0;
            words[1][k] = s1;
            prev = s0;
            float dw = 0;
            for (int i = i0; i <= i1; i++) {
                dw += Math.abs(a[i] - b[first[i]]);
            }
            dw /= (i1 - i0 + 1);
            float tl = t.ends[k] - t.starts[k] + 1, sl = s1 - s0 + 1;
            float ws = (0.7f * clip(1f - 2f * dw) + 0.3f * Math.min(tl, sl) / Math.max(tl, sl))
                    * (0.25f + 0.75f * level);
            wx.append("<word idx='").append(k).append("' score='").append(Math.round(100 * ws))
              .append("' start='").append(s0).append("' end='").append(s1).append("'/>");
        }
        return Math.max(0, Math.min(100, Math.round(100 * total)));
    }

    /** Banded DTW on |a-b|; returns mean path cost, and per a-index first/last matched b-index. */
    private static float dtw(float[] a, float[] b, int[] first, int[] last) {
        int la = a.length, lb = b.length;
        int band = Math.max(8, Math.max(la, lb) / 5);
        float inf = Float.MAX_VALUE / 4;
        float[][] d = new float[la][lb];
        for (int i = 0; i < la; i++) {
            int c = (int) ((long) i * (lb - 1) / Math.max(1, la - 1));
            for (int j = 0; j < lb; j++) {
                if (Math.abs(j - c) > band) {
                    d[i][j] = inf;
                    continue;
                }
                float cost = Math.abs(a[i] - b[j]);
                float m;
                if (i == 0 && j == 0) {
                    m = 0;
                } else {
                    m = inf;
                    if (i > 0) m = Math.min(m, d[i - 1][j]);
                    if (j > 0) m = Math.min(m, d[i][j - 1]);
                    if (i > 0 && j > 0) m = Math.min(m, d[i - 1][j - 1]);
                }
                d[i][j] = m >= inf ? inf : m + cost;
            }
        }
        Arrays.fill(first, lb);
        Arrays.fill(last, 0);
        int i = la - 1, j = lb - 1, steps = 0;
        float sum = 0;
        while (true) {
            first[i] = Math.min(first[i], j);
            last[i] = Math.max(last[i], j);
            sum += Math.abs(a[i] - b[j]);
            steps++;
            if (i == 0 && j == 0) break;
            if (i == 0) { j--; continue; }
            if (j == 0) { i--; continue; }
            float dg = d[i - 1][j - 1], up = d[i - 1][j], lf = d[i][j - 1];
            if (dg <= up && dg <= lf) { i--; j--; } else if (up <= lf) { i--; } else { j--; }
        }
        return sum / steps;
    }

    // ---------------------------------------------------------- other tools

    /** In place: per-frame gain 1 - k*noise/rms (floored), noise from the quietest 10 ms frames. */
    public void NoiseReduction(short[] samples, int count, int level) {
        int n = samples == null ? 0 : Math.min(count, samples.length);
        int nf = (n + FRAME - 1) / FRAME;
        if (nf < 2) {
            return;
        }
        float[] rms = new float[nf];
        for (int f = 0; f < nf; f++) {
            rms[f] = frameRms(samples, f * FRAME, Math.min(n, (f + 1) * FRAME));
        }
        float[] sorted = rms.clone();
        Arrays.sort(sorted);
        int q = Math.max(1, nf / 10);
        float noise = 0;
        for (int i = 0; i < q; i++) {
            noise += sorted[i];
        }
        noise /= q;
        if (noise < 1f) {
            return;
        }
        float k = 1.5f + 0.5f * Math.max(0, level);
        float prevGain = 1f;
        for (int f = 0; f < nf; f++) {
            float g = rms[f] > 0 ? Math.max(0.1f, Math.min(1f, 1f - k * noise / rms[f])) : 0.1f;
            int s0 = f * FRAME, s1 = Math.min(n, s0 + FRAME);
            for (int i = s0; i < s1; i++) {   // ramp from the previous gain to avoid clicks
                float gi = prevGain + (g - prevGain) * (i - s0 + 1) / (s1 - s0);
                samples[i] = (short) Math.round(samples[i] * gi);
            }
            prevGain = g;
        }
    }

    /** 0..100 from voiced ratio, level range and voiced-segment count versus words/syllables. */
    public int SelfGradePronunciation(int langType, String phonemeText, short[] samples, int nSamples) {
        int n = samples == null ? 0 : Math.min(nSamples, samples.length);
        if (phonemeText == null || phonemeText.trim().isEmpty() || n <= 0) {
            return -1;
        }
        Env e = analyse(samples, n);
        String[] toks = phonemeText.trim().split("\\s+");
        int nw = toks.length;
        int syl = 0;
        boolean inVowel = false;
        for (char c : phonemeText.toLowerCase().toCharArray()) {
            boolean v = "aeiouy".indexOf(c) >= 0;
            if (v && !inVowel) syl++;
            inVowel = v;
        }
        int segs = e.voiced ? e.starts.length : 0;
        float agree = 0;
        int[] targets = {nw, Math.max(1, syl)};
        for (int tgt : targets) {
            agree = Math.max(agree, 1f - (float) Math.abs(segs - tgt) / Math.max(tgt, Math.max(segs, 1)));
        }
        int voicedFrames = 0;
        for (int i = 0; i < e.starts.length && e.voiced; i++) {
            voicedFrames += (e.ends[i] - e.starts[i] + 1) / FRAME;
        }
        float ratio = (float) voicedFrames / e.db.length;
        float ratioSim = ratio < 0.3f ? ratio / 0.3f : ratio > 0.95f ? 0.5f : 1f;
        float level = clip((e.peak - e.floor - 6f) / 12f);
        float s = (0.4f * agree + 0.3f * ratioSim + 0.3f * level) * (0.25f + 0.75f * level);
        return Math.max(0, Math.min(100, Math.round(100 * s)));
    }

    // -------------------------------------------------------------- helpers

    /** Log-RMS envelope in 10 ms frames plus word segmentation (voiced runs). */
    private static Env analyse(short[] s, int n) {
        Env e = new Env();
        int nf = Math.max(1, (n + FRAME - 1) / FRAME);
        e.db = new float[nf];
        for (int f = 0; f < nf; f++) {
            e.db[f] = (float) (20 * Math.log10(frameRms(s, f * FRAME, Math.min(n, (f + 1) * FRAME)) + 1));
        }
        float[] sorted = e.db.clone();
        Arrays.sort(sorted);
        e.floor = sorted[nf / 10];
        e.peak = sorted[nf - 1];
        List<int[]> runs = new ArrayList<int[]>();
        if (e.peak - e.floor >= 6f && e.peak >= 30f) {
            float thr = e.floor + 0.4f * (e.peak - e.floor);
            int start = -1;
            for (int f = 0; f <= nf; f++) {
                boolean v = f < nf && e.db[f] > thr;
                if (v && start < 0) {
                    start = f;
                } else if (!v && start >= 0) {
                    int[] last = runs.isEmpty() ? null : runs.get(runs.size() - 1);
                    if (last != null && start - last[1] - 1 < MERGE_GAP) {
                        last[1] = f - 1;
                    } else {
                        runs.add(new int[] {start, f - 1});
                    }
                    start = -1;
                }
            }
            for (int i = runs.size() - 1; i >= 0; i--) {
                if (runs.get(i)[1] - runs.get(i)[0] + 1 < MIN_RUN) {
                    runs.remove(i);
                }
            }
        }
        e.voiced = !runs.isEmpty();
        if (!e.voiced) {
            runs.add(new int[] {0, nf - 1});
        }
        e.starts = new int[runs.size()];
        e.ends = new int[runs.size()];
        for (int i = 0; i < runs.size(); i++) {
            e.starts[i] = Math.min(n - 1, runs.get(i)[0] * FRAME);
            e.ends[i] = Math.min(n, (runs.get(i)[1] + 1) * FRAME) - 1;
        }
        return e;
    }

    private static float frameRms(short[] s, int from, int to) {
        if (to <= from) {
            return 0;
        }
        double sum = 0;
        for (int i = from; i < to; i++) {
            sum += (double) s[i] * s[i];
        }
        return (float) Math.sqrt(sum / (to - from));
    }

    /** Envelope frames f0..f1 mapped to 0..1 between the recording's floor and peak. */
    private static float[] normalise(Env e, int f0, int f1) {
        f1 = Math.min(f1, e.db.length - 1);
        f0 = Math.min(f0, f1);
        float range = e.peak - e.floor;
        float[] r = new float[f1 - f0 + 1];
        for (int i = 0; i < r.length; i++) {
            r[i] = range < 1e-3f ? 0f : clip((e.db[f0 + i] - e.floor) / range);
        }
        return r;
    }

    /** Linear interpolation down to at most max points. */
    private static float[] resample(float[] x, int max) {
        if (x.length <= max) {
            return x;
        }
        float[] r = new float[max];
        for (int i = 0; i < max; i++) {
            float p = (float) i * (x.length - 1) / (max - 1);
            int k = (int) p;
            float fr = p - k;
            r[i] = k + 1 < x.length ? x[k] * (1 - fr) + x[k + 1] * fr : x[k];
        }
        return r;
    }

    private static float clip(float v) {
        return v < 0f ? 0f : (v > 1f ? 1f : v);
    }
}
