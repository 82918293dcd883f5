/*
 * Answers whether recording can work. The built-in microphone feature settles it at once;
 * otherwise any input device the AudioManager lists counts.
 */
package com.briterex.myet8;

import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;

/**
 * Tells whether the device has a microphone to record from: a built-in one, or a plugged-in
 * (USB, wired, Bluetooth) input.
 */
public class MicrophoneDetect {
    private final Context m_ctx;

    public MicrophoneDetect(Context ctx) {
        m_ctx = ctx;
    }

    public boolean checkMicrophone() {
        if (m_ctx.getPackageManager().hasSystemFeature(PackageManager.FEATURE_MICROPHONE)) {
            return true;
        }
        AudioManager audioManager = (AudioManager) m_ctx.getSystemService(Context.AUDIO_SERVICE);
        // Reached only when the feature is absent, so a plugged-in USB or Bluetooth input alone
        // still returns true; an empty input list returns false.
        return audioManager.getDevices(AudioManager.GET_DEVICES_INPUTS).length > 0;
    }
}
