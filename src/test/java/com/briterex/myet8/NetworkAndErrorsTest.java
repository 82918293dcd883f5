/*
 * Robolectric tests of failure paths. An error code returned to a command is also reported as JSON
 * to the home host's error service. Lost connectivity and WebView load errors lead to a
 * lost-network page chosen by the default locale, and a certificate error brings up a dialog.
 */
package com.briterex.myet8;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;

import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class NetworkAndErrorsTest {

    @Test
    public void errorCodesAreReportedToTheHomeHost() throws Exception {
        FullscreenActivity activity = TestDevice.launch(true);
        // STARTREC sent over the command port is answered with ErrCode 901. The report is logged
        // asynchronously under the ErrorCode tag, first its content and then its request URL, so
        // the test idles for up to 10000 ms until both entries exist.
        assertTrue(TestDevice.command(TestDevice.port(activity), "<FlashGame APCommand='STARTREC'/>").contains("ErrCode='901'"));
        TestDevice.idleUntil(() -> ShadowLog.getLogsForTag("ErrorCode").size() >= 2, 10000);

        String content = ShadowLog.getLogsForTag("ErrorCode").get(0).msg;
        assertTrue(content, content.startsWith("reportContent = ErrorData="));
        // The logged line is the prefix followed by the JSON body, so the prefix is cut off before
        // parsing.
        JSONObject report = new JSONObject(content.substring("reportContent = ErrorData=".length()));
        assertEquals("901", report.getJSONObject("ErrData").getString("Code"));
        assertEquals(activity.getString(R.string.error_msg_unable_to_determine_sentence_idx),
                report.getJSONObject("ErrData").getString("Desc"));
        assertEquals("MyET v10.0.0341c", report.getString("Version"));
        assertEquals("requestUrl = https://127.0.0.1/Elizawebservice/AppErrHandler.asmx/ReportError",
                ShadowLog.getLogsForTag("ErrorCode").get(1).msg);
    }

    @Test
    public void lostNetworkAndPageErrorsShowTheLocalesPageAndCertificateErrorsAsk() throws Exception {
        FullscreenActivity activity = TestDevice.launch(true);
        WebView web = activity.findViewById(R.id.view_web);

        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, and the change broadcast to this package only, the reconnect
        // bridge call loads the English lost-network page under the test's English default locale.
        shadowOf(cm).setActiveNetworkInfo(null);
        activity.sendBroadcast(new Intent("android.net.conn.CONNECTIVITY_CHANGE").setPackage(activity.getPackageName()));
        TestDevice.bridge(activity, "reconnect", "");
        assertEquals("load file:///android_asset/lostNetworkEN.html", TestDevice.awaitPage("lostNetwork"));

        // The default locale is JVM-wide, so it is restored in finally to keep later tests on
        // English pages. Traditional Chinese for Taiwan maps to the page with no suffix,
        // simplified Chinese to CN and Japanese to JP. Error -2, a host lookup failure, loads the
        // page for the current locale.
        Locale.setDefault(Locale.TAIWAN);
        try {
            assertEquals("file:///android_asset/lostNetwork.html", MyETSetting.LOST_NETWORK_URL_STRING());
            Locale.setDefault(Locale.SIMPLIFIED_CHINESE);
            assertEquals("file:///android_asset/lostNetworkCN.html", MyETSetting.LOST_NETWORK_URL_STRING());
            Locale.setDefault(Locale.JAPAN);
            shadowOf(web).getWebViewClient().onReceivedError(web, -2, "host lookup", "http://127.0.0.1/x");
            assertEquals("load file:///android_asset/lostNetworkJP.html", TestDevice.awaitPage("lostNetworkJP"));
        } finally {
            Locale.setDefault(Locale.US);
        }

        // The anonymous SslErrorHandler overrides nothing; the assertion is only that an
        // untrusted-certificate error leads to a shown AppCompat AlertDialog.
        SslCertificate cert = new SslCertificate("127.0.0.1", "Test CA", new Date(0), new Date());
        shadowOf(web).getWebViewClient().onReceivedSslError(web, new SslErrorHandler() {
        }, new SslError(SslError.SSL_UNTRUSTED, cert, "https://127.0.0.1/"));
        androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
    }
}
