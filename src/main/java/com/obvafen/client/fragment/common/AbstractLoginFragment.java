/*
 * Base for login fragments that connect the user to a social network. The layout's
 * btn_connect_to_network button starts SocialNetworkConnectActivity for "FB", or for "TW" when the
 * subclass is TwitterLoginFragment, with request code 9001. A successful result for that code then
 * calls the callback set through setCallback with a null bundle. Most lifecycle callbacks are
 * logged to FabricLogger.
 */
package com.obvafen.client.fragment.common;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obvafen.client.R;
import com.obvafen.client.activity.BaseActivity;
import com.obvafen.client.activity.SocialNetworkConnectActivity;
import com.obvafen.client.fragment.login.TwitterLoginFragment;
import com.obvafen.client.tool.FabricLogger;

public abstract class AbstractLoginFragment extends Fragment implements View.OnClickListener {

	/**
	 * May stay null, and then a successful connection is not reported.
	 */
	private BaseActivity.Updatable callback;

	@Override
	public void onViewCreated(View v, Bundle savedInstanceState) {
		super.onViewCreated(v, savedInstanceState);
		// The layout must contain this button, or setOnClickListener fails with a
		// NullPointerException.
		View connectToNetworkButton = v.findViewById(R.id.btn_connect_to_network);
		connectToNetworkButton.setOnClickListener(this);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Cancelled or failed connections and results for other request codes are ignored.
		if (requestCode == 9001 && resultCode == Activity.RESULT_OK) {
			if (callback != null)
				callback.onUpdateRequested(null);
		}
	}

	public void setCallback(BaseActivity.Updatable callback) {
		this.callback = callback;
	}

	@Override
	public void onClick(View view) {

		if (view.getId() == R.id.btn_connect_to_network) {

			// Every subclass except TwitterLoginFragment connects to "FB".
			String network = "FB";

			if (this instanceof TwitterLoginFragment)
				network = "TW";

			// Request code 9001 matches the check in onActivityResult.
			startActivityForResult(SocialNetworkConnectActivity.getStartIntent(getActivity(),
			                                                                   network),
			                       9001);
		}
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		FabricLogger.getInstance().log(this, FabricLogger.Source.ON_CREATE_VIEW);
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		FabricLogger.getInstance().log(this, FabricLogger.Source.ON_ATTACH);
	}

	@Override
	public void onStart() {
		super.onStart();
		FabricLogger.getInstance().log(this, FabricLogger.Source.ON_START);
	}

	@Override
	public void onStop() {
		super.onStop();
		FabricLogger.getInstance().log(this, FabricLogger.Source.ON_STOP);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		FabricLogger.getInstance().log(this, FabricLogger.Source.ON_DESTROY_VIEW);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		FabricLogger.getInstance().log(this, FabricLogger.Source.ON_DESTROY);
	}

	@Override
	public void onDetach() {
		super.onDetach();
		FabricLogger.getInstance().log(this, FabricLogger.Source.ON_DETACH);
	}
}
