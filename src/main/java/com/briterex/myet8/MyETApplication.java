/*
 * Application subclass created before any activity. onCreate registers the seven push channels on
 * every process start. The current-activity slot is a plain unsynchronised field that activities
 * read and write through the getter and setter.
 */
package com.briterex.myet8;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;

import com.valbelia.fcm.MyETFirebaseMessagingService;

/**
 * Remembers the activity that is in front, so that it can be cleared when it goes away, and
 * registers the notification channels that push messages are posted to.
 */
public class MyETApplication extends Application {
    private static final String[] NOTIFICATION_CHANNELS = {
            MyETFirebaseMessagingService.NOTIFICATION_CHANNEL_DEFAULT, MyETFirebaseMessagingService.NOTIFICATION_CHANNEL_HOMEWORK,
            MyETFirebaseMessagingService.NOTIFICATION_CHANNEL_EXAM, MyETFirebaseMessagingService.NOTIFICATION_CHANNEL_REMINDER,
            MyETFirebaseMessagingService.NOTIFICATION_CHANNEL_VALUABLE, MyETFirebaseMessagingService.NOTIFICATION_CHANNEL_IMPORTANT,
            MyETFirebaseMessagingService.NOTIFICATION_CHANNEL_NEWS};

    /**
     * Null until an activity stores itself here.
     */
    private Activity mCurrentActivity = null;

    @Override
    public void onCreate() {
        super.onCreate();
        NotificationManager manager = getSystemService(NotificationManager.class);
        for (String channel : NOTIFICATION_CHANNELS) {
            // Each channel uses its constant as both id and visible name, at default importance.
            // Creating a channel again on a later start does not change one that already exists.
            manager.createNotificationChannel(new NotificationChannel(channel, channel, NotificationManager.IMPORTANCE_DEFAULT));
        }
    }

    public Activity getCurrentActivity() {
        return mCurrentActivity;
    }

    public void setCurrentActivity(Activity activity) {
        mCurrentActivity = activity;
    }
}
