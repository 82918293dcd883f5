/*
 * Turns one XML command string into a FlashGameClass. Text should first pass through
 * EscapeAndCharacter so stray ampersands don't break the pull parser. parse() then walks the start
 * tags, filling in the action, every FlashGame attribute, the Sentences extension and URL prefix,
 * and one Sentence entry per Sentence element. Malformed XML surfaces as an XmlPullParserException
 * from parse().
 */
package com.briterex.myet8;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Parses one command from the page, for example
 * <pre>
 * &lt;FlashGame APCommand='RENEW' APSessionID='7' SentenceIdxArray='0,1' /&gt;
 * &lt;FlashGame APCommand='PRELOAD'&gt;&lt;Sentences Ext='owvs' UrlPrefix='http://host/'&gt;
 *   &lt;Sentence Url='L12/pack.owvs' Start='0' End='3' /&gt;&lt;/Sentences&gt;&lt;/FlashGame&gt;
 * </pre>
 * A plain PRELOAD lists its OWV files as &lt;Sentence Url='...' Index='N' /&gt;.
 */
public class FlashGameXML {
    public static final String TAG_FLASHGAME = "FlashGame";
    public static final String TAG_SENTENCES = "Sentences";
    public static final String TAG_SENTENCE = "Sentence";
    public static final String ATTR_ACTION = "APCommand";

    public static class Sentence {
        public String strOWVUrl;
        public String strIndex;
        public int startIndex;
        public int endIndex;
    }

    public static class FlashGameClass {
        public String action = "";
        public String sentencesExt;
        public String sentencesUrlPrefix;
        public ArrayList<Sentence> sentences = new ArrayList<Sentence>();
        private final HashMap<String, String> attributes = new HashMap<String, String>();

        /** The value of an attribute of the FlashGame element, or null when it has none. */
        public String getAttribute(String name) {
            return attributes.get(name);
        }
    }

    /** Escapes each '&' that does not already start an entity, so the command parses as XML. */
    public static String EscapeAndCharacter(String str) {
        // The negative lookahead leaves amp, lt, gt, quot, apos and numeric references alone, so
        // escaping twice changes nothing. For example, 'a & b &amp; c' becomes 'a &amp; b &amp;
        // c', which parses back to 'a & b & c'. Any other named entity, such as &nbsp;, gets
        // escaped too.
        return str.replaceAll("&(?!(amp|lt|gt|quot|apos|#[0-9]+|#x[0-9a-fA-F]+);)", "&amp;");
    }

    /** Returns null when the text holds no FlashGame element. */
    public FlashGameClass parse(InputStream in) throws XmlPullParserException, IOException {
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(in, "UTF-8");
        FlashGameClass fg = null;
        // Only start tags matter and nesting is not checked. A Sentence element found after the
        // FlashGame tag is collected even outside a Sentences element, and any tag before the
        // first FlashGame is ignored.
        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            if (event != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if (TAG_FLASHGAME.equals(name)) {
                // A second FlashGame element replaces the first and drops the sentences gathered
                // so far.
                fg = new FlashGameClass();
                for (int i = 0; i < parser.getAttributeCount(); i++) {
                    fg.attributes.put(parser.getAttributeName(i), parser.getAttributeValue(i));
                }
                String action = fg.getAttribute(ATTR_ACTION);
                fg.action = action == null ? "" : action;
            } else if (fg != null && TAG_SENTENCES.equals(name)) {
                fg.sentencesExt = parser.getAttributeValue(null, "Ext");
                fg.sentencesUrlPrefix = parser.getAttributeValue(null, "UrlPrefix");
            } else if (fg != null && TAG_SENTENCE.equals(name)) {
                Sentence s = new Sentence();
                s.strOWVUrl = parser.getAttributeValue(null, "Url");
                s.strIndex = parser.getAttributeValue(null, "Index");
                // Start and End are read for every entry. A plain Index entry lacks them and gets
                // 0 and 0, while a pack entry has no Index attribute and so gets a null strIndex.
                s.startIndex = parseInt(parser.getAttributeValue(null, "Start"));
                s.endIndex = parseInt(parser.getAttributeValue(null, "End"));
                fg.sentences.add(s);
            }
        }
        return fg;
    }

    /**
     * Integer.parseInt throws NumberFormatException for null as well as for non-numeric text, so a
     * missing or bad attribute becomes 0 instead of failing the whole command.
     */
    private static int parseInt(String value) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
