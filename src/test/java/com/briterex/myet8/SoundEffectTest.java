/*
 * Checks that PLAY_SOUND over the command port answers only after the effect has played or been
 * stopped. A bundled effect plays without any request to the server. A missing effect is
 * downloaded from its Url, stored under soundfx in the app's files and played. A cached copy plays
 * even once the server no longer has it. The timings rest on TestDevice's media player, which
 * derives a wav's length from its byte count.
 */
package com.briterex.myet8;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SoundEffectTest {

    /**
     * Silent wav of the given length: a zeroed 44-byte header, then ms * RATE / 1000 zero samples.
     * For example, 1500 ms gives 33075 samples and 66150 data bytes, which the player times back
     * as 1500 ms.
     */
    static byte[] wav(int ms) {
        byte[] pcm = TestDevice.littleEndian(new short[ms * TestDevice.RATE / 1000]);
        byte[] file = new byte[44 + pcm.length];
        System.arraycopy(pcm, 0, file, 44, pcm.length);
        return file;
    }

    /**
     * Measures wall time around the whole command, so it includes any download as well as the
     * playback the answer waits for.
     */
    static long timed(int port, String cmd) {
        long start = System.currentTimeMillis();
        assertTrue(TestDevice.command(port, cmd).contains("PLAY_SOUND_OK"));
        return System.currentTimeMillis() - start;
    }

    @Test
    public void effectsComeFromAssetsCacheOrDownloadAndTheAnswerWaitsForThem() throws Exception {
        FullscreenActivity activity = TestDevice.launch(true);
        int port = TestDevice.port(activity);
        try (TestDevice.WebServer web = new TestDevice.WebServer()) {
            web.files.put("/fx/long.wav", wav(1500));

            // ding.wav is expected to come from the app's own assets: the Url points at a path the
            // server would answer with 404, yet the server must receive no request at all.
            assertTrue(timed(port, "<FlashGame APCommand='PLAY_SOUND' File='ding.wav' Url='" + web.url("/none") + "'/>") >= 400);
            assertTrue(web.received.isEmpty());

            String play = "<FlashGame APCommand='PLAY_SOUND' File='long.wav' Url='" + web.url("/fx/long.wav") + "'/>";
            // The answer must wait for the download and the full 1500 ms of playback, and the
            // downloaded file must be kept for later plays.
            assertTrue(timed(port, play) >= 1600);
            assertTrue(new File(activity.getFilesDir(), "soundfx/long.wav").isFile());

            // With the server's files removed, this play can only come from the cached copy.
            // STOP_SOUND, sent after 500 ms, must release the waiting answer well before the
            // clip's 1500 ms length.
            web.files.clear();
            CompletableFuture<Long> cached = CompletableFuture.supplyAsync(() -> timed(port, play));
            Thread.sleep(500);
            assertTrue(TestDevice.command(port, "<FlashGame APCommand='STOP_SOUND'/>").contains("STOP_SOUND_OK"));
            assertTrue(cached.get(5, TimeUnit.SECONDS) < 1500);
        }
    }
}
