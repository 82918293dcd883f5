/*
 * Records 16-bit mono PCM at 22050 Hz on a background thread and runs each block read from the
 * microphone through the ASAS pre-processor and end-pointer. Raw samples go into a RecordBuffer,
 * and old data is dropped until the state machine reports that an utterance has begun. SetContext
 * must come before StartRecord, because it supplies the context, the microphone detector and the
 * stored pre-amplifier levels. After StartRecord, callers poll GetAutoRecState and finish with
 * StopRecord, which releases the recorder and refreshes and saves the amplifier levels. The
 * captured samples can then be copied out, given a WAV header, normalized, or played through one
 * reused static AudioTrack.
 */
package com.briterex.myet8;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioAttributes;
import android.media.AudioDeviceInfo;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.valbelia.asas.ASASUtil;
import com.valbelia.audio.RecordingStateMachine;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

public class ETRecorder {

  // wav file expected requirement
  // 16-bit sample size, mono channel, 22KHz sampling rate

  // Make an audio format definition
  protected static final int m_nNumSamplesPerSecond = 22050;


  /**
   * Together with the 22050 Hz rate, this encoding and channel mask make each sample 2 bytes, so
   * one second is 22050 samples or 44100 bytes; PlayPCMBytes and the WAV header rely on that.
   */
  protected static final int m_nAudioFormat = AudioFormat.ENCODING_PCM_16BIT;
  protected static final int m_nChannelConfig = AudioFormat.CHANNEL_IN_MONO;

  /**
   * The end-pointer is queried only once the temp buffer holds at least this many samples, which
   * is about 16 ms at 22050 Hz.
   */
  public static final int MINIMUM_ARRRAY_FOR_TAG_ANALYSIS = 352;
  public static final float RECORD_NORMALIZER_MAXSCALE = 10.0F;
  public static final short RECORD_NORMALIZER_THRESHOLD = 800;
  public static final short RECORD_VALUE_TARGETMAX = 12000;
  public static final short RECORD_VALUE_UPPER_BOUND = 32000;
  /**
   * Sizes the array that getRecordWavHeader fills; that method writes every index from 0 to 43.
   */
  public static final int WAV_HEADER_LENGTH = 44;

  public static final Boolean SHOULD_ENABLE_AUTO_GAIN_CONTROL = true;
  /**
   * Tied to the auto gain flag, so both settings always take the same value.
   */
  public static final Boolean SHOULD_ENABLE_NOISE_SUPPRESSOR = SHOULD_ENABLE_AUTO_GAIN_CONTROL;
  /**
   * StopRecord, SetMaxRecordTime and the recording thread call stateMachine without checking this
   * flag, so they depend on it being true; while it is, the bUtteranceFound branches are not
   * taken.
   */
  private static final Boolean HAS_ASAS = true;

  /**
   * The constructor overwrites this default with its argument; InitAudioRec tries this source
   * first and then falls back to DEFAULT.
   */
  protected int m_nAudioSource = MediaRecorder.AudioSource.VOICE_COMMUNICATION;


  // Make an array of 16-bit values to hold the audio sample data

  protected short[] m_sReadBuf;

  /**
   * Multiplies every sample in AmplifyShorts. It is loaded from preferences (default 1.0) and is
   * replaced by the ASAS prediction in StopRecord and UpdatePreAmplifierCoefs.
   */
  protected double mPreAmplifyFactor;
  /**
   * The background noise and signal levels are in sample units. AdjustPreAmplifier scales both by
   * the pre-amp factor before passing them to ASAS.
   */
  protected double mBackgroundNoise;
  protected double mSignalLevel;
  /**
   * Holds the amplified copy of the last read, which is fed to the end-pointer, while the raw read
   * is what gets saved.
   */
  protected short[] m_sPreAmpBuf;
  /**
   * Counts the samples read since StartRecord or since the last pre-voice recalibration, and is
   * compared against maxRecordTime times the sample rate.
   */
  protected int mInputBufferCounter;

  /**
   * Comes from getMinBufferSize, which counts bytes. It is used as the AudioRecord buffer size and
   * also as the length of the short read buffers, which are therefore twice that many bytes.
   */
  protected int m_nMinBufSize; // minimum buffer size
  protected int m_nBuffersize = 524288;

  //AudioRecord is the class to interface with the hardware
  protected AudioRecord audioRec;
  protected Thread m_hAutoRecordThread;
  /**
   * StopRecord and ReleaseAudioRec set this to end the loop, and StartRecord clears it before
   * starting a new thread. The recording thread reads it once per block.
   */
  protected Boolean m_bTerminateThread;
  /**
   * Optional; AdjustPreAmplifier shows its debug text only when this is set.
   */
  private MyETActivityInterface m_actIf;
  protected Context m_appContext;
  /**
   * SetSentenceIndex concatenates this directly with the file name, so it must end with a path
   * separator.
   */
  protected String m_strCacheDirectory;
  protected String m_strAutoRecWavFilename; // Full Path of WAV File
  /**
   * Holds raw, unamplified samples, and is trimmed to recent data until the utterance begins.
   */
  protected RecordBuffer m_rbEPTempBuffer;
  /**
   * Non-negative values are live statuses that GetAutoRecState refines while recording, and
   * negative values are end or idle states. RECORDING_VALID is reported to callers as RECORDING.
   */
  public static final int RECORD_STATUS_RECORDING = 0;
  public static final int RECORD_STATUS_SILENCE = 1;
  public static final int RECORD_STATUS_NOISY = 2;
  public static final int RECORD_STATUS_DETECT_BACKGROUND_NOISY = 3;
  public static final int RECORD_STATUS_RECORDING_VALID = 4;
  public static final int RECORD_STATUS_COMPLETE = -1;
  public static final int RECORD_STATUS_INTERRUPT = -2;
  public static final int RECORD_STATUS_IDLE = -3;
  public static final double THRESHOLD_UTTERANCE_BEGIN = 0.4;
  /**
   * This is the volume, on GetVolume's 0 to 1 scale, below which GetAutoRecState treats the input
   * as quiet. A volume of 0.1 corresponds to a peak of about 4125.
   */
  public static final double THRESHOLD_UTTERANCE_END = 0.1;
  // current recording status
  protected int m_nRecordingStatus = RECORD_STATUS_IDLE;
  /**
   * Set at the end of every StartRecord call, even a failed one; GetAutoRecState measures elapsed
   * time from it.
   */
  Date m_timeToStartRecord;
  /**
   * Set when the state machine reaches RECORDING and reset by StartRecord. While it is false,
   * SaveTempRecordedData discards old data and the thread may recalibrate the pre-amplifier.
   */
  Boolean bUtteranceBegan = false;
  /**
   * With ASAS enabled this mirrors stateMachine.isStop() after each block.
   */
  Boolean bUtteranceFound = false;
  int nUtteranceEndCount = 0;

  /**
   * Passed to ASAS as the maximum pause with a floor of 600 and 20% added above it: 1000 becomes
   * 1200, and 500 becomes 600.
   */
  public long maxPauseTime = 0;
  /**
   * In seconds. The recording thread casts it to int before multiplying by the rate, so 10.5 gives
   * 10 * 22050 = 220500 samples.
   */
  private double maxRecordTime = 10.0;
  Date m_timeToShowBackgroundNoisyIcon;
  /**
   * Latched by GetAutoRecState the first time the status is DETECT_BACKGROUND_NOISY, so that the
   * status turns COMPLETE three seconds later.
   */
  Boolean m_bIsDetectBackgroundNoisy = false;
  private boolean bRestartRecorder = true;

  // Saved for display
  RecordVolume m_recordVol;

  // detect microphone when startRecord
  MicrophoneDetect micDetect;
  /**
   * Makes the Bluetooth microphone check in SetContext run at most once per instance.
   */
  private boolean m_bDidShowAndroid11NoBTMic = false;

  // ASAS
  private ASASUtil.EPTag currentArrayTag = ASASUtil.EPTag.none;
  private RecordingStateMachine stateMachine;

  /**
   * Allocates the read and pre-amp buffers at the minimum buffer length. The AudioRecord itself is
   * created later by StartRecord through InitAudioRec.
   */
  public ETRecorder(int m_nAudioSource) {
    m_bTerminateThread = false;
    m_rbEPTempBuffer = new RecordBuffer();
    if (HAS_ASAS) {
      stateMachine = new RecordingStateMachine();
    }
    m_nMinBufSize = AudioRecord.getMinBufferSize(m_nNumSamplesPerSecond, m_nChannelConfig, m_nAudioFormat);
    Log.i("ETRecorder", "constructor m_nMinBufSize = " + m_nMinBufSize);
    m_sReadBuf = new short[m_nMinBufSize];
    m_sPreAmpBuf = new short[m_nMinBufSize];
    this.m_nAudioSource = m_nAudioSource;
    audioRec = null;
  }

  public void SetRecorderRestart(boolean bRestart) {
    bRestartRecorder = bRestart;
  }

  /**
   * Returns null until the recording thread has read its first block.
   */
  public RecordVolume GetCurrentVolume() {
    return m_recordVol;
  }

  /**
   * Tries the configured source once, then makes up to 10 attempts with DEFAULT, releasing each
   * uninitialized instance before replacing it. It returns true only when the final instance is
   * initialized. On API S and later it first routes input through Bluetooth SCO, which StopRecord
   * turns off.
   */
  private boolean InitAudioRec() {
    boolean bGoodInit = true;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      // Route recording through Bluetooth SCO
      AudioManager audMgr = (AudioManager) m_appContext.getSystemService(Context.AUDIO_SERVICE);
      audMgr.setBluetoothScoOn(true);
      audMgr.startBluetoothSco();
    }

    // Constructor failures are only logged; audioRec keeps its previous value, which is null when
    // StartRecord calls this method.
    try {
      audioRec = new AudioRecord(m_nAudioSource,
          m_nNumSamplesPerSecond, m_nChannelConfig, m_nAudioFormat, m_nMinBufSize);
    } catch (IllegalArgumentException ie) {
      Log.e("audioRec", "IllegalArgument");
    } catch (SecurityException se) {
      Log.e("audioRec", "SecurityException!");
    } catch (Exception e) {
      Log.e("audioRec", "any Exception");
    }
    // Check the initialization
    if (audioRec == null) {
      bGoodInit = false;
    } else {
      // STATE_UNINITIALIZED means the native recorder could not be opened with these parameters.
      bGoodInit = audioRec.getState() != AudioRecord.STATE_UNINITIALIZED;
    }

    // Retry at most 10 times to make it working
    for (int i = 0; i < 10; i++) {
      if (audioRec != null && audioRec.getState() != AudioRecord.STATE_UNINITIALIZED) {
        // If AudioRecord instance created OK we leave the loop
        break;
      }
      if (audioRec != null) {
        audioRec.release(); // the uninitialized one before it is replaced
      }
      try {
        audioRec = new AudioRecord(MediaRecorder.AudioSource.DEFAULT,
            m_nNumSamplesPerSecond, m_nChannelConfig, m_nAudioFormat, m_nMinBufSize);
      } catch (IllegalArgumentException ie) {
        Log.e("audioRec", "IllegalArgument");
      } catch (SecurityException se) {
        Log.e("audioRec", "SecurityException!");
      } catch (Exception e) {
        Log.e("audioRec", "any Exception");
      }

      // audioRec can still be null here only if no attempt so far has produced an instance.
      if (audioRec == null) {
        bGoodInit = false;
        continue;
      } else {
        Log.i("", "second round new AudioRecord() returned correctly");
        bGoodInit = audioRec.getState() != AudioRecord.STATE_UNINITIALIZED;
      }
    }

    // If an instance is still uninitialized after the retries, the no-microphone alert is posted
    // to the main looper because dialogs must be shown on the UI thread.
    if (audioRec != null && audioRec.getState() != AudioRecord.STATE_INITIALIZED) {
      if (audioRec.getState() == AudioRecord.STATE_UNINITIALIZED) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
          @Override
          public void run() {
            Log.e("InitAudioRec", "INITIALIZING: audioRec.getState() returns STATE_UNINITALIZED");
            ErrorAlertDialog.showAlertNoMic(m_appContext);
          }
        });
        bGoodInit = false;
      }
    }
    return bGoodInit;
  }

  /**
   * StopRecord already stops, releases and clears audioRec, and also sets the terminate flag that
   * ends the recording thread.
   */
  public void ReleaseAudioRec() {
    if (audioRec != null) {
      Log.i("ETRecorder", "ReleaseAudioRec");
      StopRecord();
    }
    if (audioRec != null) {
      m_bTerminateThread = true;
      audioRec.release();
      audioRec = null;
    }
  }

  /**
   * Must precede StartRecord, because InitAudioRec, StopRecord and the recording thread use
   * m_appContext and micDetect. The preference loading at the end also needs the context stored
   * first.
   */
  public void SetContext(Context ctx) {
    m_appContext = ctx;
    AudioManager audioManager = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
    // Below API S, if any Bluetooth SCO output is present the warning is shown. The flag is set
    // whatever the result, so the device scan runs only once.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S && (!m_bDidShowAndroid11NoBTMic)) {
      AudioDeviceInfo[] devices = audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS);
      for (int i = 0; i < devices.length; i++) {
        if (devices[i].getType() == AudioDeviceInfo.TYPE_BLUETOOTH_SCO) {
          ErrorAlertDialog.showAlertAndroid11NoBTMic(m_appContext);
          break;
        }
      }
      m_bDidShowAndroid11NoBTMic = true;
    }

    // Each call creates a new detector, and the recording thread re-checks the microphone through
    // it.
    micDetect = new MicrophoneDetect(ctx);
    if (!micDetect.checkMicrophone()) {
      ErrorAlertDialog.showBuyMicQRCode(ctx);
    }
    loadAutoRecCoefs();
  }

  public void SetActivityInterface(MyETActivityInterface ift) {
    m_actIf = ift;
  }


  /**
   * Scales each magnitude by mPreAmplifyFactor, clamps it at 32767 and restores the sign. With a
   * factor of 2.0, -20000 becomes 40000, is clamped, and is written as -32767. Nothing is written
   * when nAmpLen is smaller than nLen. The recording thread passes the same length for both, after
   * growing the buffer first.
   */
  void AmplifyShorts(short[] sSrc, int nLen, short[] sAmp, int nAmpLen) {
    if (nAmpLen >= nLen) {
      for (int i = 0; i < nLen; i++) {
        int dir = sSrc[i] > 0 ? 1 : -1;
        int v = (int) (Math.abs(sSrc[i]) * mPreAmplifyFactor);
        if (v > Short.MAX_VALUE) {
          v = Short.MAX_VALUE;
        }
        sAmp[i] = (short) (v * dir);
      }
    }
  }

  // Save in byte global array for temp storage before encoding to file
  protected int SaveTempRecordedData(short[] shortData, int readSize) {
    // The volume is taken from the block before anything is stored. Before the utterance begins,
    // old data is removed first, so only recent pre-voice audio precedes speech. Reads of zero or
    // fewer samples append nothing.
    GetVolume(shortData, readSize);
    if (!bUtteranceBegan) {
      // Pre voice buffer
      m_rbEPTempBuffer.removeOldData();
    }
    if (readSize > 0) {
      if (readSize > shortData.length) {
        readSize = shortData.length;
      }
      m_rbEPTempBuffer.append(shortData, readSize);
    }
    return 0;
  }

  /**
   * Copies only the valid samples, then converts them to little-endian bytes.
   */
  protected byte[] GetRecordedData() {
    short[] temp = new short[m_rbEPTempBuffer.getDataLength()];
    System
        .arraycopy(m_rbEPTempBuffer.buffer, 0, temp, 0, m_rbEPTempBuffer.getDataLength());
    byte[] bytes = ShortArrayToByteArray(temp);
    return bytes;
  }

  /**
   * nIndex must lie between 0 and the data length: a larger index makes len negative and the array
   * allocation throws.
   */
  protected byte[] GetByteDataFromIndexOfShort(int nIndex) {
    short[] temp;
    int tempBufferLen = m_rbEPTempBuffer.getDataLength();
    int len = tempBufferLen - nIndex;
    temp = new short[len];
    System.arraycopy(m_rbEPTempBuffer.buffer, nIndex, temp, 0, len);
    byte[] bytes = ShortArrayToByteArray(temp);

    Log.i("GetRecordedData", "tempBufferLen length = " + tempBufferLen + " length = " + bytes.length);
    return bytes;
  }

  /**
   * Replaces the buffer contents with the given samples, so that later byte or WAV exports use
   * them instead of a recording.
   */
  public void FakeRecordedData(short[] dataShort) {
    m_rbEPTempBuffer.clearBuffer();

    // Fake data for save Wav FIle
    m_rbEPTempBuffer.append(dataShort, dataShort.length);
  }

  // Unlike GetRecordedData, we return the short array
  protected short[] GetRecordedDataShort() {
    // Returns a copy, so callers may modify it without touching the recording buffer.
    short[] temp = new short[m_rbEPTempBuffer.getDataLength()];
    System
        .arraycopy(m_rbEPTempBuffer.buffer, 0, temp, 0, m_rbEPTempBuffer.getDataLength());
    return temp;
  }

  // convert short array to byte array
  protected byte[] ShortArrayToByteArray(short[] data) {
    // Little-endian order, as WAV requires: the sample 0x1234 becomes bytes 0x34 then 0x12.
    byte[] bytes = new byte[data.length * 2];
    ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().put(data);
    return bytes;
  }

  // Reverse of ShortArrayToByteArray
  private short[] ByteToShort(byte[] input) {
    // The low byte comes first, so bytes 0x34, 0x12 give 0x1234. An odd trailing byte is ignored.
    short[] output = new short[input.length / 2];
    for (int i = 0; i < output.length; i++) {
      output[i] = (short) ((input[i * 2 + 1] & 0xff) << 8 | input[i * 2] & 0xff);
    }
    return output;
  }

  // calculate signal energy
  private double calculate_energy(double[] med_im) {
    // Computes the mean absolute deviation from the mean: {1, 3} has mean 2 and gives (1 + 1) / 2
    // = 1. A null or empty array gives 0.
    double energy = 0.0;
    double mean = 0.0;
    double sum = 0;
    if (med_im != null && med_im.length > 0) {
      for (double a : med_im) {
        sum += a;
      }
      mean = sum / med_im.length;
      for (double a : med_im) {
        energy += Math.abs(a - mean);
      }
      energy /= med_im.length;
    }
    return (energy);
  }

  /**
   * Returns the largest absolute sample among at most the first 3520 entries of the whole array,
   * not just the samples read. The loop visits indices from the end down to 1.
   */
  private short GetMaxVolumeInFrame(short[] shortData) {
    short vol = 0;
    // only scan at most 220 * 16 samples
    int len = shortData.length > 220 * 16 ? 220 * 16 : shortData.length;
    for (int i = len - 1; i > 0; i--) {
      int v = Math.abs(shortData[i]);
      vol = v > vol ? (short) v : vol;
    }
    return vol;
  }

  /**
   * Maps the peak to log10(peak / 32767) + 1 and clamps negative values to 0. A full-scale peak
   * gives 1, a peak of 16384 gives about 0.70 (the noisy threshold in GetAutoRecState), and a peak
   * of 0 gives 0.
   */
  private void GetVolume(short[] shortData, int readSize) {
    double vol = 0.0;
    if (m_recordVol == null) {
      m_recordVol = new RecordVolume(0.0);
    }

    if (shortData != null && readSize <= shortData.length) {
      double v = GetMaxVolumeInFrame(shortData);

      v = v / Short.MAX_VALUE;

      vol = Math.log10(v) + 1; // 1 means full scale
      // negative means it is below a tenth of full scale
      if (vol < 0) {
        vol = 0;
      }
      // set the value to the instance
      m_recordVol.setVolume(vol);
    }
  }

  public void DumpBuffer100(short[] buffer, int iNumSample, String strPos) {
    int num = iNumSample < 100 ? iNumSample : 100;
    String strBuf = "";
    for (int i = 0; i < num; i++) {

      strBuf += buffer[i] + ", ";
    }

  }

  /**
   * Logs every valid sample on its own line, so long recordings produce very large logs.
   */
  public void DumpTempBuffer() {
    if (this.m_rbEPTempBuffer.buffer != null) {
      int bufferLength = this.m_rbEPTempBuffer.getDataLength();
      short[] temp = new short[bufferLength];
      System
          .arraycopy(this.m_rbEPTempBuffer.buffer, 0, temp, 0, this.m_rbEPTempBuffer
              .getDataLength());
      for (int i = 0; i < bufferLength; i++) {
        Log.i("DumpTempBuffer",
            "i = " + i + ", " + "byte = " + temp[i]);
      }
    }
  }

  /**
   * Resets the status to IDLE, creates or recreates the recorder as needed, and on success starts
   * recording and the polling thread. Returns whether the recorder was usable.
   */
  public Boolean StartRecord() {
    m_nRecordingStatus = RECORD_STATUS_IDLE;
    m_bIsDetectBackgroundNoisy = false;

    new Handler(Looper.getMainLooper()).post(new Runnable() {
      @Override
      public void run() {
      }
    });

    boolean initSuc = true;
    // There are three cases: no recorder means create one; an uninitialized recorder is released
    // and rebuilt; any other state that is not INITIALIZED fails without recording.
    if (audioRec == null) {
      initSuc = InitAudioRec();
    } else if (audioRec.getState() == AudioRecord.STATE_UNINITIALIZED) {
      // destroy the current audioRec
      m_bTerminateThread = true;
      audioRec.release();
      audioRec = null;
      initSuc = InitAudioRec();
    } else if (audioRec.getState() != AudioRecord.STATE_INITIALIZED) {
      initSuc = false;
    }

    // On failure no thread starts and the status stays IDLE, though the start time and counter
    // below are still reset.
    if (initSuc) {
      Date start_time;
      String timestamp;
      start_time = Calendar.getInstance().getTime();
      timestamp = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS").format(start_time);
      Log.i("StartRecord", "Start Recording at " + timestamp +
          ", in ticks = " + start_time.getTime());
      audioRec.startRecording();
      if (m_recordVol != null)
        m_recordVol.reset();

      // Start the thread for polling the recording status
      m_bTerminateThread = false;
      RecordingRunnable recordingRunnable = new RecordingRunnable();
      m_hAutoRecordThread = new Thread(recordingRunnable, "Recording Thread");
      m_hAutoRecordThread.start();

      bUtteranceBegan = false;
      bUtteranceFound = false;
      nUtteranceEndCount = 0;
    }

    // GetAutoRecState computes elapsed time from this value, so it must be set before polling
    // begins.
    m_timeToStartRecord = new Date();
    mInputBufferCounter = 0;
    return initSuc;
  }

  /**
   * Ends the thread loop, tells the state machine the utterance ended, stops and releases the
   * recorder, and on API S and later ends Bluetooth SCO. It then always refreshes and saves the
   * amplifier levels, even when no recorder existed. The recording thread also calls this after a
   * read error.
   */
  public Boolean StopRecord() {
    m_bTerminateThread = true;
    if (audioRec != null) {
      stateMachine.updateStateWithEPTag(ASASUtil.EPTag.utt_end);

      if (audioRec.getState() != AudioRecord.STATE_UNINITIALIZED) {
        Date stop_time;
        String timestamp;
        stop_time = Calendar.getInstance().getTime();
        timestamp = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS").format(stop_time);
        Log.i("StopRecord", "STOP Recording at " + timestamp +
            ", in ticks = " + stop_time.getTime());
        audioRec.stop();
      }

      // The recorder is released and the field cleared. The recording thread's next read() then
      // throws NullPointerException, or returns an error code, and either ends the loop.
      audioRec.release();
      audioRec = null;

      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        AudioManager audMgr = (AudioManager) m_appContext.getSystemService(Context.AUDIO_SERVICE);
        audMgr.stopBluetoothSco();
        audMgr.setBluetoothScoOn(false);
      }
    }
    // UpdatePreAmplifierCoefs takes the same prediction again, and reloads stored values instead
    // if ASAS reports negative levels.
    mPreAmplifyFactor = ASASUtil.PreProcPredictFactor();
    UpdatePreAmplifierCoefs();
    return true;
  }

  // The recording thread which reads the microphone PCM and runs the end-point detection
  private class RecordingRunnable implements Runnable {
    public void run() {
      Log.i("AudioRec", "Run!!");
      m_bIsDetectBackgroundNoisy = false;
      if (!micDetect.checkMicrophone()) {
        Log.i("AudioRec", "checkMicrophone failed");
        // The no-microphone alert is shown only when the RECORD_AUDIO permission is granted.
        if (ActivityCompat.checkSelfPermission(m_appContext, Manifest.permission.RECORD_AUDIO)
            == PackageManager.PERMISSION_GRANTED) {
          ErrorAlertDialog.showAlertNoMic(m_appContext);
        }
      }
      // The state machine and the end-pointer are reset, with the machine's sensitivity and
      // maximum silence, before the first read so that each recording starts fresh.
      stateMachine.initialize();
      ASASUtil.ASASInitEndPointerWrap(stateMachine.getSensitiveLevel(), stateMachine.maxSlientTime);
      ASASUtil.SetMaxiPause( maxPauseTime > 600? maxPauseTime* 6 / 5: 600);
      // Pushes the current factor and the scaled signal and noise levels to ASAS for this run.
      AdjustPreAmplifier(mPreAmplifyFactor);
      int readLength = 0;

      Log.i("ETRecorder", "StartRecord, mPreAmplifier = "+ mPreAmplifyFactor);

      m_nRecordingStatus = RECORD_STATUS_RECORDING;

      // Zeroing both buffers keeps samples from the previous recording out of the first tags and
      // volume readings.
      if (m_sReadBuf != null) {
        Arrays.fill(m_sReadBuf, (short) 0);
      }
      if (m_sPreAmpBuf != null) {
        Arrays.fill(m_sPreAmpBuf, (short) 0);
      }

      Boolean bRecordingDone = false;
      if (HAS_ASAS) {
        bRecordingDone = stateMachine.isStop();
      } else {
        bRecordingDone = bUtteranceFound;
      }

      while (!m_bTerminateThread && !bRecordingDone) {
        try {
          // Blocks until the buffer fills or an error occurs, and returns a negative code on
          // error. If StopRecord clears audioRec meanwhile, the null dereference is caught below.
          readLength = audioRec.read(m_sReadBuf, 0, m_sReadBuf.length);
        } catch (NullPointerException e) {
          m_bTerminateThread = true;
          // Feeds utt_end to the state machine unless the last tag already was one.
          if (currentArrayTag.value != ASASUtil.EPTag.utt_end.value) {
            stateMachine.updateStateWithEPTag(ASASUtil.EPTag.utt_end);
          }
          break;
        }
        int inputTotalCount = mInputBufferCounter + readLength;

        // The pre-processor sees the raw samples, and its statistics later drive
        // PreProcPredictFactor.
        ASASUtil.PreProcAnalyzeFrames(m_sReadBuf, readLength);

        // Before speech begins, every maxRecordTime worth of samples (220500 at 10 s) triggers a
        // recalibration and restarts the count. After speech begins, the count keeps growing.
        if (inputTotalCount > ((int) maxRecordTime * m_nNumSamplesPerSecond) &&
            !bUtteranceBegan) {
          UpdatePreAmplifierCoefs();
          mInputBufferCounter = 0;
        } else {
          mInputBufferCounter = inputTotalCount;
        }

        // Make it at least the minimum buffer size, although due to Android
        // machine's behaviour, it works generally okay even the read length is smaller
        if (readLength > m_sPreAmpBuf.length) {
          m_sPreAmpBuf = null;
          if (readLength <= m_nMinBufSize) {
            m_sPreAmpBuf = new short[m_nMinBufSize];
          } else {
            m_sPreAmpBuf = new short[readLength];
          }
          Arrays.fill(m_sPreAmpBuf, (short) 0);
        }

        // The amplified copy is used only for end-point tagging; the saved data stays raw.
        AmplifyShorts(m_sReadBuf, readLength, m_sPreAmpBuf, readLength);

        // Any error code, such as a dead object when another app takes the microphone, ends the
        // recording
        if (readLength < 0) {
          // StopRecord sets the terminate flag, so the loop ends after finishing this pass; a
          // negative readLength makes SaveTempRecordedData append nothing.
          StopRecord();
          if (readLength == AudioRecord.ERROR_BAD_VALUE) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
              @Override
              public void run() {
                Log.e("RecordingRunnable", " readLength == AudioTrack.ERROR_BAD_VALUE");
                ErrorAlertDialog.showAlertNoMic(m_appContext);
              }
            });
          }

        }

        // Check the recording status and volume from here
        SaveTempRecordedData(m_sReadBuf, readLength);

        // Tagging waits until at least 352 samples are buffered.
        if (m_rbEPTempBuffer.getDataLength() >= MINIMUM_ARRRAY_FOR_TAG_ANALYSIS) {
          if (HAS_ASAS) {
            currentArrayTag = ASASUtil.ASASGetEPTagWarp(m_sPreAmpBuf, readLength);

            // In non-release builds, begin and end tags raise toasts, which are posted to the main
            // looper because Toast needs the UI thread.
            if (!BuildSetting.isRelease) {
              if (currentArrayTag.value == ASASUtil.EPTag.utt_begin.value) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                  @Override
                  public void run() {
                    Toast.makeText(m_appContext, "utt_begin", Toast.LENGTH_SHORT).show();
                  }
                });
              } else if (currentArrayTag.value == ASASUtil.EPTag.utt_end.value) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                  @Override
                  public void run() {
                    Toast.makeText(m_appContext, "utt_end", Toast.LENGTH_SHORT).show();
                  }
                });
              }
            }
            // The RECORDING state marks the utterance as begun, and nothing in the loop clears
            // that. STOP_EXCEED_LIMIT marks the recording complete.
            stateMachine.updateStateWithEPTag(currentArrayTag);

            RecordingStateMachine.RECORDING_STATE recordingState = stateMachine.getState();


            if (recordingState == RecordingStateMachine.RECORDING_STATE.RECORDING) {
              bUtteranceBegan = true;
            } else if (recordingState == RecordingStateMachine.RECORDING_STATE.STOP_EXCEED_LIMIT) {
              Log.i("recordingState", "STOP_EXCEED_LIMIT");
              m_nRecordingStatus = RECORD_STATUS_COMPLETE;
            }
          }
        }
        // Re-evaluated after every block, because the loop condition depends on it.
        if (HAS_ASAS) {
          bRecordingDone = stateMachine.isStop();
        } else {
          bRecordingDone = bUtteranceFound;
        }
        if (HAS_ASAS) {
          bUtteranceFound = bRecordingDone;
        }

      }
      // Mark the recording complete unless background noise was detected
      if (m_nRecordingStatus != RECORD_STATUS_DETECT_BACKGROUND_NOISY) {
        m_nRecordingStatus = RECORD_STATUS_COMPLETE;
      }
    }

    /**
     * Unlisted codes keep their number in the text: -99 gives "Unknown (-99)".
     */
    private String getBufferReadFailureReason(int errorCode) {
      switch (errorCode) {
        case AudioRecord.ERROR_INVALID_OPERATION:
          return "ERROR_INVALID_OPERATION";
        case AudioRecord.ERROR_BAD_VALUE:
          return "ERROR_BAD_VALUE";
        case AudioRecord.ERROR_DEAD_OBJECT:
          return "ERROR_DEAD_OBJECT";
        case AudioRecord.ERROR:
          return "ERROR";
        default:
          return "Unknown (" + errorCode + ")";
      }
    }
  }

  /**
   * Polled by callers while recording. It refines the live status from the last volume reading and
   * the elapsed time, then maps RECORDING_VALID to RECORDING. A status of RECORDING_VALID leaves
   * the refining block and stays until the thread marks the recording complete.
   */
  public int GetAutoRecState() {
    int ret = RECORD_STATUS_IDLE;
    double duration = 0.0;
    double dblVol = 0;
    boolean isBackgroundNoisy = false;
    if (m_recordVol != null) {
      isBackgroundNoisy = m_recordVol.isTooNoisy;
      dblVol = m_recordVol.getRecordedVolume();
    }
    if (m_nRecordingStatus == RECORD_STATUS_RECORDING ||
        m_nRecordingStatus == RECORD_STATUS_NOISY ||
        m_nRecordingStatus == RECORD_STATUS_SILENCE) {
      long time = (new Date()).getTime() - m_timeToStartRecord.getTime();
      // The elapsed time is taken modulo 4 seconds, so silence is reported only in the last second
      // of each four-second cycle: 7.5 s gives 3.5 and qualifies, while 8.2 s gives 0.2 and does
      // not.
      duration = ((double) time) / 1000.0 % 4;

      // A loud volume, above 0.7, turns RECORDING into NOISY but leaves SILENCE unchanged. A
      // volume between 0.1 and 0.7 counts as valid speech.
      if (dblVol > 0.7) {
        if (m_nRecordingStatus != RECORD_STATUS_SILENCE) {
          m_nRecordingStatus = RECORD_STATUS_NOISY;
        }
      } else if (dblVol < THRESHOLD_UTTERANCE_END) {
        // silence is reported only after 3 seconds, and never straight from the noisy status
        if (m_nRecordingStatus != RECORD_STATUS_NOISY && (duration >= 3)) {
          m_nRecordingStatus = RECORD_STATUS_SILENCE;
        } else {
          m_nRecordingStatus = RECORD_STATUS_RECORDING;
        }
      } else {
        m_nRecordingStatus = RECORD_STATUS_RECORDING_VALID;
      }
    }
    // The first time the status is DETECT_BACKGROUND_NOISY, the time is noted, and more than three
    // seconds later the status becomes COMPLETE.
    if (!m_bIsDetectBackgroundNoisy && m_nRecordingStatus == RECORD_STATUS_DETECT_BACKGROUND_NOISY) {
      m_bIsDetectBackgroundNoisy = true;
      m_timeToShowBackgroundNoisyIcon = new Date();
    }
    if (m_bIsDetectBackgroundNoisy && ((double) new Date().getTime() - (double) m_timeToShowBackgroundNoisyIcon
        .getTime()) / 1000.0 > 3.0) {
      m_nRecordingStatus = RECORD_STATUS_COMPLETE;
    }

    if (m_nRecordingStatus == RECORD_STATUS_RECORDING_VALID) {
      ret = RECORD_STATUS_RECORDING;
    } else {
      ret = m_nRecordingStatus;
    }
    return ret;
  }

  /**
   * Loads the whole WAV file, header included, into the static track. playDataLen is not updated
   * here, so getAudioPlayerState uses the length from the last PlayPCM call.
   */
  public void PlaybackRecordedFile() {
    if (m_strAutoRecWavFilename == null || m_strCacheDirectory == null) {
      return;
    }

    // SetSentenceIndex already put the cache directory in front of the name
    String strWavFilename = m_strAutoRecWavFilename;

    FileInputStream fileInputStream = null;
    byte[] musicData = null;
    try {
      fileInputStream = new FileInputStream(strWavFilename);
      int len = fileInputStream.available();
      musicData = new byte[len];
      fileInputStream.read(musicData);
      fileInputStream.close();
      checkInitAudioTrack();
      // A static track takes play() only once it holds data
      pcmTrack.write(musicData, 0, musicData.length);
      pcmTrack.play();
    } catch (FileNotFoundException e) {
      Log.e("PlaybackRecordedFile", "FileNotFound");
    } catch (IOException ioException) {
      Log.e("PlaybackRecordedFile", "IOException");
    }
  }


  /**
   * One static-mode track is created lazily and reused. Its 2000000-byte buffer holds at most
   * 1,000,000 samples, about 45 s at 22050 Hz.
   */
  AudioTrack pcmTrack;
  /**
   * In samples, compared against the play head position in getAudioPlayerState.
   */
  int playDataLen;

  /**
   * Returns the clip length in milliseconds, or -1 for null: 44100 bytes are 22050 samples, which
   * gives 1000 ms.
   */
  public int PlayPCMBytes(byte[] inputData) {
    int nPlayMs = -1;
    if (inputData != null) {
      checkInitAudioTrack();
      playDataLen = inputData.length / 2; // in samples, as the play head counts
      pcmTrack.write(inputData, 0, inputData.length);
      pcmTrack.play();
      nPlayMs = (inputData.length * 1000) / 2 / m_nNumSamplesPerSecond;
    }

    return nPlayMs;
  }

  /**
   * Appends 10000 zero samples, about 0.45 s, after the clip. playDataLen excludes the padding, so
   * getAudioPlayerState reports stopped once the real data has played. The padded length counts
   * against the static buffer.
   */
  public int PlayPCMShortArray(short[] inputData) {
    int nPlayMs = -1;
    if (inputData != null) {
      checkInitAudioTrack();
      /// We need to add some zero at the end for the player to work
      int nPaddingZeroCount = 10000;
      short[] paddedShort = new short[inputData.length + nPaddingZeroCount];
      // We create a padded short array, this might adding a little load
      for (int i = 0; i < inputData.length; i++) {
        paddedShort[i] = inputData[i];
      }

      // The start from the end of normal play data.
      for (int i = inputData.length; i < inputData.length + nPaddingZeroCount; i++) {
        paddedShort[i] = 0;
      }

      playDataLen = inputData.length;
      pcmTrack.write(paddedShort, 0,  paddedShort.length);
      pcmTrack.play();

      // The length counts samples, so 22050 samples gives 1000 ms.
      nPlayMs = (inputData.length * 1000) / m_nNumSamplesPerSecond;
    }

    return nPlayMs;
  }

  /**
   * Stopping and then reloading the static data rewinds the track, so the next play starts from
   * the beginning. A track with no static data is left alone, and IllegalStateException is
   * ignored.
   */
  public void StopPlay() {
    if (pcmTrack != null) {
      try {
        if (pcmTrack.getState() != AudioTrack.STATE_NO_STATIC_DATA) {
          pcmTrack.stop();
          pcmTrack.reloadStaticData();
        }
      } catch (IllegalStateException e) {
        Log.e("StopPlay", "We got IllegalStateException. Do no thing");
      }
    }
  }

  public void PausePlay() {
    // Only a playing track with static data is paused.
    if (pcmTrack != null && pcmTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
      if (pcmTrack.getState() != AudioTrack.STATE_NO_STATIC_DATA) {
        pcmTrack.pause();
      }
    }
  }

  /**
   * Only a paused track resumes; a stopped track is not restarted here.
   */
  public void ResumePlay() {
    if (pcmTrack != null && pcmTrack.getPlayState() == AudioTrack.PLAYSTATE_PAUSED) {
      pcmTrack.play();
    }
  }

  /**
   * Toggles between paused and playing; a stopped track is left as it is.
   */
  public void PlayOrPause(){
    Log.i("PlayOrPause", "clicked");
    if (pcmTrack != null) {
      Log.i("PlayOrPause", "1111111");
      if (pcmTrack.getPlayState() == AudioTrack.PLAYSTATE_PAUSED) {
        pcmTrack.play();
      } else if (pcmTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING){
        Log.i("PlayOrPause", "3333333");
        pcmTrack.pause();
      }
    }
  }

  /**
   * An existing track is stopped and rewound before new data is written. A new track is built only
   * once, with media attributes and the recorder's rate, mono, 16-bit.
   */
  private void checkInitAudioTrack() {
    if (pcmTrack != null) {
      StopPlay();
    }

    if (pcmTrack == null) {
      AudioAttributes att =
          new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA)
              .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build();
      AudioFormat format =
          new AudioFormat.Builder().setEncoding(AudioFormat.ENCODING_PCM_16BIT)
              .setSampleRate(m_nNumSamplesPerSecond)
              .setChannelMask(AudioFormat.CHANNEL_OUT_MONO).build();
      pcmTrack = new AudioTrack(att, format, 2000000, AudioTrack.MODE_STATIC,
          AudioManager.AUDIO_SESSION_ID_GENERATE);
    }

  }

  // Only used to print part of message for debugging purposes
  public void DebugDump120Bytes(byte[] audio) {
    String strmsg = "\n";
    int nWidth = 16;
    int nRow = 8;
    // Prints at most 8 rows of 16 bytes, so at most 128 bytes.
    int nByte = audio.length > 128 ? 128 : audio.length;
    for (int i = 0; i < nRow; i++) {
      for (int j = 0; j < nWidth; j++) {
        int n = i * nWidth + j;
        if (n >= nByte) {
          break;
        }
        strmsg += audio[n] + " ";
      }
      strmsg += "\n";
    }
    Log.i("DebugDump120Bytes", strmsg);
  }

  /**
   * Returns the backing array itself, not a copy. Callers should read only GetNumOfSamples()
   * entries, as the copy methods above do.
   */
  public short[] GetRecordedSamples() {
    return m_rbEPTempBuffer.buffer;
  }

  public int GetNumOfSamples() {
    return m_rbEPTempBuffer.getDataLength();
  }


  /**
   * Index 3 gives the cache directory followed by "MyETAutoRecord3.wav". Always returns true.
   */
  public Boolean SetSentenceIndex(int index) {
    boolean ret = true;
    String strWavFilename = "MyETAutoRecord";
    strWavFilename += index + ".wav";
    m_strAutoRecWavFilename = m_strCacheDirectory + strWavFilename;
    return ret;
  }

  // Builds the 44-byte RIFF/WAVE header
  byte[] getRecordWavHeader(long totalAudioLen) {
    long totalDataLen = totalAudioLen + 36;
    long sampleRate = com.valbelia.MyETSetting.FileSampleRate;
    // Fixed at 22050 * 1 * 16 / 8; it does not follow the settings' sample rate.
    long byteRate = 44100;

    byte[] header = new byte[WAV_HEADER_LENGTH];

    header[0] = 'R'; // RIFF
    header[1] = 'I';
    header[2] = 'F';
    header[3] = 'F';
    header[4] = (byte) (totalDataLen & 0xff);// 数据大小
    header[5] = (byte) ((totalDataLen >> 8) & 0xff);
    header[6] = (byte) ((totalDataLen >> 16) & 0xff);
    header[7] = (byte) ((totalDataLen >> 24) & 0xff);
    header[8] = 'W';// WAVE
    header[9] = 'A';
    header[10] = 'V';
    header[11] = 'E';
    // 'fmt ' 块
    header[12] = 'f';// 'fmt ' 块
    header[13] = 'm';
    header[14] = 't';
    header[15] = ' ';
    header[16] = 0x10;// 4 bytes:
    // 格式块长度
    header[17] = 0;
    header[18] = 0;
    header[19] = 0;
    header[20] = 0x01;// 格式类型（1-PCM)
    header[21] = 0;
    header[22] = (byte) com.valbelia.MyETSetting.Channel;// 通道数
    header[23] = 0;

    header[24] = (byte) (sampleRate & 0xff);// 采样率，每个通道的播放速度
    header[25] = (byte) ((sampleRate >> 8) & 0xff);
    header[26] = (byte) ((sampleRate >> 16) & 0xff);
    header[27] = (byte) ((sampleRate >> 24) & 0xff);

    header[28] = (byte) (byteRate & 0xff);// 音频数据传送速率,采样率*通道数*采样深度/8
    header[29] = (byte) ((byteRate >> 8) & 0xff);
    header[30] = (byte) ((byteRate >> 16) & 0xff);
    header[31] = (byte) ((byteRate >> 24) & 0xff);
    header[32] = 2;// 确定系统一次要处理多少个这样字节的数据，确定缓冲区，通道数*采样位数
    header[33] = 0;
    header[34] = (byte) MyETSetting.WavBitPerSample;// 每个样本的数据位数
    header[35] = 0;

    // Start to add the data header
    header[36] = 'd';
    header[37] = 'a';
    header[38] = 't';
    header[39] = 'a';
    // The data chunk size is the raw byte count, written little-endian like every other multi-byte
    // field.
    header[40] = (byte) (totalAudioLen & 0xff);
    header[41] = (byte) ((totalAudioLen >> 8) & 0xff);
    header[42] = (byte) ((totalAudioLen >> 16) & 0xff);
    header[43] = (byte) ((totalAudioLen >> 24) & 0xff);
    return header;
  }

  /**
   * Reports stopped once the play head reaches playDataLen, even while padding is still playing,
   * and also when the track is missing or uninitialized. Every other play state, paused included,
   * is reported as PLAYING.
   */
  public int getAudioPlayerState() {
    if (pcmTrack != null) {
      if (pcmTrack.getState() == AudioTrack.STATE_INITIALIZED) {
        int playHead = 0;
        int playstate;
        try {
          playHead = pcmTrack.getPlaybackHeadPosition();
          if (playHead >= playDataLen) {
            Log.i("getAudioPlayerState", "playHead >= playDataLen, playHead  " + playHead + ", playDataLen = " + playDataLen);
            return AudioTrack.PLAYSTATE_STOPPED;
          }
          playstate = pcmTrack.getPlayState();
        } catch (IllegalStateException ie) {
          Log.e("ETRecorder", "getAudioPlayerState caused IllegalStateException.");
          return AudioTrack.PLAYSTATE_STOPPED;
        }
        if (playstate == AudioTrack.PLAYSTATE_STOPPED) {
          return AudioTrack.PLAYSTATE_STOPPED;
        } else {
          return AudioTrack.PLAYSTATE_PLAYING;
        }
      }
    }
    return AudioTrack.PLAYSTATE_STOPPED;
  }
  /**
   * Returns 0 when there is no recorder, which matches neither RECORDSTATE_STOPPED nor
   * RECORDSTATE_RECORDING.
   */
  public int getAudioRecordState() {
    if (audioRec != null) {
      return audioRec.getRecordingState();
    } else {
      return 0;
    }
  }

  /**
   * Splits the data into 220-sample sectors, which are 10 ms each, and takes each sector's peak.
   * It then scales all samples so the third-largest peak reaches 32767 / 1.25, about 26214, and
   * clips the results. A third peak of 6553 gives a scale of about 4.0, so a sample of 10000 clips
   * to 32767. Trailing samples beyond the last full sector are scaled but not measured.
   */
  public void NormalizeAudioVolume(short[] data, int dataSize) {
    int sectorSize = 220;
    int numOfSectors = dataSize / sectorSize;
    int[] summitListBySector = new int[numOfSectors];

    for (int sectorStart = 0; sectorStart < numOfSectors; sectorStart++) {
      int curSummit = Short.MIN_VALUE;
      int startDataIndex = sectorStart * sectorSize;
      for (int j = 0; j < sectorSize; j++) {
        int currData = data[startDataIndex + j];
        curSummit = Math.max(curSummit, Math.abs(currData));
      }
      summitListBySector[sectorStart] = curSummit;
    }

    int thirdBiggestAvgSummit = GetThirdBiggestAbsoluteValue(summitListBySector, numOfSectors);
    // Fewer than three sectors, or a silent third one, give no peak to scale by: the clip stays
    // as it is.
    if (thirdBiggestAvgSummit <= 0) {
      return;
    }
    float scale = (Short.MAX_VALUE / 1.25f) / (float) thirdBiggestAvgSummit;

    for (int i = 0; i < dataSize; i++) {
      int beforeTrim = (int)(data[i] * scale);
      data[i] = (short)(Math.max(Math.min(beforeTrim, Short.MAX_VALUE), Short.MIN_VALUE));
    }
  }

  /**
   * Duplicates count separately, so {5, 5, 5} gives 5. With fewer than three entries, the result
   * stays at Short.MIN_VALUE, which NormalizeAudioVolume treats as having no peak.
   */
  int GetThirdBiggestAbsoluteValue(int[] list, int listLength) {
    short biggest = Short.MIN_VALUE;
    short secondBiggest = Short.MIN_VALUE;
    short thirdBiggest = Short.MIN_VALUE;

    for (int i = 0; i < listLength; ++i) {
      short v = (short) Math.abs(list[i]);

      if (v > biggest) {
        thirdBiggest = secondBiggest;
        secondBiggest = biggest;
        biggest = v;
      } else if (v > secondBiggest) {
        thirdBiggest = secondBiggest;
        secondBiggest = v;
      } else if (v > thirdBiggest) {
        thirdBiggest = v;
      }
    }

    return thirdBiggest;
  }

  public void ClearBuffer()
  {
    m_rbEPTempBuffer.clearBuffer();
  }

  /**
   * Needs m_appContext. A stored value of zero or below is replaced by a default: 1.0 for the
   * factor, 200 for noise and 1000 for signal.
   */
  protected void loadAutoRecCoefs() {
    mPreAmplifyFactor = MyETSharedPreferences.GetFloatPreference("PreAmpFactor", m_appContext);
    if (mPreAmplifyFactor <= 0.0) {
      // fall back to default value
      mPreAmplifyFactor = 1.0;
    }
    mBackgroundNoise = MyETSharedPreferences.GetFloatPreference("AutoRecBgNoiseLevel", m_appContext);
    if (mBackgroundNoise <= 0.0) {
      mBackgroundNoise = 200.0;
    }
    mSignalLevel = MyETSharedPreferences.GetFloatPreference("AutoRecSignalLevel", m_appContext);
    if (mSignalLevel <= 0.0) {
      mSignalLevel = 1000;
    }
  }

  /**
   * The values are stored as floats, so the doubles lose precision on each round trip through
   * preferences.
   */
  protected void saveAutoRecCoefs() {
    MyETSharedPreferences.SetPreference("PreAmpFactor", (float) mPreAmplifyFactor, m_appContext);
    MyETSharedPreferences.SetPreference("AutoRecBgNoiseLevel", (float) mBackgroundNoise, m_appContext);
    MyETSharedPreferences.SetPreference("AutoRecSignalLevel", (float) mSignalLevel, m_appContext);
  }

  protected void AdjustPreAmplifier(double dblPreAmplifyFactor) {
    // Scales both levels by the factor: a factor of 2 with signal 1000 and noise 200 sends 2000
    // and 400 to ASAS.
    double sigalLevel = mSignalLevel * dblPreAmplifyFactor;
    double bgNoise = mBackgroundNoise * dblPreAmplifyFactor;
    ASASUtil.PreProcSetAmpFactor(dblPreAmplifyFactor);
    ASASUtil.SetSignalAndNoise(sigalLevel, bgNoise);
    String strValue = String.format("AF:%2.2f BG:%.1f S:%.1f", mPreAmplifyFactor, bgNoise, sigalLevel);
    if (m_actIf != null) {
      m_actIf.ShowDebugData(strValue);
    }
  }

  /**
   * Takes the predicted factor and measured levels from ASAS, or reloads the stored ones if either
   * level is negative. It then applies them, saves them, and ages the pre-processor statistics so
   * later predictions weigh newer audio.
   */
  protected void UpdatePreAmplifierCoefs() {
    double dblUpdatedPreAmplifyFactor = ASASUtil.PreProcPredictFactor();
    short signalLevel = ASASUtil.PreProcGetSignalLevel();
    short bgNoise = ASASUtil.PreProcGetBackgroundNoise();
    if (signalLevel < 0 || bgNoise < 0) {
      loadAutoRecCoefs();
    } else {
      mPreAmplifyFactor = dblUpdatedPreAmplifyFactor;
      mSignalLevel = signalLevel;
      mBackgroundNoise = bgNoise;
    }
    AdjustPreAmplifier(mPreAmplifyFactor);
    saveAutoRecCoefs();
    ASASUtil.PreProcAgeStatistics();
  }

  public boolean GetEndPointBeginFlag() {
    return bUtteranceBegan;
  }

  /**
   * Updates both limits. The state machine enforces its own, and this class uses the value for the
   * pre-voice recalibration interval.
   */
  public void SetMaxRecordTime(double s) {
    this.maxRecordTime = s;
    stateMachine.maxRecordTime = s;
  }

  public Boolean IsUttBeginForcedOn() {
    return ASASUtil.IsUttBeginOnStart();
  }
}
