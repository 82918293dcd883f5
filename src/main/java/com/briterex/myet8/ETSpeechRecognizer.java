/*
 * Runs one speech-recognition session at a time on Android's SpeechRecognizer, optionally fed from
 * a pipe. For Japanese it also fetches phoneme-annotated text from a web service after stopping.
 * doSpeechRecognition works on the main looper: it creates the recognizer and listener on first
 * use, starts listening and arms a 30 s timer. The listener's final results, its errors and that
 * timer all call stopRecognition, which runs the synchronized stop on a background thread. State
 * moves READY, RECOGNIZING, GET_PHONEME, FINISHED, and the check for RECOGNIZING lets only the
 * first stop of a session do any work. Callers poll getState, getVolume, getResult and
 * getPhonemeText, whose fields the listener callbacks write.
 */
package com.briterex.myet8;

import android.content.Context;
import android.content.Intent;
import android.media.AudioFormat;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.util.Log;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class ETSpeechRecognizer {

    /**
     * Language codes handed to WebServiceRequest; only the JP value, paired with ASAS_LANG_JP,
     * leads to a phoneme request.
     */
    public static final int COMBINE_LANG_EN = 0;
    public static final int COMBINE_LANG_ZH = 1;
    public static final int COMBINE_LANG_JP = 2;


    /**
     * Language codes reported by getASASLanguageType; numbering starts at 1, unlike the COMBINE
     * codes.
     */
    public static final int ASAS_LANG_EN = 1;
    public static final int ASAS_LANG_ZH = 2;
    public static final int ASAS_LANG_JP = 3;


    SpeechRecognizer speechRecognizer = null;
    private int m_nState = STATE_IDLE;
    public final static int STATE_IDLE = 0;
    public final static int STATE_READY = 1;
    public final static int STATE_RECOGNIZING = 2;
    public final static int STATE_GET_PHONEME = 3;
    public final static int STATE_FINISHED = 4;
    /**
     * Index 0 is the read end, given to the recognizer as its audio source on API 33 and later.
     * Index 1 is the write end, returned by getPipeWritePart, where the writer must supply mono
     * 16-bit PCM at 24000 Hz.
     */
    private ParcelFileDescriptor[] m_audioPipe;

    int m_nASASLangType = ASAS_LANG_EN;
    int m_nCombineLangType = COMBINE_LANG_EN;

    /**
     * Running sum of RMS values since the last getVolume call; m_nVolumeCnt counts them.
     */
    private float m_fVolume;
    private int m_nVolumeCnt;
    private String m_strRecognizedText;
    /**
     * Matches m_strRecognizedText, except after a Japanese stop, which replaces it with the
     * service's response.
     */
    private String m_strTextWithPhoneme;
    private URL m_urlPhonemeService;
    private TimerTask stopTask;

    /**
     * Builds a free-form recognition intent carrying the silence and minimum-length timings,
     * partial results and the locale's language tag.
     */
    private final Intent createSpeechRecognizerIntent(Locale locale) {
        Intent lRecognizerIntent = new Intent(
                RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        lRecognizerIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);

        // ms that recognizer will detect the end of speech.
        final String speechInputCompleteSilenceLengthMillis = "android.speech.extras.SPEECH_INPUT_COMPLETE_SILENCE_LENGTH_MILLIS";
        final int completeSilenceLength = 3000; // ms
        lRecognizerIntent.putExtra(speechInputCompleteSilenceLengthMillis,
                completeSilenceLength);

        // minimum length of an utterance.
        final String speechInputMinimumLengthMillis = "android.speech.extras.SPEECH_INPUT_MINIMUM_LENGTH_MILLIS";
        final int minimumLength = 6000;
        lRecognizerIntent.putExtra(speechInputMinimumLengthMillis,
                minimumLength); // ms

        // amount of time that recognizer will wait to see if more speech
        // comes after an unintentional pause.
        final String speechInputPossiblyCompleteSilenceLengthMillis = "android.speech.extras.SPEECH_INPUT_POSSIBLY_COMPLETE_SILENCE_LENGTH_MILLIS";
        final int possiblyCompleteSilenceLength = 2000; // ms
        lRecognizerIntent.putExtra(speechInputPossiblyCompleteSilenceLengthMillis,
                possiblyCompleteSilenceLength);
        lRecognizerIntent.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true);


        // The language goes as a language tag, such as "en" or "ja-JP".
        lRecognizerIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, locale.toLanguageTag());

        // Both the API level and a created pipe are required. Otherwise these extras are left out
        // and the recognizer uses its default audio input.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && this.m_audioPipe != null) {
            lRecognizerIntent.putExtra(RecognizerIntent.EXTRA_AUDIO_SOURCE, this.m_audioPipe[0]);
            lRecognizerIntent.putExtra(RecognizerIntent.EXTRA_AUDIO_SOURCE_CHANNEL_COUNT, 1);
            lRecognizerIntent.putExtra(RecognizerIntent.EXTRA_AUDIO_SOURCE_ENCODING, AudioFormat.ENCODING_PCM_16BIT);
            lRecognizerIntent.putExtra(RecognizerIntent.EXTRA_AUDIO_SOURCE_SAMPLING_RATE, 24000);
        }

        return lRecognizerIntent;
    }

    /**
     * Must run on the main thread, and doSpeechRecognition calls it only from its main-looper
     * runnable. If pipe creation fails, m_audioPipe stays null, so later intents fall back to
     * default input and getPipeWritePart returns null.
     */
    private void initSpeechRecognizer(Context pContext) {
        m_fVolume = 0.0f;
        m_nVolumeCnt = 0;
        m_audioPipe = null;


        try {
            m_audioPipe = ParcelFileDescriptor.createPipe();
        } catch (IOException e) {
            Log.e("initSpeechRecogn", "IOException occurs when create pipe");
            m_audioPipe = null;
        }

        speechRecognizer = SpeechRecognizer.createSpeechRecognizer(pContext);

        RecognitionListener listener = new RecognitionListener() {
            @Override
            public void onReadyForSpeech(Bundle bundle) {
                Log.i("SpeechRecognizer", "onReadyForSpeech");
            }

            @Override
            public void onBeginningOfSpeech() {
            }

            @Override
            public void onRmsChanged(float v) {
                // Accumulated, not stored, so getVolume can average every sample since it was last
                // read.
                m_fVolume += v;
                m_nVolumeCnt++;
            }

            @Override
            public void onBufferReceived(byte[] bytes) {
                Log.i("SpeechRecognizer", "onBufferReceived");
            }

            @Override
            public void onEndOfSpeech() {
                Log.i("SpeechRecognizer", "onEndOfSpeech");
            }

            @Override
            public void onError(int error) {
                Log.i("SpeechRecognizer", "onError: " + error + "state = " + m_nState);
                // Errors arriving once a stop is already under way are only logged, which avoids a
                // second stop request.
                if (m_nState == STATE_RECOGNIZING) {
                    Log.i("SpeechRecognizer", "onError: stopRecognition");
                    stopRecognition();
                }
            }

            @Override
            public void onResults(Bundle bundle) {
                ArrayList<String> results = bundle.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
                // Takes the top-ranked hypothesis at index 0; an empty or missing list keeps the
                // last partial text.
                if (results != null && results.size() > 0) {
                    String str = results.get(0);
                    m_strRecognizedText = str;
                    // once a Japanese session has left STATE_RECOGNIZING, the phoneme request owns this
                    if (m_nState == STATE_RECOGNIZING || m_nASASLangType != ASAS_LANG_JP)
                        m_strTextWithPhoneme = str;
                }
                // stopping fetches the phonemes of the text stored above
                stopRecognition();
            }

            @Override
            public void onPartialResults(Bundle partialResults) {
                // Partials overwrite both texts, so getPhonemeText shows live text while the
                // session runs.
                ArrayList<String> results = partialResults.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
                if (results != null && results.size() > 0) {
                    String str = results.get(0);
                    m_strRecognizedText = str;
                    m_strTextWithPhoneme = str;
                }
            }

            @Override
            public void onEvent(int errorCode, Bundle eventParams) {
            }
        };
        speechRecognizer.setRecognitionListener(listener);

        m_nState = STATE_READY;

    }


    private String escapeString(String original) {
        // Replaces each single quote with two backslashes and a quote, so "it's" becomes it\\'s.
        return original.replace("\'", "\\\\'");
    }


    /**
     * Accepts EN, JP, ZH_TW and ZH_CN; any other code leaves the English defaults. All the work is
     * posted to the main looper because the recognizer is created and driven there.
     */
    public void doSpeechRecognition(Context pContext, String lang) {
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                Locale locale = Locale.ENGLISH;
                m_nASASLangType = ASAS_LANG_EN;
                m_nCombineLangType = COMBINE_LANG_EN;
                if (lang.equals("EN")) {
                } else if (lang.equals("JP")) {
                    locale = Locale.JAPAN;
                    m_nASASLangType = ASAS_LANG_JP;
                    m_nCombineLangType = COMBINE_LANG_JP;
                } else if (lang.equals("ZH_TW")) {
                    locale = Locale.TRADITIONAL_CHINESE;
                    m_nASASLangType = ASAS_LANG_ZH;
                    m_nCombineLangType = COMBINE_LANG_ZH;
                } else if (lang.equals("ZH_CN")) {
                    locale = Locale.SIMPLIFIED_CHINESE;
                    m_nASASLangType = ASAS_LANG_ZH;
                    m_nCombineLangType = COMBINE_LANG_ZH;
                }


                // The recognizer, listener and pipe are created only once and reused by later
                // sessions.
                if (speechRecognizer == null) {
                    initSpeechRecognizer(pContext);
                }
                // Cleared so getResult() and getPhonemeText() return "" until the first partial
                // result arrives.
                m_strRecognizedText = "";
                m_strTextWithPhoneme = "";

                // If startListening throws, the alert is shown, but the state and timer below are
                // still set, so the timer's stop runs 30 s later.
                try {
                    Intent speechIntent = createSpeechRecognizerIntent(locale);
                    speechRecognizer.startListening(speechIntent);
                } catch (Exception err) {
                    ErrorAlertDialog.showAlertWithWebviewBack(pContext, "Your device dos not support speech recognition. Please try other lessons.");
                }

                m_nState = STATE_RECOGNIZING;
                if (stopTask != null) stopTask.cancel();
                stopTask = new TimerTask() {
                    @Override
                    public void run() {
                        stopRecognition();
                    }
                };
                // Hard cap of 30 s per session. Each call creates its own Timer and cancels the
                // previous session's task, so that task cannot stop this session.
                new Timer().schedule(stopTask, 30000);
            }
        });

    }

    /**
     * Synchronized together with the state check, so when results, an error and the timer all
     * arrive, only the first call proceeds. State moves to GET_PHONEME before stopListening is
     * posted to the main thread. The final onResults can therefore arrive after this point, which
     * is why onResults guards the phoneme text. Non-Japanese sessions finish at once; Japanese
     * ones block this thread on the web request.
     */
    public synchronized void stopRecognitionSyncThread() {
        if (m_nState != STATE_RECOGNIZING) {
            return;
        }


        m_nState = STATE_GET_PHONEME;
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                speechRecognizer.stopListening();
            }
        });

        // Both codes are set together in doSpeechRecognition, so in practice this tests for a JP
        // session.
        if (m_nASASLangType != ASAS_LANG_JP || m_nCombineLangType != COMBINE_LANG_JP) {
            m_nState = STATE_FINISHED;
            return;
        }

        //get phoneme data
        if (m_urlPhonemeService == null) {
            // The default address is used only when setPhonemeServiceUrl was never called; if it
            // is malformed the field stays null and is passed on as is.
            try {
                m_urlPhonemeService = new URL("https://phoneme.example/myCombine/Agent.asmx?op=GenSentencePhonemeData");
            } catch (MalformedURLException e) {
                Log.e("StopRecog", "MalformedURLException!!");
            }
        }

        WebServiceRequest wsRequest = new WebServiceRequest(m_urlPhonemeService, m_nCombineLangType);
        // Uses whatever text the latest partial or final result left behind at this moment.
        m_strTextWithPhoneme = wsRequest.getPhonemeData(m_strRecognizedText);
        m_nState = STATE_FINISHED;
    }

    /**
     * Moves the stop, including any blocking network request, onto AsyncTask's background
     * executor, away from the main-thread listener callbacks and the timer thread.
     */
    public void stopRecognition() {
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                stopRecognitionSyncThread();
            }
        });
    }


    public int getASASLanguageType() {
        return m_nASASLangType;
    }

    public void setPhonemeServiceUrl(URL pUrl) {
        m_urlPhonemeService = pUrl;
    }

    /**
     * Collapses the internal states: everything before FINISHED, including READY and RECOGNIZING,
     * reads as STATE_IDLE (0), and FINISHED reads as -1. A caller waiting for -1 can then read the
     * final texts.
     */
    public int getState() {
        if (m_nState < STATE_FINISHED) return STATE_IDLE;
        return -1;
    }

    /**
     * Averages the RMS values since the last call, clamps values that are not positive to 0,
     * divides by 12 and raises to the fourth power, then resets the sums. For example, an average
     * of 6 gives 0.5^4 = 0.0625, 12 gives 1, and 24 gives 16, since there is no upper clamp. With
     * no samples, 0/0 is NaN and is clamped to 0.
     */
    public float getVolume() {
        float fVolume = m_fVolume / m_nVolumeCnt;
        // also clamps NaN when no samples were received
        if (!(fVolume > 0)) fVolume = 0;
        fVolume /= 12;
        fVolume = (float) Math.pow(fVolume, 4);
        m_fVolume = 0;
        m_nVolumeCnt = 0;
        return fVolume;
    }

    public String getResult() {
        return m_strRecognizedText;
    }

    public String getPhonemeText() {
        return m_strTextWithPhoneme;
    }

    /**
     * Null until the first session creates the pipe, and also when creating it failed.
     */
    public ParcelFileDescriptor getPipeWritePart() {
        if (this.m_audioPipe != null) {
            return this.m_audioPipe[1];
        }
        return null;
    }


}
