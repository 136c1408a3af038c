/*
 * Shown after a listing is created, this dialog offers three buttons. showDialog passes the item
 * ID in the arguments and shows the dialog only for an active AbstractToolsActivity. "See listing"
 * opens the item details and finishes the activity. "List more" finishes it with RESULT_CANCELED.
 * "Improve listing" only closes the dialog.
 */
package com.obvafen.client.fragment.dialog;

import android.app.Activity;
import android.app.DialogFragment;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;

import com.obvafen.client.R;
import com.obvafen.client.activity.AbstractToolsActivity;
import com.obvafen.client.activity.ItemDetailActivity;

/**
 * Dialog shown after a user created a listing, offering to improve it, see it or list more.
 */
public class QuickSellDialog extends DialogFragment implements View.OnClickListener {

    public static final String BUNDLE_KEY_ITEM_ID = "item_id";

    private Button buttonImproveListing;
    private Button buttonSeeListings;
    private Button buttonListMore;
    private String itemId;

    /**
     * If the item ID is empty or the activity is null, not an AbstractToolsActivity, or not
     * active, nothing is shown and no error is raised.
     */
    public static void showDialog(@Nullable final Activity activity, @Nullable final String itemId) {
        if (!TextUtils.isEmpty(itemId) && activity != null && activity instanceof AbstractToolsActivity && ((AbstractToolsActivity) activity).isActive()) {
            QuickSellDialog dialog = new QuickSellDialog();
            Bundle args = new Bundle();
            args.putSerializable(BUNDLE_KEY_ITEM_ID, itemId);
            dialog.setArguments(args);
            // Not cancelable, so back presses and outside taps do not close it; only the buttons
            // do.
            dialog.setCancelable(false);
            dialog.show(activity.getFragmentManager(), QuickSellDialog.class.getSimpleName());
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Assumes arguments exist, which holds when the dialog is created through showDialog.
        itemId = getArguments().getString(BUNDLE_KEY_ITEM_ID);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_improve_sell, container);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        buttonImproveListing = (Button) view.findViewById(R.id.button_improve_listing);
        buttonSeeListings = (Button) view.findViewById(R.id.button_see_listing);
        buttonListMore = (Button) view.findViewById(R.id.button_list_more);
        buttonImproveListing.setOnClickListener(this);
        buttonSeeListings.setOnClickListener(this);
        buttonListMore.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // The improve-listing button falls to the default branch, so it only dismisses.
        switch (v.getId()) {
            case R.id.button_see_listing:
                ItemDetailActivity.openItemDetails(getActivity(), itemId);
                getActivity().finish();
                break;
            case R.id.button_list_more:
                // The calling activity receives RESULT_CANCELED when the user chooses to list
                // more.
                getActivity().setResult(Activity.RESULT_CANCELED);
                getActivity().finish();
                break;
            default:
                break;
        }
        // Every button ends by dismissing the dialog.
        dismiss();
    }
}
