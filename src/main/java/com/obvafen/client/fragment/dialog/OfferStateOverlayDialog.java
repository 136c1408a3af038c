/*
 * Shows a non-cancelable overlay asking how an offer went: the user can give a star rating or tap
 * one of two labels, one saying it did not take place and one saying they do not know. Each answer
 * is logged as an analytics event and wrapped in an OverlayInsertion of type offerstate that
 * carries the offer's channel id. The insertion is sent to OverlayManager, and then the overlay
 * closes. The offer data arrives as a Parcelable in the arguments, which is why instances come
 * from newInstance.
 */
package com.obvafen.client.fragment.dialog;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.obvafen.client.R;
import com.obvafen.client.model.GoogleAnalyticsEvent;
import com.obvafen.client.model.OverlayInsertion;
import com.obvafen.client.model.OverlayProperties;
import com.obvafen.client.tool.OverlayManager;
import com.obvafen.client.tool.event.AppEventManager;

public class OfferStateOverlayDialog
		extends DialogFragment {

	private static final String	BUNDLE_ARG_PROPERTIES	= "BUNDLE_ARG_PROPERTIES";

	/**
	 * Share of the screen width given to the content view; on a 1080 px wide screen this yields
	 * (int) (1080 × 0.85) = 918 px.
	 */
	private static final float	WIDTH_COEF				= 0.85f;

	private OverlayProperties	properties;

	public static OfferStateOverlayDialog newInstance(final OverlayProperties properties) {
		final OfferStateOverlayDialog dialog = new OfferStateOverlayDialog();
		final Bundle args = new Bundle();
		args.putParcelable(BUNDLE_ARG_PROPERTIES, properties);
		dialog.setArguments(args);
		// Not cancelable, so back presses and outside taps do not close it; only an answer does.
		dialog.setCancelable(false);
		return dialog;
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(STYLE_NO_TITLE, 0);

		properties = getArguments().getParcelable(BUNDLE_ARG_PROPERTIES);

		// Fails at once when the properties are missing, because the view setup and both listeners
		// dereference them without further checks.
		if (properties == null || properties.getProperties() == null) {
			throw new AssertionError();
		}

		// Logged each time onCreate runs, which includes re-creation of the fragment.
		trackGAEvent(R.string.analytics_action_shown_on_screen, "1");
	}

	@Override
	public View onCreateView(final LayoutInflater inflater,
							 final ViewGroup container,
							 final Bundle savedInstanceState) {
		return inflater.inflate(R.layout.dialog_offer_state_overlay, container, false);
	}

	@Override
	public void dismiss() {
		// Routed to the state-loss variant so the dismiss at the end of updateOverlay does not
		// throw if an answer arrives after the host has saved its state.
		dismissAllowingStateLoss();
	}

	@Override
	public void onViewCreated(final View view, final Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		final int width = getResources().getDisplayMetrics().widthPixels;

		final View content = view.findViewById(R.id.content);
		ViewGroup.LayoutParams lp;
		// Reuses the inflated layout params when present, so their concrete type is kept, and
		// creates plain ones only otherwise.
		if (content.getLayoutParams() != null) {
			lp = content.getLayoutParams();
			lp.width = (int) (width * WIDTH_COEF);
			lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
		}
		else {
			lp = new ViewGroup.LayoutParams((int) (width * WIDTH_COEF), ViewGroup.LayoutParams.WRAP_CONTENT);
		}
		content.setLayoutParams(lp);

		final View.OnClickListener clickListener = new OverlayClickListener();

		view.findViewById(R.id.did_not_take_place_label).setOnClickListener(clickListener);
		view.findViewById(R.id.i_do_not_know_label).setOnClickListener(clickListener);

		((TextView) view.findViewById(R.id.offer_state_overlay_message)).setText(Html.fromHtml(String.format(
				getString(R.string.offer_state_overlay_message),
				properties.getProperties().getUser().getName())));
		((TextView) view.findViewById(R.id.item_name_label)).setText(properties.getProperties().getItem().getName());
		((TextView) view.findViewById(R.id.item_price_label)).setText(properties.getProperties()
				.getItem()
				.getPrice()
				.getCurrency() + properties.getProperties().getItem().getPrice().getAmount());

		final RatingBar ratingBar = (RatingBar) view.findViewById(R.id.ratingBar);

		final ImageView itemPicture = (ImageView) view.findViewById(R.id.item_picture);
		// Loads through the application context, so the image request follows the application's
		// lifecycle, not this fragment's.
		Glide.with(getActivity().getApplicationContext())
				.load(properties.getProperties().getItem().getMainImage())
				.animate(R.anim.abc_fade_in)
				.into(itemPicture);

		ratingBar.setOnRatingBarChangeListener(new RatingListener());

	}

	private void updateOverlay(final OverlayInsertion.OfferInsertionProperties insertionProperties) {
		// Stamps the channel id onto the properties before sending, so callers need not supply it.
		// The rated variant gets it twice, once in its constructor and again here.
		insertionProperties.setChannelId(properties.getProperties().getChannelId());
		OverlayManager.getInstance(getActivity())
				.updateOverlayStatus(getActivity(), new OverlayInsertion("offerstate", insertionProperties));
		dismiss();
	}

	private void trackGAEvent(final int action, final String label) {
		AppEventManager.getInstance()
				.createEvent(GoogleAnalyticsEvent.getEvent(R.string.analytics_category_rate_us,
						action,
						label,
						getActivity()));
	}

	private class RatingListener
			implements
			RatingBar.OnRatingBarChangeListener {

		@Override
		public void onRatingChanged(final RatingBar ratingBar, final float rating, final boolean fromUser) {
			// Only user changes count, so programmatic updates to the bar never submit an answer.
			if (fromUser) {
				trackGAEvent(R.string.analytics_action_give_rating, String.valueOf((int) rating));
				trackGAEvent(R.string.analytics_action_tap_button, getString(R.string.analytics_label_stars));
				// The float rating is truncated to an int, so a 3.5 star rating is logged and sent
				// as 3.
				final OverlayInsertion.RatedOfferInsertionProperties insertionProperties = new OverlayInsertion.RatedOfferInsertionProperties("rate",
						properties.getProperties().getChannelId(),
						(int) rating);

				updateOverlay(insertionProperties);
			}
		}

	}

	private class OverlayClickListener
			implements
			View.OnClickListener {

		@Override
		public void onClick(final View v) {
			// Only the two labels get this listener; any other id matches no case and does
			// nothing.
			switch (v.getId()) {
				case R.id.did_not_take_place_label:
					trackGAEvent(R.string.analytics_action_tap_button,
							getString(R.string.analytics_label_did_not_take_place));
					updateOverlay(new OverlayInsertion.OfferInsertionProperties("neverhappened"));
					break;
				case R.id.i_do_not_know_label:
					trackGAEvent(R.string.analytics_action_tap_button,
							getString(R.string.analytics_label_do_not_know));
					updateOverlay(new OverlayInsertion.OfferInsertionProperties("dontknow"));
					break;
			}
		}

	}
}
