/*
 * Robolectric shadow that replaces AudioTrack's native layer. Each write is copied into
 * lastWritten, and the play head is worked out from elapsed wall time, so tests can measure both
 * what was played and how long it took.
 */
package com.briterex.myet8;

import android.media.AudioTrack;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioTrack;

/**
 * The device's audio output for 16-bit samples (registered for every test and the launcher in
 * robolectric.properties): it keeps the samples an AudioTrack is given and plays them at 22050 Hz
 * in real time, so the play head moves as on a phone.
 */
@Implements(AudioTrack.class)
public class DeviceAudioTrack extends ShadowAudioTrack {
    /** The samples most recently handed to an AudioTrack. */
    public static volatile short[] lastWritten = new short[0];

    private int written;
    private long playedBefore;
    private long playingSince = -1;

    @Implementation
    protected int native_write_short(short[] data, int offset, int size, int format, boolean blocking) {
        short[] copy = new short[size];
        System.arraycopy(data, offset, copy, 0, size);
        lastWritten = copy;
        // Each write replaces the count instead of adding to it, so the head is measured against
        // the most recent write only.
        written = size;
        return size;
    }

    @Implementation
    @Override
    protected void play() {
        super.play();
        playingSince = System.nanoTime() / 1000000;
    }

    @Implementation
    protected void native_pause() {
        // Folds the time played so far into playedBefore before the clock stops, so the next
        // play() resumes from that point.
        playedBefore = position();
        playingSince = -1;
    }

    @Implementation
    protected void native_stop() {
        native_pause();
    }

    @Implementation
    protected int native_reload_static() {
        playedBefore = 0;
        return 0;
    }

    private long position() {
        // Elapsed milliseconds times RATE over 1000: 500 ms at 22050 Hz gives 11025 samples,
        // capped at the number of samples written.
        long playing = playingSince < 0 ? 0 : (System.nanoTime() / 1000000 - playingSince) * TestDevice.RATE / 1000;
        return Math.min(written, playedBefore + playing);
    }

    @Implementation
    @Override
    protected int getPlaybackHeadPosition() {
        return (int) position();
    }
}
