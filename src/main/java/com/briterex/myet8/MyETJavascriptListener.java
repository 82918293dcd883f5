/*
 * Exposes methods to page JavaScript through the WebView @JavascriptInterface bridge and forwards
 * each call, with its string arguments unchanged, to the MyETJavascriptInterface given at
 * construction. The listener keeps no state beyond that reference, so validation and threading are
 * left to the implementation behind it. WebView invokes bridge methods on its own background
 * thread, not the UI thread, so receivers that touch views must post to the main thread.
 */
package com.briterex.myet8;

import android.util.Log;
import android.webkit.JavascriptInterface;

public class MyETJavascriptListener {

    /**
     * Set once by the constructor and never checked, so it must be non-null or every bridge call
     * throws NullPointerException.
     */
    private MyETJavascriptInterface m_interface;
    public MyETJavascriptListener(MyETJavascriptInterface j)
    {
        m_interface=j;
    }

    /**
     * Only public methods that carry this annotation can be called from page script, so a new
     * bridge call needs both the annotation and a matching method on MyETJavascriptInterface.
     */
    @JavascriptInterface
    public void onEvent(String name) {
    }

    @JavascriptInterface
    public void reconnect(String param) {
        m_interface.reconnect(param);
    }

    @JavascriptInterface
    public void payment(String iap, String command)
    {
        m_interface.payment(iap,command);
    }

    @JavascriptInterface
    public void system(final String systemCommand) {
        m_interface.reconnect(systemCommand);
    }

    @JavascriptInterface
    public void popRating() {
        m_interface.popRating();
    }

    @JavascriptInterface
    public void popEmail(final String url) {
        m_interface.popEmail(url);
    }

    @JavascriptInterface
    public void uploadContestWav(final String url) {
        m_interface.uploadContestWav(url);
    }

    @JavascriptInterface
    public void playInterludeAnimation(String url) {
        Log.i("JavascriptListener", "playInterludeAnimation!!!");
        m_interface.playInterludeAnimation(url);
    }

    @JavascriptInterface
    public void stopInterludeAnimation() {
        m_interface.stopInterludeAnimation();
    }

    @JavascriptInterface
    public void openinChrome(final String url) {
        m_interface.openinChrome(url);
    }

    @JavascriptInterface
    public void thirdPartyAuthentication(final String command) {
        m_interface.thirdPartyAuthentication(command);
    }

    @JavascriptInterface
    public void appBack() {
        m_interface.appBack();
    }

    @JavascriptInterface
    public void setViewBarColor(String color) {
        m_interface.setViewBarColor(color);
    }

    @JavascriptInterface
    public void openSettings(String str)
    {
        m_interface.openSettings(str);
    }

    @JavascriptInterface
    public void restartApp()
    {
        m_interface.restartApp();
    }

    @JavascriptInterface
    public void getAppInfo(String str)
    {
        m_interface.getAppInfo(str);
    }

    @JavascriptInterface
    public void testGoogleSignIn(String str)
    {
        m_interface.testGoogleSignIn(str);
    }

}
