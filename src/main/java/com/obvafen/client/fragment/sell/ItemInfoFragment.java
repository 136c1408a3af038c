/*
 * Collects a listing's title, description and hashtags as one page of the multi-page sell flow in
 * SellItemDetailsActivity. The fields are prefilled from the activity's data bundle in
 * onActivityCreated. canGoNext writes them back under the same three keys, but only after the
 * title and description pass their minimum-length checks. While this view exists, the activity's
 * own next button is hidden and a button in this layout forwards clicks to it. A text watcher
 * keeps the remaining-character counters current and logs an analytics event for each edit, and
 * Enter in the hashtag field advances the flow.
 */
package com.obvafen.client.fragment.sell;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.MultiAutoCompleteTextView;
import android.widget.TextView;
import android.widget.Toast;

import com.obvafen.client.R;
import com.obvafen.client.activity.sell.SellItemDetailsActivity;
import com.obvafen.client.adapter.v2.HashTagAdapter;
import com.obvafen.client.fragment.common.AbstractFragment;
import com.obvafen.client.model.AppEvent;
import com.obvafen.client.tool.HashtagTokenizer;
import com.obvafen.client.tool.event.AppEventManager;
import com.obvafen.client.view.HashtagMultiAutocompleteTextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Screen where user can enter item info
 */
public class ItemInfoFragment extends AbstractFragment implements SellItemDetailsActivity.NextPageListener,
        View.OnKeyListener, View.OnClickListener {

    private EditText itemTitleView;
    private EditText itemDescriptionView;
    private TextView itemTitleCounterView;
    private TextView itemDescriptionCounterView;
    private HashtagMultiAutocompleteTextView itemHashtagsView;
    private Button fakeNextButton;
    private HashTagAdapter hashtagAdapter;
    /**
     * Limits are read from integer resources in onViewCreated. The minimums are compared against
     * text with its whitespace removed, and the maximums only drive the remaining-character
     * counters.
     */
    private int titleMinValue;
    private int titleMaxValue;
    private int descriptionMinValue;
    private int descriptionMaxValue;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        actionBarTitle = getString(R.string.item_info_fragment_title);
        AppEventManager.getInstance().sendScreenEvent(getActivity(), R.string.screen_sell_item_info);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        setHasOptionsMenu(false);
        return inflater.inflate(R.layout.fragment_item_info, container, false);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setTitle(getString(R.string.item_info_fragment_title));
        hashtagAdapter = new HashTagAdapter(getActivity().getApplicationContext());
        titleMinValue = getResources().getInteger(R.integer.sell_screen_title_min_value);
        titleMaxValue = getResources().getInteger(R.integer.sell_screen_title_max_value);
        descriptionMinValue = getResources().getInteger(R.integer.sell_screen_description_min_value);
        descriptionMaxValue = getResources().getInteger(R.integer.sell_screen_description_max_value);
        itemTitleCounterView = (TextView) view.findViewById(R.id.item_title_counter);
        itemDescriptionCounterView = (TextView) view.findViewById(R.id.item_description_counter);
        itemTitleView = (EditText) view.findViewById(R.id.item_title);
        itemDescriptionView = (EditText) view.findViewById(R.id.item_description);
        itemHashtagsView = (HashtagMultiAutocompleteTextView) view.findViewById(R.id.item_hashtags);
        itemHashtagsView.setAdapter(hashtagAdapter);
        itemHashtagsView.setTokenizer(new HashtagTokenizer());
        // A threshold of 1 makes suggestions appear after a single typed character, and the
        // tokenizer marks where each hashtag token starts and ends.
        itemHashtagsView.setThreshold(1);
        itemHashtagsView.setOnKeyListener(new KeyListener());
        // Counters start at the full maximum. The watchers are attached here, before
        // onActivityCreated restores any saved text, so restoring the text also updates the
        // counters and sends analytics events.
        itemTitleCounterView.setText(String.valueOf(titleMaxValue));
        itemDescriptionCounterView.setText(String.valueOf(descriptionMaxValue));
        itemTitleView.addTextChangedListener(new AnalyticsTextWatcher(itemTitleView.getId()));
        itemDescriptionView.addTextChangedListener(new AnalyticsTextWatcher(itemDescriptionView.getId()));
        // The activity's next button stays hidden while this view exists, and onDestroyView makes
        // it visible again, so these two calls must stay paired.
        fakeNextButton = (Button) view.findViewById(R.id.fake_next_button);
        fakeNextButton.setOnClickListener(this);
        ((SellItemDetailsActivity) getActivity()).nextButton.setVisibility(View.GONE);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // With a null bundle or a missing key, the field keeps its layout default.
        Bundle data = ((SellItemDetailsActivity) getActivity()).getData();

        if (data != null) {
            if (data.containsKey("item_name")) {
                itemTitleView.setText(data.getString("item_name"));
            }

            if (data.containsKey("item_description")) {
                itemDescriptionView.setText(data.getString("item_description"));
            }

            if (data.containsKey("item_hashtags")) {
                // Hashtags are stored without their marks, so they are rebuilt as text: ["red",
                // "shoes"] becomes "#red #shoes".
                itemHashtagsView.setText(hashtagsToString(data.getStringArrayList("item_hashtags")));
            }
        }

    }

    @Override
    public boolean canGoNext(Bundle data) {
        // Returns true only when every check passes and all three values are stored in data. A
        // failed check shows a toast and leaves data unchanged, and when checkIsAlive is false
        // nothing is checked or written.
        boolean result = false;

        if (checkIsAlive()) {
            // Whitespace is stripped before counting, so padding cannot meet the minimum: with
            // titleMinValue 5, the title "a b c" counts as 3 and is rejected.
            if (itemTitleView.getText().toString().replaceAll("\\s", "").length() < titleMinValue) {
                Toast.makeText(getActivity(), R.string.sell_toast_short_title, Toast.LENGTH_SHORT).show();
            } else {
                // The keyboard is hidden as soon as the title passes, even if the description
                // check below then fails.
                hideKeyboard(getActivity());
                // An empty description is allowed. A description of only spaces is not empty,
                // counts as 0 and is rejected whenever descriptionMinValue is above 0.
                if (!TextUtils.isEmpty(itemDescriptionView.getText())
                        && itemDescriptionView.getText().toString().replaceAll("\\s", "").length() < descriptionMinValue) {
                    Toast.makeText(getActivity(), R.string.sell_toast_short_description, Toast.LENGTH_SHORT).show();
                } else {

                    // A single leftover character, such as a lone '#', is cleared before the
                    // hashtag list is read.
                    if (itemHashtagsView.getText().length() == 1) {
                        itemHashtagsView.setText(null);
                    }

                    // item_hashtags is always put, so an empty list replaces any earlier entry.
                    ArrayList<String> list = new ArrayList<String>(itemHashtagsView.getHashtagList());
                    data.putString("item_name", itemTitleView.getText().toString());
                    data.putString("item_description", itemDescriptionView.getText().toString());
                    data.putStringArrayList("item_hashtags", list);
                    result = true;
                }
            }
        }

        return result;
    }

    @Override
    public boolean shouldOverrideBackButton() {
        return false;
    }

    /**
     * Returns true for Enter on both key-down and key-up, so a view using this listener gets no
     * Enter handling of its own. The hashtag field is given KeyListener instead.
     */
    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // consume the enter key
        if (keyCode == KeyEvent.KEYCODE_ENTER) {
            return true;
        }
        return false;
    }

    private void hideKeyboard(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity
                .getSystemService(Activity.INPUT_METHOD_SERVICE);
        // Only the currently focused view can give the window token.
        if (activity.getCurrentFocus() != null) {
            imm.hideSoftInputFromWindow(activity.getCurrentFocus()
                    .getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * Appends each tag as '#' plus the tag plus a space, then drops the final space, so ["a", "b"]
     * gives "#a #b". A null or empty list gives an empty string.
     */
    private String hashtagsToString(final List<String> hashtags) {
        final StringBuilder sb = new StringBuilder();
        if (hashtags == null) {
            return sb.toString();
        }
        for (final String hashtag : hashtags) {
            sb.append("#");
            sb.append(hashtag);
            sb.append(" ");
        }
        if (sb.length() > 0) {
            sb.deleteCharAt(sb.length() - 1);
        }
        return sb.toString();
    }

    /**
     * Pressing this button behaves as pressing the activity's hidden next button.
     */
    @Override
    public void onClick(View arg0) {
        ((SellItemDetailsActivity) getActivity()).nextButton.performClick();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        ((SellItemDetailsActivity) getActivity()).nextButton.setVisibility(View.VISIBLE);
    }

    /**
     * Text watcher on title and description to update the remaining character
     * counters and send analytics events.
     */
    private class AnalyticsTextWatcher implements TextWatcher {

        /**
         * View id of the watched field, used only to choose which analytics event to send.
         */
        private int itemId;

        /**
         * Constructor.
         *
         * @param id Input
         */
        public AnalyticsTextWatcher(final int id) {
            itemId = id;
        }

        @Override
        public void beforeTextChanged(final CharSequence charSequence, final int before, final int count, final int after) {
        	// empty method
        }

        /**
         * Update the remaining character counters of title and description and
         * send an analytics event for the edited field.
         */
        @Override
        public void onTextChanged(final CharSequence charSequence, final int before, final int charCount, final int after) {
            // Both counters are recomputed whichever field changed, as maximum minus current
            // length with no clamping. With titleMaxValue 50 and a 12-character title, the counter
            // shows 38.
            final int itemTitleCounter = titleMaxValue - itemTitleView.getText().length();
            final int itemDescriptionCounter = descriptionMaxValue - itemDescriptionView.getText().length();

            itemTitleCounterView.setText(String.valueOf(itemTitleCounter));
            itemDescriptionCounterView.setText(String.valueOf(itemDescriptionCounter));

            // One event is sent for every text change, including the programmatic setText calls in
            // onActivityCreated.
            if (itemId == itemTitleView.getId()) {
                AppEventManager.getInstance().createEvent(AppEvent.createEvent(
                        R.string.analytics_event_entered_listing_name, getActivity()));
            } else if (itemId == itemDescriptionView.getId()) {
                AppEventManager.getInstance().createEvent(AppEvent.createEvent(
                        R.string.analytics_event_entered_listing_description, getActivity()));
            }
        }

        @Override
        public void afterTextChanged(final Editable editable) {
        }
    }

    /**
     * Class for event processing in KeyBoard.
     */
    private class KeyListener implements View.OnKeyListener {

        /**
         * Go to the next page and hide the keyboard, if user pushes Enter
         * while hashtags are entered.
         *
         * @param v Input
         * @param keyCode Input
         * @param event Input
         * @return Is key listener has come into effect?
         */
        @Override
        public boolean onKey(final View v, final int keyCode, final KeyEvent event) {
            // Only key-down is handled. Key-up returns false and falls through to the view's own
            // handling.
            boolean result = false;
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                switch (keyCode) {
                    case KeyEvent.KEYCODE_DPAD_CENTER:
                    // Both keys are consumed on key-down whether or not the flow advances, so the
                    // field's own key-down handling never sees them.
                    case KeyEvent.KEYCODE_ENTER:
                        if (v instanceof MultiAutoCompleteTextView) {
                            MultiAutoCompleteTextView hashView = (MultiAutoCompleteTextView) v;
                            // The flow advances only when the text contains a '#'. goNext is
                            // called only when the host is SellItemDetailsActivity, but the
                            // keyboard is hidden in either case.
                            if (hashView.getText().toString().contains("#")
                                    && hashView.getText().toString().length() > 0) {

                                final Activity activity = getActivity();
                                if (activity instanceof SellItemDetailsActivity) {
                                    ((SellItemDetailsActivity) activity).goNext();
                                }
                                InputMethodManager imm = (InputMethodManager) getActivity()
                                        .getSystemService(Activity.INPUT_METHOD_SERVICE);
                                imm.hideSoftInputFromWindow(v
                                                .getWindowToken(),
                                        0);
                            }
                        }
                        result = true;
                        break;
                    default:
                        result = false;
                        break;
                }
            }
            return result;
        }
    }

}
