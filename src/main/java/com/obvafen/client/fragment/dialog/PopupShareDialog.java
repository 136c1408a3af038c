/*
 * Shows an editable share message for one item and sends it to a destination chosen by its type
 * string. onCreate reads the item from the arguments and, when no destination was set directly,
 * rebuilds one from the stored type, then logs a share analytics event. onCreateView and
 * onViewCreated pick the layout and the prefilled text from the type. A click on the share button
 * runs doShare, which sends "sms", "email" and "other" itself and hands every other type, "FB" and
 * "TW" included, to the listener.
 */
package com.obvafen.client.fragment.dialog;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.obvafen.client.R;
import com.obvafen.client.VizaarApplication;
import com.obvafen.client.model.AppEvent;
import com.obvafen.client.model.ItemMeta;
import com.obvafen.client.model.v2.ShareDestination;
import com.obvafen.client.tool.UserInfoManager;
import com.obvafen.client.tool.event.AppEventManager;
import com.zenvavo.common.util.Utils;

import java.util.List;

import org.json.JSONArray;

public class PopupShareDialog extends DialogFragment implements View.OnClickListener {

	private VizaarApplication application;
	private ItemMeta item;
	private TextView shareTextView;
	private TextView itemTitleTextView;
	/**
	 * Kept only in this field and not in the arguments, so a recreated dialog has no listener
	 * until setListener is called again.
	 */
	private SharePopupDialogListener listener;

	public final static String TAG = PopupShareDialog.class.getName();

	private final static String BUNDLE_KEY_ITEM = "bundle_key_item";
	private final static String BUNDLE_KEY_DESTINATION_TYPE = "bundle_key_destination_type";

	/**
	 * Its type string selects the layout, the prefilled text and the send path; when it is set
	 * only through setDestination, onCreate cannot rebuild it after recreation.
	 */
	private ShareDestination destination;

	/**
	 * The item goes into the arguments bundle. The destination is stored in a field by
	 * setDestination, and its type in the arguments too.
	 */
	public static PopupShareDialog createInstance(ItemMeta item) {

		PopupShareDialog dialog = new PopupShareDialog();
		Bundle b = new Bundle();
		b.putSerializable(BUNDLE_KEY_ITEM, item);
		dialog.setArguments(b);

		return dialog;
	}

	/**
	 * Will create an instance of this popup for the given share destination.
	 */
	public static PopupShareDialog createInstance(ItemMeta item, ShareDestination destination) {

		PopupShareDialog dialog = createInstance(item);
		dialog.setDestination(destination);
		// A recreated dialog builds its destination again from this type.
		dialog.getArguments().putString(BUNDLE_KEY_DESTINATION_TYPE, destination == null ? null : destination.getType());
		return dialog;
	}

	public void setDestination(ShareDestination destination) {
		this.destination = destination;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(DialogFragment.STYLE_NO_TITLE, 0);
		application = (VizaarApplication) getActivity().getApplicationContext();

		if (getArguments() != null) {
			item = (ItemMeta) getArguments().getSerializable(BUNDLE_KEY_ITEM);
			// A destination already given through setDestination takes priority over the type
			// stored in the arguments.
			if (destination == null && getArguments().getString(BUNDLE_KEY_DESTINATION_TYPE) != null) {
				destination = new ShareDestination(getArguments().getString(BUNDLE_KEY_DESTINATION_TYPE));
			}

			// The analytics event is logged only when an item was passed, once per onCreate call.
			if (item != null) {
				AppEvent g = AppEvent.createEvent(R.string.analytics_event_go_share, getActivity());

				if(destination != null){
					// The networks value is a JSON array holding the single type, e.g. type "TW"
					// gives the string ["TW"].
					JSONArray networks = new JSONArray();
					networks.put(destination.getType());
					g.addEventParameter("networks", networks.toString());
				}
				g.addEventParameter("category", item.getCategory());
				g.addEventParameter("price", item.getPrice().toJson().toString());
				g.addEventParameter("title", item.getName());
				g.addEventParameter("shareURL", String.format(getString(R.string.item_details_share_url), item.getItemHumanID()));
				g.addEventParameter("likeCount", String.valueOf(item.getLikeCount()));
				AppEventManager.getInstance().createEvent(g);
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
		Bundle savedInstanceState) {
		getDialog().setCanceledOnTouchOutside(true);
		// Only "FB" gets its own layout; every other type, and a null destination, use the common
		// layout.
		return (destination != null && destination.getType().equals("FB")) ?
			inflater.inflate(R.layout.dialog_popup_share_facebook, container, false)
			: inflater.inflate(R.layout.dialog_popup_share, container, false);
	}

	public void setListener(SharePopupDialogListener listener) {
		this.listener = listener;
	}

	@Override
	public void onResume() {
		super.onResume();
		application = (VizaarApplication) getActivity().getApplicationContext();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// With no item, nothing is filled and neither button gets a click listener.
		if (item != null) {
			if (item.getMainImage() != null && item.getMainImage().length() > 0) {
				ImageView picture = (ImageView) view.findViewById(R.id.item_picture);
				Glide.with(getActivity().getApplicationContext())
					.load(item.getMainImage())
					.animate(R.anim.abc_fade_in)
					.into(picture);
			}
			shareTextView = (TextView) view.findViewById(R.id.share_text);
			shareTextView.setText(getSharingText());

			itemTitleTextView = (TextView) view.findViewById(R.id.item_title_textview);
			// The title view is checked for null because only some layouts may contain it; for
			// "FB" the text starts empty with a hint, and the keyboard request is posted 200 ms
			// later on a Handler.
			if (itemTitleTextView != null && destination != null && destination.getType().equals("FB")) {
				itemTitleTextView.setText(item.getName());
				itemTitleTextView.setVisibility(View.VISIBLE);
				shareTextView.setHint(R.string.item_share_hint);

				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						Utils.showKeyboard(shareTextView);
					}
				}, 200);
			}

			view.findViewById(R.id.share_button).setOnClickListener(this);
			view.findViewById(R.id.cancel_button).setOnClickListener(this);
		}
	}

	/**
	 * "FB" gets empty text; otherwise owner versus buyer and "TW" versus any other type choose one
	 * of four templates. Example: the owner sharing by "sms" gets the seller Facebook template
	 * filled with name, readable price and item ID; the buyer templates for non-Twitter types add
	 * the seller's name.
	 */
	private String getSharingText() {
		return destination.getType().equals("FB") ? new String()
			: isOwner() ? destination.getType().equals("TW") ?
			String.format(getString(R.string.item_seller_twitter_text), item.getName(), item.getPrice().getReadablePrice(), item.getItemID())
			: String.format(getString(R.string.item_seller_facebook_text), item.getName(), item.getPrice().getReadablePrice(), item.getItemID())
			: destination.getType().equals("TW") ?
			String.format(getString(R.string.item_buyer_twitter_text), item.getName(), item.getItemID())
			: String.format(getString(R.string.item_buyer_facebook_text), item.getName(), item.getSeller().getName(), item.getItemID());
	}

	private boolean isOwner() {
		// Compares the seller's user ID with the signed-in user held by UserInfoManager.
		return UserInfoManager.getInstance(getActivity()).isSameUser(item.getSeller().getUserID());
	}

	@Override
	public void onClick(View v) {
		// Any view other than the cancel button, in practice the share button, triggers a share.
		if (v.getId() == R.id.cancel_button) {
			dismiss();
		} else {
			doShare();
		}
	}

	@SuppressLint("NewApi")
	private void doShare() {

		// An empty message is rejected with a toast and the dialog stays open, except for "FB",
		// which may be sent empty.
		if (shareTextView.getText().length() == 0 && !destination.getType().equals("FB")) {

			Toast.makeText(getActivity(), getString(R.string.share_popup_dialog_empty_msg_error), Toast.LENGTH_SHORT).show();

		} else {

			String message = shareTextView.getText().toString();

			if (destination.getType().equals("sms")) {
				com.obvafen.client.tool.Utils.sendSms(getActivity(), shareTextView.getText().toString());
				dismiss();
			} else if (destination.getType().equals("email")) {
				// The email intent carries only the message body, with no recipient or subject.
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/html");
				intent.putExtra(Intent.EXTRA_TEXT, shareTextView.getText().toString());

				// Prefer Gmail when installed, otherwise let the user choose
				boolean gmailFound = false;
				PackageManager pm = getActivity().getPackageManager();
				List<ResolveInfo> matches = pm.queryIntentActivities(intent, 0);
				// The first activity whose package ends in ".gm" or whose class name contains
				// "gmail" in any case is pinned with setClassName; later matches are ignored.
				for (ResolveInfo info : matches) {
					if (info.activityInfo.packageName.endsWith(".gm") || info.activityInfo.name.toLowerCase().contains("gmail")) {
						intent.setClassName(info.activityInfo.packageName, info.activityInfo.name);
						gmailFound = true;
						break;
					}
				}
				if (gmailFound) {
					startActivity(intent);
				} else {
					startActivity(Intent.createChooser(intent, getActivity().getResources().getString(R.string.share_popup_dialog_title)));
				}
				dismiss();
			} else if (destination.getType().equals("other")) {
				com.obvafen.client.tool.Utils.sendCommon(getActivity(), shareTextView.getText().toString());
				dismiss();
			} else {
				// The item ID, the edited message and the destination go to the listener; the
				// dialog is dismissed even when no listener is set.
				if (listener != null) {
					listener.onShare(item.getItemID(), message, destination);
				}
				dismiss();
			}
		}

	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		// getActivity() is null once the fragment is detached, so the keyboard is hidden only
		// while it is still added.
		if (isAdded())
			Utils.hideKeyboard(getActivity());
		super.onDismiss(dialog);
	}

	public interface SharePopupDialogListener {

		void onShare(String itemID, String message, ShareDestination destination);
	}
}
