/*
 * Drives speech recognition through the command port, with Robolectric's SpeechRecognizer shadow
 * standing in for the recogniser. STARTSTT opens a session in the requested language. RMS
 * callbacks feed GETSTTSTATUS, and recognised text comes back through GETSTTRESULT. For Japanese,
 * a result also makes the app post a SOAP request with the sentence to the server set by
 * SET_COMBINE_SVR. The app then scores the microphone recording against the phonemes in the reply.
 * The tests wait for Status='-1' before reading such a scored result. They also cover reading a
 * result without polling, stopping before the final results arrive, and a later session surviving
 * the first session's time limit.
 */
package com.briterex.myet8;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSpeechRecognizer;

@RunWith(RobolectricTestRunner.class)
public class SpeechRecognitionTest {

    @Test
    public void japaneseSpeechIsRecognisedPhonemesFetchedAndSelfGraded() throws Exception {
        int port = TestDevice.port(TestDevice.launch(true));
        try (TestDevice.WebServer web = new TestDevice.WebServer()) {
            // The test server returns this envelope for every path it has no file for, so it
            // becomes the phoneme reply the score is computed against.
            web.answer = "<soap:Envelope><GenSentencePhonemeDataResult>{\"Phoneme\":\"ko n ni chi wa\"}"
                    + "</GenSentencePhonemeDataResult></soap:Envelope>";
            assertTrue(TestDevice.command(port, "<FlashGame APCommand='SET_COMBINE_SVR' Url='" + web.url("/agent") + "'/>")
                    .contains("SET_COMBINE_SVR_OK"));
            // Five tone bursts play the part of the spoken words, with 80 ms pauses at amplitude
            // 9000; every new AudioRecord plays these samples from their start.
            TestDevice.microphone = TestDevice.speech(new int[] {200, 200, 250, 200, 300}, new int[] {300, 350, 280, 330, 260}, 80, 9000);

            // The STARTSTT answer itself must already report recording state 1; idling afterwards
            // lets the main looper create the recogniser that the next line fetches.
            assertTrue(TestDevice.command(port, "<FlashGame APCommand='STARTSTT' Lang='JP'/>").contains("STT_REC_STATE' State='1'"));
            TestDevice.idle();
            ShadowSpeechRecognizer recognizer = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
            // Lang JP must be turned into the ja-JP locale in the recogniser's intent.
            assertEquals("ja-JP", recognizer.getLastRecognizerIntent().getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));

            // Two RMS updates of 6 are expected to read back as Value 0.0625 while the session
            // still reports Status 0.
            recognizer.triggerOnRmsChanged(6f);
            recognizer.triggerOnRmsChanged(6f);
            String status = TestDevice.command(port, "<FlashGame APCommand='GETSTTSTATUS'/>");
            assertTrue(status, status.contains("Value='0.0625' Status='0'"));

            recognizer.triggerOnResults(results("こんにちは"));
            // The phoneme request and the scoring happen off the test thread. The looper is idled
            // first until the server has received the request, then until the session reports
            // Status -1.
            TestDevice.idleUntil(() -> web.received.containsKey("/agent"), 10000);
            TestDevice.idleUntil(() -> TestDevice.command(port, "<FlashGame APCommand='GETSTTSTATUS'/>").contains("Status='-1'"), 10000);
            // The server stores bodies as ISO-8859-1, which maps each byte to one char. Encoding
            // back the same way restores the raw bytes, which are then decoded as UTF-8 so the
            // Japanese sentence compares as it was sent.
            String request = new String(web.received.get("/agent").getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
            assertTrue(request, request.contains("<Sentence>こんにちは</Sentence>"));

            String result = TestDevice.command(port, "<FlashGame APCommand='GETSTTRESULT'/>");
            // For this Japanese session only the second of the five score fields is expected to be
            // filled, and it must be positive; the other four stay -1.
            Matcher m = Pattern.compile("Score='-1,(\\d+),-1,-1,-1'><sentence_text>こんにちは</sentence_text>").matcher(result);
            assertTrue(result, m.find());
            assertTrue(result, Integer.parseInt(m.group(1)) > 0);
        }
    }

    /**
     * Wraps one recognised text the way SpeechRecognizer delivers results: a string list under
     * RESULTS_RECOGNITION.
     */
    static Bundle results(String text) {
        Bundle results = new Bundle();
        ArrayList<String> texts = new ArrayList<>();
        texts.add(text);
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, texts);
        return results;
    }

    @Test
    public void resultWithoutStatusPollAndStopAfterTheResult() throws Exception {
        int port = TestDevice.port(TestDevice.launch(true));
        // English with no phoneme server set: the result must be readable right away, with no
        // GETSTTSTATUS poll in between.
        TestDevice.command(port, "<FlashGame APCommand='STARTSTT' Lang='EN'/>");
        TestDevice.idle();
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(results("good morning"));
        String result = TestDevice.command(port, "<FlashGame APCommand='GETSTTRESULT'/>");
        assertTrue(result, result.contains("<sentence_text>good morning</sentence_text>"));
        // STOPSTT after a result reports state 0 and also clears the result, so the next
        // GETSTTRESULT has empty sentence text.
        assertTrue(TestDevice.command(port, "<FlashGame APCommand='STOPSTT'/>").contains("STT_STATE' State='0'"));
        assertTrue(TestDevice.command(port, "<FlashGame APCommand='GETSTTRESULT'/>").contains("<sentence_text></sentence_text>"));
    }

    @Test
    public void japanesePhonemesOutlastTheFinalResultsAfterAStop() throws Exception {
        int port = TestDevice.port(TestDevice.launch(true));
        try (TestDevice.WebServer web = new TestDevice.WebServer()) {
            // no phonemes for this text: a session graded on them gives no score, whatever was recorded
            web.answer = "<soap:Envelope><GenSentencePhonemeDataResult>{\"Phoneme\":\"\"}"
                    + "</GenSentencePhonemeDataResult></soap:Envelope>";
            TestDevice.command(port, "<FlashGame APCommand='SET_COMBINE_SVR' Url='" + web.url("/agent") + "'/>");
            TestDevice.microphone = TestDevice.speech(new int[] {200, 200, 250, 200, 300}, new int[] {300, 350, 280, 330, 260}, 80, 9000);
            // the same speech graded with the phonemes of a session that ends on its results (0) and
            // of one stopped before its final results come (1)
            String[] scores = new String[2];
            // Round 0 delivers the final results to a running session. Round 1 stops the session
            // first and waits for Status -1, and only then lets the late final results arrive.
            // Both rounds must end with the same score.
            for (int stopFirst = 0; stopFirst < 2; stopFirst++) {
                TestDevice.command(port, "<FlashGame APCommand='STARTSTT' Lang='JP'/>");
                TestDevice.idle();
                ShadowSpeechRecognizer recognizer = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
                recognizer.triggerOnPartialResults(results("こんにちは"));
                if (stopFirst == 1) {
                    TestDevice.command(port, "<FlashGame APCommand='STOPSTT'/>");
                    TestDevice.idleUntil(() -> TestDevice.command(port, "<FlashGame APCommand='GETSTTSTATUS'/>").contains("Status='-1'"), 10000);
                }
                recognizer.triggerOnResults(results("こんにちは"));
                TestDevice.idleUntil(() -> TestDevice.command(port, "<FlashGame APCommand='GETSTTSTATUS'/>").contains("Status='-1'"), 10000);
                // Keeps only the Score attribute's value from the answer, for comparing the two
                // rounds.
                scores[stopFirst] = TestDevice.command(port, "<FlashGame APCommand='GETSTTRESULT'/>").replaceAll(".*Score='([^']*)'.*", "$1");
            }
            assertEquals("-1,-1,-1,-1,-1", scores[0]);
            assertEquals(scores[0], scores[1]);
        }
    }

    @Test
    public void aNewSessionOutlivesTheEarlierSessionsTimeLimit() throws Exception {
        int port = TestDevice.port(TestDevice.launch(true));
        long start = System.currentTimeMillis();
        TestDevice.command(port, "<FlashGame APCommand='STARTSTT' Lang='EN'/>");
        TestDevice.idle();
        TestDevice.command(port, "<FlashGame APCommand='STOPSTT'/>");
        // Waits about 3 s of real time so the second session starts well after the first, which
        // makes the two 30 s limits end at clearly different times.
        TestDevice.idleUntil(() -> System.currentTimeMillis() - start > 3000, 10000);
        TestDevice.command(port, "<FlashGame APCommand='STARTSTT' Lang='EN'/>");
        // past the first session's 30 s limit, within the second one's
        TestDevice.idleUntil(() -> System.currentTimeMillis() - start > 31000, 40000);
        // Status 0 means the second session is still running: the first session's expired limit
        // must not have ended it.
        String status = TestDevice.command(port, "<FlashGame APCommand='GETSTTSTATUS'/>");
        assertTrue(status, status.contains("Status='0'"));
    }
}
