/*
 * Plays one sound effect at a time through a single MediaPlayer, taking its source from bundled
 * assets first, then from a cached file under the app's files directory, and otherwise from a
 * blocking download followed by streaming from a converted URL. PlaySoundEffect releases any
 * earlier player before building a new one, so starting a sound ends the one playing, and
 * StopSoundEffect releases it as well. setAppContext must be called before playing, because path
 * building and asset lookup use the context, while the cache directory and activity interface feed
 * downloads and error reports. Some failures come back as negative codes instead of a duration.
 */
package com.briterex.myet8;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.Log;

import com.briterex.myet8.http.MyETHTTPLoader;
import com.valbelia.utils.MyETTime;

import java.io.File;
import java.io.IOException;

public class SoundEffectPlayer {

    private static final int c_nMaxSoundEffects = 64;
    private String m_arrstrSoundEffects;
    private int m_nNumSoundEffects;

    private int m_arrSoundEffectDuration = 0;
    private String m_strCurSoundEffect;
    /**
     * The one live player: each play replaces it, and after release it is set to null, so null
     * means nothing is loaded.
     */
    MediaPlayer m_mediaPlayer;

    private String m_strCacheDirectory;
    public static final String TEMP_DIR = "temp/";
    public static final String TEMP_DIR_NAME = "temp/";
    public static final String SOUND_FX_DIR = "soundfx//";
    public static final String SOUND_FX_DIR_NAME = "soundfx/";

    private Context m_appContext;
    private MyETActivityInterface m_actIf;

    /**
     * Negative results of PlaySoundEffect, apart from real durations of zero or more milliseconds;
     * ILLEGAL_STATE has the same value -20 as RUNTIME_EXCEPTION, so a caller sees one code for
     * both and the final report logs the illegal-state message for -20.
     */
    public static final int MEDIAPLAYER_RUNTIME_EXCEPTION = -20;
    public static final int MEDIAPLAYER_ILLEGAL_STATE = MEDIAPLAYER_RUNTIME_EXCEPTION;
    public static final int MEDIAPLAYER_IS_NULL = -19;

    public void setCacheDirectory(String strCacheDirectory) {
        m_strCacheDirectory = strCacheDirectory;
    }

    public void setAppContext(Context ctx) {
        m_appContext = ctx;
    }

    public void setActivityInterface(MyETActivityInterface actIf) {
        m_actIf = actIf;
    }


    /**
     * Synchronized on this object so two callers can't replace m_mediaPlayer under each other. The
     * cache path uses strName converted by getConvertedFileName, while the asset lookup matches
     * strName unchanged. Returns the duration from getDuration after prepare, or -19/-20; an
     * IOException shows an alert and leaves 0, which is also returned.
     */
    public synchronized int PlaySoundEffect(String strName, String SoundUrl) {
        int soundDuration = 0;
        String soundEffectFullPath = GetSoundFileFullPath(MyETHTTPLoader.getConvertedFileName(strName));
        File soundEffectFile = new File(soundEffectFullPath);

        try {

            Uri soundEffectUri = Uri.fromFile(soundEffectFile);

            // Releasing first stops the previous sound and frees its native resources before a new
            // player exists.
            if (null != m_mediaPlayer) {
                m_mediaPlayer.release();
                m_mediaPlayer = null;
            }

            m_mediaPlayer = new android.media.MediaPlayer();

            // The stream type only takes effect if set before prepare.
            m_mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

            // Sound effects bundled in the assets take priority
            AssetFileDescriptor afdIfManual = SoundFileFromAssets(strName);
            if (afdIfManual != null) {
                m_mediaPlayer.setDataSource(afdIfManual.getFileDescriptor(), afdIfManual.getStartOffset(), afdIfManual.getLength());
                afdIfManual.close(); // the player keeps its own copy of the descriptor
            } else if (soundEffectFile.exists()) { // If file in cache, play it
                m_mediaPlayer.setDataSource(m_appContext, soundEffectUri);
            } else {
                // The download blocks until it ends or times out, its result is not checked, and
                // playback then streams from the converted URL rather than from the saved file.
                DownloadSoundFile(SoundUrl);
                m_mediaPlayer.setDataSource(MyETHTTPLoader.getConvertedUri(SoundUrl));
            }

            if (null != m_mediaPlayer) {
                // prepare is synchronous, so the duration is known here before start.
                m_mediaPlayer.prepare();
                soundDuration = m_mediaPlayer.getDuration();
                m_mediaPlayer.start();
            } else {
                soundDuration = MEDIAPLAYER_IS_NULL;
            }

        } catch (IOException e) {
            // soundDuration stays 0 here, so the retry loop below does not run and 0 is returned.
            ErrorAlertDialog.showAlert(m_appContext, "Error play sound effect: IOException");
        } catch (NullPointerException e) {
            Log.i("PlaySoundFx", "1st play - player is null");
            soundDuration = MEDIAPLAYER_IS_NULL;
        } catch (IllegalStateException e) {
            soundDuration = MEDIAPLAYER_ILLEGAL_STATE;
        } catch (RuntimeException rex) {
            // ignored
        }

        // Retry while the player is null or in an illegal state
        for (int attempt = 0; attempt < 9
                && (soundDuration == MEDIAPLAYER_IS_NULL || soundDuration == MEDIAPLAYER_ILLEGAL_STATE); attempt++) {
            // Up to 9 more passes, 30 ms apart, run only while the last result is -19 or -20; each
            // rebuilds the player with the same source order as above. Example: a first try that
            // threw IllegalStateException leaves -20, a pass whose prepare succeeds sets the real
            // duration, and the loop check then stops.
            Log.i("PlaySoundFx", "2nd play");

            try {
                // wait 30 ms
                Thread.sleep(30);
            } catch (InterruptedException e) {
                Log.i("SoundEffectPlayer", "sleep interrupted");
            }
            Log.i("PlaySoundFx", "2nd play after sleep");

            try {

                Uri soundEffectUri = Uri.fromFile(soundEffectFile);

                if (null != m_mediaPlayer) {
                    Log.i("PlaySoundFx", "mediaplayer is not null. this should not happen");
                    m_mediaPlayer.release();
                    m_mediaPlayer = null;
                }

                m_mediaPlayer = new android.media.MediaPlayer();

                m_mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

                AssetFileDescriptor afdIfManual = SoundFileFromAssets(strName);
                if (afdIfManual != null) {
                    m_mediaPlayer.setDataSource(afdIfManual.getFileDescriptor(), afdIfManual.getStartOffset(), afdIfManual.getLength());
                    afdIfManual.close();
                } else if (soundEffectFile.exists()) { // If file in cache, play it
                    m_mediaPlayer.setDataSource(m_appContext, soundEffectUri);
                } else {
                    DownloadSoundFile(SoundUrl);
                    m_mediaPlayer.setDataSource(MyETHTTPLoader.getConvertedUri(SoundUrl));
                }

                if (null != m_mediaPlayer) {
                    m_mediaPlayer.prepare();
                    soundDuration = m_mediaPlayer.getDuration();
                    m_mediaPlayer.start();
                    // Skips the -19 assignment at the bottom; the loop check then ends the retries
                    // because the duration is no longer negative.
                    continue;
                }

            } catch (IOException e) {
                ErrorAlertDialog.showAlert(m_appContext, "Error play sound effect: IOException");
                // soundDuration keeps its earlier -19 or -20 here, so the retries go on.
                continue;
            } catch (NullPointerException e) {
                // Falls through to the assignment below, marking this pass as player-is-null.
                Log.i("PlaySoundFx", "2nd play - player is null");
            } catch (IllegalStateException e) {
                soundDuration = MEDIAPLAYER_ILLEGAL_STATE;
                continue;
            }

            // Reached only after a NullPointerException in this pass.
            soundDuration = MEDIAPLAYER_IS_NULL;
        }

        // A code still negative after the retries is reported with code 903 and the sound URL;
        // with no activity interface set, nothing is reported.
        if (soundDuration == MEDIAPLAYER_IS_NULL) {
            // report about event
            if (m_actIf!=null) m_actIf.reportError(Integer.toString(903), SoundUrl, "second time still PLAYER_IS_NULL");

        } else if (soundDuration == MEDIAPLAYER_ILLEGAL_STATE) {
            // report about event
            if (m_actIf!=null) m_actIf.reportError(Integer.toString(903), SoundUrl, "second time still MEDIAPLAYER_ILLEGAL_STATE");

        } else if (soundDuration == MEDIAPLAYER_RUNTIME_EXCEPTION) {
            // report about event
            if (m_actIf!=null) m_actIf.reportError(Integer.toString(903), SoundUrl, "media player throws RUNTIME_EXCEPTION");

        }

        return soundDuration;

    }


    /**
     * Stops playback by releasing the player; returns false in every case.
     */
    public Boolean StopSoundEffect() {
        Boolean boolSwitchToNextSound = false;
        if (null != m_mediaPlayer) {
            m_mediaPlayer.release();
            m_mediaPlayer = null;
        }
        return boolSwitchToNextSound;
    }


    /**
     * Joins the app's internal files directory, SOUND_FX_DIR and the given name; m_appContext must
     * already be set.
     */
    String GetSoundFileFullPath(String strAvatar) {
        if (null == m_appContext) {
            Log.e("GetSoundFile", "m_appContext is NULL");
        }
        String fullPath = m_appContext.getFilesDir().getPath() + "/" + SOUND_FX_DIR + strAvatar;
        return fullPath;
    }



    /**
     * Runs the loader on its own thread, saving under m_strCacheDirectory plus SOUND_FX_DIR with
     * the URL's last path segment as the name, and polls until progress hits 100 or the thread
     * ends. When MyETTime's elapsed value reaches 50000 the download is stopped and -1 returned;
     * otherwise 0 comes back whether the loader finished or its thread stopped early.
     */
    long DownloadSoundFile(String SoundUrl) {
        String avFileName = Uri.parse(SoundUrl).getLastPathSegment();
        MyETHTTPLoader httpLoader = new MyETHTTPLoader(SoundUrl, m_strCacheDirectory + "/" + SOUND_FX_DIR, avFileName, "audio/mpeg");
        httpLoader.start();
        Boolean boolComplete = false;
        long lastTime = MyETTime.now();
        // Preload -- wait until preload is complete
        while (!boolComplete) {
            long timeVal = MyETTime.now() - lastTime ;
            if (timeVal >= 50000) {
                Log.e("PRELOAD", "Stop by timeout ");
                httpLoader.stopDownload();
                return -1;
            }
            // Poll the state of the loader
            if (httpLoader.progress() == 100 || httpLoader.isAlive() == false) boolComplete = true;
        }

        return 0;
    }

    /**
     * Opens a descriptor only for an exact name match in the SOUND_FX assets folder; the caller
     * must close it. Returns null when nothing matches or listing or opening fails; openFd throws
     * an IOException for compressed assets, which lands in the catch here.
     */
    AssetFileDescriptor SoundFileFromAssets(String Name) {
        AssetManager assetManager = m_appContext.getAssets();
        AssetFileDescriptor afdSoundEffect = null;
        String [] list;
        try {
            list = assetManager.list("SOUND_FX");
            for(int i = 0; i< list.length; i++) {
                if (Name.equals(list[i])) {
                    String strAssetFile = "file:///android_asset/" + Name;
                    afdSoundEffect = assetManager.openFd("SOUND_FX/" + Name);
                    return afdSoundEffect;
                }
            }
        } catch (Resources.NotFoundException e) {
            Log.e("Check folder", "File not found");
        } catch (IOException e) {
            e.printStackTrace();
            Log.e("Check folder", "IOException ");
        }

        return null;
    }

    private void CreateNestedDirectoryIfIsntExists(String newPathContatinsLastDirectory) {
    }
}
