/*
 * Controls how the app's WebView handles certificate errors, load failures, cookies, key events
 * and navigation. A host-lookup failure swaps in the locale-specific offline page from
 * MyETSetting. URLs with the llabsap: scheme are intercepted instead of loaded and run as commands
 * on a background thread through the MyETCommandHandler singleton. mActivity must be assigned
 * before a certificate error occurs, because the dialog is built from it.
 */
package com.briterex.myet8;

import android.app.Activity;
import android.content.DialogInterface;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.KeyEvent;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AlertDialog;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.Locale;

class MyETWebViewClient extends WebViewClient {
    public Activity mActivity;

    private Certificate getX509Certificate(final SslCertificate cert) {
        final Bundle bundle = SslCertificate.saveState(cert);
        final byte[] bytes = bundle.getByteArray("x509-certificate");

        if (bytes == null) return null;

        try {
            final CertificateFactory certFactory = CertificateFactory.getInstance("X.509");

            return certFactory.generateCertificate(new ByteArrayInputStream(bytes));

        } catch (CertificateException e) {
            /*NOP*/
        }

        return null;
    }

    @Override
    public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {

        Log.d("MyWebViewClient ", "onReceivedSslError code = " + error.getPrimaryError());

        int errorCode = error.getPrimaryError();
        String title = "Certificate error.";
        switch (errorCode) {
            case SslError.SSL_NOTYETVALID:
                title = "Certificate is not yet valid.";
                break;
            case SslError.SSL_EXPIRED:
                title = "Certificate has expired.";
                break;
            case SslError.SSL_IDMISMATCH:
                title = "Certificate ID is mismatched.";
                break;
            case SslError.SSL_UNTRUSTED:
                title = "Certificate is untrusted.";
                break;
        }

        title += " Do you want to continue anyway?";

        final AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        builder.setMessage(title)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        handler.proceed();
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        handler.cancel();
                    }
                });
        final AlertDialog dialog = builder.create();
        dialog.show();
        handler.cancel();
    }

    /**
     * This older callback only reacts to a failed DNS lookup (ERROR_HOST_LOOKUP) by loading the
     * offline page; every other error code is only logged.
     */
    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {

        String languageCode;
        Locale loc = Locale.getDefault();
        languageCode = loc.toString();

        Log.d(" WebViewClient ", "onReceivedError " + errorCode + " " + description + " " + failingUrl);

        if (errorCode == ERROR_HOST_LOOKUP) {
            String lostNetwork = MyETSetting.LOST_NETWORK_URL_STRING();
            view.loadUrl(lostNetwork);
        }
    }

    /**
     * This newer callback carries the error as a WebResourceError, and it reacts to a host-lookup
     * failure in the same way as the older one.
     */
    @Override
    public void onReceivedError(final WebView view, WebResourceRequest request, WebResourceError error) {
        int errorCode = error.getErrorCode();


        String languageCode;
        Locale loc = Locale.getDefault();
        languageCode = loc.toString();
        Log.d(" WebViewClient ", "M onReceivedError " + errorCode + " " + error.getDescription() + " " + request.getUrl());
        if (errorCode == ERROR_HOST_LOOKUP) {
            // The reload is posted to the main looper rather than run inline, so loadUrl runs on
            // the UI thread as WebView requires and is queued behind the current callback.
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    String lostNetwork = MyETSetting.LOST_NETWORK_URL_STRING();
                    view.loadUrl(lostNetwork);
                }
            });

        }

    }

    @Override
    public void onPageFinished(WebView view, String url) {
        // getCookie returns every cookie stored for the finished URL as one string of name=value
        // pairs separated by semicolons, or null when none are stored.
        CookieManager mgr = CookieManager.getInstance();
        String cookiesstr = mgr.getCookie(url);
// check whether cookies exist
        if (mgr.hasCookies()) {

            if (cookiesstr != null) {
                // Each trimmed entry that contains HomeFile anywhere, in its name or its value, is
                // logged from just after its first equals sign. For example, HomeFile=a=b logs
                // a=b. An entry with no equals sign is logged whole, because indexOf returns -1
                // and substring(0) keeps every character. Nothing is stored, so the only effect is
                // the log line.
                String[] cookies = cookiesstr.split(";");

                if (cookies != null) {
                    for (String cookie : cookies) {
                        cookie = cookie.trim();
                        if (cookie.contains("HomeFile")) {
                            Log.i("Find HomeFile",cookie.substring(cookie.indexOf("=") + 1));
                        }

                    }
                }

            }
        }
    }

    @Override
    public void onUnhandledKeyEvent(WebView view, KeyEvent event) {
        super.onUnhandledKeyEvent(view, event);
    }

    /**
     * Returning true tells WebView that the host app handles the key, so these four media keys
     * never reach the page. Every other key returns false and is dispatched to page content as
     * usual.
     */
    @Override
    public boolean shouldOverrideKeyEvent(WebView view, KeyEvent event) {

        // media control keys are kept from the page
        if (event.getKeyCode() == KeyEvent.KEYCODE_MEDIA_PAUSE)
            return true;
        else if (event.getKeyCode() == KeyEvent.KEYCODE_MEDIA_PLAY)
            return true;
        else if (event.getKeyCode() == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)
            return true;
        else if (event.getKeyCode() == KeyEvent.KEYCODE_MEDIA_STOP)
            return true;

        return false;
    }


    /**
     * The whole URL is percent-decoded before the scheme test, so the command passed on already
     * has its %xx escapes and plus signs turned into characters; llabsap:play%20a becomes the
     * command play a. A malformed escape, such as a lone %, throws IllegalArgumentException, sets
     * url to null and returns false, so WebView loads the original URL normally.
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {

        try {
            url = URLDecoder.decode(url, StandardCharsets.UTF_8.name());
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            Log.e("MyETWviewClnt", "cannot decode url: " + e);
            url = null;
        }
        // Copied to a final local so the anonymous Thread can capture it.
        final String uurl = url;
        boolean processed = false;
        if (url != null && url.startsWith("llabsap:")) {
            // The command runs on a new worker thread so this callback returns at once, and
            // resultCallback is then called from that worker thread, not the UI thread.
            new Thread() {
                @Override
                public void run() {
                    // replace removes every occurrence of llabsap:, not only the leading one.
                    String command = uurl.replace("llabsap:", "");
                    MyETCommandHandler mch = MyETCommandHandler.getInstance();
                    MyETCommandHandler.MyETCommandResult retVal = mch.HandleCommand(command, 9999);
                    mch.resultCallback(retVal);
                }
            }.start();
            // Returning true stops WebView from navigating to the llabsap: URL, and it happens
            // before the command has finished running.
            processed = true;
        }
        return processed;
    }

}
