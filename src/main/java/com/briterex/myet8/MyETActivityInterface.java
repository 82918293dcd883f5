/*
 * Implementations decide how each permission is checked or requested, and how protocol replies,
 * error reports and debug text reach the page. The callers never depend on the activity's concrete
 * type.
 */
package com.briterex.myet8;

/**
 * What the command handler, the recorder and the sound player need from the hosting activity.
 */
public interface MyETActivityInterface {
    boolean hasRecordAudioPermission();

    boolean checkRecordAudioPermission();

    boolean checkReadWriteStoragePermission();

    boolean checkSpeechRecognitionPermission();

    String UploadStudentAudioSocket(String urlString, String accId, String indexListStr);

    int myetProtocolCallback(String res);

    void reportError(String code, String owvURL, String debugMsg);

    void ShowDebugData(String dbgData);

    void WebviewGoHome();
}
