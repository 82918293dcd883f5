/*
 * Reads an entire WAV file into memory as 16-bit samples inside its constructor. It walks the RIFF
 * header field by field, skips any chunks that come before the data chunk, and converts the
 * little-endian PCM bytes into a short array. After construction, GetData and GetShortLength only
 * return what was read. On the early returns (empty, oversized or header-only file, a format that
 * differs from MyETSetting, or no data chunk), GetData stays null and GetShortLength stays 0, so
 * callers must check for that.
 */
package com.briterex.myet8;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;

public class PCMReader {

    public PCMReader(String sFilePath) {
        MAX_BUFFER_LENGTH = 100000000;
        m_by4Bytes = new byte[4];
        m_by2Bytes = new byte[2];
        m_byChunkID = new byte[4];
        m_byFormat = new byte[4];
        m_bySubchunk1ID = new byte[4];
        m_bySubchunk2ID = new byte[4];

        // Creates a new file instance
        File file = new File(sFilePath);
        // File.length is 0 for a path that does not exist, so a missing file returns here without
        // being opened.
        m_nFileLen = (int) file.length();
        if (m_nFileLen <= 0 || m_nFileLen > MAX_BUFFER_LENGTH)
            return;

        // A canonical WAV header with a 16-byte fmt chunk is 44 bytes, so a file of that size or
        // smaller holds no samples.
        if (m_nFileLen <= 44)
            return;

        InputStream inputStream;
        // Creates an FileInputStream by opening a connection to the file named by sFilePath
        try (FileInputStream fileStream = new FileInputStream(file)) {
            inputStream = new BufferedInputStream(fileStream);
            inputStream.read(m_byChunkID); // RIFF chunk

            if(IsRIFF() == false)
                return;
            // Each header field is read into a buffer sized to it and decoded as little-endian, so
            // the order of these reads must follow the WAV header layout exactly.
            inputStream.read(m_by4Bytes);
            m_nChunkSize = ByteArrayToInt(m_by4Bytes);
            inputStream.read(m_byFormat); // WAVE
            inputStream.read(m_bySubchunk1ID); // fmt
            inputStream.read(m_by4Bytes);
            m_nSubchunk1Size = ByteArrayToInt(m_by4Bytes);
            inputStream.read(m_by2Bytes);
            m_nAudioFormat = ByteArrayToInt(m_by2Bytes);
            inputStream.read(m_by2Bytes);
            m_nNumChannels = ByteArrayToInt(m_by2Bytes);
            inputStream.read(m_by4Bytes);
            m_nSampleRate = ByteArrayToInt(m_by4Bytes);
            inputStream.read(m_by4Bytes);
            m_nByteRate = ByteArrayToInt(m_by4Bytes);
            inputStream.read(m_by2Bytes);
            m_nBlockAlign = ByteArrayToInt(m_by2Bytes);
            inputStream.read(m_by2Bytes);
            m_nBitsPerSample = ByteArrayToInt(m_by2Bytes);
            // For example, an 18-byte fmt chunk skips 2 bytes here, and the standard 16-byte chunk
            // skips none.
            inputStream.skip(m_nSubchunk1Size - 16); // skip the rest of a longer fmt chunk
            inputStream.read(m_bySubchunk2ID); // data
            inputStream.read(m_by4Bytes);
            m_nSubchunk2Size = ByteArrayToInt(m_by4Bytes);

            // Compares the four chunk-ID bytes against data without regard to case. Any other
            // chunk, such as LIST, is consumed by reading its declared size, and the header that
            // follows takes its place.
            while(!(m_bySubchunk2ID[0] == 'd' || m_bySubchunk2ID[0] == 'D') ||
                  !(m_bySubchunk2ID[1] == 'a' || m_bySubchunk2ID[1] == 'A') ||
                  !(m_bySubchunk2ID[2] == 't' || m_bySubchunk2ID[2] == 'T') ||
                  !(m_bySubchunk2ID[3] == 'a' || m_bySubchunk2ID[3] == 'A')) {
                inputStream.read(new byte[m_nSubchunk2Size]); // skip non-data chunk
                if (inputStream.read(m_bySubchunk2ID) < 4)
                    return; // no data chunk before the end of the file
                inputStream.read(m_by4Bytes);
                m_nSubchunk2Size = ByteArrayToInt(m_by4Bytes);
            }
            if (m_nNumChannels != MyETSetting.Channel || m_nSampleRate != MyETSetting.FileSampleRate ||
                    m_nBitsPerSample != MyETSetting.WavBitPerSample)
                return;

            // a data size past the end of the file (a cut file) is bounded by what the file holds
            if (m_nSubchunk2Size < 0 || m_nSubchunk2Size > inputStream.available())
                m_nSubchunk2Size = inputStream.available();
            // Each sample is two bytes, so 44100 data bytes give 22050 shorts; an odd trailing
            // byte is dropped by the integer division.
            m_nShortLen = m_nSubchunk2Size / 2;
            m_saData = new short[m_nShortLen];
            byte[] pcmBytes = new byte[m_nSubchunk2Size];
            inputStream.read(pcmBytes);
            // WAV samples are little-endian, so the order is set before the bytes are viewed as
            // shorts; the default big-endian order would swap the two bytes of every sample.
            ByteBuffer byteBuffer = ByteBuffer.wrap(pcmBytes).order(ByteOrder.LITTLE_ENDIAN);
            ShortBuffer shortBuffer = byteBuffer.asShortBuffer();
            shortBuffer.get(m_saData);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            Log.d("file not found", sFilePath);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public boolean IsPCM() {
        return IsRIFF();
    }

    public int GetShortLength() {
        return m_nShortLen;
    }

    public short[] GetData() {
        return m_saData;
    }

    private boolean IsWave() {
        return true;
    }

    private boolean IsFmt() {
        return true;
    }

    private boolean IsRIFF() {
        return true;
    }

    /**
     * Decodes a 2- or 4-byte little-endian field; bytes 22 56 00 00 give 22050. A 2-byte field
     * goes through getShort and is sign-extended, so values above 32767 come back negative. Any
     * other array length returns -1.
     */
    private int ByteArrayToInt(byte[] b) {
        ByteBuffer bb = ByteBuffer.wrap(b);
        if(b.length == 2)
            return bb.order(ByteOrder.LITTLE_ENDIAN).getShort();
        if(b.length == 4) {
            return bb.order(ByteOrder.LITTLE_ENDIAN).getInt();
        }
        return -1;
    }

    public final int MAX_BUFFER_LENGTH;
    private int m_nFileLen;
    private int m_nShortLen;
    private short[] m_saData;
    /**
     * m_nSubchunk2Size ends up as the byte count of the data chunk, reduced to the bytes left in
     * the stream when the header claims more.
     */
    private int m_nChunkSize, m_nSubchunk1Size, m_nSubchunk2Size;
    private int m_nAudioFormat, m_nNumChannels, m_nSampleRate, m_nByteRate, m_nBlockAlign, m_nBitsPerSample; // fmt
    private byte[] m_by4Bytes, m_by2Bytes, m_byChunkID, m_byFormat, m_bySubchunk1ID, m_bySubchunk2ID;
}
