/*
 * Tracks one recording attempt from end-point tags: initialize starts it in WAITING, an
 * utterance-start tag moves it to RECORDING, and an utterance-end tag moves it to STOP. If
 * RECORDING lasts longer than maxRecordTime seconds, the next tag other than utterance end ends it
 * in STOP_EXCEED_LIMIT, marks it failed and lowers the shared end-point sensitivity level.
 */
package com.valbelia.audio;

import android.util.Log;

import com.valbelia.asas.ASASUtil;
import com.valbelia.utils.MyETTime;

public class RecordingStateMachine {
	public static int MaxStartingTime = 5300; // ms
	public  enum RECORDING_STATE {
		NONE, WAITING, RECORDING, RECORD_WAITING, STOP, STOP_EXCEED_LIMIT
	}

	private enum RECORDING_EXCEPTION {
		NO_START_TAG_FOR_5_SEC, OVER_RECORD_TIME,
	}

	/**
	 * Read as seconds by updateStateWithEPTag; 10 gives a limit of 10000 ms.
	 */
	public double maxRecordTime = 10; // in seconds

	RECORDING_STATE state;
	public static int MAX_RECORDING_TIME = 10000; // ms
	public static int MAX_START_SLIENCE_TIME = 5000; // ms
	long startTime = 0;
	long recordStartTime = 0;
	long recordWaitingStart = 0;

	Boolean recordingSuccess = true;

	public int maxSlientTime = 500; // ms

	/**
	 * Refers to the shared medium_sense constant, so level changes made here are seen wherever
	 * that constant is used.
	 */
	ASASUtil.EPLevel sensitiveLevel = ASASUtil.EPLevel.medium_sense;

	public ASASUtil.EPLevel getSensitiveLevel() {
		return sensitiveLevel;
	}

	/**
	 * Must be called before each attempt; until then state is null, no tag changes it, and
	 * isRecording and isStop return false.
	 */
	public void initialize() {
		this.recordingSuccess = true;
		startTime = MyETTime.now();
		state = RECORDING_STATE.WAITING;
		recordWaitingStart = 0;
		recordStartTime = 0;
	}

	public void setPauseTime(double seconds)
	{
		// Converts seconds to milliseconds, truncating: 0.75 gives 750.
		maxSlientTime=(int)(1000*seconds);
		Log.i("RecordingStateMachine", maxSlientTime+" "+seconds);
	}

	public Boolean isSuccess() {
		return recordingSuccess;
	}

	public  RECORDING_STATE getState() {
		return this.state;
	}

	public Boolean isRecording() {
		return (this.state == RECORDING_STATE.RECORDING)
				|| (this.state == RECORDING_STATE.RECORD_WAITING);
	}

	public Boolean isStop() {
		return (this.state == RECORDING_STATE.STOP || this.state == RECORDING_STATE.STOP_EXCEED_LIMIT);
	}

	public void updateStateWithEPTag(ASASUtil.EPTag epTag) {

		if (this.state == RECORDING_STATE.WAITING) {
			// A none tag while WAITING leaves the state unchanged; this method sets no time limit
			// on WAITING.
			if (epTag == ASASUtil.EPTag.utt_begin) {
				this.recordStartTime = MyETTime.now();
				state = RECORDING_STATE.RECORDING;
			}else {
				if (epTag == ASASUtil.EPTag.none) {
					// do nothing
				}
			}
		}else if (this.state == RECORDING_STATE.RECORDING) {
			// The limit is checked only when a tag arrives; e.g. recordStartTime 1000 and now
			// 11001 give 10001 ms, above 10000, so the attempt stops unless that tag is utt_end.
			int maxRecordingTimeEllapsed = (int)(maxRecordTime * 1000);
			long endTime = MyETTime.now();
			long ellapsedTime = endTime - this.recordStartTime;
			if (epTag == ASASUtil.EPTag.utt_end) {
				state = RECORDING_STATE.STOP; // Record successful.
			}else {
				if (ellapsedTime > maxRecordingTimeEllapsed) {
					stopRecordingWithException(RECORDING_EXCEPTION.OVER_RECORD_TIME);
				}
			}
		}
		else if(this.state == RECORDING_STATE.STOP)
		{

		}
	}

	/**
	 * Sets failure first, so isSuccess reports false after either exception;
	 * NO_START_TAG_FOR_5_SEC raises sensitivity and OVER_RECORD_TIME lowers it, both clamped by
	 * EPLevel.
	 */
	private void stopRecordingWithException(RecordingStateMachine.RECORDING_EXCEPTION exception) {
		recordingSuccess = false;
		state = RECORDING_STATE.STOP_EXCEED_LIMIT;
		if (exception == RECORDING_EXCEPTION.NO_START_TAG_FOR_5_SEC) {
			sensitiveLevel.increaseLevel();
			Log.d("REC_STATE_Machine", "Exception : NO_START_TAG_FOR_5_SEC");
		}else if (exception == RECORDING_EXCEPTION.OVER_RECORD_TIME) {
			sensitiveLevel.decreaseLevel();
			Log.d("REC_STATE_Machine", "Exception : OVER_RECORD_TIME");
		}
	}

}
