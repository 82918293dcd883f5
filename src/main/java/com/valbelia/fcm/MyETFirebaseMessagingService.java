/*
 * Turns each incoming Firebase Cloud Messaging data payload into a system notification, and stores
 * every refreshed registration token in the default shared preferences. onMessageReceived passes a
 * non-empty data map to sendNotification. That method reads the Title, Tag, Url, Img, Body or
 * message, and UIType keys, and downloads an image for the icons. It then picks a channel and
 * notification id, wraps the URL in an intent for FullscreenActivity, and posts the result.
 * Messages with an empty data map post nothing.
 */
package com.valbelia.fcm;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.briterex.myet8.FullscreenActivity;
import com.briterex.myet8.R;
import com.valbelia.utils.MyETTime;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

public class MyETFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "MyETFirebaseMsgService";
    /**
     * Fetched again from the system at the start of every sendNotification call before it is used.
     */
    private NotificationManager mNotificationManager;

    NotificationCompat.Builder builder;

    public static final int NOTIFICATION_ID = 1;

    /**
     * Extra key that carries the payload's Url to FullscreenActivity when the user taps the
     * notification; the value is an empty string when the payload has no Url.
     */
    public static final String MYET_FCM_REDIRECT_URL_KEY = "REDIRECT_URL";

    /**
     * The payload's Tag is compared with these ids by exact, case-sensitive equals; a missing or
     * unmatched Tag falls back to the default channel.
     */
    public static final String NOTIFICATION_CHANNEL_DEFAULT = "MyET"; // 預設為多功能通知頻道，用於一般用途。

    public static final String NOTIFICATION_CHANNEL_HOMEWORK = "Homework"; // 作業。

    public static final String NOTIFICATION_CHANNEL_EXAM = "Exam"; // 考試。

    public static final String NOTIFICATION_CHANNEL_REMINDER = "Reminder"; // 記得完成/準備/注意的重要事項。

    public static final String NOTIFICATION_CHANNEL_VALUABLE = "Valuable"; // 有用但非重要的訊息。

    public static final String NOTIFICATION_CHANNEL_IMPORTANT = "Important"; // 重要的訊息。

    public static final String NOTIFICATION_CHANNEL_NEWS = "News"; // 新聞等最新消息。

    /**
     * 收到FCM Message時觸發。
     * @param remoteMessage 收到的FCM Message。
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        Log.d(TAG, "From: " + remoteMessage.getFrom());

        // Only the data map drives the notification, so a message with no data entries shows
        // nothing.
        Map<String, String> data = remoteMessage.getData();
        data.size();
        if (data != null && data.size() > 0) {
            sendNotification(data);
        }

    }

    /**
     * 這個會在第一次有新令牌時、應用程式恢復新安裝、用戶清除應用程式資料或刷新其FCM令牌時發生。
     * @param token 新設備令牌。
     */
    @Override
    public void onNewToken(String token) {
        Log.d(TAG, "Refreshed token: " + token);
        // commit writes synchronously, so the token is stored before this callback returns; the
        // key name comes from a string resource.
        SharedPreferences sPref = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = sPref.edit();
        editor.putString(getString(R.string.sharedpref_fcm_token), token);
        editor.commit();
    }

    private void sendNotification(Map<String, String> data) {
        mNotificationManager = (NotificationManager)
                getSystemService(Context.NOTIFICATION_SERVICE);

        // Captured before the image download so the notification time reflects when the message
        // arrived.
        long when = System.currentTimeMillis();
        String contentTitle = getResources().getString(R.string.gcm_notify_title);
        String contentText = "";
        int notifyUIType = 1;
        String notifyUrl = "";
        String bgImgUrl = "";
        Bitmap bitmapLargeIcon = null;
        Intent intent;

        // The title from resources is replaced only when the payload has a Title key.
        if (data.containsKey("Title")) {
            contentTitle = data.get("Title");
        }
        String channel_id = data.get("Tag");
        notifyUrl = data.get("Url");
        // Url and Img are turned into empty strings rather than null. An empty Img makes new URL
        // throw MalformedURLException, a subclass of IOException, so the catch below handles it
        // and the default icon is used.
        if (notifyUrl == null){
            notifyUrl = "";
        }
        bgImgUrl = data.get("Img");
        if (bgImgUrl == null){
            bgImgUrl = "";
        }
        // Body is preferred and message is the fallback; if neither is present the text stays
        // empty.
        String strTmpContentText = data.get("Body");
        if (strTmpContentText != null) {
            contentText = strTmpContentText;
        }
        else {
            strTmpContentText = data.get("message");
            if (strTmpContentText != null) {
                contentText = strTmpContentText;
            }
        }

        // UIType 1, the default, gives expandable big text; 2 gives a big picture; any other
        // number uses the plain collapsed layout.
        String strNotifyUIType = data.get("UIType");
        if (strNotifyUIType != null) {
            notifyUIType = Integer.parseInt(strNotifyUIType);
        }

        Resources res = getResources();


        // The downloaded image supplies both the large icon and the big picture.
        try {
            URL url = new URL(bgImgUrl);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.connect();
            InputStream input = connection.getInputStream();
            // decodeStream returns null for data it cannot decode, which the null check below also
            // covers.
            bitmapLargeIcon = BitmapFactory.decodeStream(input);
            input.close();
            connection.disconnect();

        } catch (IOException e) {
            Log.e("sendNotification", "IOException!");
        }

        if (bitmapLargeIcon == null) {
            bitmapLargeIcon = BitmapFactory.decodeResource(res, R.drawable.ic_stat_gcm_large);
        }

        // Scales the icon to the platform's large-icon size so downloaded images of any size fit
        // the notification; the big picture keeps the full size.
        Bitmap bitmapBigPicture = bitmapLargeIcon;
        bitmapLargeIcon = Bitmap.createScaledBitmap(bitmapLargeIcon,
                getResources().getDimensionPixelSize(android.R.dimen.notification_large_icon_width),
                getResources().getDimensionPixelSize(android.R.dimen.notification_large_icon_height), false);

        // The modulo brings the long from MyETTime.now() into int range before the cast. Messages
        // without a fixed id therefore get distinct ids and stack rather than replace each other.
        int notification_id = (int) (MyETTime.now() % Integer.MAX_VALUE);

        // Reminder, Valuable and News reuse a fixed id so a new one replaces the previous one.
        if (channel_id != null) {
            // Homework, Exam and Important keep their own channel and the time-based id. For
            // example, Tag "News" gives channel News with id 3, while Tag "news" matches nothing
            // and gets the default channel and a time-based id.
            if (channel_id.equals(NOTIFICATION_CHANNEL_HOMEWORK)){

            }
            else if (channel_id.equals(NOTIFICATION_CHANNEL_EXAM)){

            }
            else if (channel_id.equals(NOTIFICATION_CHANNEL_REMINDER)){
                notification_id = 1;
            }
            else if (channel_id.equals(NOTIFICATION_CHANNEL_VALUABLE)){
                notification_id = 2;
            }
            else if (channel_id.equals(NOTIFICATION_CHANNEL_IMPORTANT)){

            }
            else if (channel_id.equals(NOTIFICATION_CHANNEL_NEWS)){
                notification_id = 3;
            }
            else {
                channel_id = NOTIFICATION_CHANNEL_DEFAULT;
            }
        }
        else {
            channel_id = NOTIFICATION_CHANNEL_DEFAULT;
        }

        // If FullscreenActivity is already on top, SINGLE_TOP hands it this intent instead of
        // creating a new instance; CLEAR_TOP removes any activities above it.
        intent = new Intent(this, FullscreenActivity.class);
        intent.putExtra(MYET_FCM_REDIRECT_URL_KEY, notifyUrl);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // The notification id as request code gives each notification its own PendingIntent, so it
        // keeps its own REDIRECT_URL; one that replaces another updates it. FLAG_IMMUTABLE is
        // required from Android 12.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, notification_id, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // Default accent color for the small icon. The app-name checks below ignore case, and a
        // name they do not list keeps this color.
        int smallIconColor = 0xFFD04E39;

        // Set presets first.
        String appName = getResources().getString(R.string.app_name);
        if (!appName.equalsIgnoreCase("myet")){
            if (appName.equalsIgnoreCase("myjt"))
                smallIconColor = 0xFFEE6EAB;
            else if (appName.equalsIgnoreCase("myct"))
                smallIconColor = 0xFF9B4D92;
            else if (appName.equalsIgnoreCase("jsat") || appName.equalsIgnoreCase("csat"))
                smallIconColor = 0xFFD04E39;
        }


        // Make notification.
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this, channel_id)
                        .setContentTitle(contentTitle)
                        .setContentText(contentText)
                        .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                        .setSmallIcon(R.drawable.ic_stat)
                        .setLargeIcon(bitmapLargeIcon)
                        .setColor(smallIconColor);
        // Big text lets a long body show in full when the notification is expanded.
        if (notifyUIType == 1) {
            mBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(contentText));
        }
        else if (notifyUIType == 2) {
            // The large icon is hidden while the notification is expanded.
            mBuilder.setStyle(new NotificationCompat.BigPictureStyle().bigPicture(bitmapBigPicture).bigLargeIcon((Bitmap) null));
        }
        mBuilder.setContentIntent(pendingIntent);
        mBuilder.setWhen(when);

        Notification notification = mBuilder.build();
        // FLAG_AUTO_CANCEL dismisses the notification once it is tapped.
        notification.flags |= Notification.FLAG_AUTO_CANCEL;

        // Posting with an id already on screen replaces that notification, which is how Reminder,
        // Valuable and News show only their latest message.
        mNotificationManager.notify(notification_id, notification);
    }
}
