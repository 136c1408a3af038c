/*
 * Shows a maintenance screen. When it was started through ShowAsRetry, it instead shows a
 * version/network error layout whose retry button sends the user back to the splash screen.
 */
package com.obvafen.client.activity.login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.Button;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.obvafen.client.R;
import com.obvafen.client.activity.SplashActivity;

public class AppMaintenanceActivity extends Activity
{
    private static final String REQUEST_VERSION_NETWORK_ERROR = "network_version_error";

    /**
     * Only the presence of the extra matters; onCreate never reads its value.
     */
    public static void ShowAsRetry(Context context)
    {
        Intent intent = new Intent(context, AppMaintenanceActivity.class);
        intent.putExtra(REQUEST_VERSION_NETWORK_ERROR, true);
        context.startActivity(intent);
    }

    @BindView(R.id.retry_button)
    @Nullable
    Button retry;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Only the error layout contains retry_button, so ButterKnife binds only in this branch.
        // In the other branch retry stays null, which is why the field is @Nullable.
        if (getIntent().hasExtra(REQUEST_VERSION_NETWORK_ERROR))
        {
            setContentView(R.layout.activity_app_maintenance_version_error);
            ButterKnife.bind(this);
        }
        else
            setContentView(R.layout.activity_app_maintenance);
    }

    @OnClick(R.id.retry_button)
    void onRetryClick(View view)
    {
        // Retrying means restarting from the splash screen; this activity itself stays open.
        SplashActivity.ShowSplashScreen(this);
    }
}
