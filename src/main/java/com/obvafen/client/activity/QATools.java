/*
 * Debug screen with one switch that sets a process-wide overlays flag, which other code reads
 * through isOverlaysEnabled.
 */
package com.obvafen.client.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Switch;

import com.obvafen.client.R;

public class QATools extends AbstractLoadingActivity implements View.OnClickListener{

	/**
	 * The flag is static and not persisted, so it lasts only as long as the process and starts as
	 * true again after a restart.
	 */
	private static boolean OVERLAYS_ENABLED = true;
	private Switch toggleOverlays;



	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_qa_tools);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		setTitle(R.string.qa_tools_title);

		toggleOverlays = (Switch) findViewById(R.id.overlay_switch);
		toggleOverlays.setOnClickListener(this);
		toggleOverlays.setChecked(isOverlaysEnabled());


	}

	@Override
	public void onClick(View v) {
		switch (v.getId()){
			case R.id.overlay_switch:
				// The click has already toggled the switch, so reading isChecked here stores the
				// new state.
				OVERLAYS_ENABLED = toggleOverlays.isChecked();
		}
	}

	public static boolean isOverlaysEnabled(){
		return OVERLAYS_ENABLED;
	}
}
