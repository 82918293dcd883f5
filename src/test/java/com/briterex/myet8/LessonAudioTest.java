/*
 * Drives whole lesson flows over the local command port against a TestDevice web server that
 * serves synthetic OWV files. Preload downloads or unpacks those files into files/owv, and RENEW
 * selects sentences. Playback is measured through DeviceAudioTrack, and recording reads
 * TestDevice.microphone. Each test gets a fresh server and a newly launched activity, and the
 * files it serves are registered before the launch.
 */
package com.briterex.myet8;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.media.AudioRecord;
import android.media.AudioTrack;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;

/** Preload, teacher sentence, recording with end-pointing and scoring, through the command port. */
@RunWith(RobolectricTestRunner.class)
public class LessonAudioTest {
    /**
     * Two synthetic utterances built by TestDevice.speech. The tests rely only on their sample
     * counts and on them differing enough that recording OTHER scores lower than TEACHER.
     */
    static final short[] TEACHER = TestDevice.speech(new int[] {400, 300, 500}, new int[] {300, 420, 250}, 150, 9000);
    static final short[] OTHER = TestDevice.speech(new int[] {900}, new int[] {600}, 0, 9000);

    TestDevice.WebServer web;
    FullscreenActivity activity;
    int port;

    @Before
    public void setUp() throws Exception {
        web = new TestDevice.WebServer();
        web.files.put("/L12/s0.owv", TestDevice.owv(TEACHER));
        web.files.put("/L12/s1.owv", TestDevice.owv(OTHER));
        activity = TestDevice.launch(true);
        port = TestDevice.port(activity);
    }

    @After
    public void tearDown() {
        web.close();
    }

    String send(String xml) {
        return TestDevice.command(port, xml);
    }

    String preloadBoth() throws Exception {
        // Each Index names a sentence, and UrlPrefix plus Url gives the download address. The
        // first file then lands in owv/L12s0-owv, as the first test checks.
        return send("<FlashGame APCommand='PRELOAD'><Sentences UrlPrefix='" + web.url("/L12/") + "'>"
                + "<Sentence Url='s0.owv' Index='0'/><Sentence Url='s1.owv' Index='1'/></Sentences></FlashGame>");
    }

    /** Samples handed to the audio output, less the silence the recorder pads them with. */
    static int played() {
        return DeviceAudioTrack.lastWritten.length - 10000;
    }

    int recordAndScore(short[] speech) throws Exception {
        // Set before STARTREC so the fake microphone serves this utterance from its first read.
        TestDevice.microphone = speech;
        assertTrue(send("<FlashGame APCommand='STARTREC'/>").contains("AUTO_REC_STATE' State='1'"));
        long end = System.currentTimeMillis() + 20000;
        String status;
        // Polls every 50 ms for up to 20 s. Status='-1' has to come from end-pointing, since
        // nothing here sends STOPREC. The loop also ends at the deadline, so the assert below can
        // report the last status.
        do {
            Thread.sleep(50);
            status = send("<FlashGame APCommand='GETSTATUS'/>");
        } while (!status.contains("Status='-1'") && System.currentTimeMillis() < end);
        assertTrue("recording stopped at the end of speech: " + status, status.contains("Status='-1'"));
        String score = send("<FlashGame APCommand='GETSCORE'/>");
        // The pattern requires sentence 0, the one the calling test renewed.
        Matcher m = Pattern.compile("APReturn='SCORE' SentenceIdx='0' Score='(\\d+)'").matcher(score);
        assertTrue(score, m.find());
        return Integer.parseInt(m.group(1));
    }

    @Test
    public void teacherSentenceIsAlignedPlayedAndARecordingIsScoredAgainstIt() throws Exception {
        assertTrue(preloadBoth().contains("SENTENCES_READY"));
        // The URL path /L12/s0.owv is stored flattened, as L12s0-owv, under the app's files
        // directory.
        assertTrue(new File(activity.getFilesDir(), "owv/L12s0-owv").isFile());

        String renew = send("<FlashGame APCommand='RENEW' APSessionID='3' SentenceIdxArray='0'/>");
        assertTrue(renew, renew.contains("APReturn='TEACHER_WAVE'><t_sentence_idx>0"));
        // RENEW answers with the teacher wave of each listed sentence. The sample count shows that
        // the whole downloaded file was read.
        assertTrue(renew, renew.contains("<t_number_of_samples>" + TEACHER.length + "</t_number_of_samples>"));

        assertTrue(send("<FlashGame APCommand='PLAY_TEACHER_WAVE' LineIdx='0' WordIdx='-1'/>").contains("PLAY_TEACHER_WAVE_OK"));
        assertEquals(TEACHER.length, played());
        send("<FlashGame APCommand='PLAY_TEACHER_WAVE' LineIdx='0' WordIdx='-1' Speed='slow'/>");
        // Slow playback stretches the clip to about 1/0.7 of its length, within 5 %. For example,
        // 10000 samples would play as about 14286, and anything from 13786 to 14786 is accepted.
        assertEquals(TEACHER.length / 0.7, played(), TEACHER.length * 0.05);
        send("<FlashGame APCommand='PLAY_TEACHER_WAVE' LineIdx='0' WordIdx='1'/>");
        int word = played();
        // Word 1 alone has to last between 0.25 and 0.45 s, that is 5512.5 to 9922.5 samples at
        // 22050 Hz, so playback was cut down to one word.
        assertTrue("one word: " + word, word > 0.25 * TestDevice.RATE && word < 0.45 * TestDevice.RATE);

        int same = recordAndScore(TEACHER);
        // The finished recording is kept as wavcache/0.wav, and the word check below plays one
        // word from it.
        File wav = new File(activity.getFilesDir(), "wavcache/0.wav");
        assertTrue(wav.isFile());
        assertTrue(send("<FlashGame APCommand='PLAY_STUDENT_WAVE' LineIdx='0' WordIdx='1'/>").contains("PLAY_STUDENT_WAVE_OK"));
        int studentWord = played();
        // A word taken from the student recording has to be non-empty and shorter than half the
        // stored wav's length as readWav reports it.
        assertTrue("student word: " + studentWord, studentWord > 0 && studentWord < TestDevice.readWav(wav).length / 2);

        int other = recordAndScore(OTHER);
        // Recording the teacher's own audio has to score at least 70, and a different utterance
        // has to score lower than that.
        assertTrue("same " + same + " other " + other, same >= 70 && other < same);
    }

    @Test
    public void recordingNeedsARenewedSentence() throws Exception {
        // No RENEW has selected a sentence yet, so STARTREC answers with error 901.
        assertTrue(send("<FlashGame APCommand='STARTREC'/>").contains("ErrCode='901'"));
    }

    @Test
    public void renewReportsSentencesThatWereNotPreloaded() throws Exception {
        // Before any preload the answer is 905. After indices 0 and 1 have been preloaded, the
        // unknown index 5 gives 902 instead.
        assertTrue(send("<FlashGame APCommand='RENEW' APSessionID='3' SentenceIdxArray='0'/>").contains("ErrCode='905'"));
        preloadBoth();
        assertTrue(send("<FlashGame APCommand='RENEW' APSessionID='3' SentenceIdxArray='5'/>").contains("ErrCode='902'"));
    }

    @Test
    public void packsAreSplitIntoSentencesAndTheCacheCleared() throws Exception {
        // A pack of two OWV files with index lists {0, 2} and {1}. A single Start-to-End entry
        // with Ext='owvs' fetches the pack and splits it into per-sentence files such as
        // L12pack-2-owv.
        byte[] pack = TestDevice.owvs(new byte[][] {TestDevice.owv(TEACHER), TestDevice.owv(OTHER)}, new int[][] {{0, 2}, {1}});
        web.files.put("/L12/pack.owvs", pack);
        String packs = "<FlashGame APCommand='PRELOAD'><Sentences Ext='owvs'><Sentence Url='" + web.url("/L12/pack.owvs")
                + "' Start='0' End='2'/></Sentences></FlashGame>";
        assertTrue(send(packs).contains("SENTENCES_READY"));
        File owvDir = new File(activity.getFilesDir(), "owv");
        assertTrue(new File(owvDir, "L12pack-2-owv").isFile());
        // Sentence 2 carries TEACHER's sample count, the count of the pack's first file.
        assertTrue(send("<FlashGame APCommand='RENEW' APSessionID='3' SentenceIdxArray='2'/>")
                .contains("<t_number_of_samples>" + TEACHER.length + "<"));

        // CLEAR removes the unpacked sentence files, so the pack's sentence 2 is gone from disk.
        assertTrue(send("<FlashGame APCommand='CLEAR'/>").contains("APReturn='YES'"));
        assertFalse(new File(owvDir, "L12pack-2-owv").exists());
        assertTrue(send("<FlashGame APCommand='DEL_CACHED_DATA'/>").contains("DEL_CACHED_DATA_OK"));
    }

    @Test
    public void badPacksGiveTheirErrorCodes() throws Exception {
        byte[] notOwv = TestDevice.owv(TEACHER);
        // Overwriting byte 10 with 'X' spoils the OWV, so the pack fails to unpack and the reply
        // carries ErrMsg -2. An address that is not a URL gives -1 instead.
        notOwv[10] = 'X';
        web.files.put("/L13/bad.owvs", TestDevice.owvs(new byte[][] {notOwv}, new int[][] {{0}}));
        assertTrue(send("<FlashGame APCommand='PRELOAD'><Sentences Ext='owvs'><Sentence Url='" + web.url("/L13/bad.owvs")
                + "' Start='0' End='0'/></Sentences></FlashGame>").contains("ErrMsg='-2'"));
        assertTrue(send("<FlashGame APCommand='PRELOAD'><Sentences Ext='owvs'><Sentence Url='not a url' Start='0' End='0'/>"
                + "</Sentences></FlashGame>").contains("ErrMsg='-1'"));
    }

    @Test
    public void preloadSkipsEntriesWithoutAUrlAndFetchesAFailedPackAgain() throws Exception {
        // index 1 is missing, so its entry has no URL; so has the middle pack below
        web.files.put("/s0.owv", TestDevice.owv(TEACHER));
        web.files.put("/s1.owv", TestDevice.owv(OTHER));
        assertTrue(send("<FlashGame APCommand='PRELOAD'><Sentences UrlPrefix='" + web.url("/") + "'>"
                + "<Sentence Url='s0.owv' Index='0'/><Sentence Url='s1.owv' Index='2'/></Sentences></FlashGame>").contains("SENTENCES_READY"));
        web.files.put("/L12/a.owvs", TestDevice.owvs(new byte[][] {TestDevice.owv(TEACHER)}, new int[][] {{0}}));
        web.files.put("/L12/b.owvs", TestDevice.owvs(new byte[][] {TestDevice.owv(OTHER)}, new int[][] {{2}}));
        // The middle entry has an empty URL and is skipped. The preload still succeeds, and
        // sentence 2 comes from b.owvs with OTHER's length.
        assertTrue(send("<FlashGame APCommand='PRELOAD'><Sentences Ext='owvs'><Sentence Url='" + web.url("/L12/a.owvs")
                + "' Start='0' End='0'/><Sentence Url='' Start='1' End='1'/><Sentence Url='" + web.url("/L12/b.owvs")
                + "' Start='2' End='2'/></Sentences></FlashGame>").contains("SENTENCES_READY"));
        assertTrue(send("<FlashGame APCommand='RENEW' APSessionID='3' SentenceIdxArray='2'/>")
                .contains("<t_number_of_samples>" + OTHER.length + "<"));

        // a pack that fails to unpack is fetched again at the next preload
        byte[] notOwv = TestDevice.owv(TEACHER);
        notOwv[10] = 'X';
        web.files.put("/L13/p.owvs", TestDevice.owvs(new byte[][] {notOwv}, new int[][] {{0}}));
        String pack = "<FlashGame APCommand='PRELOAD'><Sentences Ext='owvs'><Sentence Url='" + web.url("/L13/p.owvs")
                + "' Start='0' End='0'/></Sentences></FlashGame>";
        assertTrue(send(pack).contains("ErrMsg='-2'"));
        // A failed pack is not treated as done. Once the server serves a good copy, the same
        // command downloads it again, and sentence 0 then has OTHER's length.
        web.files.put("/L13/p.owvs", TestDevice.owvs(new byte[][] {TestDevice.owv(OTHER)}, new int[][] {{0}}));
        assertTrue(send(pack).contains("SENTENCES_READY"));
        assertTrue(send("<FlashGame APCommand='RENEW' APSessionID='3' SentenceIdxArray='0'/>")
                .contains("<t_number_of_samples>" + OTHER.length + "<"));
    }

    @Test
    public void wavesPlayWithoutWordIndexAndDeletingCachedDataKeepsLessonAudio() throws Exception {
        byte[] notReady = TestDevice.owv(OTHER);
        notReady[10] = 'X';
        // Sentence 1's file is served spoiled, so after preloading it is not ready to play.
        web.files.put("/L12/s1.owv", notReady);
        preloadBoth();
        // sentence 1 was never recorded: nothing to play
        assertTrue(send("<FlashGame APCommand='PLAY_STUDENT_WAVE' LineIdx='1'/>").contains("PLAY_STUDENT_WAVE_OK"));

        // the engine gets sentence 1 ready while the command waits for it
        CompletableFuture<String> play = CompletableFuture.supplyAsync(() -> send("<FlashGame APCommand='PLAY_TEACHER_WAVE' LineIdx='1'/>"));
        // The PLAY_TEACHER_WAVE command runs on another thread and has to block until the file
        // appears. After a second, the test writes a good copy straight into owv/L12s1-owv, and
        // the reply then has to arrive within 20 s.
        Thread.sleep(1000);
        Files.write(new File(activity.getFilesDir(), "owv/L12s1-owv").toPath(), TestDevice.owv(OTHER));
        assertTrue(play.get(20, TimeUnit.SECONDS).contains("PLAY_TEACHER_WAVE_OK"));
        assertEquals(OTHER.length, played());

        // DEL_CACHED_DATA leaves the downloaded lesson audio in place, as the check on
        // owv/L12s0-owv shows.
        assertTrue(send("<FlashGame APCommand='DEL_CACHED_DATA'/>").contains("DEL_CACHED_DATA_OK"));
        assertTrue(new File(activity.getFilesDir(), "owv/L12s0-owv").isFile());
    }

    @Test
    public void stoppingReleasesTheMicrophoneAndAReadErrorEndsTheRecording() throws Exception {
        preloadBoth();
        send("<FlashGame APCommand='RENEW' APSessionID='3' SentenceIdxArray='0'/>");
        AtomicReference<AudioRecord> mic = new AtomicReference<>();
        AtomicInteger reads = new AtomicInteger();
        AtomicInteger answer = new AtomicInteger();
        // The shadow source records which AudioRecord is reading and counts the reads. While
        // answer is 0 it reports full reads; once answer is negative it returns that value as the
        // read error.
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                mic.set(record);
                reads.incrementAndGet();
                return answer.get() < 0 ? answer.get() : size;
            }
        });
        send("<FlashGame APCommand='STARTREC'/>");
        TestDevice.idleUntil(() -> mic.get() != null, 10000);
        send("<FlashGame APCommand='STOPREC'/>");
        // STOPREC has to release the microphone, leaving the AudioRecord uninitialized.
        assertEquals(AudioRecord.STATE_UNINITIALIZED, mic.get().getState());

        // another app takes the microphone
        answer.set(AudioRecord.ERROR_DEAD_OBJECT);
        reads.set(0);
        send("<FlashGame APCommand='STARTREC'/>");
        Thread.sleep(500);
        // Exactly one read happens in half a second, so the first ERROR_DEAD_OBJECT ends the
        // recording instead of being retried.
        assertEquals(1, reads.get());
    }

    @Test
    public void aRecordedFileIsFoundAndPlayedAndPlayLengthsAreInMilliseconds() throws Exception {
        // Uses ETRecorder directly, without going through the command port. The cache path ends
        // with a slash and is set before SetSentenceIndex. A header from getRecordWavHeader
        // followed by little-endian PCM then forms the file that PlaybackRecordedFile finds.
        ETRecorder recorder = new ETRecorder(7);
        recorder.m_strCacheDirectory = activity.getCacheDir().getPath() + "/";
        recorder.SetSentenceIndex(0);
        byte[] pcm = TestDevice.littleEndian(TEACHER);
        try (FileOutputStream out = new FileOutputStream(recorder.m_strAutoRecWavFilename)) {
            out.write(recorder.getRecordWavHeader(pcm.length));
            out.write(pcm);
        }
        recorder.PlaybackRecordedFile();
        assertEquals(AudioTrack.PLAYSTATE_PLAYING, recorder.pcmTrack.getPlayState());
        // RATE samples are one second of audio, so the returned play length is 1000 ms: 22050
        // samples at 22050 Hz.
        assertEquals(1000, recorder.PlayPCMShortArray(new short[TestDevice.RATE]));
    }
}
