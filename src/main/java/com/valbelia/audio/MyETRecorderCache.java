/*
 * Keeps per-index recordings in an app-private cache folder: WAV files named by index, a map from
 * index to SentenceRecord, and the last stored index. Init must run first, because every path is
 * built from mStrRecCachePath, which stays null until then. StoreRecordedAudio registers a
 * recording, encodeWavToM4A turns index.wav into index.m4a with the platform AAC encoder and
 * MPEG-4 muxer, and the two byte getters encode again before reading the m4a, either as uppercase
 * hex text capped at maxUploadLen or as raw bytes. GetInstance hands out one shared instance.
 */
package com.valbelia.audio;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Environment;
import android.util.Log;

import com.briterex.myet8.SentenceRecord;
import com.valbelia.MyETSetting;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.HashMap;

public class MyETRecorderCache {
	String LOGTAG = "CONVERT AUDIO";
	public String mStrRecCachePath;
	/**
	 * Keyed by recording index; StoreRecordedAudio adds to an existing entry instead of replacing
	 * it.
	 */
	private HashMap<Integer, SentenceRecord> m_mRecordedAudio;// 音訊的index 和其資料
	/**
	 * -1 means nothing stored yet; encodeWavToM4A("-1") reads the WAV of this index.
	 */
	private int m_nLastIndex;

	private static MyETRecorderCache _instance = null;

	private MyETRecorderCache() {

		m_mRecordedAudio = new HashMap<Integer, SentenceRecord>();
		m_nLastIndex = -1;

	}

	/**
	 * Creates the instance on the first call and returns the same one afterwards.
	 */
	public static MyETRecorderCache GetInstance() {
		if (_instance == null) {
			_instance = new MyETRecorderCache();
		}
		return _instance;
	}

	/**
	 * Returns true only when the folder did not exist and mkdirs made it; an existing folder gives
	 * false, so false does not by itself mean failure, and mStrRecCachePath is set in both cases.
	 */
	public boolean Init(Context context) {

		// 創立客戶端專用cache folder
		mStrRecCachePath = context.getFilesDir().getAbsolutePath() + "/" + MyETSetting.RecorderCache + "/";
		File f = new File(mStrRecCachePath);
		if (! f.exists()) {
			return f.mkdirs();
		}

		return false;
	}

	public Boolean clearCache() {
		// The map is cleared on the first pass, so the loop body runs at most once; with an
		// already empty map it runs zero times and m_nLastIndex keeps its old value.
		for (int i = 0; i < m_mRecordedAudio.size(); i++) {
			m_mRecordedAudio.clear();
			m_nLastIndex = -1;
		}
		return true;
	}

	public boolean isExternalStorageWritable() {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			return true;
		}
		return false;
	}

	/**
	 * Replaces fileName in the cache folder with the optional header followed by the data, and
	 * returns false when opening or writing throws; no extension is added, so fileName must carry
	 * its own.
	 */
	public Boolean saveFileFromWavHeaderAndData(byte[] wavHeader, byte[] recData, String fileName) {
		Boolean bRet = true;

		String strPath = mStrRecCachePath + fileName;

		File file = new File(strPath);
		
		// 如果檔案存在需刪除
		if (file.exists())
			file.delete();
		try {
			FileOutputStream out = new FileOutputStream(file);
			if (wavHeader != null)
				out.write(wavHeader);

			out.write(recData);
			out.close();
		}catch (FileNotFoundException e) {
			e.printStackTrace();
			bRet = false;
		}catch (IOException e) {
			e.printStackTrace();
			bRet = false;
		}

		new File(mStrRecCachePath);

		return bRet;
	}

	public static final int SAMPLING_RATE = MyETSetting.FileSampleRate;
	public static final int CHANNEL_COUNT = MyETSetting.Channel;
	public static final int BITS_PER_SAMPLE = MyETSetting.WavBitPerSample;

	/**
	 * Size of the canonical PCM WAV header that encodeWavToM4A strips from the first chunk it
	 * reads.
	 */
	public static final int WAV_HEADER_LENGTH = 44;

	/**
	 * Caps how many file bytes getAsciiEncodedFileOfIndexStr converts; its hex output is at most
	 * twice this.
	 */
	public static final int maxUploadLen = 441000;

	/**
	 * Size of the read buffer in encodeWavToM4A; each read asks for the current codec input
	 * buffer's limit, which has to fit in this many bytes.
	 */
	public static final int BUFFER_SIZE = 48000;
	public static final int CODEC_TIMEOUT_IN_MS = 5000;
	public static final String COMPRESSED_AUDIO_FILE_MIME_TYPE = "audio/mp4a-latm";
	public static final int COMPRESSED_AUDIO_FILE_BIT_RATE = 64000; // 64kbps
	public static final String COMPRESSED_AUDIO_FILE_NAME = "convertedmp4.m4a";

	// output file type
	public static final String SPEECH_UPLOAD_FORMAT_M4A = ".m4a";
	public static final String SPEECH_UPLOAD_FORMAT_WAV = ".wav";

	/**
	 * Chooses the extension of encoded output; the byte getters run the encoder only while this
	 * equals SPEECH_UPLOAD_FORMAT_M4A.
	 */
	public static final String STUDENT_SPEECH_UPLOAD_FORMAT = ".m4a";

	public static final String MYET_HTTP_MULTI_PART_BOUNDARY = "---MyETContestAudioFiles---";

	public static final String mstrRecCacheFolder = "studentWavCache";

	/**
	 * Encodes recording 1 at background thread priority, logging IO errors instead of rethrowing
	 * them; it does work only when some thread runs it.
	 */
	Runnable convert = new Runnable() {
		public void run() {
			android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
			try {
				encodeWavToM4A("1");
			}catch (java.io.IOException e) {
				Log.e(LOGTAG, "IO exception!", e);
			}
		}
	};

	/**
	 * Re-encodes index.wav, then reads up to maxUploadLen bytes of index.m4a and returns each byte
	 * as two uppercase hex ASCII characters, or null when the m4a is missing or reading throws.
	 */
	@SuppressWarnings("deprecation")
	public byte[] getAsciiEncodedFileOfIndexStr(String index) throws IOException 
	{
		String postfix;
		postfix = STUDENT_SPEECH_UPLOAD_FORMAT;

		String fileName = index + postfix;
		String strPath = mStrRecCachePath + fileName;

		if (postfix.equals(SPEECH_UPLOAD_FORMAT_M4A)) {
			try {
				encodeWavToM4A(index);
			}
			catch (java.io.IOException e) {
				Log.e("encodeWavToM4A", "IOException!");
			}
		}
		Log.d("recCache", "getAscii path= " + strPath);

		byte[] asciiBytes = null;
		File file = new File(strPath);
		if (file.exists() ) {
			int dataLen = 0;
			// dataLen starts at 0, so the += sets it to exactly maxUploadLen; longer files are cut
			// there.
			if(file.length() > maxUploadLen) dataLen += maxUploadLen;
			else dataLen = (int) file.length();
			
			byte[] audioBytes = new byte[dataLen];

			Log.d("recCache", "dataLen = " + dataLen + ". maxUploadLen = " + maxUploadLen);

			BufferedInputStream buf = null;

			try {
				FileInputStream fin = new FileInputStream(file);
				buf = new BufferedInputStream(fin);
				buf.read(audioBytes, 0, dataLen);
				asciiBytes = new byte[dataLen * 2];
				// each byte becomes two upper-case hex digits
				for (int i = 0; i < dataLen; i++) {
					// Masking with 0xFF keeps negative bytes from giving negative nibbles; e.g.
					// byte 0xA7 gives 167, key1 = 10 + 0x37 = 'A' and key2 = 7 + 0x30 = '7'.
					int tmpByte = audioBytes[i] & 0xFF;
					byte key1 = (byte) (tmpByte >> 4);
					byte key2 = (byte) (tmpByte & 0x0F);
					if (key1 < 10)
						key1 += 0x30; // for '0' to '9'
					else
						key1 += 0x37; // for 'A' to 'F'
					if (key2 < 10)
						key2 += 0x30; // for '0' to '9'
					else
						key2 += 0x37; // for 'A' to 'F'
					asciiBytes[2 * i] = key1;
					asciiBytes[2 * i + 1] = key2;
				}
			}catch (FileNotFoundException e) {
				e.printStackTrace();
				Log.d("file not found", fileName);
			}catch (IOException e) {
				e.printStackTrace();
			}finally {
				if (buf != null)
					buf.close();
			}
		}
		return asciiBytes;
	}

	/**
	 * Same encode-then-read path, but returns the whole m4a as raw bytes with no hex conversion
	 * and no length cap, or null when the file does not exist.
	 */
	public byte[] getHexBytesOfFileOfIndexStr(String index) throws IOException 
	{
		String postfix;
		postfix = STUDENT_SPEECH_UPLOAD_FORMAT;

		String fileName = index + postfix;
		String strPath = mStrRecCachePath + fileName;

		if (postfix.equals(SPEECH_UPLOAD_FORMAT_M4A)) {
			try {
				encodeWavToM4A(index);
			}
			catch (java.io.IOException e) {
				Log.e("encodeWavToM4A", "IOException!");
			}
		}

		File file = new File(strPath);
		byte[] audioBytes = null;
		if (file.exists()) {
			int dataLen = (int) (file.length());

			audioBytes = new byte[dataLen];

			BufferedInputStream buf = null;
			try {
				FileInputStream fin = new FileInputStream(file);
				buf = new BufferedInputStream(fin);
				buf.read(audioBytes, 0, dataLen);
			}catch (FileNotFoundException e) {
				e.printStackTrace();
				Log.d("file not found", fileName);
			}catch (IOException e) {
				e.printStackTrace();
			}finally {
				if (buf != null)
					buf.close();
			}
		}
		return audioBytes;
	}
	
	
		
	/**
	 * Encodes the PCM in <wavIndex>.wav to AAC-LC in an MPEG-4 container named <index>.m4a,
	 * replacing any earlier output. Always returns 0; file and IO failures are logged, and then no
	 * earlier or partly written m4a is left for the index.
	 */
	public int encodeWavToM4A(String index) throws IOException {
		// "-1" reads the last stored recording; the output keeps the given index
		String wavIndex = index.equals("-1") ? m_nLastIndex + "" : index;

		String strOutputExtension = STUDENT_SPEECH_UPLOAD_FORMAT;
		try {
			String fileName = wavIndex + ".wav";
			String strPath = mStrRecCachePath + fileName;

			File file = new File(strPath); // record wav

			FileInputStream fis = new FileInputStream(file);

			// Named by index, not wavIndex, so "-1" writes -1.m4a from the WAV of the last stored
			// index.
			File compressedMedia = new File( mStrRecCachePath + index + strOutputExtension);
			if (compressedMedia.exists()) {
				compressedMedia.delete();
			}
			// Creating the muxer creates the output file; the muxer is started only once the
			// encoder reports its output format below.
			MediaMuxer mux = new MediaMuxer( compressedMedia.getAbsolutePath(), 	MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
			MediaFormat outputFormat = MediaFormat.createAudioFormat(	COMPRESSED_AUDIO_FILE_MIME_TYPE, SAMPLING_RATE, CHANNEL_COUNT);	
			outputFormat.setInteger(MediaFormat.KEY_AAC_PROFILE,	MediaCodecInfo.CodecProfileLevel.AACObjectLC);
			outputFormat.setInteger(MediaFormat.KEY_BIT_RATE, 	COMPRESSED_AUDIO_FILE_BIT_RATE);
			outputFormat.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 16384);
			outputFormat.setInteger(MediaFormat.KEY_CHANNEL_COUNT, CHANNEL_COUNT);
			MediaCodec codec = MediaCodec.createEncoderByType(COMPRESSED_AUDIO_FILE_MIME_TYPE);
			codec.configure(outputFormat, null, null,MediaCodec.CONFIGURE_FLAG_ENCODE);
			codec.start();
			ByteBuffer[] codecInputBuffers = codec.getInputBuffers();// Note: Array
																			// of buffers

			ByteBuffer[] codecOutputBuffers = codec.getOutputBuffers();

			MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
			boolean doneSubmittingInput = false;

			byte[] buf = new byte[BUFFER_SIZE];
			int bytesRead = 0;
			int trackIndex = 0;
			double presentationTimeUs = 0.0;

			do {

				int inputBufIndex = 0;

				// Feeds input until the codec offers no free buffer within the timeout or end of
				// stream has been queued; the output loop then drains what is ready, and the outer
				// loop repeats.
				while (inputBufIndex != MediaCodec.INFO_TRY_AGAIN_LATER && !doneSubmittingInput) {

					inputBufIndex = codec.dequeueInputBuffer(CODEC_TIMEOUT_IN_MS);

					if (inputBufIndex >= 0) {

						ByteBuffer buffer = codecInputBuffers[inputBufIndex];

						buffer.clear();

						int sampleSize = fis.read(buf, 0, buffer.limit());

						Log.i("bytesRead", "Readed " + sampleSize);

						// At end of file an empty buffer flagged end-of-stream is queued, stamped
						// with the time that follows the last data.
						if (sampleSize == -1) {
							codec.queueInputBuffer(inputBufIndex, 0, 0, (long) (presentationTimeUs), MediaCodec.BUFFER_FLAG_END_OF_STREAM);
							doneSubmittingInput = true;
						}else {
					
							// Only the first read skips the 44 header bytes, and bytesRead then
							// counts audio bytes alone, so timestamps start at the first sample.
							if (bytesRead == 0) {
								// Skip wave file header
								sampleSize -= WAV_HEADER_LENGTH;
								buffer.put(buf, WAV_HEADER_LENGTH, sampleSize);
							}else {
								buffer.put(buf, 0, sampleSize);
							}

							bytesRead += sampleSize;

							codec.queueInputBuffer(inputBufIndex, 0,
									sampleSize, (long) (presentationTimeUs),
									0);

							// 16 bits per sample => 2 bytes per sample
							// Gives the timestamp for the next chunk from the bytes read so far.
							// For example, 44100 bytes / 2 = 22050 samples, which at 22050 Hz is
							// 1,000,000 us.
							presentationTimeUs = (bytesRead / 2
									* 1000000L / (SAMPLING_RATE ));
						}
					}
				}

				int outputBufIndex = 0;
				// Drains encoded output until none is ready within the timeout.
				while (outputBufIndex != MediaCodec.INFO_TRY_AGAIN_LATER) {
					outputBufIndex = codec.dequeueOutputBuffer(bufferInfo, CODEC_TIMEOUT_IN_MS);

					if (outputBufIndex >= 0) {
						ByteBuffer outBuffer = codecOutputBuffers[outputBufIndex];

						((Buffer) outBuffer).position(bufferInfo.offset);
						((Buffer) outBuffer).limit(bufferInfo.offset+

								bufferInfo.size);

						// Codec config data is dropped here because the muxer receives it through
						// the format passed to addTrack.
						if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0&& bufferInfo.size != 0) {
							codec.releaseOutputBuffer(outputBufIndex, false);
						}else {
							mux.writeSampleData(trackIndex,	codecOutputBuffers[outputBufIndex], bufferInfo);
							codec.releaseOutputBuffer(outputBufIndex, false);
						}

					}
					else if (outputBufIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
						outputFormat = codec.getOutputFormat();
						Log.v(LOGTAG, "Output format changed - " + outputFormat);
						// The track must be added and the muxer started before any
						// writeSampleData, since a muxer takes no samples before start.
						trackIndex = mux.addTrack(outputFormat);
						mux.start();
					}else if (outputBufIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
						Log.e(LOGTAG,"Output buffers changed during encode!");
					}else if (outputBufIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
						// NO OP
					}else {
						Log.e(LOGTAG, "Unknown return code from dequeueOutputBuffer - " + outputBufIndex);

					}
				}

				// Progress for the log only: bytesRead over the whole file size, header included;
				// e.g. 22050 of 44144 bytes logs 50.
				int e = (int) Math.round(((float) bytesRead / (float) ( file.length())) * 100.0);

				Log.v(LOGTAG, "Conversion % - " + e);

			} while ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) == 0);

			// Reached once an output buffer carries end-of-stream; the encoder is stopped before
			// the muxer, whose stop finishes the file.
			fis.close();
			codec.stop();
			codec.release();

			mux.stop();
			mux.release();
			Log.v(LOGTAG, "Compression done ...");

		}catch (java.io.FileNotFoundException e) {
			Log.e(LOGTAG, "File not found!",e );		
			// Deletes any partly written output so the byte getters then find no m4a for this
			// index.
			new File(mStrRecCachePath + index + strOutputExtension).delete();
		}catch (java.io.IOException e) {
			Log.e(LOGTAG, "IO exception!",e );	
			new File(mStrRecCachePath + index + strOutputExtension).delete();
		}

		return 0;

	}

	/**
	 * Adds a word to the record for index, first creating the record with the path of index.wav
	 * when none exists, and makes index the one that "-1" refers to in encodeWavToM4A.
	 */
	public void StoreRecordedAudio(int index, int seconds, int charAndNoteIndex, int tapSpaceIndex) {
		String strFileNameOfCurrRecord = mStrRecCachePath + index + ".wav";

		SentenceRecord record = m_mRecordedAudio.get(index);

		if (record == null)
		{
			record = new SentenceRecord(strFileNameOfCurrRecord, seconds);
		}

		record.SetWord(seconds, charAndNoteIndex, tapSpaceIndex);

		m_mRecordedAudio.put(index, record);

		m_nLastIndex = index;

	}

	/**
	 * Returns null for an index never stored or after clearCache.
	 */
	public SentenceRecord GetRecord(int index) {
		return m_mRecordedAudio.get(index);
	}

}
