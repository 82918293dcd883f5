/*
 * Tests how cached recordings are uploaded, both through the UPLOAD_STUDENT_AUDIO command and
 * through the page bridge's uploadContestWav. Each requested index is sent as a multipart part
 * named prefix plus index, with an M4A file name. The server's reply decides which indices the
 * answer reports as failed. A server that cannot be reached fails every requested index.
 */
package com.briterex.myet8;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.valbelia.audio.MyETRecorderCache;

import java.net.URLEncoder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UploadTest {

    /**
     * Caches 300 ms of tone with 200 ms of silence on each side under the given name, behind a wav
     * header from ETRecorder(7); this is the cache the upload reads from.
     */
    static void recorded(String name) {
        short[] speech = TestDevice.speech(new int[] {300}, new int[] {300}, 0, 8000);
        byte[] pcm = TestDevice.littleEndian(speech);
        MyETRecorderCache.GetInstance().saveFileFromWavHeaderAndData(
                new ETRecorder(7).getRecordWavHeader(pcm.length), pcm, name);
    }

    @Test
    public void cachedRecordingsArePostedAsM4aAndFailedIndicesReported() throws Exception {
        FullscreenActivity activity = TestDevice.launch(true);
        int port = TestDevice.port(activity);
        recorded("0.wav");
        recorded("1.wav");
        try (TestDevice.WebServer web = new TestDevice.WebServer()) {
            // A reply starting with 1 is taken as success.
            web.answer = "1,ok";
            String ok = TestDevice.command(port, "<FlashGame APCommand='UPLOAD_STUDENT_AUDIO' URL='" + web.url("/contest")
                    + "' FilePrefix='acc9_' SentenceIdxArray='0,1'/>");
            assertTrue(ok, ok.contains("UPLOAD_STUDENT_AUDIO_OK"));
            String body = web.received.get("/contest");
            assertTrue(body.contains("Content-Disposition: form-data; name=\"acc9_0\"; filename=\"acc9_0.M4A\""));
            assertTrue(body.contains("filename=\"acc9_1.M4A\""));
            assertTrue(body.endsWith("-----MyETContestAudioFiles-----\r\n"));

            // This failure reply names index 1, and only that index must come back in IdxArray.
            web.answer = "0,failed,1|too short";
            String failed = TestDevice.command(port, "<FlashGame APCommand='UPLOAD_STUDENT_AUDIO' URL='" + web.url("/contest")
                    + "' FilePrefix='acc9_' SentenceIdxArray='0,1'/>");
            assertTrue(failed, failed.contains("UPLOAD_STUDENT_AUDIO_FAIL' IdxArray='1'"));

            web.answer = "1,ok";
            String json = "{\"accId\":\"acc9_\",\"wavIdx\":\"0\",\"fn\":\"UploadDone\",\"srvUrl\":\"" + web.url("/page") + "\"}";
            // The bridge method takes URL-encoded JSON naming the prefix, the index, the page
            // function to call and the server. On success the named function is called with an
            // empty string.
            TestDevice.bridge(activity, "uploadContestWav", URLEncoder.encode(json, "UTF-8"));
            assertEquals("js UploadDone(\"\")", TestDevice.awaitPage("UploadDone"));
            assertTrue(web.received.get("/page").contains("name=\"acc9_0\""));
        }
    }

    @Test
    public void aServerThatCannotBeReachedFailsEveryIndex() throws Exception {
        int port = TestDevice.port(TestDevice.launch(true));
        recorded("0.wav");
        String failed = TestDevice.command(port, "<FlashGame APCommand='UPLOAD_STUDENT_AUDIO' URL='http://127.0.0.1:1/x'"
                + " FilePrefix='a' SentenceIdxArray='0,3'/>");
        // Nothing answers on port 1, so both requested indices come back failed, including 3,
        // which has no recording at all.
        assertTrue(failed, failed.contains("IdxArray='0,3'"));
    }
}
