package com.obvafen.client;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

/**
 * Receives the broadcast sent when a Kahuna push is opened. A deep link carried by the push is
 * parked in PENDING_KAHUNA_DEEP_LINK, which BaseActivity.handlePush opens and clears, and the app
 * is brought to the front.
 */
public class KahunaPushReceiver extends BroadcastReceiver {

    public static final String ACTION_PUSH_CLICKED = "com.kahuna.sdk.push.clicked";
    public static final String EXTRA_DEEP_LINK = "deep_link";

    public static String PENDING_KAHUNA_DEEP_LINK;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null || !ACTION_PUSH_CLICKED.equals(intent.getAction())) {
            return;
        }
        String deepLink = intent.getStringExtra(EXTRA_DEEP_LINK);
        if (!TextUtils.isEmpty(deepLink)) {
            PENDING_KAHUNA_DEEP_LINK = deepLink;
        }
        Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (launchIntent != null) {
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            context.startActivity(launchIntent);
        }
    }
}
