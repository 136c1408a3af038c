package com.obvafen.client.fragment.social;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toast;

import com.obvafen.client.R;
import com.obvafen.client.activity.BaseActivity;
import com.obvafen.client.adapter.v2.InviteFriendsSocialAdapter;
import com.obvafen.client.fragment.common.AbstractFragment;
import com.obvafen.client.model.ConnectedSocialNetwork;
import com.obvafen.client.model.v2.Friend;
import com.obvafen.client.model.v2.MyFriends;
import com.obvafen.client.model.v2.MyFriendsWrapper;
import com.obvafen.client.remoting.FragmentDataRequestCallback;
import com.obvafen.client.tool.UserInfoManager;
import com.orm.SugarRecord;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The user's friends on one social network ("FB" or "TW"), each with an invite button. An invite
 * is a post on that network naming the friend; invited friends are kept in the Friend table so
 * they stay marked as invited. When the server reports the network as no longer connected, the
 * connected networks are read again and the host is asked to rebuild its pages.
 */
public class InviteFriendsSubSocialFragment extends AbstractFragment implements InviteFriendsSocialAdapter.InviteFriendsSocialAdapterCallback {

	private static final String BUNDLE_KEY_NETWORK = "bundle_key_network";

	private String network;
	private BaseActivity.Updatable callback;
	private ListView listView;
	private InviteFriendsSocialAdapter adapter;

	public static Fragment getInstance(String network, BaseActivity.Updatable callback) {
		InviteFriendsSubSocialFragment fragment = new InviteFriendsSubSocialFragment();
		Bundle args = new Bundle();
		args.putString(BUNDLE_KEY_NETWORK, network);
		fragment.setArguments(args);
		fragment.callback = callback;
		return fragment;
	}

	/**
	 * After a recreation the callback is the host itself, when it is Updatable.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		if (callback == null && activity instanceof BaseActivity.Updatable) {
			callback = (BaseActivity.Updatable) activity;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		network = getArguments().getString(BUNDLE_KEY_NETWORK);
		// A page of the host's pager; the host keeps its own title.
		preventUpdatingTitle = true;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		return inflater.inflate(R.layout.fragment_invite_friends_social, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		listView = (ListView) view.findViewById(R.id.data);
		loadData();
	}

	private void loadData() {
		showData(false);
		setLoading(true);
		getWebService().getMyFriends(Collections.singletonList(network), null, false, null, new FragmentDataRequestCallback<MyFriends>(this, this) {
			@Override
			public void onRetryClicked() {
				loadData();
			}

			@Override
			public void onHandledWebServiceResult(MyFriends result) {
				MyFriendsWrapper wrapper = "TW".equals(network) ? result.getTw() : result.getFb();
				if (wrapper != null && !wrapper.isConnected()) {
					refreshConnectedNetworks();
				} else {
					setData(wrapper == null || wrapper.getList() == null ? new ArrayList<Friend>() : wrapper.getList());
				}
			}
		});
	}

	private void setData(List<Friend> friends) {
		adapter = new InviteFriendsSocialAdapter(getActivity(), friends, getInvitedFriends());
		adapter.setListener(this);
		listView.setAdapter(adapter);
		showData(true);
	}

	private List<Friend> getInvitedFriends() {
		return SugarRecord.find(Friend.class, "network = ?", network);
	}

	/**
	 * The host picks the login page for a network that is not connected. An answer that still
	 * lists the network would bring this page back, so it shows the empty list instead.
	 */
	private void refreshConnectedNetworks() {
		getWebService().getConnectedSocialNetworks(new FragmentDataRequestCallback<List<ConnectedSocialNetwork>>(this, this) {
			@Override
			public void onRetryClicked() {
				refreshConnectedNetworks();
			}

			@Override
			public void onHandledWebServiceResult(List<ConnectedSocialNetwork> result) {
				UserInfoManager userInfoManager = UserInfoManager.getInstance(getActivity());
				userInfoManager.setConnectedAuthMethods(result);
				if (callback != null && !userInfoManager.isNetworkConnected(network)) {
					callback.onUpdateRequested(null);
				} else {
					setData(new ArrayList<Friend>());
				}
			}
		});
	}

	/**
	 * The adapter has already marked the friend as invited. A failed post takes the mark back.
	 */
	@Override
	public void onUserInvitePressed(final Friend friend) {
		final String message = getString(R.string.screens_invite_friends_message, friend.getName(), getString(R.string.application_name));
		final String link = getString(R.string.play_store_web_url_prefix) + getActivity().getPackageName();
		getWebService().shareGeneric(message, link, null, Collections.singletonList(network), new FragmentDataRequestCallback<Void>(this, this) {
			@Override
			public void onRetryClicked() {
				onUserInvitePressed(friend);
			}

			@Override
			public void onHandledWebServiceResult(Void result) {
				friend.setNetwork(network);
				friend.save();
				Toast.makeText(getActivity(), R.string.invite_friends_invited, Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onWebServiceException(Exception e) {
				if (adapter != null) {
					adapter.removeInvited(friend.getNetworkUserID());
				}
				super.onWebServiceException(e);
			}
		});
	}

	/**
	 * Only friends who already have an account have a profile to open.
	 */
	@Override
	public void onUserPressed(Friend friend) {
		if (friend.hasUser()) {
			showUserProfile(friend.getUser().getUserID(), friend.getUser().getName());
		}
	}
}
