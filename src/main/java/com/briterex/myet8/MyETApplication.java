package com.briterex.myet8;

import android.app.Activity;
import android.app.Application;

/**
 * Remembers the activity that is in front, so that it can be cleared when it goes away.
 */
public class MyETApplication extends Application {
    private Activity mCurrentActivity = null;

    public Activity getCurrentActivity() {
        return mCurrentActivity;
    }

    public void setCurrentActivity(Activity activity) {
        mCurrentActivity = activity;
    }
}
