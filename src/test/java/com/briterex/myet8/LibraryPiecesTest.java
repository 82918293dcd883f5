/*
 * Robolectric tests of app parts that work without the full page flow: the generated view
 * bindings, NetworkMonitor's callback when no network is present, PCMReader's rules for which wave
 * files it accepts, the build-variant answers of VersionManagerMyET, and the choice of tablet
 * layout. Wave fixtures come either from ETRecorder's own header or from the wave helper, which
 * can vary the fmt chunk size and the chunk after it. The read helper runs PCMReader on a worker
 * thread with a timeout, so a reader that never returns fails the test instead of hanging the
 * suite.
 */
package com.briterex.myet8;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import com.briterex.myet8.databinding.ActivityFullscreenBinding;
import com.briterex.myet8.databinding.ActivityFullscreenPhoneBinding;
import com.briterex.myet8.databinding.ActivityFullscreenTabletBinding;
import com.sun.management.UnixOperatingSystemMXBean;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.management.ManagementFactory;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class LibraryPiecesTest {

    @Test
    public void bindingsFindEveryViewOfTheirLayouts() {
        LayoutInflater inflater = LayoutInflater.from(RuntimeEnvironment.getApplication());
        ActivityFullscreenPhoneBinding phone = ActivityFullscreenPhoneBinding.inflate(inflater);
        assertSame(phone.getRoot(), phone.layoutRoot);
        assertNotNull(phone.viewWeb);
        assertNotNull(phone.rbASVoicePerformance);
        assertNotNull(ActivityFullscreenTabletBinding.inflate(inflater).videoView);
        assertNotNull(ActivityFullscreenBinding.inflate(inflater).dummyButton);
        // Binding an empty FrameLayout must throw, because the phone binding requires its views.
        // ViewBinding's generated bind throws a NullPointerException whose message names the
        // missing id, and here that id ends with b_debug_audio_source_switch, the first required
        // view it looks up.
        try {
            ActivityFullscreenPhoneBinding.bind(new FrameLayout(RuntimeEnvironment.getApplication()));
            fail();
        } catch (NullPointerException e) {
            assertTrue(e.getMessage(), e.getMessage().endsWith("id/b_debug_audio_source_switch"));
        }
    }

    @Test
    public void networkMonitorCallsBackOnlyWithoutANetwork() {
        Context ctx = RuntimeEnvironment.getApplication();
        AtomicInteger calls = new AtomicInteger();
        // Robolectric starts with an active network, so constructing a monitor and asking
        // hasNetwork reports true and leaves the callback untouched.
        assertTrue(new NetworkMonitor(ctx, calls::incrementAndGet).hasNetwork());
        assertEquals(0, calls.get());

        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        // After all networks are cleared, a new monitor reports no network and has called back
        // exactly once. The same counter is reused, so a total of 1 means one call from this
        // monitor and none from the first.
        shadowOf(cm).clearAllNetworks();
        assertFalse(new NetworkMonitor(ctx, calls::incrementAndGet).hasNetwork());
        assertEquals(1, calls.get());
    }

    @Test
    public void pcmReaderReadsOnlyMono16BitWavesAt22050() throws Exception {
        short[] pcm = {1, -2, 300, -32768};
        // Four samples become 8 little-endian bytes, so the header is asked for a data length of
        // 8. The last sample is the 16-bit minimum, which checks that the sign survives.
        byte[] data = TestDevice.littleEndian(pcm);
        ETRecorder recorder = new ETRecorder(7);
        File wav = File.createTempFile("rec", ".wav");
        try (FileOutputStream out = new FileOutputStream(wav)) {
            out.write(recorder.getRecordWavHeader(data.length));
            out.write(data);
        }
        assertArrayEquals(pcm, new PCMReader(wav.getPath()).GetData());

        // Bytes 24 and 25 are the low half of the little-endian sample-rate field in the standard
        // WAV header. The rewritten rate makes GetData return null, and so does a path that does
        // not exist.
        byte[] header = recorder.getRecordWavHeader(data.length);
        header[24] = 0x44; // 44100 Hz
        header[25] = (byte) 0xAC;
        try (FileOutputStream out = new FileOutputStream(wav)) {
            out.write(header);
            out.write(data);
        }
        assertNull(new PCMReader(wav.getPath()).GetData());
        assertNull(new PCMReader(wav.getPath() + ".missing").GetData());
    }

    @Test
    public void versionNameGivesTheChinaVariantWithoutFcm() {
        // The build under test reports the China variant: FCM is off both in VersionManagerMyET
        // and in BuildSetting, and neither TV mode nor auto-update applies.
        assertEquals("c", VersionManagerMyET.getBuildVariantString());
        assertEquals(VersionManagerMyET.BuildVariantType.MYET_TV_VARIANT_CHINA, VersionManagerMyET.getBuildVariantType());
        assertFalse(VersionManagerMyET.shouldHaveFCM());
        assertFalse(BuildSetting.useFCM);
        assertEquals(34, VersionManagerMyET.getBaseMinorVersionInt());
        assertEquals("1c", VersionManagerMyET.getVersionDeviceWithVariant());
        assertFalse(VersionManagerMyET.isTV());
        assertFalse(VersionManagerMyET.shouldAutoUpdate());
    }

    @Test
    @Config(qualifiers = "w1280dp-h800dp-land")
    public void tabletsGetTheTabletLayoutAndSayAndroid() {
        // The qualifiers give a 1280 by 800 dp landscape screen, so the activity must classify
        // itself as a tablet, request landscape and put OS=Android in the lessons URL that carries
        // HPort.
        FullscreenActivity activity = TestDevice.launch(true);
        assertEquals(FullscreenActivity.DEVICE_TYPE_TABLET, activity.getDeviceDisplayType());
        assertTrue(TestDevice.awaitPage("HPort=").contains("&OS=Android&"));
        assertEquals(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
    }

    @Test
    public void networkMonitorRunCallsBackWhenTheNetworkIsLost() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        AtomicInteger calls = new AtomicInteger();
        // A network is present here, so the constructor does not call back, and any call must come
        // from the loss that follows after run starts watching.
        NetworkMonitor monitor = new NetworkMonitor(ctx, calls::incrementAndGet);
        monitor.run();
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).clearAllNetworks();
        // Polls at most 500 times, 20 ms apart, which is about 10 seconds, and ends as soon as the
        // first call arrives. stop comes before the assertion so the count cannot change while it
        // is checked, and exactly one call is expected.
        for (int i = 0; i < 500 && calls.get() == 0; i++) {
            Thread.sleep(20);
        }
        monitor.stop();
        assertEquals(1, calls.get());
        assertFalse(monitor.hasNetwork());
    }

    /** A 22050 Hz mono 16-bit wave with a fmt chunk of fmtSize bytes, then a chunk with the given id and size. */
    static File wave(int fmtSize, String chunk, int size, byte[] body) throws Exception {
        // Layout: 12 bytes for the RIFF id, a zero size and WAVE, then 4 for the fmt id and 4 for
        // fmtSize, then fmtSize bytes of format. The next chunk id therefore starts at 20 +
        // fmtSize and its body at 28 + fmtSize; with fmtSize 18 the two unset format bytes stay
        // zero and the body starts at offset 46. A byte rate of 44100 and a block align of 2
        // follow from 22050 Hz, one channel and 2-byte samples.
        ByteBuffer b = ByteBuffer.allocate(28 + fmtSize + body.length).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF\0\0\0\0WAVEfmt ".getBytes()).putInt(fmtSize).putShort((short) 1).putShort((short) 1).putInt(22050)
                .putInt(44100).putShort((short) 2).putShort((short) 16).position(20 + fmtSize);
        File wav = File.createTempFile("rec", ".wav");
        Files.write(wav.toPath(), b.put(chunk.getBytes()).putInt(size).put(body).array());
        return wav;
    }

    static short[] read(File wav) throws Exception {
        // GetData runs on another thread; if it has not returned after 5 seconds, get throws
        // TimeoutException and the test fails instead of blocking.
        return CompletableFuture.supplyAsync(() -> new PCMReader(wav.getPath()).GetData()).get(5, TimeUnit.SECONDS);
    }

    @Test
    public void pcmReaderFindsTheDataOfOtherWaveLayoutsAndClosesTheFile() throws Exception {
        short[] pcm = {1, -2, 300, -32768};
        byte[] data = TestDevice.littleEndian(pcm);
        // An 18-byte fmt chunk must still be skipped to reach the data. A LIST chunk where the
        // data should be gives null, and a data chunk that claims 100 bytes but holds only 4 gives
        // just the two samples present.
        File extended = wave(18, "data", 8, data);
        assertArrayEquals(pcm, read(extended));
        assertNull(read(wave(16, "LIST", 8, data)));
        assertArrayEquals(new short[] {1, -2}, read(wave(16, "data", 100, Arrays.copyOf(data, 4))));

        // The cast works only where the JVM provides com.sun.management's Unix bean. Twenty reads
        // of the same file must raise the open count by fewer than 10, so a reader that kept one
        // descriptor per call would fail at about 20.
        UnixOperatingSystemMXBean os = (UnixOperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
        long open = os.getOpenFileDescriptorCount();
        for (int i = 0; i < 20; i++) {
            read(extended);
        }
        assertTrue(os.getOpenFileDescriptorCount() - open < 10);
    }
}
