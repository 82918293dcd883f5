/*
 * Builds a Robolectric device for the app and gives the tests ways to act on it. install registers
 * the hardware and system pieces and sets the home domain. launch builds FullscreenActivity and
 * waits until its command server has a port. command, bridge, idle and idleUntil then drive the
 * running app. Every idle step calls observe, which appends the WebView's new loads and scripts to
 * page, so every wait also records what the page was told. page, web, lastUrl and lastJs are
 * static and reset by launch, so only the most recently launched activity is tracked. WebServer
 * and the byte builders supply network replies and audio files.
 */
package com.briterex.myet8;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.AudioRecord;
import android.os.Looper;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.WeakHashMap;
import java.util.function.BooleanSupplier;

/**
 * The device and the page around the app, for the tests and the launcher: a microphone that plays
 * given samples, a media player and an AAC encoder, the share sheet, the user's permissions, the
 * home domain setting pointed at this machine, and HTTP to the app's command port.
 */
public final class TestDevice {
    /**
     * Every buffer built and every wav timed here assumes 16-bit mono samples at this rate.
     */
    public static final int RATE = 22050;
    /** What the microphone plays for each new recording. */
    public static volatile short[] microphone = new short[0];

    private TestDevice() {
    }

    /**
     * Runs again on every launch. A home domain already set as a system property is kept;
     * otherwise it points at this machine.
     */
    public static void install() {
        if (System.getProperty(DomainResolve.HOME_DOMAIN_SETTING) == null) {
            System.setProperty(DomainResolve.HOME_DOMAIN_SETTING, "127.0.0.1");
        }
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_MICROPHONE, true);
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA);
        // the system's share sheet, which Intent.createChooser resolves to
        ComponentName chooser = new ComponentName("android", "com.android.internal.app.ChooserActivity");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(chooser);
        IntentFilter share = new IntentFilter(Intent.ACTION_CHOOSER);
        share.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(chooser, share);
        // Robolectric asks for the source at each read: one source per AudioRecord, so each
        // recording plays the microphone's samples from their start, then silence
        Map<AudioRecord, ShadowAudioRecord.AudioRecordSource> sources = Collections.synchronizedMap(new WeakHashMap<>());
        // computeIfAbsent keys the source on the AudioRecord object, so repeated reads of one
        // recording continue where they stopped. The weak map lets records that are no longer
        // referenced drop out.
        ShadowAudioRecord.setSourceProvider(record -> sources.computeIfAbsent(record, r -> new ShadowAudioRecord.AudioRecordSource() {
            // The microphone array is captured when a recording's source is created, so assigning
            // a new array affects only later recordings.
            private final short[] samples = microphone;
            private int pos = 0;

            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                // Always fills the whole request and returns size, padding with zeros past the
                // samples' end, so reads never come up short. For example, 100 samples read 64 at
                // a time give 64 real samples, then 36 real samples followed by 28 zeros.
                for (int i = 0; i < size; i++, pos++) {
                    data[offset + i] = pos < samples.length ? samples[pos] : 0;
                }
                return size;
            }
        }));
        // the device decodes a 16-bit mono 22050 Hz wav and plays it for its length
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(wavDurationMs(source), 0));
        // the device's AAC encoder (a pass-through here)
        ShadowMediaCodec.addEncoder("audio/mp4a-latm", new ShadowMediaCodec.CodecConfig(16384, 16384,
                (in, out) -> out.put(in)));
    }

    private static int wavDurationMs(DataSource source) {
        try {
            Field f = DataSource.class.getDeclaredField("dataSource");
            f.setAccessible(true);
            File file = new File(((String) f.get(source)).replaceFirst("^file://", ""));
            return file.isFile() ? (int) ((file.length() - 44) * 1000 / (2 * RATE)) : 300;
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Launches the app as the system would; agreed (unless null) stands for an earlier agreement. */
    public static FullscreenActivity launch(Boolean agreed) {
        return launch(agreed, new Intent(Intent.ACTION_MAIN));
    }

    /**
     * The order of these steps matters. The command handler singleton and the page record are
     * reset first, so nothing from an earlier launch leaks in. web is read after create, because
     * the view exists only from then on. observe runs after start and again after resume, so loads
     * issued in those steps are recorded. The final wait fails if the command server has no port
     * within 10 s.
     */
    public static FullscreenActivity launch(Boolean agreed, Intent intent) {
        install();
        MyETCommandHandler.resetAndGetInstance();
        Application app = RuntimeEnvironment.getApplication();
        // Null leaves any stored agreement as it is; true or false is stored as its string.
        if (agreed != null) {
            MyETSharedPreferences.SetPreference(app.getString(R.string.sharedpref_did_agree_privacy_policy),
                    agreed.toString(), app);
        }
        page.clear();
        lastUrl = null;
        lastJs = null;
        ActivityController<FullscreenActivity> controller = Robolectric.buildActivity(FullscreenActivity.class, intent);
        FullscreenActivity activity = controller.get();
        controller.create();
        web = activity.findViewById(R.id.view_web);
        controller.start();
        observe();
        controller.postCreate(null).resume().visible();
        observe();
        idleUntil(() -> port(activity) > 0, 10000);
        return activity;
    }

    /** What the WebView was told so far: "load URL" and "js SCRIPT" entries, oldest first. */
    public static final List<String> page = new CopyOnWriteArrayList<>();
    private static WebView web;
    /**
     * The last URL and script already recorded, so that observe adds an entry only when something
     * changes.
     */
    private static String lastUrl;
    private static String lastJs;

    /** Notes a new URL load or script evaluation of the app's WebView. */
    public static void observe() {
        ShadowWebView shadow = shadowOf(web);
        // Only a change from the last seen value adds an entry. The same URL loaded twice in a row
        // is recorded once, and a value replaced between two observe calls is never seen.
        if (shadow.getLastLoadedUrl() != null && !shadow.getLastLoadedUrl().equals(lastUrl)) {
            lastUrl = shadow.getLastLoadedUrl();
            page.add("load " + lastUrl);
        }
        if (shadow.getLastEvaluatedJavascript() != null && !shadow.getLastEvaluatedJavascript().equals(lastJs)) {
            lastJs = shadow.getLastEvaluatedJavascript();
            page.add("js " + lastJs);
        }
    }

    /** Runs the main looper's due tasks one by one, noting what each told the WebView. */
    public static void idle() {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // observe runs after each single task rather than once at the end, so a script set by one
        // task and replaced by the next is still caught. Tasks posted while this loop runs are run
        // before it returns.
        while (!looper.isIdle()) {
            looper.runOneTask();
            observe();
        }
        observe();
    }

    /** Calls a method of the page's AndroidInterface object on a bridge thread, as the WebView does. */
    public static void bridge(FullscreenActivity activity, String method, String... args) throws Exception {
        // Takes the first declared method whose name and argument count match; every argument is
        // passed as a string.
        Object bridge = shadowOf((WebView) activity.findViewById(R.id.view_web)).getJavascriptInterface("AndroidInterface");
        for (java.lang.reflect.Method m : bridge.getClass().getDeclaredMethods()) {
            if (m.getName().equals(method) && m.getParameterCount() == args.length) {
                // The call runs on a separate thread named JavaBridge, off the main looper, just
                // as a page's call would. join gives up after 30 s without failing the test, and
                // an exception thrown on that thread never reaches the caller.
                Thread t = new Thread(() -> {
                    try {
                        m.invoke(bridge, (Object[]) args);
                    } catch (ReflectiveOperationException e) {
                        throw new RuntimeException(e);
                    }
                }, "JavaBridge");
                t.start();
                t.join(30000);
                return;
            }
        }
        throw new AssertionError("no bridge method " + method);
    }

    /** Idles the main looper until some page entry contains the text. */
    public static String awaitPage(String text) {
        idleUntil(() -> page.stream().anyMatch(e -> e.contains(text)), 10000);
        // reduce keeps the last match, so the newest matching entry is returned.
        return page.stream().filter(e -> e.contains(text)).reduce((a, b) -> b).get();
    }

    /** The command server's port, or 0 before it listens. */
    public static int port(FullscreenActivity activity) {
        try {
            Field f = FullscreenActivity.class.getDeclaredField("_httpServer");
            f.setAccessible(true);
            Object server = f.get(activity);
            // A negative GetPortNum is also reported as 0, which keeps launch's idleUntil waiting.
            return server == null ? 0 : Math.max(0, ((com.briterex.myet8.http.MyETHttpServer) server).GetPortNum());
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Each round checks the condition, records the page, fails once past the deadline, then runs
     * the due looper tasks and sleeps 20 ms so background threads can progress. The condition may
     * itself send commands, as the speech tests do with GETSTTSTATUS.
     */
    public static void idleUntil(BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            observe();
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Sends one command to the app's command port, as the page does, and returns the answer. */
    public static String command(int port, String xml) {
        try {
            // The whole XML is URL-encoded into the cmd query parameter. The 60 s read timeout
            // covers commands whose answer waits, such as PLAY_SOUND. An error status or any other
            // IO failure surfaces as UncheckedIOException.
            URL url = new URL("http://127.0.0.1:" + port + "/?cmd=" + URLEncoder.encode(xml, StandardCharsets.UTF_8));
            HttpURLConnection c = (HttpURLConnection) url.openConnection();
            c.setReadTimeout(60000);
            try (InputStream in = c.getInputStream()) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Words as tone bursts (one frequency each) with pauses between them. */
    public static short[] speech(int[] wordMs, int[] freqHz, int pauseMs, int amplitude) {
        // RATE / 5 samples (200 ms) of silence go before and after the words, and every word, the
        // last included, is followed by its pause. For example, one 300 ms word with no pause
        // gives 4410 + 6615 + 4410 = 15435 samples.
        int lead = RATE / 5, pause = pauseMs * RATE / 1000, n = 2 * lead;
        for (int w : wordMs) {
            n += w * RATE / 1000 + pause;
        }
        short[] pcm = new short[n];
        int pos = lead;
        for (int i = 0; i < wordMs.length; i++) {
            int len = wordMs[i] * RATE / 1000;
            for (int j = 0; j < len; j++) {
                // Fades each burst in and out linearly over 400 samples at either end. A burst
                // shorter than 800 samples never reaches full amplitude.
                double env = Math.min(1.0, Math.min(j, len - j) / 400.0);
                pcm[pos + j] = (short) (amplitude * env * Math.sin(2 * Math.PI * freqHz[i] * j / RATE));
            }
            pos += len + pause;
        }
        return pcm;
    }

    /**
     * Two bytes per sample with the low byte first, the layout of a wav data chunk.
     */
    public static byte[] littleEndian(short[] pcm) {
        ByteBuffer b = ByteBuffer.allocate(pcm.length * 2).order(ByteOrder.LITTLE_ENDIAN);
        b.asShortBuffer().put(pcm);
        return b.array();
    }

    /** An OWV file as the engine stand-in reads it: a 44-byte header ("LAB" at 10..12), then PCM. */
    public static byte[] owv(short[] pcm) {
        ByteBuffer b = ByteBuffer.allocate(44 + pcm.length * 2).order(ByteOrder.LITTLE_ENDIAN);
        // The magic, the PCM byte count and a zero short fill bytes 0 to 9. After the label,
        // position 44 leaves the remaining header bytes zero before the samples start.
        b.put("OWV5".getBytes(StandardCharsets.US_ASCII)).putInt(pcm.length * 2).putShort((short) 0);
        b.put("LAB".getBytes(StandardCharsets.US_ASCII)).position(44);
        b.asShortBuffer().put(pcm);
        return b.array();
    }

    /** An OWVs pack: version, file count, line count, then per file its length, body and indices. */
    public static byte[] owvs(byte[][] files, int[][] indices) {
        // indices must have one array per file. The header's line count is the total of all index
        // arrays. Counts and indices are written as 16-bit shorts, so they must fit in that range.
        // For example, two files with indices {0,1} and {2} give the header bytes 1, then file
        // count 2, then line count 3.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ByteBuffer b = ByteBuffer.allocate(5).order(ByteOrder.LITTLE_ENDIAN);
        int lines = 0;
        for (int[] idx : indices) {
            lines += idx.length;
        }
        out.writeBytes(b.put((byte) 1).putShort((short) files.length).putShort((short) lines).array());
        for (int i = 0; i < files.length; i++) {
            out.writeBytes(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(files[i].length).array());
            out.writeBytes(files[i]);
            ByteBuffer o = ByteBuffer.allocate(2 + 2 * indices[i].length).order(ByteOrder.LITTLE_ENDIAN);
            o.putShort((short) indices[i].length);
            for (int idx : indices[i]) {
                o.putShort((short) idx);
            }
            out.writeBytes(o.array());
        }
        return out.toByteArray();
    }

    /** Samples of a 16-bit wav file after its 44-byte header. */
    public static short[] readWav(File wav) throws Exception {
        // The header is skipped unread, so its format fields are never checked; a trailing odd
        // byte is dropped.
        try (RandomAccessFile f = new RandomAccessFile(wav, "r")) {
            byte[] data = new byte[(int) f.length() - 44];
            f.seek(44);
            f.readFully(data);
            short[] pcm = new short[data.length / 2];
            ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(pcm);
            return pcm;
        }
    }

    /** A web server on this machine: serves the given paths and keeps each request body it gets. */
    public static final class WebServer implements AutoCloseable {
        /**
         * Exact request path to the body served for it; paths in this map take precedence over
         * answer.
         */
        public final Map<String, byte[]> files = new ConcurrentHashMap<>();
        /**
         * The last request body per path, as ISO-8859-1 text so every byte survives as one char; a
         * later request to the same path overwrites it.
         */
        public final Map<String, String> received = new ConcurrentHashMap<>();
        /**
         * Served for any path that is not in files. If it is empty and no file matches, the reply
         * is a 404 with an empty body.
         */
        public volatile String answer = "";
        private final HttpServer server;

        public WebServer() throws Exception {
            // Port 0 lets the system choose a free port, which url reads back.
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", exchange -> {
                String path = exchange.getRequestURI().getPath();
                // The body is stored before the status is chosen, so requests that receive a 404
                // still show up in received.
                received.put(path, new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1));
                byte[] body = files.containsKey(path) ? files.get(path) : answer.getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(files.containsKey(path) || !answer.isEmpty() ? 200 : 404, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            });
            server.start();
        }

        public String url(String path) {
            return "http://127.0.0.1:" + server.getAddress().getPort() + path;
        }

        @Override
        public void close() {
            // A delay of 0 stops the server without waiting for exchanges still in progress.
            server.stop(0);
        }
    }
}
