/*
 * Holds one volume reading together with a too-loud flag that is kept in step with it.
 */
package com.briterex.myet8;

/**
 * The latest microphone level, 0 (a tenth of full scale or less) to 1 (full scale), kept for the
 * page's volume meter.
 */
public class RecordVolume {
    /** Above this level the input is taken as too loud to be speech. */
    static final double TOO_NOISY_VOLUME = 0.7;

    private double m_dVolume;
    public boolean isTooNoisy = false;

    public RecordVolume(double volume) {
        setVolume(volume);
    }

    public void setVolume(double volume) {
        m_dVolume = volume;
        // The test is strictly greater: 0.7 leaves isTooNoisy false, while 0.71 sets it. The
        // constructor and reset() also go through this method, so the flag matches every level set
        // here.
        isTooNoisy = volume > TOO_NOISY_VOLUME;
    }

    public double getRecordedVolume() {
        return m_dVolume;
    }

    public void reset() {
        setVolume(0.0);
    }
}
