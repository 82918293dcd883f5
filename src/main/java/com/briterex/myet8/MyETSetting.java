/*
 * Holds process-wide settings as static fields: storage and download paths, the WAV format that
 * recordings and read files must match, audio-processing switches, permission request codes and
 * ASAS version numbers. Most fields are public and not final, so any code can change them at run
 * time and every later reader sees the new value. LOST_NETWORK_URL_STRING picks a bundled offline
 * page by the device locale.
 */
package com.briterex.myet8;

import android.os.Environment;

import java.util.Locale;

public class MyETSetting {

    
    public static String LLAB_FOLDER = "BriteRex";
    public static String RecorderCache = "wavcache";
    public static String storagePath = com.valbelia.MyETSetting.storagePath;
    
    
    /**
     * Built once when the class loads, from the public Downloads directory plus LLAB_FOLDER, and
     * ends with a slash so a file name can be appended directly; changing LLAB_FOLDER later does
     * not update this path.
     */
    public static String downloadPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath() + "/" + LLAB_FOLDER + "/";
    
    
    /**
     * PCMReader accepts a file only when its channel count, sample rate and bits per sample equal
     * these three values.
     */
    public static int FileSampleRate = 22050;
    public static int Channel = 1;
    public static int WavBitPerSample = 16;
    
    public static String MODEL_FOLDER = "models";

    public static int MAX_FILE_KEEP_TIME = 259200;
    public static boolean ENABLE_HTTP_LOG = false;//Used to enable httpLogging
    public static boolean settings_enable_automatic_gain_control = false;
    public static boolean settings_enable_noise_suppressor = false;

    // Android permissions
    static final int MYET_PERMISSION_EXTERNAL_STORAGE_READ = 123;
    /**
     * The request codes differ so that a permission result can be matched to the request that
     * asked for it.
     */
    static final int MYET_PERMISSION_EXTERNAL_STORAGE_WRITE = 124;
    static final int MYET_PERMISSION_RECORD_AUDIO = 125;
    static final int MYET_PERMISSION_ALL = 199;


    public static final String PREFERENCES_KEY_AUDIO_SOURCE = "audio_source";
    public static final int AUDIO_SOURCE_MODE = 7;//Default audio source
    public static boolean enable_hardware_audio_process = false;//default is false

    // ASAS
    static final int ASAS_VERSION = 3;
    static final int ASAS2 = 2;
    static final int ASAS3 = 3;


    public static String LOST_NETWORK_URL_STRING(){
        String languageCode;
        Locale loc = Locale.getDefault();
        // Locale.toString joins language and country with an underscore, such as zh_TW, and may
        // add a script suffix such as zh_TW_#Hant; lowercasing lets the contains checks below
        // match either form.
        languageCode = loc.toString().toLowerCase();


        String lostNetwork = "file:///android_asset/";
        // A Taiwan or Hong Kong locale gets the unsuffixed page. Any locale not matched here or
        // below falls through to the English page, including fr_FR and a bare ja with no country.
        if(languageCode.contains("zh_tw") || languageCode.contains("zh_hk")){
            lostNetwork = lostNetwork + "lostNetwork.html";
        }else{
            if(languageCode.contains("zh_cn")){
                lostNetwork = lostNetwork + "lostNetworkCN.html";
            }else{
                if(languageCode.contains("ja_jp")){
                    lostNetwork = lostNetwork + "lostNetworkJP.html";
                }
                else{
                    lostNetwork = lostNetwork + "lostNetworkEN.html";
                }
            }
        }

        return lostNetwork;
    }

}
