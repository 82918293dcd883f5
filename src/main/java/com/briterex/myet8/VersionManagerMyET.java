/*
 * Derives build facts from the fixed version string "10.0.0341c": its trailing letters choose the
 * build variant, and its third dot-separated part, the minor version, holds digits that the other
 * methods read. Every method is static and parses the string again on each call, so nothing is
 * cached and calls can run in any order. With this string the tail is "c", the minor version is
 * "0341" without letters and "0341c" with them.
 */
package com.briterex.myet8;

import android.util.Log;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class VersionManagerMyET {
    /*
        Variant constants
    */

    public enum BuildVariantType {

        /**
         * Each constant holds a fixed int from 0 to 6 in declaration order, read through getValue.
         */
        MYET_TV_VARIANT_GOOGLE(0),
        MYET_TV_VARIANT_INTERNAL(1),
        MYET_TV_VARIANT_CHINA(2),
        MYET_TV_VARIANT_PREINSTALL(3),
        MYET_TV_VARIANT_ZEASN_TW(4),
        MYET_TV_VARIANT_ZEASN_CN(5),
        MYET_TV_VARIANT_FUNTV(6);

        private final int value;

        BuildVariantType(int var) {
            this.value = var;
        }

        public int getValue() {
            return value;
        }


    }


    /*
        Android public
    */

    public static boolean shouldAutoUpdate() {
        // True only when the minor version from its fourth character on is exactly "4c"; "0341c"
        // gives "1c", so false.
        boolean result = getVersionDeviceWithVariant().equals("4c");
        return result;
    }

    /**
     * Tail letters are compared in lower case; no letters or an unknown tail keeps the GOOGLE
     * default. Example: "c" selects CHINA.
     */
    public static BuildVariantType getBuildVariantType() {

        BuildVariantType buildVariantType = BuildVariantType.MYET_TV_VARIANT_GOOGLE;

        String buildVariantString = getBuildVariantString();

        if (buildVariantString != null)
        if (buildVariantString.toLowerCase().equals("p")) {

            // preinstall users
            buildVariantType = BuildVariantType.MYET_TV_VARIANT_PREINSTALL;

        } else if (buildVariantString.toLowerCase().equals("tz")) {

            // zeasn tw users
            buildVariantType = BuildVariantType.MYET_TV_VARIANT_ZEASN_TW;

        } else if (buildVariantString.toLowerCase().equals("z")) {

            // zeasn users
            buildVariantType = BuildVariantType.MYET_TV_VARIANT_ZEASN_CN;

        } else if (buildVariantString.toLowerCase().equals("f")) {
            // funtv users
            buildVariantType = BuildVariantType.MYET_TV_VARIANT_FUNTV;

        } else if (buildVariantString.toLowerCase().equals("c")) {

            // china users
            buildVariantType = BuildVariantType.MYET_TV_VARIANT_CHINA;

        } else if (buildVariantString.toLowerCase().equals("i")) {
            buildVariantType = BuildVariantType.MYET_TV_VARIANT_INTERNAL;
        }

        return buildVariantType;
    }

    /**
     * The pattern is anchored at the end, so it captures only the last run of letters:
     * "10.0.0341c" gives "c"; a string ending in a digit gives null.
     */
    public static String getBuildVariantString() {

        String res = null;

        // find the letters in the tail
        Pattern pattern = Pattern.compile("[a-zA-Z]+$");
        String versionName = "10.0.0341c";
        Matcher matcher = pattern.matcher(versionName);
        Log.i("getBuildVariantString", "version name = " + versionName);

        if (matcher.find()) {
            String match = matcher.group(0);
            res = match;
            Log.i("getBuildVariantString", "tail letters = " + match);
        } else {
            // no tail letters
            Log.i("getBuildVariantString", "not found");
        }
        return res;
    }

    // get version for internal using
    public static String getMinorVersion() {
        // Takes the leading run of digits and dots, "10.0.0341", and returns its third part "0341"
        // only when there are exactly three parts, else null.
        String minorVersion = null;
        String[] listVers = null;
        Pattern p = Pattern.compile("^[0-9\\.]+");
        Matcher m = p.matcher("10.0.0341c");
        if (m.find()) {
            String vers = m.group(0);
            listVers = vers.split("\\.");
            if (listVers.length == 3) {
                minorVersion = listVers[2];
            }
        }
        return minorVersion;
    }

    // get base version without fourth digit
    public static int getBaseMinorVersionInt() {
        // Parses the first three of four minor digits: "0341" becomes "034", which parseInt turns
        // into 34. Any other length gives -1.
        int targetVerCode = -1;
        String versionDeviceStrWithoutVariantLetters = VersionManagerMyET.getMinorVersion();
        if (4 == versionDeviceStrWithoutVariantLetters.length()) {
            // cut last digit
            int chopedVerCodeVal = Integer.parseInt(versionDeviceStrWithoutVariantLetters.substring(0, 3));
            targetVerCode = chopedVerCodeVal;
        }
        Log.i("getBaseMinorVersionInt", "targetVerCode = " + targetVerCode);
        return targetVerCode;
    }

    // get device version with All Variant-letters
    public static String getVersionDeviceWithVariant() {
        // Returns the minor version with letters from index 3 on: "0341c" gives "1c"; fewer than
        // four characters gives null.
        String res = null;
        String versionStr = getMinorVersionWithVariant();
        int variantDigitPosition = 3;
        if (versionStr.length() >= 4) {
            // get substring from indexBegin to end of string
            res = versionStr.substring(variantDigitPosition);
        }
        return res;
    }

    // get version for internal using
    public static String getMinorVersionWithVariant() {
        // Splits the whole string on dots, so the third part keeps the variant letters: "0341c".
        String minorVersion = null;
        String[] listVers = null;
        String version = "10.0.0341c";
        listVers = version.split("\\.");
        Log.i("VersionManager", "listVers.length = " + listVers.length);
        if (listVers.length == 3) {
            minorVersion = listVers[2];
        }
        return minorVersion;
    }

    public static boolean isTV() {
        boolean isTVVariant = false;
        String minorVersion = getMinorVersion();
        // A TV build has "4" as the fourth minor digit; "0341" has "1", so false.
        if (minorVersion.length() == 4) {
            String tvSignDigit = minorVersion.substring(3, 4);
            if (tvSignDigit.equals("4")) {
                isTVVariant = true;
            }
        }

        Log.i("VersionManager", "isTV = " + isTVVariant);
        return isTVVariant;
    }

    public static boolean shouldHaveFCM() {
        // True only when getBuildVariantType falls to its GOOGLE default, that is, with no tail
        // letters or unknown ones; "c" gives false.
        boolean shouldHaveFCM = getBuildVariantType() ==
                VersionManagerMyET.BuildVariantType.MYET_TV_VARIANT_GOOGLE;

        Log.i("VersionManager", "shouldHaveFCM = " + shouldHaveFCM);
        return shouldHaveFCM;
    }

}
