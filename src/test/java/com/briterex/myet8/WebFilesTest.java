/*
 * Tests how the WebView hands files to and from the page. A download the page starts is queued
 * with the DownloadManager. A file input opens a chooser that offers the gallery and a camera
 * capture writing to a file-provider URI. When the chooser returns OK with no data, the photo URI
 * is passed to the page's callback. When the camera permission is denied at the app's prompt, the
 * callback gets null.
 */
package com.briterex.myet8;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class WebFilesTest {

    @Test
    public void downloadsGoToTheDownloadManagerAndFileInputsOfferCameraAndGallery() throws Exception {
        FullscreenActivity activity = TestDevice.launch(true);
        WebView web = activity.findViewById(R.id.view_web);

        // Calls the listener directly, as the WebView would when the page triggers a download;
        // exactly one request for that same URI must reach the DownloadManager.
        shadowOf(web).getDownloadListener().onDownloadStart("http://127.0.0.1/files/report.pdf", "agent",
                "attachment; filename=report.pdf", "application/pdf", 1000);
        DownloadManager dm = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(1, shadowOf(dm).getRequestCount());
        assertEquals(Uri.parse("http://127.0.0.1/files/report.pdf"), shadowOf(shadowOf(dm).getRequest(0)).getUri());

        // the device's camera app
        ComponentName camera = new ComponentName("com.example.camera", "com.example.camera.Capture");
        // The camera activity is registered so ACTION_IMAGE_CAPTURE resolves; the test expects the
        // capture intent as the chooser's first initial intent.
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(camera);
        IntentFilter capture = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        capture.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(camera, capture);

        AtomicReference<Uri[]> chosen = new AtomicReference<>();
        ValueCallback<Uri[]> callback = chosen::set;
        // Returning true tells the WebView the app has taken over the callback; the chooser is
        // then started for a result.
        assertTrue(shadowOf(web).getWebChromeClient().onShowFileChooser(web, callback, null));
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        Intent gallery = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/*", gallery.getType());
        Parcelable[] cameras = chooser.intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS);
        // The capture intent must carry a content URI from the app's file provider as its output,
        // not a plain file path.
        Uri photo = ((Intent) cameras[0]).getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("content", photo.getScheme());
        assertEquals("com.briterex.myet2.fileprovider", photo.getAuthority());

        // OK with null data is how a camera that wrote to EXTRA_OUTPUT replies, so the app must
        // answer with the photo URI it created itself.
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, null);
        assertNotNull(chosen.get());
        assertEquals(photo, chosen.get()[0]);
    }

    @Test
    public void aDeniedCameraAnswersTheFileInputWithNoFile() {
        FullscreenActivity activity = TestDevice.launch(true);
        WebView web = activity.findViewById(R.id.view_web);
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        // Starts non-null so the final check proves the callback was called with null, not simply
        // never called.
        AtomicReference<Uri[]> chosen = new AtomicReference<>(new Uri[0]);
        assertTrue(shadowOf(web).getWebChromeClient().onShowFileChooser(web, chosen::set, null));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The dialog's positive button is expected to request the camera permission; idling runs
        // anything the click posted before the denial is delivered.
        TestDevice.idle();
        // the user denies it
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode,
                new String[] {Manifest.permission.CAMERA}, new int[] {PackageManager.PERMISSION_DENIED});
        assertNull(chosen.get());
    }
}
