/*
 * Downloads a lesson's teacher audio (OWV files) into a cache directory, maps each sentence index
 * to a local file, and hands those files to an ASAS3Controller for alignment, sample retrieval and
 * scoring of student recordings. A preload fills m_strArrayDownloadedFiles, either one file per
 * URL or by splitting downloaded packs through ProcessOwvsFile. It also remembers two path
 * segments of the first URL, so that a repeated preload of the same lesson returns at once. Renew
 * then loads and aligns a sentence and reports XML. Renew(String) or SetRenewIndicies must record
 * candidate indices before GetScore, which offers them to the controller and grades the student
 * audio. ClearOWVPool forgets the lesson and deletes the cached files, which forces the next
 * preload to download again.
 */
package com.briterex.myet8;

import android.content.Context;
import android.net.Uri;
import android.util.Log;
import android.webkit.URLUtil;

import com.briterex.asas3.ASAS3Controller;
import com.briterex.asas3.ModelManager;
import com.briterex.myet8.http.MyETHTTPLoader;
import com.valbelia.audio.MyETRecorderCache;
import com.valbelia.utils.MyETTime;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OwvPool {

	/**
	 * Error codes returned by the preload methods and ProcessOwvsFile; zero is success and every
	 * failure is negative.
	 */
	public static final int OWV_ERROR_NONE = 0;
	public static final int OWV_ERROR_INVALID_URL = -1;
	public static final int OWV_ERROR_CORRUPTED_FILE = -2;
	public static final int OWV_ERROR_TIMEOUT = -3;

	/**
	 * Keys of the map that GetScore returns.
	 */
	public static final String OWVPOOL_KEY_RESPONSE = "Response";
	public static final String OWVPOOL_KEY_ERRCODE = "ErrCode";
	public static final String OWVPOOL_KEY_TIMESTAMP = "TimeStamp";

	/**
	 * Subdirectory of the cache directory that holds downloaded files, packs and their split
	 * copies; it carries the trailing slash so it can follow a "/" directly.
	 */
	public static final String OWV_DIR = "owv/";
	public static final String OWV_DIR_NAME = "owv";
	
	/**
	 * Constant true, so the controller is built in the constructor and every branch tested on this
	 * flag runs.
	 */
	private static final boolean USE_ASAS3 = true;
	private Context m_appContext = null;
	private String m_strCacheDirectory = null;
	
	/**
	 * Remote URLs of the current preload: PreLoadSentence keeps the caller's array, while the
	 * packed variant stores one URL per pack, with null where a pack had none.
	 */
	String m_strArrayWebOWVUrls[];
	/**
	 * Indexed by sentence; each entry is a local OWV path or null. The array stays null until a
	 * preload builds it, and Renew then answers with ErrCode 905.
	 */
	String m_strArrayDownloadedFiles[]; // filled by the preload methods
	/**
	 * Set to -1 by a new preload and to the requested index by Renew; GetTeacherWaveShortArray
	 * falls back to it for a negative index.
	 */
	int m_nCurrentSentence;		// Alignment request index
	/**
	 * First and second-to-last path segments of the first URL of the last preload. Together they
	 * form the lesson key, and empty strings mean no lesson is held.
	 */
	String m_strCurrentLesson1 = "";
	String m_strCurrentLesson_minus2 = "";
	/**
	 * Number of sentence slots, which is the length of m_strArrayDownloadedFiles after a preload.
	 */
	public int m_nNumSentences = 0;
	private ASAS3Controller m_asas3;
	/**
	 * Candidate indices from the last comma-separated request. GetScore offers them to the
	 * controller, so Renew(String) or SetRenewIndicies must run before it.
	 */
	private int[] m_naSentenceIndicies;
	private int m_process_id;
	
    public int getProcessId(){
        return m_process_id;
    }

	/**
	 * Creates the controller and initializes it with the app data directory plus a trailing slash.
	 * It then loads each model file from ModelManager, pairing the i-th entry of GetModelFileTypes
	 * with that type's path. Each return code is only logged, so a failed model load does not stop
	 * construction.
	 */
	public OwvPool()
	{
		super();

		m_nNumSentences = 0;
		m_strCurrentLesson1 = "";
		m_strCurrentLesson_minus2 = "";

		m_nCurrentSentence = 0;

		if (USE_ASAS3 == true) {
			m_asas3 = new ASAS3Controller();
			m_process_id = m_asas3.GetProcessID();
			Log.i("OwvPool", "a ver = " + m_asas3.ASAS3LibVersion());
			
			ModelManager mgr = ModelManager.GetInstance();
			int rc;
			m_asas3.ASASInitialize( mgr.GetAppDataDirectory() + "/" );
			ModelManager.ModelFileType modelType[] = mgr.GetModelFileTypes();

			HashMap<ModelManager.ModelFileType, String> modelPath = mgr.GetModelFilePaths();

			int i;
			for (i = 0; i < modelPath.size(); i++) {
				rc = m_asas3.ASASLoadModelFile(modelPath.get(modelType[i]), modelType[i].getValue());

				Log.i("OwvPool", "load model type = " + modelType[i] + "LoadResult = " + rc);		
			}
		}
		m_strArrayDownloadedFiles = null;
	}
	
    /**
     * Used only for the alerts shown by the two teacher-wave methods.
     */
    public void setAppContext(Context context) {
    	m_appContext = context;
    }
	
    /**
     * Root of every cache path ("<dir>/owv/..." and "<dir>/soundfx"); set it before preloading,
     * clearing or deleting.
     */
    public void setCacheDirectory(String strDir) {
    	m_strCacheDirectory = strDir;
    }

    // Return error code.
	public int PreLoadSentence(String url[], final int millisTimeout)
	{
		// Starts one loader per non-empty URL and records each future local path. It then polls
		// every 100 ms until every started loader reports progress 100, or until 50 seconds pass.
		// An empty array, or a repeat of the current lesson, returns OWV_ERROR_NONE without
		// downloading.
		int i;
	
		// Stored before the length check, so even an empty array replaces the previous URLs.
		m_strArrayWebOWVUrls = url;
		
		if (m_strArrayWebOWVUrls.length > 0)
		{
	        // compares the audios from the last time and this time
			List<String> segs = Uri.parse(m_strArrayWebOWVUrls[0]).getPathSegments();
	        // Example: for the path /a/L12/part3/s1.owv the segments are a, L12, part3 and s1.owv,
	        // which gives lesson_id L12 and alt_lid part3.
	        String lesson_id = "", alt_lid = "";
	        if (segs.size() >= 2) {
	        	lesson_id = segs.get(1);
	        	alt_lid = segs.get(segs.size()-2);
	        }

	        // When both parts match the last lesson, the existing slots and files are reused. An
	        // empty lesson_id, from a path with fewer than two segments, always forces a fresh
	        // download.
	        if (lesson_id.length() > 0 && lesson_id.equals(m_strCurrentLesson1) &&
	        		alt_lid.equals(m_strCurrentLesson_minus2)) {
				return OWV_ERROR_NONE;
	        }
	        ClearOWVPool();
	        // -1 marks that no sentence of the new lesson has been renewed yet.
	        m_nCurrentSentence = -1;
	        m_strCurrentLesson1 = lesson_id;
	        m_strCurrentLesson_minus2 = alt_lid;
			
			m_nNumSentences = m_strArrayWebOWVUrls.length;
			m_strArrayDownloadedFiles = new String[m_nNumSentences];
			
			MyETHTTPLoader dlArray[] = new MyETHTTPLoader[m_nNumSentences];
			
			// an empty URL keeps the file of the previous entry
			String cacheFile = null;
			for (i = 0; i < m_nNumSentences; i++)
			{
				// Example: URLs u0, "" and u2 give slots f0, f0 and f2. An empty first URL leaves
				// cacheFile null, so that slot stays null.
				if (!m_strArrayWebOWVUrls[i].equals("")) {
					// The URL is encoded with ':' and '/' left intact, so its path segments
					// survive for InStorageFileNameFromUri to join the last two.
					String inStorageFilename =
							InStorageFileNameFromUri(Uri.parse(Uri.encode(m_strArrayWebOWVUrls[i], ":/")));
			        
					cacheFile = m_strCacheDirectory + "/" + OWV_DIR + inStorageFilename;

                    String urlStr = m_strArrayWebOWVUrls[i];
                    urlStr.split("/");

                    Log.d("PRELOAD", "urlStr = " + urlStr);

					dlArray[i] = new MyETHTTPLoader(urlStr, m_strCacheDirectory + "/" +
							OWV_DIR, inStorageFilename, "audio/owv");
					dlArray[i].start();
				}
				
				// The path goes into the slot as soon as the loader starts, before the file
				// exists; Renew checks that the file exists before loading it.
				m_strArrayDownloadedFiles[i] = cacheFile;
			}
			
			long now = MyETTime.now();
			long millisDLtimeout = 50000;
			boolean goodToGo = false;
			// Slots without a loader count as finished, so a list with no loaders ends after a
			// single pass and one 100 ms sleep.
			while (goodToGo == false && MyETTime.now()-now < millisDLtimeout)
			{
				goodToGo = true;
				// Every 100ms check whether the threads are ready or not
				for (i = 0; i < m_nNumSentences; i++)
				{
					if (dlArray[i] != null && dlArray[i].progress() != 100) {
						goodToGo = false;
					}
				}
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					Log.e("owvprel", "InterruptedException");
				}
			}

			// On timeout every started loader is stopped and the pool is cleared. The lesson key
			// is therefore lost, and a retry with the same URLs downloads again.
			if (goodToGo == false) {
                Log.e("PRELOAD", "Stop by timeout ");
				for (i = 0; i < m_nNumSentences; i++) {
					if (dlArray[i] == null) continue;
					dlArray[i].progress();
					dlArray[i].stopDownload();
	           	}
	            ClearOWVPool();
	            return OWV_ERROR_TIMEOUT; // Timeout
			}
		}
		return OWV_ERROR_NONE;
	}
	

	/**
	 * Each entry names one pack of several OWVs that covers sentences startIndex..endIndex. Packs
	 * are downloaded in parallel with the same 100 ms poll and 50 s limit, and then each pack is
	 * split into per-sentence files by ProcessOwvsFile.
	 */
	public int PreLoadPackedSentences(ArrayList<FlashGameXML.Sentence> sentences, final int millisTimeout)
	{
		int i;
	
		if (sentences.size() > 0)
		{
			// Only the first pack's URL is validated, and it alone supplies the lesson key.
			if (!URLUtil.isValidUrl(sentences.get(0).strOWVUrl)) {
	            return OWV_ERROR_INVALID_URL;
			}
			
	        // compares the audios from the last time and this time
			List<String> segs = Uri.parse(sentences.get(0).strOWVUrl).getPathSegments();
	        String lesson_id = "", alt_lid = "";
	        if (segs.size() >= 2) {
	        	lesson_id = segs.get(1);
	        	alt_lid = segs.get(segs.size()-2);
	        }

	        if (lesson_id.length() > 0 && lesson_id.equals(m_strCurrentLesson1) &&
	        		alt_lid.equals(m_strCurrentLesson_minus2)) {
				return OWV_ERROR_NONE;
	        }
	        ClearOWVPool();
	        m_nCurrentSentence = -1;
	        m_strCurrentLesson1 = lesson_id;
	        m_strCurrentLesson_minus2 = alt_lid;
			
			// Example: packs covering 0..2 and 3..7 give 3 + 5 = 8 slots; ProcessOwvsFile rejects
			// any index at or above this count.
			m_nNumSentences = 0;
	        for(i = 0; i < sentences.size(); i++) {
	        	FlashGameXML.Sentence s = sentences.get(i);
	        	m_nNumSentences += s.endIndex - s.startIndex + 1;
	        }
			m_strArrayDownloadedFiles = new String[m_nNumSentences];

			MyETHTTPLoader dlArray[] = new MyETHTTPLoader[sentences.size()];
			// Kept index-aligned with the packs, so GetOWVUrl returns null for a pack that had no
			// URL.
			m_strArrayWebOWVUrls = new String[dlArray.length];
			
			for (i = 0; i < dlArray.length; i++)
			{
				if (sentences.get(i).strOWVUrl != null && !sentences.get(i).strOWVUrl.equals(""))
				{
					String inStorageFilename =
							InStorageFileNameFromUri(Uri.parse(Uri.encode(
									sentences.get(i).strOWVUrl, ":/")));
			        
                    String urlStr = sentences.get(i).strOWVUrl;
                    urlStr.split("/");

                    Log.d("PRELOAD", "urlStr = " + urlStr);

                    // the loader stores the pack in local storage as inStorageFilename
                    dlArray[i] = new MyETHTTPLoader(urlStr, m_strCacheDirectory + "/" +
                            OWV_DIR, inStorageFilename, null);
					Log.i("owvpool","loader "+i+" start");
                    dlArray[i].start();
					// The URL is recorded only for packs whose download was started.
					m_strArrayWebOWVUrls[i] = urlStr;
				}
			}

			long now = MyETTime.now();
			long millisDLtimeout = 50000;
			boolean goodToGo = false;
			while (goodToGo == false && MyETTime.now()-now < millisDLtimeout)
			{
				goodToGo = true;
				// Every 100ms check whether the threads are ready or not
				for (i = 0; i < dlArray.length; i++)
				{
					if (dlArray[i] != null && dlArray[i].progress() != 100) {
						goodToGo = false;
					}
				}
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					Log.e("owvprel", "InterruptedException");
				}
			}

			if (goodToGo == false) {
                Log.e("PRELOAD", "Stop by timeout ");
				for (i = 0; i < dlArray.length; i++) {
					if (dlArray[i] == null) continue;
					dlArray[i].stopDownload();
	           	}
	            ClearOWVPool();
	            return OWV_ERROR_TIMEOUT;
			}
			else
			{
				int ret = OWV_ERROR_NONE;
				// Packs without a URL are skipped. Processing stops at the first failing pack, and
				// the pool is cleared so that the next preload downloads again.
				for (i = 0; i < sentences.size(); i++)
				{
					// A pack without a loader has nothing on disk, so it is skipped here instead
					// of being parsed.
					if (dlArray[i] == null) continue;
					ret = ProcessOwvsFile(sentences.get(i));
					if (ret != OWV_ERROR_NONE) {
						ClearOWVPool();
						return ret;
					}
				}
			}
		}
		return OWV_ERROR_NONE;
	}	

	/**
	 * Cleans the owv and soundfx directories. It returns true whenever both calls return, and
	 * DeleteAudioFiles always returns true.
	 */
	public boolean DeleteCacheFile() {
    	if (DeleteAudioFiles(m_strCacheDirectory + "/" + OWV_DIR) &&
    			DeleteAudioFiles(m_strCacheDirectory + "/soundfx")) {
    		return true;
    	}
		return false;
    }
	
	/**
	 * Deletes each direct child whose name does not end in "mp3" or "owv". Cache names have their
	 * dots turned into dashes, so "part3s1-owv" or a split file "pack-4-owv" is kept, while a pack
	 * "part3pack-owvs" is deleted.
	 */
	boolean DeleteAudioFiles(String dir) {
		File cacheDir = new File(dir);
		File[] children = cacheDir.listFiles();
		if (children == null) return true; // no such directory, nothing to delete
		
		String ext;

		for(int i=0; i<children.length; i++) {
			String fName = children[i].getName();
			Log.i("DeleteAudioFiles", "fName = " + fName);
			// Math.max keeps short names valid: a two-letter name such as "ab" is compared whole.
			ext = fName.substring(Math.max(0, fName.length()-3));
			if (!ext.equals("mp3") && !ext.equals("owv")) {
				children[i].delete();
			}
		}
		return true;
	}
	
	/**
	 * Example: a last segment "s1.owv" becomes "s1-owv".
	 */
	String OwvsPackFileNameFromUri(Uri uri) {
		return ReplaceSpecialCharInFileName(uri.getLastPathSegment());
	}
	
	/**
	 * Joins the last two path segments: /a/L12/part3/s1.owv gives "part3s1.owv", which becomes
	 * "part3s1-owv". A single segment is used alone, and a URI with no path segments throws
	 * IndexOutOfBoundsException at segs.get(0).
	 */
	String InStorageFileNameFromUri(Uri uri) {
		List<String> segs = uri.getPathSegments();
        uri.getLastPathSegment();
        String inStorageFilename;
        if (segs.size() > 1) {
        	//extract last two segments as retrieve file name
        	inStorageFilename = segs.get(segs.size()-2) + segs.get(segs.size()-1);
        } else {
        	inStorageFilename = segs.get(0);
        	Log.i("InStorageFileNameFromUri", "ooxx!");
        }
        return ReplaceSpecialCharInFileName(inStorageFilename);
	}
	
	/**
	 * Each listed character becomes '-', so "a b.owv" becomes "a-b-owv"; a null name returns null.
	 */
	String ReplaceSpecialCharInFileName(String name) {
		//'\', '/', ':', '*', '?', '"', '<', '>', '|', '.', ',', ascii 32 (space)
		return name == null ? null : name.replaceAll("[\\\\\\/:*?\"<>|\\., ]", "-");
	}

    /**
     * Forgets the lesson key, so the next preload downloads again. It deletes plain files in the
     * owv directory but not its subdirectories, and resets the controller's tutor audio only when
     * that directory exists. The slot array and m_nNumSentences are left untouched, and the method
     * always returns true.
     */
    public Boolean ClearOWVPool()
    {
    	int i;
    	
    	m_strCurrentLesson1 = "";
    	m_strCurrentLesson_minus2 = "";
    	
    	// destroy cache directory. destroy all files, not directories
		File cacheDir = new File(m_strCacheDirectory + "/" + OWV_DIR);
		if (cacheDir.isDirectory())
		{
			File[] children = cacheDir.listFiles();
			for (i = children.length-1; i >= 0; i--)
			{
				if (children[i].isFile()) {
					children[i].delete();
				}
			}
			m_asas3.TutorResetAudios();
		}
		return true;
    }
    
    /**
     * Returns null on every path; its only effect is an alert when sentenceIdx is above
     * m_nNumSentences.
     */
    public byte[] GetTeacherWave(int sentenceIdx, int wordIdx, String wordText)
    {
    	byte wav[] = null;
    	if (sentenceIdx > m_nNumSentences) {
    		ErrorAlertDialog.showAlert(m_appContext, "Sentenceindex too large!");
    		return wav; //dummy return value
    	}
    	return wav;
    }

    /**
     * Loads and aligns the sentence's OWV under renew_lock, then fetches its samples from the
     * controller. It returns the whole sentence, optionally speed-adjusted, when wordIdx is -1, or
     * the word's sample range otherwise. It returns null when the index is too large or fetching
     * the samples fails.
     */
    public short[] GetTeacherWaveShortArray(int sentenceIdx, int wordIdx, float speed)
    {
    	short sa[] = null;
    	if (sentenceIdx >= m_nNumSentences) {
    		ErrorAlertDialog.showAlert(m_appContext, "Sentenceindex too large!");
    		return sa; //dummy return value
    	} else if (sentenceIdx <= -1) {
    		sentenceIdx = m_nCurrentSentence;
    	}
    	if (USE_ASAS3 == true) {
            synchronized (ASAS3Controller.renew_lock) {
                // A load failure is only logged; TutorGetAudioSamples still runs, and its return
                // code decides the result.
                if(m_asas3.TutorLoadAndAlign(sentenceIdx, m_strArrayDownloadedFiles[sentenceIdx]) != 0){
                    Log.e("GetTeacherWave", "Exception");
                }
                int rc = m_asas3.TutorGetAudioSamples( sentenceIdx );
                if (rc == 0) {
                    if (wordIdx == -1) {
                        // Exact float comparison: only a speed of exactly 1.0 skips
                        // AdjustAudioSpeed.
                        if (speed != 1.0f) {
                            short[] saOut = Arrays.copyOf(m_asas3.saOutShortArray, m_asas3.nOutNum);
                            int nOut = m_asas3.nOutNum;
                            m_asas3.AdjustAudioSpeed(saOut, nOut, speed);
                            // After AdjustAudioSpeed runs, the returned array is copied from the
                            // controller's output fields, trimmed to nOutNum samples.
                            sa = Arrays.copyOf(m_asas3.saOutShortArray, m_asas3.nOutNum);
                        } else {
                            sa = Arrays.copyOf(m_asas3.saOutShortArray, m_asas3.nOutNum);
                        }
                        return sa;
                    } else {
                        m_asas3.TutorGetWordPositionInUtternace( sentenceIdx, wordIdx );
                        int start = m_asas3.nPlayStart;
                        int end = m_asas3.nPlayEnd;

                        Log.i("WordPositionInUtt", "idx = " + wordIdx + ", start = " + start + ", end = " + end + ", outNum = " + m_asas3.nOutNum);
                        // The word range is used only when it lies strictly inside the buffer.
                        // With nOutNum 16000, start 3200 and end 4799, the result is 1600 samples.
                        // A start of 0, or an end on the last sample, returns the whole sentence
                        // instead.
                        if (start > 0 && end > start && end+1 < m_asas3.nOutNum) {
                            return Arrays.copyOfRange(m_asas3.saOutShortArray, start, end+1);
                        }else{
                            sa = Arrays.copyOf(m_asas3.saOutShortArray, m_asas3.nOutNum);
                        }
                        return sa;
                    }
                }
                return sa;
            }
    	}
        return sa;
    }
    
    /**
     * For sentence -1 it slices the caller's buffer, using the word positions from the
     * controller's last student grading. Otherwise it reads the stored recording for that sentence
     * through MyETRecorderCache and PCMReader, and takes the word range from the SentenceRecord.
     */
    public short[] GetStudentWave(int sentenceIdx, int wordIdx, short stuwav[])
    {
    	SentenceRecord s;
    	PCMReader r;
    	short recwav[];
    	SentenceRecord.WordPosition wp;
    	short[] empty = new short[0];

    	if (sentenceIdx == -1) {
    		if (wordIdx == -1) {
    			return stuwav;
    		} else {
    			if (m_asas3.StudentGetWordPositionInUtternace( wordIdx ) == 0) {
    				// copyOfRange excludes its upper bound, so +1 keeps nPlayEnd: start 100 and
    				// end 199 give 100 samples.
    				return Arrays.copyOfRange(stuwav, m_asas3.nPlayStart, m_asas3.nPlayEnd + 1);
    			}
    			// A nonzero controller result yields an empty array rather than null.
    			return empty;
    		}
    	} else {
    		s = MyETRecorderCache.GetInstance().GetRecord(sentenceIdx);
   			if (s == null) return empty; // that sentence has no recording
   			r = new PCMReader(s.GetWavPath());
   			recwav = r.GetData();
   			if (wordIdx == -1) {
   				return recwav;
   			} else {
   				if (s != null) {
   					wp = s.GetWordPosition(wordIdx);
   					return Arrays.copyOfRange(recwav, wp.start, wp.end + 1);
   				}
   				return empty;
   			}
    	}
    }
    
    /**
     * Returns the integer between the t_number_of_samples tags, so
     * "<t_number_of_samples>48000</t_number_of_samples>" gives 48000. It returns -1 when the tag
     * is absent, and non-numeric text throws NumberFormatException.
     */
    int GetRenewWaveLength(String renewWaveXML) {
    	int len = -1;
    	int i = renewWaveXML.indexOf("<t_number_of_samples>");
    	if (i > -1) {
    		String numOfSamples = renewWaveXML.split("<t_number_of_samples>")[1];
    		numOfSamples = numOfSamples.split("</t_number_of_samples>")[0];
    		len = Integer.parseInt(numOfSamples);
    	}
    	return len;
    }


    /**
     * Under renew_lock, loads and aligns one sentence and returns the wrapped alignment XML with
     * its sample count. Each error returns error XML with length -1. ErrCode 905 covers no slots
     * and a negative index. ErrCode 902 covers an index past the end, a null slot, and a failed
     * load or failed alignment result; all of these except the index past the end also clear the
     * pool.
     */
    public RenewResponse Renew(int idx, int active)
    {
    	String result = null;

		synchronized (ASAS3Controller.renew_lock)
        {
	        // Set before validation, so even a rejected index becomes the current sentence.
	        m_nCurrentSentence = idx;
	
	        if (m_strArrayDownloadedFiles == null) {
	            result = "<FlashGame APReturn='TEACHER_WAVE' LineIdx='"+idx+"' ErrCode='905' ErrMsg='ArrayIndexOutOfBoundsException' />";
	            Log.i("Renew", "m_strArrayDownloadFiles is null. result = " + result);

				return new RenewResponse(result, -1);
	        }
	        
	        if (idx < 0) {
	            result = "<FlashGame APReturn='TEACHER_WAVE' LineIdx='"+idx+"' ErrCode='905' ErrMsg='ArrayIndexOutOfBoundsException' />";
	            Log.i("Renew", "sentenceIdx < 0, result = " + result);
	        	
				return new RenewResponse(result, -1);
	        }
	
	        if (idx >= m_strArrayDownloadedFiles.length) {
	            result = "<FlashGame APReturn='TEACHER_WAVE' LineIdx='"+idx+"' ErrCode='902' ErrMsg='ArrayIndexOutOfBoundsException' />";
				return new RenewResponse(result, -1);
	        }
			
	        if (m_strArrayDownloadedFiles[idx] != null)
	        {
	            File owvFile = new File(m_strArrayDownloadedFiles[idx]);
	            // Starts nonzero, so a missing file or a directory takes the same failure branch
	            // as a failed load.
	            int rc = -11;
	            if (owvFile.exists() && !owvFile.isDirectory()) {
	            	rc = m_asas3.TutorLoadAndAlign(idx, m_strArrayDownloadedFiles[idx]);
	            }
	            if (rc == 0)
	            {
	            	if (m_asas3.TutorGetAlignResult(idx, active) == 0)
	            	{
	                    String cbAlignResult = new String(m_asas3.cbAlignResult);
	            		result = "<FlashGame APReturn='TEACHER_WAVE'>" + cbAlignResult
	            				+ "</FlashGame>";
	            		int length = GetRenewWaveLength(cbAlignResult);

						return new RenewResponse(result, length);
	            	} else {
						Log.e("GetAlignResult", "902");
						ClearOWVPool();
						result = "<FlashGame APReturn='TEACHER_WAVE' LineIdx='"+idx+"' ErrCode='902' />";

						return new RenewResponse(result, -1);
					}
	
	            } else {
					Log.e("LoadAndAlign",   "TutorLoadAndAlign " + "902");
					ClearOWVPool();
					result = "<FlashGame APReturn='TEACHER_WAVE' LineIdx='"+idx+"' ErrCode='902' />";

					return new RenewResponse(result, -1);
				}
	            	
            } else {
                ClearOWVPool();

                result = "<FlashGame APReturn='TEACHER_WAVE' LineIdx='"+idx+"' ErrCode='902' />";
				return new RenewResponse(result, -1);
            }
		}   	
    }

    /**
     * Takes comma-separated indices: "3,5,7" gives m_naSentenceIndicies {3,5,7} and current
     * sentence 3. It loads and aligns each index in order and returns the XML of the last one. A
     * load failure or a null slot returns at once. A failed alignment result only sets error XML,
     * and the loop moves on, so a later success replaces it.
     */
    public String Renew(String incomeIDX, int active)
    {
        String result = "<FlashGame APReturn='INVALID_COMMAND' />";
        
        // split drops trailing empty strings, so "," yields no parts: current sentence becomes 0
        // and INVALID_COMMAND is returned. A non-numeric part throws NumberFormatException.
        String indices[] = incomeIDX.split("[,]");

        if (indices.length > 0) {
            // Parsed outside the lock, so the candidate list GetScore uses is replaced before any
            // index is checked.
            m_naSentenceIndicies = new int[indices.length];
            int i;
            for (i = 0; i < indices.length; i++) {
                m_naSentenceIndicies[i] = Integer.parseInt(indices[i]);
            }
            m_nCurrentSentence = m_naSentenceIndicies[0];
        } else {
            m_nCurrentSentence = 0;
        }
                
        synchronized (ASAS3Controller.renew_lock)
        {
            if (indices.length > 0) {
        		int sentenceIdx = 0;
        		int rc;
        		
        		m_nCurrentSentence = Integer.parseInt(indices[0]);
        		
        		for (int i = 0; i < indices.length; i++) {
        			sentenceIdx = Integer.parseInt(indices[i]);
    	            if (m_strArrayDownloadedFiles == null) {
    	                result = "<FlashGame APReturn='TEACHER_WAVE' LineIdx='"+sentenceIdx+"' ErrCode='905' ErrMsg='ArrayIndexOutOfBoundsException' />";
    	                Log.i("Renew", "m_strArrayDownloadFiles is null. result = " + result);

    					return result;
    	            }
    	            
    	            if (sentenceIdx < 0) {
    	                result = "<FlashGame APReturn='TEACHER_WAVE' LineIdx='"+sentenceIdx+"' ErrCode='905' ErrMsg='ArrayIndexOutOfBoundsException' />";
    	                Log.i("Renew", "sentenceIdx < 0, result = " + result);
    		           	
    	            	return result;
    	            }

    		        if (sentenceIdx >= m_strArrayDownloadedFiles.length) {
    		            result = "<FlashGame APReturn='TEACHER_WAVE' LineIdx='"+sentenceIdx+"' ErrCode='902' ErrMsg='ArrayIndexOutOfBoundsException' />";
    		            return result;
    		        }
    				
    		        if (m_strArrayDownloadedFiles[sentenceIdx] != null)
    		        {
    		            File owvFile = new File(m_strArrayDownloadedFiles[sentenceIdx]);
    		            rc = -11;
    		            if (owvFile.exists() && !owvFile.isDirectory()) {
    		            	rc = m_asas3.TutorLoadAndAlign(sentenceIdx, m_strArrayDownloadedFiles[sentenceIdx]);
    		            }
		                if (rc == 0)
		                {
		                	if (m_asas3.TutorGetAlignResult(sentenceIdx, active) == 0)
		                	{
		                		result = "<FlashGame APReturn='TEACHER_WAVE'>" + new String(m_asas3.cbAlignResult)
		                				+ "</FlashGame>";
		                	} else {
		    					Log.e("GetAlignResult", "902");
		    					ClearOWVPool();
		                		result = "<FlashGame APReturn='TEACHER_WAVE' LineIdx='"+sentenceIdx+"' ErrCode='902' />";
		    				}

		                } else {
		    					Log.e("LoadAndAlign",   "TutorLoadAndAlign " + "902");
		    					ClearOWVPool();
		    					result = "<FlashGame APReturn='TEACHER_WAVE' LineIdx='"+sentenceIdx+"' ErrCode='902' />";
		    					return result;
		    			}
		            	
		            } else {
		                ClearOWVPool();
		
		                result = "<FlashGame APReturn='TEACHER_WAVE' LineIdx='"+sentenceIdx+"' ErrCode='902' />";
		                return result;
		            }
        		}
            } else {
	            m_nCurrentSentence = 0;
            }

            return result;
        }
    }


    // returns a map holding the response string, the error code and a timestamp
    public Map<String, Object> GetScore(short[] stuwav, int strictLevel)
    {
    	// Resets the controller's possible sentences and adds each candidate until one add returns
    	// nonzero. If an add returns -1, the method answers with score -1 and error -1. Otherwise
    	// it grades the samples. A score of 0 or more takes the controller's UTF-8 XML and stores
    	// the word ranges through StoreScore. A score of -2 gives ErrCode 907. A score of -1 keeps
    	// the default XML, and any other negative score gives a null response.
    	int score = -1;
    	int errCode = 0;
    	String result;
    	m_asas3.StudentResetPossibleSentence();
    	int rc = 0;
    	// add all sentences of the play among which the score calculator selects
        for (int i = 0; rc == 0 && i < m_naSentenceIndicies.length; i++) {
        	rc = m_asas3.StudentAddPossibleSentence(m_naSentenceIndicies[i]);
        }
        
        result = "<FlashGame APReturn='SCORE' Score='-1' />";
        
        Map<String, Object> map = new HashMap<>();
        
        if (rc == -1) {
        	map.put(OWVPOOL_KEY_RESPONSE, result);
        	map.put(OWVPOOL_KEY_ERRCODE, -1);
        	map.put(OWVPOOL_KEY_TIMESTAMP, MyETTime.now());
        	return map;
        }
        // Carries the last add result: 0, or a nonzero value other than -1 that stopped the loop.
        errCode = rc;
    	
    	if (USE_ASAS3 == true) {
            score = m_asas3.StudentGrade(stuwav, strictLevel);
            if (score >= 0) {
            	int matchedSentenceIdx = m_asas3.nMatchedIndex;
            	result = new String(m_asas3.strScoreResult, StandardCharsets.UTF_8);
            	StoreScore(result);
            } else if (score == -2) {
            	result = "<FlashGame APReturn='SCORE' SentenceIdx='-1' Score='-1' VData='' Crabby='' RecQ='0' ErrCode='907' />";
            	errCode = 907;
            } else if (score != -1) {
            	result = null;
            }
    	}
    	
    	map.put(OWVPOOL_KEY_RESPONSE, result);
    	map.put(OWVPOOL_KEY_ERRCODE, errCode);
    	map.put(OWVPOOL_KEY_TIMESTAMP, MyETTime.now());
    	return map;
    }
    
    public int GetMaxPauaseDurationFromTuttor(){
    	return m_asas3.GetMaxPauaseDurationFromTuttor();
    }
    
    /**
     * Example: bytes 0x01 and 0xAF become "01AF"; masking with 0xFF turns byte -1 into "FF".
     */
    private static final char[] HEX_ARRAY = "0123456789ABCDEF".toCharArray();
    public static String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for ( int j = 0; j < bytes.length; j++ ) {
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = HEX_ARRAY[v >>> 4];
            hexChars[j * 2 + 1] = HEX_ARRAY[v & 0x0F];
        }
        return new String(hexChars);
    }

    // little-endian, bytes taken as unsigned
    protected int BytesToInt(byte array[])
    {
    	// Walks from the last byte to the first, shifting 8 bits each step, so the first byte ends
    	// up least significant: {0x34, 0x12} gives 0x1234 = 4660. Every call in this file passes
    	// two bytes, so results stay within 0..65535.
    	int ret = 0;
    	for (int i = array.length-1; i >= 0; i--)
    	{
    		ret <<= 8;
	    	byte b = array[i];
	    	// Masking adds 255 for byte 0xFF instead of -1.
	    	if (b < 0) {
	    		ret += (b&0xFF);
	    	}
	    	else {
	    		ret += b;
	    	}
    	}
    	return ret;
    }
    
    /**
     * Thrown for any failed format check in a pack; ProcessOwvsFile maps it to
     * OWV_ERROR_CORRUPTED_FILE.
     */
    class OWVsVersionException extends Exception {
    	public OWVsVersionException(String msg)
    	{
    		super(msg);
    	}
    }

    /**
     * Reads a pack laid out as little-endian fields. It has a 1-byte version (at most 1), a 2-byte
     * file count (at most 1000) and a 2-byte line count (at most 1000). Then, for each file, come
     * a 4-byte length, the OWV data, a 2-byte occurrence count and that many 2-byte sentence
     * indices. Each index gets its own copy of the data on disk, recorded in its slot. A missing
     * pack returns OWV_ERROR_INVALID_URL, and any other failure returns OWV_ERROR_CORRUPTED_FILE.
     */
    protected int ProcessOwvsFile(FlashGameXML.Sentence sentence)
    {
        int ret = OWV_ERROR_NONE;
        int totalReadLen = 0;
        long fileLen;
         
    	String inStorageFilename =
				InStorageFileNameFromUri(Uri.parse(Uri.encode(
						sentence.strOWVUrl, ":/")));
        // Built the same way as the loader's file name, so this is where the pack was downloaded.
        String cachedUrlStr = m_strCacheDirectory + "/" + OWV_DIR + inStorageFilename;
        
        File owvsFile = new File(cachedUrlStr);
        DataInputStream filein = null;
        
        // Taken before opening; the final check compares it with the byte count the reads added
        // up.
        fileLen = owvsFile.length();
        
        try {
        	filein = new DataInputStream(new FileInputStream(owvsFile));
            int numOfFiles = 0;
        	byte version[] = new byte[1];
        	totalReadLen += filein.read(version);
        	Log.i("ProcessOwvsFile", "ver = " + bytesToHex(version));
			if (version[0] > 1) {
				throw new OWVsVersionException("OWVs version exception");
			}
			byte tmpBuf[] = new byte[2];
			totalReadLen += filein.read(tmpBuf);
			numOfFiles = BytesToInt(tmpBuf);
			Log.i("ProcessOwvsFile", "num of files = " + BytesToInt(tmpBuf) + ", int value = " + numOfFiles);
			if (numOfFiles > 1000) {
				throw new OWVsVersionException("OWVs contains abnormally many files");
			}
        	byte numOfLines[] = new byte[2];
			totalReadLen += filein.read(numOfLines);
			if (BytesToInt(numOfLines) > 1000) {
				throw new OWVsVersionException("OWVs contains abnormally many lines");
			}
        	
			// Split files drop "-owvs" from the pack name: ".../owv/part3pack-owvs" plus index 4
			// gives ".../owv/part3pack-4-owv".
			int l = cachedUrlStr.indexOf("-owvs");

			if (l >= 0) {
				cachedUrlStr = cachedUrlStr.replace("-owvs", "");
			} else {
				Log.e("ProcessOwvsFile","no -owvs in the file name");
			}
			
        	for (int i = 0; i < numOfFiles; i++) {
        		byte length[] = new byte[4];
        		
				totalReadLen += filein.read(length);
				ByteBuffer byteLenBuf = ByteBuffer.wrap(length);
				byteLenBuf.order(ByteOrder.LITTLE_ENDIAN);
				int lengthInt = byteLenBuf.getInt();
				
				// Each embedded file must be 13 to 10,000,000 bytes; 13 guarantees that header
				// bytes 10..12 exist.
				if (lengthInt > 10000000) {
					throw new OWVsVersionException("OWV file in the pack is too big");
				}
				if (lengthInt < 13) {
					throw new OWVsVersionException("An OWV file is corrupted!");
				}
				
				byte owvBuf[] = new byte[lengthInt];
				// A short read, whether from end of file or a partial read, counts as corruption.
				int readlen = filein.read(owvBuf);
				if (readlen != lengthInt) {
					throw new OWVsVersionException("OWV file: read length did not match the expected length");
				}
				
				totalReadLen += readlen;
				
                // an OWV file carries "LAB" (any case) at bytes 10..12
                boolean isOWVFile = true;
                
                byte header1 = owvBuf[10];
	            if (header1 != 'l' && header1 != 'L') {
		        	isOWVFile = false;
	            }
		        	
                byte header2 = owvBuf[11]; 
	            if (header2 != 'a' && header2 != 'A') {
		        	isOWVFile = false;
	            }
	            
                byte header3 = owvBuf[12];
                if (header3 != 'b' && header3 != 'B') {
	        		isOWVFile = false;
                }
				
				if (!isOWVFile) {
					throw new OWVsVersionException("An OWV file is corrupted!");
				}
				
				byte occurrences[] = new byte[2];
				totalReadLen += filein.read(occurrences);
				int o = BytesToInt(occurrences);
				
				for (int oi = 0; oi < o; oi++) {
					byte sentenceIndices[] = new byte[2];
					totalReadLen += filein.read(sentenceIndices);
					int idx = BytesToInt(sentenceIndices);
					// Indices must fall within the slot count computed from the pack ranges in the
					// preload.
					if (idx < 0 || idx >= m_strArrayDownloadedFiles.length) {
						throw new OWVsVersionException("OWVs sentence index out of range");
					}
					
					String oname = cachedUrlStr + "-" + idx + "-owv";
	                File f = new File(oname);
	                try {
	                    if (!f.exists())
	                        f.createNewFile();
	                    FileOutputStream fileout=new FileOutputStream(f);
	                    // The stream is closed even when the write throws.
	                    try { fileout.write(owvBuf); } finally { fileout.close(); }
	                    // The slot is filled only after the write succeeds. A failed write marks the
	                    // pack as failed.
	                    m_strArrayDownloadedFiles[idx] = oname;
	                } catch (Exception e) {
	                	// A write failure marks the pack corrupted, but the remaining indices and
	                	// files are still processed; the caller then clears the pool.
	                	Log.e("ProcessOwvsFile", e.getMessage());
	                	ret = OWV_ERROR_CORRUPTED_FILE;
	                }				
				}
        		
        	}
 
	        filein.close();
        } catch (FileNotFoundException e) {
        	ret = OWV_ERROR_INVALID_URL;
        	Log.e("ProcessOwvs", "FileNotFoundException!");
        } catch (IOException e) {
        	ret = OWV_ERROR_CORRUPTED_FILE;
        	Log.e("ProcessOwvs", "IOException!");
        } catch (OWVsVersionException e) {
        	ret = OWV_ERROR_CORRUPTED_FILE;
        	Log.e("ProcessOwvs", e.getMessage());
        } finally {
        	if (filein != null) try { filein.close(); } catch (IOException e) { }
        }
        // The pack is also treated as corrupted when the counted bytes exceed the file's length.
        if (fileLen < totalReadLen) {
        	ret = OWV_ERROR_CORRUPTED_FILE;
        }
        Log.i("ProcessOwvs", "finished job");
        return ret;
    }

    public void NoiseReduction(short[] samples, int sampleCount, int noiseCancelingLevel)
    {
    	m_asas3.NoiseReduction(samples, sampleCount, noiseCancelingLevel);
    }
    
    public int GetScoreSentenceIdx()
    {
    	return m_asas3.GetScoreSentenceIdx();
    }
    
    /**
     * Parses indices exactly like Renew(String) but loads nothing and always returns 0. With ","
     * the previous indices and current sentence stay as they were.
     */
    public int SetRenewIndicies(String incomeIDX)
    {
        String indices[] = incomeIDX.split("[,]");

        if (indices.length > 0) {
            m_naSentenceIndicies = new int[indices.length];
            int i;
            for (i = 0; i < indices.length; i++) {
                m_naSentenceIndicies[i] = Integer.parseInt(indices[i]);
            }
            m_nCurrentSentence = m_naSentenceIndicies[0];
        }
    	
    	return 0;
    }
    
    /**
     * Returns the field itself, which is null until indices have been set.
     */
    public int[] GetRenewIndices()
    {
    	return m_naSentenceIndicies;
    }
    
    public boolean TutorAudioHasAnalyzed(int idx)
    {
    	return m_asas3.TutorAudioHasAnalyzed(idx);
    }

    /**
     * A single stored URL serves every index; otherwise idx must lie within the array.
     */
    public String GetOWVUrl(int idx)
    {
    	if (m_strArrayWebOWVUrls.length == 1) {
    		return m_strArrayWebOWVUrls[0];
    	}
    	return m_strArrayWebOWVUrls[idx];
    }
    
    public int GetLengthOWVUrl()
    {
    	// -1 before any preload has stored URLs.
    	return m_strArrayWebOWVUrls != null ? m_strArrayWebOWVUrls.length : -1;
    }
    
    /**
     * Parses the SentenceIdx attribute (for example "SentenceIdx='4' Score=" gives 4) and the
     * number_of_words value. For each word it asks the controller for the word's range in the
     * student utterance and stores that range in MyETRecorderCache. Missing markers throw
     * ArrayIndexOutOfBoundsException, and the method always returns 0.
     */
    public int StoreScore(String pronunciationResultXML)
    {
    	String rxml = pronunciationResultXML;
    	String sentenceIdxStr = rxml.split("SentenceIdx='")[1];
    	sentenceIdxStr = sentenceIdxStr.split("' Score=")[0];
    	int sentenceIdx = Integer.parseInt(sentenceIdxStr);
    	int expectedWords = Integer.parseInt(rxml.split("<number_of_words>")[1].split("</number_of_words>")[0]);
    	for (int i = 0; i < expectedWords; i++) {
    		m_asas3.StudentGetWordPositionInUtternace(i);
    		MyETRecorderCache.GetInstance().StoreRecordedAudio( sentenceIdx, i, m_asas3.nPlayStart, m_asas3.nPlayEnd);
    	}
    	
    	return 0;
    }
    
    public int SelfGradePronunciation(int sentenceIdx, String word, short stuwav[], int strictLevel)
    {
    	return m_asas3.SelfGradePronunciation( sentenceIdx, word, stuwav, strictLevel);
    }

}
