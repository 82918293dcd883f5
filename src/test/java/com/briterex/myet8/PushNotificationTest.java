/*
 * Checks that the Firebase messaging service turns incoming data messages into posted
 * notifications and stores new tokens, all under Robolectric. The first test covers three cases.
 * Keyed data becomes a notification whose channel, title and text come from the message's Tag,
 * Title and Body. An unknown tag falls back to a default channel and title. An empty message posts
 * nothing. A new token is written to the default shared preferences. The second test posts two
 * messages in a row and checks that the older notification keeps its own expanded text and
 * redirect URL.
 */
package com.briterex.myet8;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.preference.PreferenceManager;

import com.google.firebase.messaging.RemoteMessage;
import com.valbelia.fcm.MyETFirebaseMessagingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class PushNotificationTest {

    @Test
    public void dataMessagesPostNotificationsAndNewTokensAreStored() {
        // Built through Robolectric's service controller, so onCreate has already run before any
        // message arrives.
        MyETFirebaseMessagingService service = Robolectric.buildService(MyETFirebaseMessagingService.class).create().get();
        NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        ShadowNotificationManager notifications = shadowOf(manager);

        service.onMessageReceived(new RemoteMessage.Builder("sender@fcm.googleapis.com")
                .addData("Title", "Homework due").addData("Body", "Lesson 3").addData("Tag", "News").build());
        // The News-tagged message is expected under notification id 3; its channel must have been
        // created on demand under the tag's own name.
        Notification news = notifications.getNotification(3);
        assertEquals("News", news.getChannelId());
        assertNotNull(manager.getNotificationChannel("News"));
        assertEquals("Homework due", news.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Lesson 3", news.extras.getString(Notification.EXTRA_TEXT));

        // Only a "message" key and a tag with no known channel: the service is expected to use the
        // "MyET" channel and the app's default notification title string.
        service.onMessageReceived(new RemoteMessage.Builder("sender@fcm.googleapis.com")
                .addData("message", "Hello").addData("Tag", "Unknown").build());
        assertEquals(2, notifications.size());
        // Comparison by identity picks whichever posted notification is not the News one, whatever
        // id it got.
        Notification other = notifications.getAllNotifications().stream().filter(n -> n != news).findFirst().get();
        assertEquals("MyET", other.getChannelId());
        assertEquals(service.getString(R.string.gcm_notify_title), other.extras.getString(Notification.EXTRA_TITLE));

        // A message with no data at all must post nothing, so the count stays at the two earlier
        // notifications.
        service.onMessageReceived(new RemoteMessage.Builder("sender@fcm.googleapis.com").build());
        assertEquals(2, notifications.size());

        service.onNewToken("token-1");
        assertEquals("token-1", PreferenceManager.getDefaultSharedPreferences(service).getString("fcm_token", null));
    }

    @Test
    public void eachNotificationOpensItsOwnUrlAndShowsItsBodyExpanded() {
        MyETFirebaseMessagingService service = Robolectric.buildService(MyETFirebaseMessagingService.class).create().get();
        ShadowNotificationManager notifications = shadowOf((NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE));
        service.onMessageReceived(new RemoteMessage.Builder("sender@fcm.googleapis.com")
                .addData("Body", "A long lesson reminder").addData("Tag", "Reminder").addData("Url", "http://127.0.0.1/a").build());
        service.onMessageReceived(new RemoteMessage.Builder("sender@fcm.googleapis.com")
                .addData("Body", "News").addData("Tag", "News").addData("Url", "http://127.0.0.1/b").build());
        // Id 1 is where the Reminder-tagged message is expected; it is read after the News post to
        // prove the later post neither replaced nor rewrote it.
        Notification older = notifications.getNotification(1);
        assertEquals("A long lesson reminder", older.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        // The saved intent is the one wrapped in the older notification's pending intent; if both
        // pending intents ended up with the same extras, this would read the second message's URL
        // instead.
        assertEquals("http://127.0.0.1/a", shadowOf(older.contentIntent).getSavedIntent()
                .getStringExtra(MyETFirebaseMessagingService.MYET_FCM_REDIRECT_URL_KEY));
    }
}
