/*
 * Contract for calls arriving from the lesson page's JavaScript bridge. Arguments arrive as
 * strings, mostly JSON text that the implementation parses, and the methods without arguments act
 * on app state alone.
 */
package com.briterex.myet8;

/**
 * What the lesson page can ask of the app through the AndroidInterface bridge
 * (MyETJavascriptListener).
 */
public interface MyETJavascriptInterface {
    void reconnect(String param);

    void payment(String method, String inputJson);

    void popRating();

    void popEmail(String jsonString);

    void uploadContestWav(String jsonString);

    void playInterludeAnimation(String progressInfo);

    void stopInterludeAnimation();

    void openinChrome(String jsonString);

    void thirdPartyAuthentication(String jsonString);

    void appBack();

    void setViewBarColor(String jsonString);

    void openSettings(String jsonString);

    void restartApp();

    void getAppInfo(String jsonString);

    void testGoogleSignIn(String returnUrl);
}
