/*
 * Stand-in for the ASAS3 scoring engine's model manager. The vendor library
 * (and its model download service) cannot be had here. This one only names a
 * model directory and the model file paths; the stand-in scorer needs no
 * model data, so nothing is downloaded or checked.
 */
package com.briterex.asas3;

import android.content.Context;

import java.io.File;
import java.util.HashMap;

public class ModelManager {

    public enum ModelFileType {
        ACOUSTIC(1), LEXICON(2);

        private final int value;

        ModelFileType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    public enum ModelManagerResultCode {
        MODEL_UP_TO_DATE, MODEL_UPDATED, MODEL_UPDATE_FAILED
    }

    private static ModelManager instance;

    private ModelManagerCallback callback;
    private String appDataDir;

    private ModelManager() {
    }

    public static synchronized ModelManager GetInstance() {
        if (instance == null) {
            instance = new ModelManager();
        }
        return instance;
    }

    /**
     * Remembers the callback and, for a Context, uses getFilesDir()/models as
     * the app data directory. The callback is NOT called: the stand-in has no
     * model update to report.
     */
    public synchronized void InitModel(ModelManagerCallback callback) {
        this.callback = callback;
        if (callback instanceof Context) {
            File dir = new File(((Context) callback).getFilesDir(), "models");
            if (!dir.isDirectory()) {
                dir.mkdirs();
            }
            appDataDir = dir.getAbsolutePath();
        }
    }

    public synchronized String GetAppDataDirectory() {
        if (appDataDir != null) {
            return appDataDir;
        }
        return System.getProperty("java.io.tmpdir");
    }

    public ModelFileType[] GetModelFileTypes() {
        return ModelFileType.values();
    }

    public HashMap<ModelFileType, String> GetModelFilePaths() {
        HashMap<ModelFileType, String> paths = new HashMap<ModelFileType, String>();
        String dir = GetAppDataDirectory();
        paths.put(ModelFileType.ACOUSTIC, dir + "/acoustic.mdl");
        paths.put(ModelFileType.LEXICON, dir + "/lexicon.dat");
        return paths;
    }
}
