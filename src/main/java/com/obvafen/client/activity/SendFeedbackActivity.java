/*
 * Prepares a debug report email and closes itself without user interaction. When the user is
 * signed in, it first fetches settings to get the account email. Every path, whether success, null
 * result, failure or not signed in, ends in sendDebugInformation, which hands the report to
 * Utils.sendEmail and then finishes.
 */
package com.obvafen.client.activity;

import android.app.Activity;
import android.os.Bundle;

import com.adjust.sdk.Adjust;
import com.obvafen.client.R;
import com.obvafen.client.VizaarApplication;
import com.obvafen.client.model.v2.Settings;
import com.obvafen.client.remoting.DataRequestCallback;
import com.obvafen.client.remoting.WebService;
import com.obvafen.client.tool.UserInfoManager;
import com.obvafen.client.tool.Utils;
import com.obvafen.client.tool.event.AppEventManager;

import java.util.Arrays;

public class SendFeedbackActivity extends Activity {
    private VizaarApplication application;
    private WebService webservice;

    @Override
    public void onStart() {
        super.onStart();
        AppEventManager.getInstance().sendScreenEvent(this, R.string.screen_send_feedback);
    }

    @Override
    public void onCreate(Bundle s) {
        super.onCreate(s);
        // Shows a reused layout while the email is being prepared.
        setContentView(R.layout.activity_social_network_connect);
        application = (VizaarApplication) getApplication();
        webservice = WebService.getInstance(getApplicationContext());

        prepareDebugInformation();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Adjust.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        Adjust.onPause();
    }


    private void prepareDebugInformation() {
        // Without auth, the settings request is skipped and the report is sent with no user email.
        if (!UserInfoManager.getInstance(this).hasAuth()) {
            sendDebugInformation(null);
        } else {
            webservice.getSettings(true, new DataRequestCallback<Settings>() {
                @Override
                public void onWebServiceResult(Settings result) {
                    // A null settings result or a failed request both fall back to a report with
                    // no email.
                    sendDebugInformation(result == null ? null : result.getEmail());
                }

                @Override
                public void onWebServiceException(Exception e) {
                    sendDebugInformation(null);
                }
            });
        }
    }

    private void sendDebugInformation(String userEmail) {
        // Addressed to the debug address resource with the debug subject; the body is built from
        // device data plus the email, which may be null.
        Utils.sendEmail(this, null, Arrays.asList(getString(R.string.device_debug_address)), getString(R.string.device_debug_subject),
                Utils.buildDeviceUserInformation(getApplicationContext(), userEmail));
        finish();
    }
}
