/*
 * Robolectric tests of the page-facing side of FullscreenActivity: bridge calls made through
 * TestDevice.bridge, intercepted URLs, results returned from started activities, deep links,
 * hardware keys and the debug audio-source panel. Each test launches the activity through
 * TestDevice, triggers one path and waits with awaitPage for the matching entry in
 * TestDevice.page. In that list, loads are recorded as "load <url>" and evaluated scripts as "js
 * <script>".
 */
package com.briterex.myet8;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.VideoView;

import com.briterex.myet2.wxapi.WXEntryActivity;

import java.net.URLEncoder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** What the page asks through AndroidInterface and llabsap: URLs, and the hardware keys. */
@RunWith(RobolectricTestRunner.class)
public class PageBridgeTest {

    static String json(String text) throws Exception {
        // Despite its name, it only URL-encodes the text in UTF-8, which is the form every bridge
        // call here passes its JSON in.
        return URLEncoder.encode(text, "UTF-8");
    }

    @Test
    public void agreeingToThePrivacyPolicyStoresItPlaysTheSplashAndLoadsTheLessons() throws Exception {
        FullscreenActivity activity = TestDevice.launch(false);
        // restartApp after this launch leads to the init page and then to the lessons URL carrying
        // this activity's command port. The privacy agreement is stored as the string true, and
        // the splash video plays in a visible container from the myet_loading raw resource,
        // addressed by its id.
        TestDevice.bridge(activity, "restartApp");

        TestDevice.awaitPage("load file:///android_asset/initASAS.html");
        assertTrue(TestDevice.awaitPage("HPort=").contains("&HPort=" + TestDevice.port(activity)));
        assertEquals("true", MyETSharedPreferences.GetPreference("did_agree_privacy_policy", activity));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.videoContainer).getVisibility());
        assertTrue(shadowOf((VideoView) activity.findViewById(R.id.videoView)).getVideoURIString()
                .endsWith("/" + R.raw.myet_loading));
    }

    @Test
    public void llabsapUrlsAreHandledOffTheUiThreadAndAnsweredToThePage() throws Exception {
        FullscreenActivity activity = TestDevice.launch(true);
        android.webkit.WebView web = activity.findViewById(R.id.view_web);
        // true means the app took the llabsap URL. The answer arrives later as script with the
        // slash JSON-escaped, so awaitPage waits for it. An ordinary http URL returns false and is
        // loaded by the WebView.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web,
                "llabsap:" + json("<FlashGame APCommand='LOG' Verbose='1'/>")));
        assertEquals("js MyETProtocolRtn(\"<FlashGame APReturn='Yes' \\/>\")", TestDevice.awaitPage("MyETProtocolRtn"));
        assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://127.0.0.1/Home.aspx"));
    }

    @Test
    public void pageCallsAnswerDrawAndOpen() throws Exception {
        FullscreenActivity activity = TestDevice.launch(true);
        ShadowActivity shadow = shadowOf(activity);

        TestDevice.bridge(activity, "getAppInfo", json("{\"JsFn\":\"gotInfo\"}"));
        // The callback names the page function given in JsFn and passes the info as a quoted,
        // escaped JSON string holding Version and Prod.
        String info = TestDevice.awaitPage("App_CallBack");
        assertTrue(info, info.startsWith("js App_CallBack(\"gotInfo\", "));
        assertTrue(info, info.contains("\\\"Version\\\":\\\"10.0.0341c\\\"") && info.contains("\\\"Prod\\\":\\\"MyET\\\""));

        TestDevice.bridge(activity, "setViewBarColor", json("{\"statusBar\":\"#112233\",\"naviBar\":\"#445566\"}"));
        TestDevice.idle();
        // Six-digit colors are taken as opaque, so #112233 becomes 0xFF112233.
        assertEquals(0xFF112233, ((ColorDrawable) activity.findViewById(R.id.view_statusbar_bg).getBackground()).getColor());
        assertEquals(0xFF445566, ((ColorDrawable) activity.findViewById(R.id.view_navbar_bg).getBackground()).getColor());

        // A progress of 50 shows a single still frame, loading_bubble_13. A progress of -1 starts
        // the frame-by-frame background animation instead, and stopInterludeAnimation hides the
        // view.
        TestDevice.bridge(activity, "playInterludeAnimation", json("{\"progress\":50}"));
        TestDevice.idle();
        ImageView frame = activity.findViewById(R.id.loading_imageView);
        assertEquals(View.VISIBLE, frame.getVisibility());
        assertEquals(R.drawable.loading_bubble_13, shadowOf(frame.getDrawable()).getCreatedFromResId());
        TestDevice.bridge(activity, "playInterludeAnimation", json("{\"progress\":-1}"));
        TestDevice.idle();
        assertTrue(((AnimationDrawable) frame.getBackground()).isRunning());
        TestDevice.bridge(activity, "stopInterludeAnimation");
        TestDevice.idle();
        assertEquals(View.INVISIBLE, frame.getVisibility());

        // Opening a link externally starts a plain ACTION_VIEW intent for the URL.
        TestDevice.bridge(activity, "openinChrome", json("{\"targetURL\":\"http://127.0.0.1/news\"}"));
        Intent view = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse("http://127.0.0.1/news"), view.getData());

        TestDevice.bridge(activity, "openSettings", json("{\"target\":\"do_not_disturb\"}"));
        // The do_not_disturb target is answered with the general ACTION_SETTINGS screen, started
        // for a result.
        assertEquals(Settings.ACTION_SETTINGS, shadow.getNextStartedActivityForResult().intent.getAction());

        // With an empty mailTo, the chooser's wrapped intent gets a built-in recipient, and the
        // page is then told through FinishEmail.
        TestDevice.bridge(activity, "popEmail", json("{\"mailTo\":\"\",\"subject\":\"Hi\",\"mailBody\":\"Body\"}"));
        Intent mail = shadow.getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("support@vendor.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("load javascript:FinishEmail()", TestDevice.awaitPage("FinishEmail"));

        // Clearing the page log first makes the wait match only a lessons reload caused by
        // popRating.
        TestDevice.page.clear();
        TestDevice.bridge(activity, "popRating");
        TestDevice.awaitPage("&HPort=");

        // After an in-app payment call and an idle pass, no script call to
        // IAP_GoogleXactionHandler may have been recorded.
        TestDevice.bridge(activity, "payment", "buy", json("{\"orderID\":\"o1\",\"productID\":\"gold\",\"type\":\"inapp\"}"));
        TestDevice.idle();
        assertFalse(TestDevice.page.toString().contains("IAP_GoogleXactionHandler"));
    }

    @Test
    public void weChatSignInWithoutWeChatReportsItCancelled() throws Exception {
        FullscreenActivity activity = TestDevice.launch(true);
        TestDevice.bridge(activity, "thirdPartyAuthentication",
                json("{\"ReturnUrl\":\"http://127.0.0.1/wx?s=1\",\"thirdParty\":\"wechat\"}"));

        // The sign-in is routed through WXEntryActivity, which finishes at once when built here.
        // Feeding its result back makes the page load ReturnUrl with status=C appended, joined
        // with & because the URL already has a query.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(WXEntryActivity.class.getName(), started.intent.getComponent().getClassName());
        WXEntryActivity wx = Robolectric.buildActivity(WXEntryActivity.class, started.intent).setup().get();
        assertTrue(wx.isFinishing());
        shadowOf(activity).receiveResult(started.intent, shadowOf(wx).getResultCode(), shadowOf(wx).getResultIntent());
        assertEquals("load http://127.0.0.1/wx?s=1&status=C", TestDevice.awaitPage("status=C"));
    }

    @Test
    public void reconnectRestartsTheCommandServerAndReloadsTheLessons() throws Exception {
        FullscreenActivity activity = TestDevice.launch(true);
        // reconnect must bring the command server up on another port. The test idles for up to
        // 10000 ms for the change, then expects a lessons load naming the new port and an IS_ALIVE
        // answer from it.
        int before = TestDevice.port(activity);
        TestDevice.page.clear();
        TestDevice.bridge(activity, "reconnect", "");

        TestDevice.idleUntil(() -> TestDevice.port(activity) != before, 10000);
        int after = TestDevice.port(activity);
        TestDevice.awaitPage("&HPort=" + after + "&");
        assertTrue(TestDevice.command(after, "<FlashGame APCommand='IS_ALIVE'/>").contains("Port='" + after + "'"));
    }

    @Test
    public void backAndMediaKeysGoToThePageAndBackFromTheLessonsCanExit() throws Exception {
        FullscreenActivity activity = TestDevice.launch(true);
        // BACK goes to the page as App_Back. onKeyDown does not consume MEDIA_PAUSE, and
        // afterwards the last recorded page entry is javascript:void().
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals("load javascript:App_Back()", TestDevice.awaitPage("App_Back"));
        assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_MEDIA_PAUSE, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PAUSE)));
        TestDevice.idle();
        assertEquals("load javascript:void()", TestDevice.page.get(TestDevice.page.size() - 1));

        android.webkit.WebView web = activity.findViewById(R.id.view_web);
        shadowOf(web).pushEntryToHistory("http://127.0.0.1/ElizaWeb/Home.aspx");
        shadowOf(web).pushEntryToHistory("http://127.0.0.1/ElizaWeb/Lesson.aspx");
        // With two lesson-site pages in the history, appBack steps the WebView back once.
        TestDevice.bridge(activity, "appBack");
        TestDevice.idle();
        assertEquals(1, shadowOf(web).getGoBackInvocations());

        // On PersonalizedPage, appBack asks before leaving, and confirming with the positive
        // button finishes the activity.
        web.loadUrl("http://127.0.0.1/ElizaWeb/PersonalizedPage.aspx");
        TestDevice.bridge(activity, "appBack");
        TestDevice.idle();
        android.app.AlertDialog exit = (android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.should_exit_app), shadowOf(exit).getMessage());
        exit.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        TestDevice.idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void deepLinkTokenGoesIntoTheLessonUrl() {
        // The last path segment of the open link becomes the ivkToken parameter, placed just
        // before HPort in the lessons URL.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://127.0.0.1/ulink/app/open/v1/TOKEN42"));
        TestDevice.launch(true, link);
        assertTrue(TestDevice.awaitPage("HPort=").contains("&ivkToken=TOKEN42&HPort="));
    }

    @Test
    public void debugBuildsOfferTheAudioSourceSelector() {
        // isRelease is a static flag; it is reset in finally so that a failed assertion cannot
        // leave it false for other tests.
        BuildSetting.isRelease = false;
        try {
            Activity activity = TestDevice.launch(false);
            View panel = activity.findViewById(R.id.fl_audio_source_radio_group);
            // The selector starts hidden and appears when the switch is clicked. Voice
            // communication is the checked default, and choosing the mic button stores
            // MediaRecorder.AudioSource.MIC, with -1 marking a missing value.
            assertEquals(View.INVISIBLE, panel.getVisibility());
            activity.findViewById(R.id.b_debug_audio_source_switch).performClick();
            assertEquals(View.VISIBLE, panel.getVisibility());
            assertTrue(((android.widget.RadioButton) activity.findViewById(R.id.rb_a_s_voice_communication)).isChecked());
            ((android.widget.RadioGroup) activity.findViewById(R.id.rg_audio_selector)).check(R.id.rb_a_s_mic);
            assertEquals(android.media.MediaRecorder.AudioSource.MIC,
                    activity.getSharedPreferences("audio_source", 0).getInt("audio_source", -1));
        } finally {
            BuildSetting.isRelease = true;
        }
    }

    @Test
    public void linksWithAStrayPercentSignAreLeftToTheWebView() {
        FullscreenActivity activity = TestDevice.launch(true);
        android.webkit.WebView web = activity.findViewById(R.id.view_web);
        // %of is not a valid percent escape; the client must return false without throwing, which
        // leaves the link to the WebView.
        assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://127.0.0.1/offers/50%off.aspx"));
    }
}
