/*
 * Stand-in for the WeChat sign-in entry activity (no WeChat here). It ends at once without user
 * info, so the caller reports the sign-in as cancelled.
 */
package com.briterex.myet2.wxapi;

import android.app.Activity;
import android.os.Bundle;

public class WXEntryActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED);
        finish();
    }
}
