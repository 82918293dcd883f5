/*
 * Pairs a wav path with a list of word sample ranges indexed by word number. SetWord grows the
 * list as needed, and GetWordPosition reads entries back.
 */
package com.briterex.myet8;

import java.util.ArrayList;

/**
 * One scored recording in the recorder cache: its wav file and where each word lies in it.
 */
public class SentenceRecord {
    public static class WordPosition {
        /** First and last sample of the word, both inclusive. */
        public int start;
        public int end;

        WordPosition(int start, int end) {
            this.start = start;
            this.end = end;
        }
    }

    private final String m_strWavPath;
    private final ArrayList<WordPosition> m_words;

    public SentenceRecord(String strWavPath, int nWordIdx) {
        m_strWavPath = strWavPath;
        // This is only an initial capacity, so the list starts empty. An index below -1 makes the
        // capacity negative and throws IllegalArgumentException.
        m_words = new ArrayList<WordPosition>(nWordIdx + 1);
    }

    public String GetWavPath() {
        return m_strWavPath;
    }

    public void SetWord(int nWordIdx, int nStart, int nEnd) {
        // Pads with null. SetWord(3, ...) on an empty record leaves slots 0 to 2 null, and
        // GetWordPosition returns those as null. Asking for an index past the end throws
        // IndexOutOfBoundsException.
        while (m_words.size() <= nWordIdx) {
            m_words.add(null);
        }
        m_words.set(nWordIdx, new WordPosition(nStart, nEnd));
    }

    public WordPosition GetWordPosition(int nWordIdx) {
        return m_words.get(nWordIdx);
    }
}
