package com.obvafen.client.activity;

import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

import com.obvafen.client.R;

/**
 * Plain screen with an action bar. When the window theme brings no action bar, the layout's
 * toolbar view takes that place, so getSupportActionBar() works after setContentView either way.
 */
public class ToolbarActivity extends AppCompatActivity {

	@Override
	public void setContentView(int layoutResID) {
		super.setContentView(layoutResID);
		Toolbar toolBar = (Toolbar) findViewById(R.id.toolbar);
		// setSupportActionBar throws when the theme already supplies a window action bar.
		if (toolBar != null && getSupportActionBar() == null) {
			setSupportActionBar(toolBar);
		}
	}
}
