/*
 * Robolectric start-up checks on FullscreenActivity through TestDevice. They cover which page a
 * later launch and a first launch load, and the WebView's mixed-content setting.
 */
package com.briterex.myet8;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.webkit.WebSettings;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void laterLaunchLoadsTheLessonSiteFromTheHomeDomainWithTheCommandPort() {
        FullscreenActivity activity = TestDevice.launch(true);
        int port = TestDevice.port(activity);

        String lesson = TestDevice.awaitPage("HPort=");
        assertTrue(lesson, lesson.startsWith("load http://127.0.0.1/ElizaWeb/default_android.aspx?ContentProvider=&OS=AndroidPhone"));
        assertTrue(lesson, lesson.endsWith("&HPort=" + port + "&HSPort=-1"));
    }

    @Test
    public void firstLaunchShowsOnlyThePrivacyPolicy() {
        TestDevice.launch(false);

        assertEquals("load file:///android_asset/privacyPolicy.html", TestDevice.page.get(0));
        // The condition is already true and the timeout is 0. After this step, the whole page list
        // is searched for any lesson URL.
        TestDevice.idleUntil(() -> true, 0);
        assertFalse(TestDevice.page.toString().contains("HPort="));
    }

    @Test
    public void pagesMixNoHttpContentIntoHttpsPages() {
        FullscreenActivity activity = TestDevice.launch(true);
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW,
                ((WebView) activity.findViewById(R.id.view_web)).getSettings().getMixedContentMode());
    }
}
