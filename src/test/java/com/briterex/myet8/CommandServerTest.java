/*
 * Tests the command port end to end and FlashGameXML on its own, pinning the exact JSONP text of
 * replies, including empty ones.
 */
package com.briterex.myet8;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CommandServerTest {

    @Test
    public void answersAliveLogAndNothingForEmptyOrMalformedCommands() throws Exception {
        int port = TestDevice.port(TestDevice.launch(true));

        // IS_ALIVE echoes the server's own port and the process id, which the test reads from
        // ProcessHandle.
        assertEquals("({\"value\":\"<FlashGame APReturn='IS_ALIVE' Port='" + port + "' ProcessID='"
                + (int) ProcessHandle.current().pid() + "' />\"})",
                TestDevice.command(port, "<FlashGame APCommand='IS_ALIVE' />"));
        // A bare '&' inside an attribute still gets the answer Yes, so the command text is escaped
        // before parsing.
        assertEquals("({\"value\":\"<FlashGame APReturn='Yes' />\"})",
                TestDevice.command(port, "<FlashGame APCommand='LOG' Verbose='a & b' />"));
        // Empty text gives an empty body. An unclosed tag, or a root element other than FlashGame,
        // gives an empty value inside the wrapper.
        assertEquals("", TestDevice.command(port, ""));
        assertEquals("({\"value\":\"\"})", TestDevice.command(port, "<FlashGame APCommand='IS_ALIVE'"));
        assertEquals("({\"value\":\"\"})", TestDevice.command(port, "<Other APCommand='IS_ALIVE'/>"));
    }

    @Test
    public void parsesActionAttributesAndSentenceLists() throws Exception {
        // The text is escaped first, so Note's bare and already escaped ampersands both read back
        // as '&'.
        String cmd = FlashGameXML.EscapeAndCharacter("<FlashGame APCommand='PRELOAD' Note='a & b &amp; c'>"
                + "<Sentences Ext='owvs' UrlPrefix='http://h/'><Sentence Url='p.owvs' Start='2' End='5'/>"
                + "<Sentence Url='q.owv' Index='7'/></Sentences></FlashGame>");
        FlashGameXML.FlashGameClass fg = new FlashGameXML().parse(new ByteArrayInputStream(cmd.getBytes(StandardCharsets.UTF_8)));

        assertEquals("PRELOAD", fg.action);
        assertEquals("a & b & c", fg.getAttribute("Note"));
        assertNull(fg.getAttribute("LineIdx"));
        assertEquals("owvs", fg.sentencesExt);
        assertEquals("http://h/", fg.sentencesUrlPrefix);
        // Both Sentence elements are collected, even though one uses Start/End and the other uses
        // Index.
        assertEquals(2, fg.sentences.size());
        assertEquals(2, fg.sentences.get(0).startIndex);
        assertEquals(5, fg.sentences.get(0).endIndex);
        assertEquals("7", fg.sentences.get(1).strIndex);
        assertEquals("q.owv", fg.sentences.get(1).strOWVUrl);
    }
}
