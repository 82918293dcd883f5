/*
 * Turns FlashGame XML command strings into audio actions and XML replies for the activity.
 * HandleCommand parses each command and dispatches on its action. The actions preload and renew
 * teacher sentences, play teacher, student and effect audio, record and score the learner, and run
 * speech recognition; each reply is then wrapped as ({"value":"..."}). One shared instance carries
 * state between steps: Renew fills the sentence indices and teacher wave length that recording and
 * scoring need, GetScore leaves a score map that the next STARTREC checks, and the speech-to-text
 * calls share a recognizer, pipe stream and sample pointer. setAppContext must run before
 * setActivityInterface and before any command, because it creates the recorder, and Pause, Resume
 * and Stop switch a state field that gates command handling.
 */
package com.briterex.myet8;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioTrack;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.util.Log;

import com.briterex.asas3.ASAS3Controller;
import com.valbelia.audio.MyETRecorderCache;
import com.valbelia.utils.MyETTime;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;

import org.xmlpull.v1.XmlPullParserException;

/**
 * The constructor is private, so instances come only from getInstance or resetAndGetInstance,
 * which share the static _instance.
 */
public class MyETCommandHandler {

    private static MyETCommandHandler _instance = null;

    /**
     * States of m_handlerState: PAUSED makes HandleCommand wait in one-second steps, STOPPED makes
     * it return an empty result, and ON lets commands run; PlaySoundEffect plays only when the
     * state is ON.
     */
    private final static int COMMAND_HANDLER_STATE_PAUSED = 0;
    private final static int COMMAND_HANDLER_STATE_ON = 1;
    private final static int COMMAND_HANDLER_STATE_STOPPED = -1;

    /**
     * Written by Pause, Resume and Stop and read by HandleCommand on whatever thread calls it, so
     * a pause set elsewhere holds back both new commands and the replies of commands already
     * running.
     */
    private int m_handlerState = COMMAND_HANDLER_STATE_ON;

    /**
     * Length of the longest teacher wave among the sentences of the last RENEW, in samples at
     * 22050 Hz as DoRecording's divisor assumes. Preload and Renew reset it to 0, and DoRecording
     * and GetMaxRecordLen size the recording from it.
     */
    int m_nRenewWavLen = 0;
    private Context m_appContext;
    private String m_cacheDirectory;
    /**
     * Phoneme service URL set by SET_COMBINE_SVR; it stays null until a valid one arrives and is
     * handed to each recognizer when that recognizer is created.
     */
    private URL m_urlPhonemeServiceUrl = null;
    private String m_strSpeechRecogLang = "EN";
    private boolean m_bHasRecordAudioPerm = false;

    private ETSpeechRecognizer m_speechRecogn;

    /**
     * Write end of the recognizer's pipe, wrapped lazily by GetSpeechRecognStatus;
     * StartSpeechRecognition resets it to null so each session wraps the current pipe.
     */
    ParcelFileDescriptor.AutoCloseOutputStream mOutputStream;
    /**
     * Number of recorded 16-bit samples already written into the pipe in this session; reset to 0
     * by StartSpeechRecognition.
     */
    int m_nSpeechToTextBufferPtr;

    /**
     * Sentence indices of the last RENEW. It is null until then and is cleared at the start of
     * each Renew, and DoRecording refuses to record (error 901) while it is null.
     */
    private int[] m_nArraySentenceIndices;

    private ETRecorder m_etRecorder;

    private OwvPool m_pFlashOwvPool = new OwvPool();
    private SoundEffectPlayer m_SoundEffectPlayer = new SoundEffectPlayer();

    private MyETActivityInterface m_actIf;

    /**
     * Raw text of the latest PRELOAD and RENEW commands, quoted in the 901 and 907 error reports.
     */
    private String m_strPreloadCmd = "";
    private String m_strRenewCmd = "";

    /**
     * Thread currently sleeping out a PLAY_SOUND wait in HandleCommand, so a STOP_SOUND handled on
     * another thread can interrupt it; null when no such wait is running.
     */
    Thread m_thSleep;

    /**
     * Last map returned by FlashOwvPool.GetScore, read for its Response, ErrCode and TimeStamp
     * entries; STARTREC consults it to refuse recording right after a bad score.
     */
    private Map<String, Object> m_mScoreRes = null;


    /**
     * Stops the old instance first, so any of its calls that have not yet passed the stopped check
     * in HandleCommand return an empty result. A fresh instance with default state then replaces
     * it, and callers must set the context, interface and cache directory again.
     */
    public static MyETCommandHandler resetAndGetInstance() {
        if (_instance != null) {
            _instance.Stop();
            _instance = null;
        }

        _instance = new MyETCommandHandler();
        return _instance;
    }

    /**
     * Creates the instance on first use; later calls return the same object until
     * resetAndGetInstance replaces it.
     */
    public static MyETCommandHandler getInstance() {

        if (_instance == null) {
            _instance = new MyETCommandHandler();
        }

        return _instance;
    }


    private MyETCommandHandler() {


    }

    /**
     * m_appContext is assigned first so that GetAudioSource can read preferences while the
     * recorder is built. A second call keeps the existing recorder and only updates its context.
     */
    public void setAppContext(Context context) {
        m_appContext = context;
        m_pFlashOwvPool.setAppContext(context);
        m_SoundEffectPlayer.setAppContext(m_appContext);

        if (m_etRecorder == null)
            m_etRecorder = new ETRecorder(GetAudioSource());

        m_etRecorder.SetContext(m_appContext);
    }

    /**
     * Relies on the m_etRecorder created in setAppContext. The interface receives replies, error
     * reports and permission checks for every later command.
     */
    public void setActivityInterface(MyETActivityInterface actIf) {
        m_actIf = actIf;
        m_SoundEffectPlayer.setActivityInterface(m_actIf);
        m_etRecorder.SetActivityInterface(m_actIf);
    }

    /**
     * The same directory goes to the sentence pool and the effect player, so both cache into one
     * place.
     */
    public void setCacheDirectory(String strCacheDir) {
        m_cacheDirectory = strCacheDir;
        m_pFlashOwvPool.setCacheDirectory(m_cacheDirectory);
        m_SoundEffectPlayer.setCacheDirectory(m_cacheDirectory);
    }

    public String getCacheDirectory() {
        return m_cacheDirectory;
    }

    /**
     * Lets GetVolumeStatus and GetSpeechRecognStatus start recording on their own; StartRec also
     * sets this flag when its permission check passes.
     */
    public void grantRecordAudioPermission() {
        m_bHasRecordAudioPerm = true;
    }

    public void setRecorderRestart() {
        m_etRecorder.SetRecorderRestart(true);
    }


    /**
     * Starts recognition as soon as permission arrives, creating the recognizer with the current
     * phoneme URL if there is none. On Android 13 and later the app's own recorder also starts
     * with a 1000 ms pause limit, so that GetSpeechRecognStatus has samples to feed into the
     * recognizer pipe.
     */
    public void grantSpeechRecognitionPermission() {

        if (m_speechRecogn == null) {
            CreateSpeechRecognizer(m_urlPhonemeServiceUrl);
        }

        m_speechRecogn.doSpeechRecognition(m_appContext, m_strSpeechRecogLang);


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            m_etRecorder.maxPauseTime = 1000L;
            m_etRecorder.ClearBuffer();
            m_etRecorder.StartRecord();
        }
    }

    /**
     * Carries one command's reply. Inside the helpers, strCmdResult holds the raw XML; after
     * HandleCommand it holds the wrapped ({"value":...}) form, and responseStr keeps the raw XML
     * that resultCallback passes on.
     */
    public class MyETCommandResult {
        public String strCmdResult;

        public String responseStr;


        // Response delay hint for the caller; 0 means respond immediately.
        int nTimeToRespond = 0;
    }

    /*
     * Forwards the response string of a command to the activity interface.
     */
    public int resultCallback(MyETCommandResult myETCommandResult) {
        m_actIf.myetProtocolCallback(myETCommandResult.responseStr);

        return 0;
    }

    /**
     * Runs on the caller's thread and can run on several threads at once: STOP_SOUND interrupts a
     * PLAY_SOUND wait held by another call. Parsing, dispatch and reply wrapping happen here,
     * while the actions that change sentence and recording state go through the synchronized
     * HandleCommandSync.
     */
    public MyETCommandResult HandleCommand(String cmd, int nPort) {

        // While paused, new commands wait here in one-second steps. Resume or Stop ends the wait,
        // and after Stop the check just below returns an empty result.
        while (m_handlerState == COMMAND_HANDLER_STATE_PAUSED) {
            SystemClock.sleep(1000);
        }

        String strCmd;
        MyETCommandResult retObj = new MyETCommandResult();
        // milliseconds to wait before returning the response
        int nMaxWaitDuration = 0;

        if (m_handlerState == COMMAND_HANDLER_STATE_STOPPED) {
            retObj.strCmdResult = "";
            return retObj;
        }

        String fgCmd = cmd;

        // An empty command gets an empty strCmdResult and a null responseStr without being parsed.
        if (fgCmd.length() == 0) {
            retObj.strCmdResult = "";
            retObj.nTimeToRespond = 0;
            return retObj;
        }

        strCmd = fgCmd;

        FlashGameXML fgXML = new FlashGameXML();

        FlashGameXML.FlashGameClass pFGCls = null;

        strCmd = FlashGameXML.EscapeAndCharacter(strCmd);

        ByteArrayInputStream is = new ByteArrayInputStream(strCmd.getBytes(StandardCharsets.UTF_8));
        // A parse error is only logged. pFGCls then stays null, cmdStr stays empty, no branch
        // below matches and the reply becomes ({"value":""}).
        try {
            pFGCls = fgXML.parse(is);

        } catch (IOException e) {
            Log.e("HandleCommand", "IOException");
        } catch (XmlPullParserException e) {
            Log.e("HandleCommand", "XmlPullParserException");
        }

        String strResCmd = "";
        String cmdStr = "";

        if (pFGCls != null)
            cmdStr = pFGCls.action;

        // Each branch produces the raw XML reply; an action not listed here also leaves strResCmd
        // empty.
        if (cmdStr.equals("IS_ALIVE")) {
            strResCmd = IsAlive(nPort);
            m_actIf.checkReadWriteStoragePermission();
        } else if (cmdStr.equals("LOG")) {
            strResCmd = Log(pFGCls);
        } else if (cmdStr.equals("PRELOAD") ||
                cmdStr.equals("PLAY_TEACHER_WAVE") ||
                cmdStr.equals("RENEW") ||
                cmdStr.equals("GETSCORE") ||
                cmdStr.equals("CLEAR") ||
                cmdStr.equals("STARTREC") ||
                cmdStr.equals("STARTSTT")) {

            // The raw command text, not the parsed form, is kept so that Renew and GetScore can
            // quote the latest PRELOAD and RENEW in error reports.
            if (cmdStr.equals("PRELOAD"))
                m_strPreloadCmd = new String(cmd);
            else if (cmdStr.equals("RENEW"))
                m_strRenewCmd = new String(cmd);

            // These actions read or change sentence and recording state, so they run one at a time
            // across callers through the synchronized HandleCommandSync.
            MyETCommandResult _retObj = HandleCommandSync(pFGCls);

            strResCmd = _retObj.strCmdResult;
        } else if (cmdStr.equals("STOPPLAY")) {
            strResCmd = StopPlayTeacherWave();
            // STOPPLAY is the only action that sets a negative delay hint; the sleep below runs
            // only for positive values.
            retObj.nTimeToRespond = -1;
        } else if (cmdStr.equals("STOPREC")) {
            strResCmd = StopRecord();
        } else if (cmdStr.equals("GETSTATUS")) { //Get Volume
            strResCmd = GetVolumeStatus();
        } else if (cmdStr.equals("PLAY_STUDENT_WAVE")) {
            MyETCommandResult _retObj = PlayStudentWave(pFGCls);

            strResCmd = _retObj.strCmdResult;
        } else if (cmdStr.equals("PLAY_SOUND")) {
            MyETCommandResult _retObj = PlaySoundEffect(pFGCls);

            strResCmd = _retObj.strCmdResult;
            // The effect player's return value is the wait in milliseconds. A negative value marks
            // a failure and skips the wait below.
            nMaxWaitDuration = _retObj.nTimeToRespond;
        } else if (cmdStr.equals("STOP_SOUND")) {
            strResCmd = StopSoundEffect();
            // Ends the PLAY_SOUND wait of another call early, so its reply goes out now instead of
            // after the sound's full length.
            if (m_thSleep != null) {
                Log.i("HandleCommand", "interrupt sleep thread ");
                m_thSleep.interrupt();
            }
        } else if (cmdStr.equals("UPLOAD_STUDENT_AUDIO")) {
            strResCmd = UploadStudentAudio(pFGCls);
        } else if (cmdStr.equals("DEL_CACHED_DATA")) {
            strResCmd = DeleteCacheFile();
        } else if (cmdStr.equals("GETSTTSTATUS")) {
            strResCmd = GetSpeechRecognStatus();
        } else if (cmdStr.equals("STOPSTT")) {
            strResCmd = StopSpeechRecognition();
        } else if (cmdStr.equals("GETSTTRESULT")) {
            strResCmd = GetSpeechRecognResult();
        } else if (cmdStr.equals("SET_COMBINE_SVR")) {
            strResCmd = SetCombineServerUrl(pFGCls);
        }

        // Wraps the reply without escaping, e.g. <FlashGame APReturn='YES' /> becomes
        // ({"value":"<FlashGame APReturn='YES' />"}). Replies therefore quote attributes with
        // single quotes, and GetScore turns double quotes in the scorer's XML into single ones
        // before they reach this line.
        retObj.strCmdResult = String.format(Locale.ROOT, "({\"value\":\"%s\"})", strResCmd);
        retObj.responseStr = strResCmd;

        // For PLAY_SOUND the reply is held until the sound should have finished, plus 100 ms; a
        // 1500 ms effect delays the reply by 1600 ms. m_thSleep lets STOP_SOUND cut this wait
        // short, and the interrupt is only logged.
        if (nMaxWaitDuration > 0) {
            try {
                m_thSleep = Thread.currentThread();
                Thread.sleep(nMaxWaitDuration + 100);
            } catch (InterruptedException e) {
                Log.e("HandleCommand", "Thread is interrupted while sleeping ");
            }
            m_thSleep = null;
        }

        // A pause that arrives while a command runs also holds back that command's reply until the
        // handler is resumed or stopped.
        while (m_handlerState == COMMAND_HANDLER_STATE_PAUSED) {
            SystemClock.sleep(1000);
        }

        Log.i("CommandHandler", "command = " + cmdStr +  ", result = " + retObj.strCmdResult
                + ", "  + "responseStr = " + retObj.responseStr);

        return retObj;
    }

    /**
     * Synchronized on this instance, so PRELOAD, PLAY_TEACHER_WAVE, RENEW, GETSCORE, CLEAR,
     * STARTREC and STARTSTT never overlap. A long teacher playback therefore blocks the others
     * until it ends. For an action not listed in these branches, strCmdResult stays null.
     */
    private synchronized MyETCommandResult HandleCommandSync(FlashGameXML.FlashGameClass pFGCls) {
        String strResCmd = null;
        MyETCommandResult retObj = new MyETCommandResult();

        if (pFGCls.action.equals("PRELOAD")) {
            strResCmd = Preload(pFGCls);
        } else if (pFGCls.action.equals("PLAY_TEACHER_WAVE")) {
            retObj = PlayTeacherWave(pFGCls);
            strResCmd = retObj.strCmdResult;
        } else if (pFGCls.action.equals("RENEW")) {
            strResCmd = Renew(pFGCls);
        } else if (pFGCls.action.equals("GETSCORE")) {
            strResCmd = GetScore();
        } else if (pFGCls.action.equals("CLEAR")) {
            strResCmd = ClearOWVPool();
        } else if (pFGCls.action.equals("STARTREC")) {
            // Refuses to record if the last score reported an ErrCode above 1 less than 10000
            // MyETTime units ago. In that case it shows an alert that returns the user home and
            // gives an empty reply. An older score, an error-free score or no score at all lets
            // recording start.
            if (m_mScoreRes != null) {
                Long genTime = (Long) m_mScoreRes.get("TimeStamp");
                Integer errCode = (Integer) m_mScoreRes.get("ErrCode");
                if (genTime != null && errCode != null) {
                    int errVal = errCode.intValue();
                    Long now = MyETTime.now();
                    if (errVal > 1 && now - genTime < 10000) {
                        ErrorAlertDialog.showAlertThenGoHome(m_appContext, "Incorrect audio data was found. Please contact MyET Support.");
                        retObj.strCmdResult = "";
                        return retObj;
                    }
                }
            }
            strResCmd = StartRec();
        } else if (pFGCls.action.equals("STARTSTT")) {
            strResCmd = StartSpeechRecognition(pFGCls);
        }

        retObj.strCmdResult = strResCmd;

        return retObj;
    }

    /**
     * Reports the port the command came in on and the process id obtained from the sentence pool.
     */
    private String IsAlive(int nPort) {
        String strResCmd = "";
        strResCmd = String.format(Locale.ROOT, "<FlashGame APReturn='IS_ALIVE' Port='%d' ProcessID='%d' />", nPort, m_pFlashOwvPool.getProcessId());
        return strResCmd;
    }

    /**
     * Always answers Yes, whatever the Verbose attribute holds.
     */
    private String Log(FlashGameXML.FlashGameClass pFGCls) {

        String strResCmd = "";
        pFGCls.getAttribute("Verbose");

        strResCmd = "<FlashGame APReturn='Yes' />";

        return strResCmd;
    }


    /**
     * Builds a list of sentence URLs indexed by sentence number and hands it to FlashOwvPool; for
     * packed "owvs" content it hands over the parsed sentence list instead. A non-negative pool
     * result gives SENTENCES_READY, and a negative one gives SYS_ERROR with the code in ErrMsg.
     * Teacher playback is stopped and m_nRenewWavLen cleared first, so a later recording cannot
     * size itself from the previous content.
     */
    private String Preload(FlashGameXML.FlashGameClass pFGCls) {
        String strResCmd = "";
        ArrayList<String> sentList = new ArrayList<String>();
        m_nRenewWavLen = 0;

        boolean isOWVS = (pFGCls.sentencesExt != null && pFGCls.sentencesExt.equalsIgnoreCase("owvs"));

        StopPlayTeacherWave();

        sentList.clear();
        String strPrefix = "";

        if (pFGCls.sentencesUrlPrefix != null)
            strPrefix = pFGCls.sentencesUrlPrefix;

        int nIdx = -1;

        ArrayList<FlashGameXML.Sentence> sentences = pFGCls.sentences;
        for (int i = 0; i < pFGCls.sentences.size(); i++) {
            FlashGameXML.Sentence s = sentences.get(i);
            String OwvUrl;

            // Packed content numbers its sentences 0, 1, 2 in order of appearance.
            if (isOWVS) {
                OwvUrl = strPrefix + s.strOWVUrl;
                nIdx++;
                int startIdx = s.startIndex;
                int endIdx = s.endIndex;

            } else {
                OwvUrl = strPrefix + s.strOWVUrl;
                // Otherwise each sentence's own index places it, and sentences with a negative
                // index are left out.
                nIdx = Integer.parseInt(s.strIndex);
                if (nIdx < 0)
                    continue;
            }

            // place the URL at its sentence index, padding gaps with empty entries
            int listSize = sentList.size();
            if (listSize == nIdx)
                sentList.add(OwvUrl);
            else if (listSize < nIdx) {
                // Because of the step j = size - 1, the loop adds empty entries until the list has
                // nIdx + 1 slots. For size 1 and nIdx 3 it adds three entries, leaving slots 1 and
                // 2 empty, and slot 3 is then set to the URL.
                for (int j = listSize; j < nIdx; j = sentList.size() - 1)
                    sentList.add("");

                sentList.set(nIdx, OwvUrl);
            } else {
                // A repeated or lower index overwrites the URL already stored in that slot.
                sentList.set(nIdx, OwvUrl);
            }
        }

        String[] urlSentList = new String[sentList.size()];
        sentList.toArray(urlSentList);

        if (isOWVS) {
            // Packed sentences are loaded from the parsed Sentence objects rather than from the
            // URL array.
            int iRes = m_pFlashOwvPool.PreLoadPackedSentences(sentences, 0);
            if (iRes >= 0)
                strResCmd = "<FlashGame APReturn='SENTENCES_READY' />";
            else
                strResCmd = "<FlashGame APReturn='SYS_ERROR' ErrCode='0' ErrMsg='" + iRes + "' />";
        } else {
            int iRes = m_pFlashOwvPool.PreLoadSentence(urlSentList, 0);
            if (iRes >= 0)
                strResCmd = "<FlashGame APReturn='SENTENCES_READY' />";
            else
                strResCmd = "<FlashGame APReturn='SYS_ERROR' ErrCode='0' ErrMsg='" + iRes + "' />";
        }


        return strResCmd;
    }

    /**
     * Plays one teacher clip chosen by LineIdx and WordIdx at a speed factor, and blocks until the
     * player stops, so the reply arrives only after playback ends.
     */
    private MyETCommandResult PlayTeacherWave(FlashGameXML.FlashGameClass pFGCls) {
        MyETCommandResult retObj = new MyETCommandResult();
        int nSentIdx = -1, nWordIdx = -1;
        float fSpeedFactor = 1.0f;

        String strLineIdx = pFGCls.getAttribute("LineIdx");
        String strWordIdx = pFGCls.getAttribute("WordIdx");
        String strSpeed = pFGCls.getAttribute("Speed");
        String strSpeedFactor = pFGCls.getAttribute("SpeedFactor");

        // Speed='slow' maps to 0.7 and 'normal' to 1.0. An explicit SpeedFactor overrides both,
        // and an unparsable SpeedFactor falls back to 1.0, not to the Speed value.
        if (strSpeed != null) {
            if (strSpeed.toLowerCase(Locale.ENGLISH).equals("slow")) {
                fSpeedFactor = 0.7f;
            } else if (strSpeed.toLowerCase(Locale.ENGLISH).equals("normal")) {
                fSpeedFactor = 1.0f;
            }
        }

        if (strSpeedFactor != null) {
            try {
                fSpeedFactor = Float.parseFloat(strSpeedFactor);
            } catch (NumberFormatException e) {
                Log.e("PlayTeacherWave", "speedFactor NumberFormatException");
                fSpeedFactor = 1.0f;
            }
        }

        // A missing or non-numeric LineIdx (parseInt also throws NumberFormatException on null)
        // falls back to the sentence the pool last scored; WordIdx falls back to -1 in the same
        // way.
        try {
            nSentIdx = Integer.parseInt(strLineIdx);
        } catch (NumberFormatException e) {
            Log.e("PlayTeacherWave", "sentIdx NumberFormatException");
            nSentIdx = m_pFlashOwvPool.GetScoreSentenceIdx();

        }

        try {
            nWordIdx = Integer.parseInt(strWordIdx);
        } catch (NumberFormatException e) {
            Log.e("PlayTeacherWave", "wordIdx NumberFormatException");
            nWordIdx = -1;
        }

        short[] shortArray = m_pFlashOwvPool.GetTeacherWaveShortArray(nSentIdx, nWordIdx, fSpeedFactor);

        boolean bWaveArrNull = shortArray == null || shortArray.length == 0;

        // A null or empty wave is fetched again up to 33 times at 300 ms intervals, about 9.9 s in
        // all. After that the array is passed to the player as it is, empty or not.
        if (bWaveArrNull) {
            for (int i = 0; i < 33 && bWaveArrNull; i++) {
                try {
                    java.lang.Thread.sleep(300);
                } catch (InterruptedException e) {
                }

                shortArray = m_pFlashOwvPool.GetTeacherWaveShortArray(nSentIdx, nWordIdx, fSpeedFactor);
                bWaveArrNull = shortArray == null || shortArray.length == 0;
            }
        }

        boolean bPlayStopped = false;
        m_etRecorder.PlayPCMShortArray(shortArray);
        int i = 0;
        // Polls every 300 ms until the player reports PLAYSTATE_STOPPED. Unlike PlayStudentWave's
        // cap of 50 polls, this loop has no limit, and an interrupt only logs and keeps polling.
        do {
            try {
                Thread.sleep(300);
            } catch (InterruptedException e) {
                Log.i("PlayAudioWaiting", "InterruptedException");
            }

            if (m_etRecorder.getAudioPlayerState() == AudioTrack.PLAYSTATE_STOPPED) {
                bPlayStopped = true;
            }

            i++;

        } while (bPlayStopped == false);

        Log.i("PlayAudioWaiting", "loop count = " + i);


        m_etRecorder.StopPlay();

        retObj.strCmdResult = "<FlashGame APReturn= 'PLAY_TEACHER_WAVE_OK' />";

        return retObj;
    }

    /**
     * Gives the same stopped-state reply whether or not anything was playing; Preload calls it
     * before loading.
     */
    private String StopPlayTeacherWave() {
        m_etRecorder.StopPlay();

        return "<FlashGame APReturn = 'PLAY_STATE' State = '0' / >";
    }

    /**
     * Asks FlashOwvPool to renew each sentence index listed in SentenceIdxArray for the given
     * APSessionID. It records the longest teacher wave length and stores the index list that
     * DoRecording and GetMaxRecordLen need. The reply is the pool's response for the last index
     * processed, or the 906 TEACHER_WAVE error when no index is processed.
     */
    private String Renew(FlashGameXML.FlashGameClass pFGCls) {
        String strRetCmd = "<FlashGame APReturn='TEACHER_WAVE' ErrCode='906' />";
        m_nRenewWavLen = 0;

        String strAPSessionID = pFGCls.getAttribute("APSessionID");
        // A missing or non-numeric APSessionID is reported as error 904, and the default session
        // id 123 is used.
        int nAPSessionID = 123;
        try {
            nAPSessionID = Integer.parseInt(strAPSessionID);
        } catch (NumberFormatException e) {
            if(strAPSessionID == null) {
                m_actIf.reportError(Integer.toString(904),"","strAPSessionID is null");
            } else {
                m_actIf.reportError(Integer.toString(904),"",strAPSessionID);
            }

        }

        // Cleared first, then filled again from the pool after the loop, including when the loop
        // stops early.
        m_nArraySentenceIndices = null;

        String strIndices = pFGCls.getAttribute("SentenceIdxArray");
        String[] sentIdxStr = strIndices.split("[,]");

        // split returns at least one element for any non-null string, so this block runs whenever
        // the attribute is present. The pool parses the text itself, and GetRenewIndices gives the
        // indices to walk.
        if (sentIdxStr.length > 0) {

            m_pFlashOwvPool.SetRenewIndicies(strIndices);
            int[] arr = m_pFlashOwvPool.GetRenewIndices();

            for (int i = 0; i < arr.length; i++) {
                int tutorIdx = arr[i];

                RenewResponse renewRes = m_pFlashOwvPool.Renew(tutorIdx, nAPSessionID);
                strRetCmd = renewRes.GetResponse();

                // A 902 response that names ArrayIndexOutOfBoundsException is reported with all
                // preloaded OWV URLs joined by two spaces, and then the loop stops. The inner loop
                // reuses i, and the break right after ends the outer loop.
                if (strRetCmd.contains("ErrCode='902'") && strRetCmd.contains("ArrayIndexOutOfBoundsException")) {
                    String strUrl = "";
                    int lenOwvUrl = m_pFlashOwvPool.GetLengthOWVUrl();
                    if (lenOwvUrl > 0) {
                        for (i = 0; i < lenOwvUrl; i++) {
                            strUrl += m_pFlashOwvPool.GetOWVUrl(i) + "  ";
                        }
                    }
                    String detail = "ArrayIndexOutOfBoundsException while indices = " + strIndices;
                    m_actIf.reportError("902", strUrl, detail);
                    break;
                }

                // A negative current sentence after renewing is reported as 901 together with the
                // latest PRELOAD and RENEW texts. The wave length is then cleared, an alert sends
                // the user home and the loop stops.
                if (m_pFlashOwvPool.m_nCurrentSentence < 0) {
                    String category = Integer.toString(901);
                    String remark = escapeStringForErrorReport("error SDHJBZIUGHLKADF: m_pFlashOwvPool.m_nCurrentSentence = -1 after RENEW. Latest Preload: " +
                            m_strPreloadCmd + ", latest RENEW command:" + m_strRenewCmd);

                    m_actIf.reportError(category, "", remark);

                    m_nRenewWavLen = 0;
                    ErrorAlertDialog.showAlertThenGoHome(m_appContext, "Content error was found. Please contact MyET Support.");
                    break;
                }

                Log.i("Renew", "Sentence Indicies = " + strIndices + ", current Sentence Idx = " + tutorIdx +
                        ", teacher wave len = " + renewRes.GetWaveLength());

                //tutor wave length is the length of the longest sentence.
                if (m_nRenewWavLen < renewRes.GetWaveLength()) {
                    // For example, lengths of 44100, then 66150, then 30000 samples leave 66150.
                    m_nRenewWavLen = renewRes.GetWaveLength();
                }
            }
            m_nArraySentenceIndices = m_pFlashOwvPool.GetRenewIndices();
        }

        Log.i("Renew", "strResponse = " + strRetCmd + ", teacher wave length = " + m_nRenewWavLen);


        return strRetCmd;
    }

    // clear and reset state if necessary.
    public void Pause() {
        // Besides blocking commands, this releases the recorder and silences playback and effects.
        // Resume only restores the state; recording starts again only when a later STARTREC or
        // GETSTATUS starts it.
        m_handlerState = COMMAND_HANDLER_STATE_PAUSED;
        m_etRecorder.StopPlay();
        m_etRecorder.ReleaseAudioRec();
        m_SoundEffectPlayer.StopSoundEffect();
    }

    public void Stop() {
        // Later HandleCommand calls return an empty result until Resume is called. Calls waiting
        // in the first pause loop leave it and also return empty.
        m_handlerState = COMMAND_HANDLER_STATE_STOPPED;
    }

    public void StopSoundFx() {
        m_SoundEffectPlayer.StopSoundEffect();
    }

    public void InterruptRecord() {
        m_etRecorder.StopRecord();
    }

    public void Resume() {

        m_handlerState = COMMAND_HANDLER_STATE_ON;
    }

    public void PauseAudioPlay() {
        m_etRecorder.PausePlay();
    }

    public void ResumeAudioPlay() {
        m_etRecorder.ResumePlay();
    }

    public void PlayPauseAudioPlayback() {
        m_etRecorder.PlayOrPause();
    }


    /**
     * Stops both capture and any playback, and always reports auto-record state 0.
     */
    String StopRecord() {
        m_etRecorder.StopRecord();
        m_etRecorder.StopPlay();

        return "<FlashGame APReturn='AUTO_REC_STATE' State='0' />";
    }

    /**
     * DoRecording returns null once recording has started, so State='1' follows; otherwise its 901
     * or 902 error reply is passed on. When the activity's permission check fails, nothing is
     * recorded and the reply is still State='1'.
     */
    String StartRec() {

        if (m_actIf.checkRecordAudioPermission() ) {

            m_bHasRecordAudioPerm = true;

            String strResCmd = DoRecording();
            if (strResCmd != null)
                return strResCmd;
        }

        return "<FlashGame APReturn='AUTO_REC_STATE' State='1' />";
    }

    /**
     * When the recorder is in state 0 and permission has been granted, this poll starts recording
     * through DoRecording and reports zero volume. While recording, the reply carries the current
     * volume and auto-record state. Every other case, including a null volume reading or missing
     * permission, reports zero.
     */
    String GetVolumeStatus() {
        String strResCmd;

        if( m_etRecorder.getAudioRecordState() == 0 ) {
            if( m_bHasRecordAudioPerm ) {
                DoRecording();
                strResCmd = "<FlashGame APReturn='VOLUME' Value='0' Status='0' Type='1' />";
                return strResCmd;
            }
        } else {
            RecordVolume recVolume = m_etRecorder.GetCurrentVolume();

            if( recVolume != null ) {

                strResCmd = "<FlashGame APReturn='VOLUME' Value='" + recVolume.getRecordedVolume() +
                        "' Status='" + GetAutoRecState() + "' Type='1' />";

                return strResCmd;
            }
        }

        strResCmd = "<FlashGame APReturn='VOLUME' Value='0' Status='0' Type='1' />";

        return strResCmd;
    }

    /**
     * Returns null after starting a recording. It returns an AUTO_REC_STATE error reply when RENEW
     * has not set sentence indices (901) or when a sentence's teacher audio has not been analysed
     * (902). Renew must have run first, because both the indices and m_nRenewWavLen come from it.
     */
    String DoRecording() {

        if (m_nArraySentenceIndices == null) {
            String category = Integer.toString(901);
            String remark = m_appContext.getString(R.string.error_msg_unable_to_determine_sentence_idx);

            m_actIf.reportError(category, "", remark);

            return "<FlashGame APReturn='AUTO_REC_STATE' State='0' ErrCode='901'  />";
        } else {
            boolean bAnalyze = true;
            int i;
            // Stops at the first index whose teacher audio is not analysed; the increment still
            // runs once more, so i - 1 names that index. For indices {4, 7} with 7 unanalysed, the
            // loop ends with i = 2 and reports the URL of sentence 7.
            for (i = 0; bAnalyze && i < m_nArraySentenceIndices.length; i++) {
                int j = m_nArraySentenceIndices[i];
                bAnalyze = m_pFlashOwvPool.TutorAudioHasAnalyzed(j);
            }
            if (bAnalyze == false) {
                String category = Integer.toString(902);
                String remark = m_appContext.getString(R.string.error_msg_failed_to_analyze_sentece_audio);
                int problemOwvIdx = m_nArraySentenceIndices[i - 1];
                Log.i("DoRecording", "i = " + i + ", problemOwvIdx = " + problemOwvIdx);
                String owvUrl = m_pFlashOwvPool.GetOWVUrl(problemOwvIdx);
                m_actIf.reportError(category, owvUrl, remark);

                return "<FlashGame APReturn='AUTO_REC_STATE' State='0' ErrCode='902'  />";
            }
        }

        long pauseInTeacherSentence = m_pFlashOwvPool.GetMaxPauaseDurationFromTuttor();

        long additionalDuration = 200L;

        //the purpose is to increase recording max length when learner is repeating a long sentence.
        int nWavLen = m_nRenewWavLen;

        // teacher wave duration in milliseconds (22050 Hz)
        double dRecTime = nWavLen / 22.05;
        // Sentences longer than 3 s get extra allowed pause, 1000 ms for each further 3 s. For
        // 132300 samples, 6000 ms gives a ratio of 1.0, so 200 + 1000 = 1200 ms is added to the
        // teacher's longest pause.
        if (dRecTime > 3000) {
            double dRatio = (dRecTime - 3000) / 3000;

            additionalDuration += (int) (1000 * dRatio);
        }

        long maxPauseInSentence = pauseInTeacherSentence + additionalDuration;

        // The total pause is capped at 1200 ms. A 300 ms teacher pause on a 4000 ms sentence gives
        // 300 + 200 + 333 = 833 ms, which is below the cap.
        if (maxPauseInSentence > 1200L)
            maxPauseInSentence = 1200L;

        m_etRecorder.maxPauseTime = maxPauseInSentence;

        double maxRecTime = GetMaxRecordLen(nWavLen);

        Log.i("DoRecording", "maxRecTime = " + maxRecTime + ", teacher wav len = " + nWavLen);

        m_etRecorder.SetMaxRecordTime(maxRecTime);
        m_etRecorder.ClearBuffer();

        m_etRecorder.StartRecord();

        return null;
    }

    int GetAutoRecState() {
        return m_etRecorder.GetAutoRecState();
    }

    short[] GetRecordedData() {
        return m_etRecorder.GetRecordedSamples();
    }

    int GetRecordedDataLength() {
        return m_etRecorder.GetNumOfSamples();
    }

    /**
     * Stops recording, cleans the samples and scores them against the current sentence while
     * holding ASAS3Controller.lock. GetSpeechRecognResult holds the same lock while grading, so
     * the two never grade at the same time. This method stores the result map for STARTREC's
     * check, reports ErrCode 907 with the latest PRELOAD and RENEW texts, and saves the student
     * wave to the recorder cache. It returns null when the scorer gives no Response.
     */
    private String GetScore() {
        String strResCmd = null;
        m_etRecorder.StopRecord();

        synchronized (ASAS3Controller.lock) {

            // With FakeStudentWaveUsingTeacher set, the teacher's current sentence at normal speed
            // is put in place of the recording before the recording is read back.
            if (BuildSetting.FakeStudentWaveUsingTeacher) {
                short[] teacherWaveBackground = m_pFlashOwvPool.GetTeacherWaveShortArray(m_pFlashOwvPool.m_nCurrentSentence, -1, 1.0f);
                m_etRecorder.FakeRecordedData(teacherWaveBackground);
            }

            short[] pSamples = m_etRecorder.GetRecordedDataShort();
            // Noise reduction and then volume normalization run on the same array before scoring;
            // PlayStudentWave and GetSpeechRecognResult apply the same two steps in this order.
            m_pFlashOwvPool.NoiseReduction(pSamples, pSamples.length, 0);
            m_etRecorder.NormalizeAudioVolume(pSamples, pSamples.length);

            m_mScoreRes = m_pFlashOwvPool.GetScore(pSamples, pSamples.length);
            String xmlReturnString = (String) m_mScoreRes.get("Response");
            Integer errCode = (Integer) m_mScoreRes.get("ErrCode");
            // Error 907 is reported with the URL of the scored sentence, and the Response below is
            // still used.
            if (errCode == 907) {
                String remark = "Information inconsistency in OWV5 file, latest PRELOAD command:" + m_strPreloadCmd +
                        ", latest RENEW command:" + m_strRenewCmd;
                remark = escapeStringForErrorReport(remark);

                m_actIf.reportError(errCode.toString(), m_pFlashOwvPool.GetOWVUrl(m_pFlashOwvPool.GetScoreSentenceIdx()), remark);
            }

            if (xmlReturnString != null) {
                // & becomes &amp; and double quotes become single quotes, so the reply fits inside
                // HandleCommand's double-quoted value.
                strResCmd = xmlReturnString.replaceAll("&", "&amp;").replaceAll("[\"]", "'");
                String saveFile = m_pFlashOwvPool.GetScoreSentenceIdx() + ".wav";
                Log.i("GetScore", "saveFile = " + saveFile);
                MyETRecorderCache myETRecCache = MyETRecorderCache.GetInstance();

                short[] usrWave = m_pFlashOwvPool.GetStudentWave(-1, -1, pSamples);
                if (usrWave != null) {
                    // The header gets the byte length, two bytes per 16-bit sample; 22050 samples
                    // give 44100 bytes. The file is named after the scored sentence index, e.g.
                    // 3.wav.
                    myETRecCache.saveFileFromWavHeaderAndData(m_etRecorder.getRecordWavHeader(usrWave.length * 2),
                            m_etRecorder.ShortArrayToByteArray(usrWave), saveFile);

                    String fullReccFile;

                    if (!BuildSetting.isRelease) {
                        // save the full recorded wave for debugging in non-release builds
                        fullReccFile = m_pFlashOwvPool.m_nCurrentSentence + "_full.wav";
                        byte[] byteArr = m_etRecorder.GetRecordedData();
                        myETRecCache.saveFileFromWavHeaderAndData(m_etRecorder.getRecordWavHeader(byteArr.length), byteArr, fullReccFile);
                    }
                }
            } else {
                Log.i("xmlReturnString22", "strResponse is null");
            }
        }

        return strResCmd;
    }

    /**
     * Cleans the last recording, cuts out the part for LineIdx and WordIdx (each -1 when absent)
     * and plays it. It waits at most 50 polls of 300 ms, about 15 s, then stops the player and
     * replies OK.
     */
    private MyETCommandResult PlayStudentWave(FlashGameXML.FlashGameClass pFGCls) {
        MyETCommandResult retObj = new MyETCommandResult();
        String strLineIdx;
        int nLineIdx = -1;

        strLineIdx = pFGCls.getAttribute("LineIdx");
        if (strLineIdx != null) {
            nLineIdx = Integer.parseInt(strLineIdx);
        }

        String strWordIdx = pFGCls.getAttribute("WordIdx");
        int nWordIdx = -1;
        if (strWordIdx != null) {
            nWordIdx = Integer.parseInt(strWordIdx);
        }


        short[] pRecordedSamples = m_etRecorder.GetRecordedDataShort();
        m_pFlashOwvPool.NoiseReduction(pRecordedSamples, pRecordedSamples.length, 0);
        m_etRecorder.NormalizeAudioVolume(pRecordedSamples, pRecordedSamples.length);

        short[] shortArray = m_pFlashOwvPool.GetStudentWave(nLineIdx, nWordIdx, pRecordedSamples);

        m_etRecorder.PlayPCMShortArray(shortArray);

        boolean bPlayStopped = false;
        int i = 0;
        do {
            try {
                Thread.sleep(300);
            } catch (InterruptedException e) {
                Log.i("PlayAudioWaiting", "InterruptedException");
            }

            if (m_etRecorder.getAudioPlayerState() == AudioTrack.PLAYSTATE_STOPPED) {
                bPlayStopped = true;
            }

            i++;
        } while (!bPlayStopped && i < 50);

        Log.i("PlayAudioWaiting", "loop count = " + i);

        m_etRecorder.StopPlay();

        retObj.strCmdResult = "<FlashGame APReturn= 'PLAY_STUDENT_WAVE_OK' />";

        return retObj;
    }

    /**
     * Returns the effect player's result as the wait in milliseconds for HandleCommand. When the
     * state is not ON, nothing plays and the reply is still PLAY_SOUND_OK with no wait. A negative
     * result means failure, and only the MEDIAPLAYER_IS_NULL case is reported, as error 903 with
     * the file and URL.
     */
    private MyETCommandResult PlaySoundEffect(FlashGameXML.FlashGameClass pFGCls) {
        MyETCommandResult retObj = new MyETCommandResult();
        String strResCmd = "<FlashGame APReturn='PLAY_SOUND_OK' />";
        int nMaxWaitDuration = 0;

        if (m_handlerState == COMMAND_HANDLER_STATE_ON) {
            String strFile = pFGCls.getAttribute("File");
            String strURL = pFGCls.getAttribute("Url");

            // stop any audio that is still playing
            m_etRecorder.StopPlay();

            int iRet = m_SoundEffectPlayer.PlaySoundEffect(strFile, strURL);

            nMaxWaitDuration = iRet;
            if (nMaxWaitDuration < 0) {
                strResCmd = "<FlashGame APReturn='PLAY_SOUND_FAILED' />";

                if (iRet == SoundEffectPlayer.MEDIAPLAYER_IS_NULL) {

                    String category = Integer.toString(903);
                    String remark;

                    if (strFile != null) {
                        remark = "AudioPlayer is null. Sound file = " + strFile;
                    } else {
                        remark = "AudioPlayer is null.";
                    }

                    if (strURL != null) {
                        remark += ", sound URL = " + strURL;
                    }

                    Log.i("CmdHandler", "PlaySoundFx err: " + remark);

                    m_actIf.reportError(category, "", remark);
                }
            }

        }

        retObj.strCmdResult = strResCmd;
        retObj.nTimeToRespond = nMaxWaitDuration;

        return retObj;
    }

    /**
     * Each recognizer gets the phoneme URL that is current when it is created; later
     * SET_COMBINE_SVR commands update it through SetCombineServerUrl.
     */
    private void CreateSpeechRecognizer(URL url) {
        m_speechRecogn = new ETSpeechRecognizer();
        m_speechRecogn.setPhonemeServiceUrl(url);
    }

    /**
     * Begins a speech-to-text session in Lang (default EN) and resets the pipe stream and sample
     * pointer that GetSpeechRecognStatus uses. Without permission it returns State='1' without
     * starting anything, the same reply as on success. On Android 13 and later it also records
     * with a 1000 ms pause limit and a 30 s maximum, and GetSpeechRecognStatus feeds that
     * recording into the recognizer.
     */
    private String StartSpeechRecognition(FlashGameXML.FlashGameClass pFGCls) {
        String strResCmd;

        m_strSpeechRecogLang = pFGCls.getAttribute("Lang");

        if (m_strSpeechRecogLang == null) {
            m_strSpeechRecogLang = "EN";
        }

        mOutputStream = null;
        m_nSpeechToTextBufferPtr = 0;

        Boolean myetPermission = m_actIf.checkSpeechRecognitionPermission();

        if (!myetPermission) {
            strResCmd = "<FlashGame APReturn= 'STT_REC_STATE' State='1' />";
            return strResCmd;
        }

        if (m_speechRecogn == null) {
            CreateSpeechRecognizer(m_urlPhonemeServiceUrl);
        }

        m_speechRecogn.doSpeechRecognition(m_appContext, m_strSpeechRecogLang);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            m_etRecorder.maxPauseTime = 1000L;
            m_etRecorder.SetMaxRecordTime(30.0);
            m_etRecorder.ClearBuffer();
            m_etRecorder.StartRecord();
        }

        strResCmd = "<FlashGame APReturn= 'STT_REC_STATE' State='1' />";
        Log.i("StartSpeechRecognition", strResCmd);

        return strResCmd;
    }


    /**
     * Polled during speech-to-text. It reports the recognizer's volume and state, and reports
     * zeros while no recognizer or pipe exists. On Android 13 and later each poll also restarts a
     * stopped recorder when permission is known, and pushes the samples recorded since the last
     * poll into the pipe.
     */
    private String GetSpeechRecognStatus() {

        if (m_speechRecogn == null || m_speechRecogn.getPipeWritePart() == null)
            return "<FlashGame APReturn= 'VOLUME' Value='0' Status='0' />";

        int state = m_speechRecogn.getState();
        float nValue = m_speechRecogn.getVolume();

        if (mOutputStream == null) {
            mOutputStream = new ParcelFileDescriptor.AutoCloseOutputStream(m_speechRecogn.getPipeWritePart());
        }

        String strResCmd = "<FlashGame APReturn= 'VOLUME' Value='" + nValue + "' Status='" + state + "' />";

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {

            if( m_etRecorder.getAudioRecordState() == 0 && m_bHasRecordAudioPerm ) {
                m_etRecorder.StartRecord();
            }

            // feed newly recorded samples into the speech recognizer pipe
            if (m_etRecorder.GetEndPointBeginFlag()) {
                // The pointer counts samples while the data is in bytes, hence the halving; 3200
                // new bytes move it forward 1600 samples, so the next poll starts after them. A
                // failed write is only logged, and the pointer has already moved.
                byte[] byteArr = m_etRecorder.GetByteDataFromIndexOfShort(m_nSpeechToTextBufferPtr);
                m_nSpeechToTextBufferPtr += byteArr.length / 2;

                try {
                    mOutputStream.write(byteArr);
                    mOutputStream.flush();
                } catch (IOException e) {
                    Log.e("WritePipe", "IOException: " + e.toString());
                }

            }
        }

        return strResCmd;
    }

    /**
     * Ends a session and replies with the recognized text in sentence_text and a Score list whose
     * second field is the pronunciation grade. On Android 13 and later it stops recording, closes
     * the pipe and saves the raw take as speechRec.wav before cleaning it. It grades the take
     * under ASAS3Controller.lock only when text came back; otherwise the grade stays -1. The
     * recognizer is then dropped, so the next STARTSTT or permission grant creates a new one.
     */
    private String GetSpeechRecognResult() {
        String strResCmd;

        // no session since the last result (or none yet): an empty result
        if (m_speechRecogn == null)
            return "<FlashGame APReturn='STTRESULT' Score='-1,-1,-1,-1,-1'><sentence_text></sentence_text></FlashGame>";
        String strResultFromSTT = m_speechRecogn.getResult();
        String strPhonemeText = m_speechRecogn.getPhonemeText();

        strResCmd = "<FlashGame APReturn='STTRESULT' Score='-1,-1,-1,-1,-1'><sentence_text>"+
                strResultFromSTT+"</sentence_text></FlashGame>";

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            m_etRecorder.StopRecord();
            try {
                if (mOutputStream != null) mOutputStream.close();
            } catch (IOException e) {
                Log.e("GetSpeechRecognResult", "IOException");
            }

            short[] pSamples = m_etRecorder.GetRecordedDataShort();
            MyETRecorderCache myETRecCache = MyETRecorderCache.GetInstance();
            myETRecCache.saveFileFromWavHeaderAndData(m_etRecorder.getRecordWavHeader(pSamples.length * 2),
                    m_etRecorder.ShortArrayToByteArray(pSamples), "speechRec.wav");

            m_pFlashOwvPool.NoiseReduction(pSamples, pSamples.length, 0);
            m_etRecorder.NormalizeAudioVolume(pSamples, pSamples.length);


            int ires = -1;
            if (strResultFromSTT.length() > 0) {
                synchronized (ASAS3Controller.lock) {
                    Log.i("GetSpeechRecognResult", "phoneme data = " + strPhonemeText);
                    Log.i("GetSpeechRecognResult", "language type = " + m_speechRecogn.getASASLanguageType());
                    ires = m_pFlashOwvPool.SelfGradePronunciation(m_speechRecogn.getASASLanguageType(), strPhonemeText, pSamples, pSamples.length);
                }

            }

            strResCmd = "<FlashGame APReturn='STTRESULT' Score='-1," + ires + ",-1,-1,-1'><sentence_text>" +
                    strResultFromSTT + "</sentence_text></FlashGame>";

            Log.i("GetSpeechRecognResult", strResCmd);
        }


        m_speechRecogn = null;


        return strResCmd;
    }

    /**
     * Asks the recognizer to stop but keeps it, so GETSTTRESULT can still read its result.
     */
    private String StopSpeechRecognition() {
        String strResCmd;
        if (m_speechRecogn != null) m_speechRecogn.stopRecognition();

        strResCmd = "<FlashGame APReturn= 'STT_STATE' State='0' />";
        Log.i("StopSpeechRecognition", strResCmd);

        return strResCmd;
    }

    /**
     * A missing or malformed Url (new URL also throws MalformedURLException on null) keeps the
     * previous URL and replies FAIL. An existing recognizer is updated either way with whatever
     * URL is stored.
     */
    private String SetCombineServerUrl(FlashGameXML.FlashGameClass pFGCls) {

        String strUrl = pFGCls.getAttribute("Url");

        String strResCmd = "<FlashGame APReturn='SET_COMBINE_SVR_FAIL' />";

        try {
            m_urlPhonemeServiceUrl = new URL(strUrl);
            strResCmd = "<FlashGame APReturn='SET_COMBINE_SVR_OK' />";
        } catch (MalformedURLException e) {

        }

        if (m_speechRecogn != null)
            m_speechRecogn.setPhonemeServiceUrl(m_urlPhonemeServiceUrl);

        return strResCmd;
    }

    private String StopSoundEffect() {
        m_SoundEffectPlayer.StopSoundEffect();
        return "<FlashGame APReturn='STOP_SOUND_OK' />";
    }

    /**
     * Hands the request to the activity, which builds the reply; any of the three attributes may
     * be null.
     */
    private String UploadStudentAudio(FlashGameXML.FlashGameClass pFGCls) {
        String strResCommand = "";

        String strURL = pFGCls.getAttribute("URL");
        String strPrefix = pFGCls.getAttribute("FilePrefix");
        String strSentIdxArr = pFGCls.getAttribute("SentenceIdxArray");

        strResCommand = m_actIf.UploadStudentAudioSocket(strURL, strPrefix, strSentIdxArr);

        return strResCommand;
    }

    /**
     * Replies YES or NO depending on whether the pool reports that it was cleared.
     */
    private String ClearOWVPool() {
        boolean bCleared = m_pFlashOwvPool.ClearOWVPool();
        String strResCmd;
        if (bCleared)
            strResCmd = "<FlashGame APReturn='YES' />";
        else
            strResCmd = "<FlashGame APReturn='NO' />";

        return strResCmd;
    }

    /**
     * Reads the preference only when a context exists; setAppContext assigns the context before
     * calling this method.
     */
    private int GetAudioSource() {
        int nRet = MyETSetting.AUDIO_SOURCE_MODE;
        if (!BuildSetting.isRelease) {
            if(m_appContext != null) {
                SharedPreferences perf = m_appContext.getSharedPreferences(
                        "audio_source", Context.MODE_PRIVATE);
                nRet = perf.getInt("audio_source", MyETSetting.AUDIO_SOURCE_MODE);
            }
        }
        Log.i("GetAudioSource", "mode = " + nRet);
        // the stored preference is only logged; source 7 is always used
        nRet = MyETSetting.AUDIO_SOURCE_MODE;
        return nRet;
    }

    /**
     * Replies OK or FAIL according to the pool's cache deletion result.
     */
    private String DeleteCacheFile() {
        String strResCmd;
        if( m_pFlashOwvPool.DeleteCacheFile() )
            strResCmd = "<FlashGame APReturn='DEL_CACHED_DATA_OK' />";
        else
            strResCmd = "<FlashGame APReturn='DEL_CACHED_DATA_FAIL' />";

        return strResCmd;
    }

    /**
     * Logs text longer than 4000 characters in 4000-character pieces by recursing on the rest;
     * 9000 characters are logged as 4000, 4000 and 1000.
     */
    public static void largeLog(String tag, String content) {
        if (content.length() > 4000) {
            Log.d(tag, content.substring(0, 4000));
            largeLog(tag, content.substring(4000));
        } else {
            Log.d(tag, content);
        }
    }

    /**
     * Double quotes become single quotes and angle brackets become square ones, so <a x="1"> turns
     * into [a x='1'].
     */
    private String escapeStringForErrorReport(String remark) {
        String escapedRemark;
        escapedRemark = remark.replace("\"","'");
        escapedRemark = escapedRemark.replace("<","[");
        escapedRemark = escapedRemark.replace(">","]");
        return escapedRemark;
    }

    /**
     * Returns the maximum recording time in seconds, computed from the teacher wave length in
     * samples. Up to 2 s the time is 1.5 times the teacher wave; beyond that the ratio grows by
     * 0.6 per extra second, up to 2.0. The result is clamped between 55125 and 441000 samples,
     * with 33075 samples added when two or more sentences are renewed. It reads
     * m_nArraySentenceIndices, so it must only run after DoRecording's null check.
     */
    private double GetMaxRecordLen( int nWavLen) {
        int nSentCnt, nRecordedLen;
        double dTutorWavLen = nWavLen;
        nSentCnt = m_nArraySentenceIndices.length;

        Log.i("GetMaxRec", "utt begin forced ON");
        double dMaxRatio = 2.0;

        nRecordedLen = (int) (dTutorWavLen * 1.5);

        double dWavLen = dTutorWavLen / MyETSetting.FileSampleRate;
        if (dWavLen > 2.0) {
            // A 2.5 s teacher wave gives a ratio of 0.5 * 0.6 + 1.5 = 1.8; a 3 s wave gives 2.1,
            // which is cut to 2.0.
            double dRatio = (dWavLen - 2.0) * 0.6 + 1.5;
            if (dRatio > dMaxRatio) dRatio = dMaxRatio;
            nRecordedLen = (int) (dTutorWavLen * dRatio);
        }

        final int MaxRecordingLen = 441000; // 20seconds
        final int LeastRecordingLen = 55125;    // 2.5s

        if( nRecordedLen > MaxRecordingLen ) {
            nRecordedLen = MaxRecordingLen;
        } else if( nRecordedLen < LeastRecordingLen )   nRecordedLen = LeastRecordingLen;

        int nSentPauseCnt = 1;

        if( nSentCnt >= 2 ) nSentPauseCnt = 2;

        // Adds 0.6 of the 2.5 s minimum once for multi-sentence takes; a two-sentence take of
        // 100000 samples returns (100000 + 33075) / FileSampleRate seconds.
        return (nRecordedLen + (int) (LeastRecordingLen * 0.6 * (nSentPauseCnt - 1)))/(double) MyETSetting.FileSampleRate;
    }
}
