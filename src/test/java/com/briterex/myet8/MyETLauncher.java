/*
 * Runs FullscreenActivity as an interactive session inside Robolectric. main passes the optional
 * microphone file on through a system property and runs the single test through JUnitCore, whose
 * result becomes the process exit status. The test thread owns the activity and the main looper,
 * while a daemon thread only queues standard-input lines. Each 20 ms pass of the loop advances the
 * looper by real elapsed time, prints new page entries, completes activity launches and runs at
 * most one queued command.
 */
package com.briterex.myet8;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Starts the app in its host, Robolectric, and plays the device, the page and the user:
 * <pre>
 * java ... com.briterex.myet8.MyETLauncher [--mic speech.wav]
 * </pre>
 * It launches FullscreenActivity as the system would, keeps the main looper turning, prints the
 * command server's port and each URL the WebView loads or JavaScript it evaluates, and reads lines
 * on standard input: {@code <bridge method> [argument ...]} calls that method of the page's
 * AndroidInterface object; {@code key <NAME>} presses KEYCODE_NAME (BACK, MEDIA_PAUSE, ...).
 * With --mic the microphone plays the given 22050 Hz mono 16-bit wav at each recording.
 */
@RunWith(RobolectricTestRunner.class)
public class MyETLauncher {
    /** The test runner loads this class again in Robolectric's sandbox: the WAV goes there as a property. */
    static final String MIC_PROPERTY = "myet.launcher.mic";

    public static void main(String[] args) {
        // The bound i + 1 < length guarantees that a value follows --mic. A trailing --mic with no
        // path is ignored, and if --mic appears several times the last one wins.
        for (int i = 0; i + 1 < args.length; i++) {
            if (args[i].equals("--mic")) {
                System.setProperty(MIC_PROPERTY, args[i + 1]);
            }
        }
        System.exit(JUnitCore.runClasses(MyETLauncher.class).wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        if (System.getProperty(MIC_PROPERTY) != null) {
            // The file is read here rather than in main because this method runs in the sandbox,
            // where TestDevice is the class the app sees.
            TestDevice.microphone = TestDevice.readWav(new File(System.getProperty(MIC_PROPERTY)));
        }
        LinkedBlockingQueue<String> input = new LinkedBlockingQueue<>();
        // Reading blocks, so it runs on its own thread, and the queue hands the lines to the test
        // thread, which alone touches the activity. Being a daemon keeps a blocked read from
        // holding the JVM open after the app finishes.
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                for (String line; (line = in.readLine()) != null; ) {
                    input.add(line.trim());
                }
            } catch (Exception e) {
                System.out.println("input closed: " + e);
            }
        });
        reader.setDaemon(true);
        reader.start();

        FullscreenActivity activity = TestDevice.launch(null);
        System.out.println("command port " + TestDevice.port(activity));
        int printed = 0;
        long last = System.currentTimeMillis();
        while (!activity.isFinishing()) {
            long now = System.currentTimeMillis();
            TestDevice.idle();
            // The looper is advanced by the wall-clock time since the previous pass, so delayed
            // posts fire at about their real times. last is updated only afterwards, so no
            // interval is counted twice or skipped.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last));
            last = now;
            TestDevice.observe();
            // printed counts the entries already shown, so each pass prints only what has been
            // added since the last one.
            while (printed < TestDevice.page.size()) {
                System.out.println(TestDevice.page.get(printed++));
            }
            startActivities(activity);
            // poll does not wait, so at most one command runs per pass and an empty queue leaves
            // the loop turning. A command that throws is printed and the session goes on.
            String line = input.poll();
            if (line != null && !line.isEmpty()) {
                try {
                    perform(activity, line);
                } catch (Exception e) {
                    System.out.println("error: " + e);
                }
            }
            Thread.sleep(20);
        }
        System.out.println("the app finished");
    }

    /** The system's part: shows what the app starts, runs its own activities and returns their results. */
    private static void startActivities(FullscreenActivity activity) {
        ShadowActivity shadow = shadowOf(activity);
        // Drains every launch recorded since the last pass. For a chooser, the wrapped intent's
        // extras are listed, and Object[] values go through Arrays.toString because their own
        // toString shows no elements. Only activities of this package are created and set up, and
        // their result code and intent are handed back through receiveResult; launches into other
        // packages are only printed.
        for (ShadowActivity.IntentForResult started; (started = shadow.getNextStartedActivityForResult()) != null; ) {
            System.out.println("start " + started.intent + " " + started.intent.getExtras());
            Intent inner = started.intent.getParcelableExtra(Intent.EXTRA_INTENT);
            Bundle extras = inner == null ? null : inner.getExtras();
            if (extras != null) {
                for (String key : extras.keySet()) {
                    Object value = extras.get(key);
                    System.out.println("  " + key + "=" + (value instanceof Object[] ? Arrays.toString((Object[]) value) : value));
                }
            }
            ComponentName component = started.intent.getComponent();
            if (component != null && component.getPackageName().equals(activity.getPackageName())) {
                Activity child = Robolectric.buildActivity(forName(component.getClassName()).asSubclass(Activity.class),
                        started.intent).setup().get();
                shadow.receiveResult(started.intent, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
            }
        }
    }

    private static Class<?> forName(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void perform(FullscreenActivity activity, String line) throws Exception {
        // Splits the line into at most two parts: the command word and the rest. A key command
        // with no name fails on words[1], and run prints that as an error.
        String[] words = line.split("\\s+", 2);
        if (words[0].equals("key")) {
            int code = KeyEvent.keyCodeFromString("KEYCODE_" + words[1]);
            activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
            activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
            return;
        }
        // The argument text is split into at most n parts, so the last argument keeps its spaces:
        // "payment buy {"a": 1}" gives buy and the JSON. When the method takes arguments and none
        // are given, one empty string is passed.
        for (Method m : MyETJavascriptListener.class.getDeclaredMethods()) {
            if (m.getName().equals(words[0])) {
                int n = m.getParameterCount();
                TestDevice.bridge(activity, words[0], n == 0 ? new String[0] : (words.length > 1 ? words[1] : "").split("\\s+", n));
                return;
            }
        }
        System.out.println("no bridge method " + words[0]);
    }
}
