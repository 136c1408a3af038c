package com.obvafen.client.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.obvafen.client.R;

/**
 * Notice shown once MoveToCarousellManager says the marketplace has moved on: it tells the user
 * and offers only to leave.
 */
public class CarousellActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * With finishCaller the opening screen is closed, so going back leaves the app instead of
     * returning to a screen that would open this notice again.
     */
    public static void openActivity(BaseActivity activity, boolean finishCaller) {
        Intent intent = new Intent(activity, CarousellActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        activity.startActivity(intent);
        if (finishCaller) {
            activity.finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_carousell);
        findViewById(R.id.carousell_close_button).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.carousell_close_button) {
            finish();
        }
    }
}
