/*
 * Build switches read by the rest of the app. isRelease is the only one that isn't final, so code
 * or tests can flip it while running. useFCM is fixed once, when the class loads, from
 * VersionManagerMyET.shouldHaveFCM().
 */
package com.briterex.myet8;

/**
 * Settings of the shipped build.
 */
public class BuildSetting {
    /** A release build: lesson site from the home domain, no debug panel or debug output. */
    public static boolean isRelease = true;

    /** Only the variants with Firebase Cloud Messaging wait for its token before loading the lessons. */
    public static final boolean useFCM = VersionManagerMyET.shouldHaveFCM();

    /** This build holds no Branch.io deep-link service, so its start-up check is not waited for. */
    public static final boolean disableBranchIO = true;

    public static final boolean enableWebDebug = false;

    /** Debug aid: score the teacher's own wave instead of the recording. */
    public static final boolean FakeStudentWaveUsingTeacher = false;
}
