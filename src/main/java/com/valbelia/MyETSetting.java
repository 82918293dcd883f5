/*
 * Holds app-wide settings as mutable statics: storage and download folder paths built from a
 * folder name at class load, WAV recording format values, audio processing switches, permission
 * request codes, and the recorder audio source with a getter, a setter and a name lookup. The
 * paths are computed once during class initialization, so later changes to the folder name do not
 * reach them.
 */
package com.valbelia;

import android.os.Environment;

/**
 * 此class用來保存系統的globle variable 所有相關的設定都要寫在這裡 請不要使用本地variable來存取setting避免find
 * bug困難
 */
public class MyETSetting {

	/**
	 * Read by the path initializers below; static fields initialize top to bottom, so the paths
	 * see this value only because it is declared first.
	 */
	public static String LLAB_FOLDER = "BriteRex";

	/**
	 * Distinct request codes for permission requests; Android hands a request code back to the
	 * result callback, so these values must not collide.
	 */
	static final int MYET_PERMISSION_EXTERNAL_STORAGE_READ = 123;
	static final int MYET_PERMISSION_EXTERNAL_STORAGE_WRITE = 124;
	static final int MYET_PERMISSION_RECORD_AUDIO = 125;
	static final int MYET_PERMISSION_ALL = 199;

	// 文件路徑

	public static String storagePath = Environment
			.getExternalStorageDirectory().getAbsolutePath()
			+ "/"
			+ LLAB_FOLDER
			+ "/";
	/**
	 * recorder cache folder name
	 */
	public static String RecorderCache = "wavcache";

	/**
	 * Sits under the public Downloads directory, not under storagePath, though it uses the same
	 * folder name.
	 */
	public static String downloadPath = Environment
			.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
			.getAbsolutePath()
			+ "/"
			+ LLAB_FOLDER
			+ "/";

	/**
	 * wav file sample rate
	 */
	public static int FileSampleRate = 22050;

	/**
	 * channel setting
	 */
	public static int Channel = 1;

	/**
	 * wav file bit per sample
	 */
	public static int WavBitPerSample = 16;

	/**
	 * Max File存活時間 => 3 days = 3 days * 24 hours * 3600 seconds
	 * (86400) * Unit : seconds
	 */
	public static int MAX_FILE_KEEP_TIME = 259200;

	/**
	 * 是否要量測http 執行的時間
	 */
	public static boolean ENABLE_HTTP_LOG = false;

	/**
	 * 是否使用硬體的音訊處理
	 */
	public static boolean enable_hardware_audio_process = true;

	/**
	 * 是否打開自動增益
	 */
	public static boolean settings_enable_automatic_gain_control = true;

	/**
	 * 是否打開噪音抑制
	 */
	public static boolean settings_enable_noise_suppressor = true;

	/**
	 * Maps the current audio source to its constant name; any source not listed, such as one set
	 * through the setter with another value, gives an empty string rather than null.
	 */
	public static String getCurrStringOfRecMode() {
		String str = "";
		switch (getSettings_recoder_mode()) {
		case android.media.MediaRecorder.AudioSource.MIC:
			str = "MIC";
			break;
		case android.media.MediaRecorder.AudioSource.CAMCORDER:
			str = "CAMCORDER";
			break;
		case android.media.MediaRecorder.AudioSource.VOICE_COMMUNICATION:
			str = "VOICE_COMMUNICATION";
			break;
		case android.media.MediaRecorder.AudioSource.DEFAULT:
			str = "DEFAULT";
			break;
		case android.media.MediaRecorder.AudioSource.VOICE_RECOGNITION:
			str = "VOICE_RECOGNITION";
			break;
		default:
			break;
		}
		return str;
	}

	/**
	 * 音訊錄音模式
	 * 
	 * default(0) ,mic(1), CAMCORDER(5), VOICE_COMMUNICATION(7)
	 * VOICE_RECOGNITION(6)
	 */
	private static int settings_recoder_mode = android.media.MediaRecorder.AudioSource.MIC;

	/**
	 * @return the settings_recoder_mode
	 */
	public static int getSettings_recoder_mode() {
		return settings_recoder_mode;
	}

	/**
	 * @param settings_recoder_mode
	 *            the settings_recoder_mode to set
	 */
	public static void setSettings_recoder_mode(int settings_recoder_mode) {
		// Takes any int without checking; values outside the listed sources still reach
		// getCurrStringOfRecMode, which then returns "".
		MyETSetting.settings_recoder_mode = settings_recoder_mode;
	}

}
