/*
 * Lets the user pick either no price bound ("free") or a custom minimum and maximum, and reports
 * the choice as two ints where -1 means unset. setPrice preloads both values before the view
 * exists, and onViewCreated turns them into the radio states and field texts. onCheckedChanged
 * keeps the two radio buttons opposite, and any typing selects the custom option. The OK button
 * parses the fields, calls the listener and closes the dialog.
 */
package com.obvafen.client.fragment.dialog;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;

import com.obvafen.client.R;
import com.zenvavo.common.util.Utils;

/**
 * Dialog used to enter the price range
 */
public class PriceRangeDialog extends DialogFragment implements CompoundButton.OnCheckedChangeListener, View.OnClickListener, TextWatcher {

    /**
     * -1 means no bound; when both are -1 the free option is selected. Example: setPrice(-1, 50)
     * checks custom and fills min "" and max "50".
     */
    private int priceMin = -1, priceMax = -1;
    private RadioButton freeCheckbox;
    private RadioButton priceCheckbox;
    private EditText minInput, maxInput;
    private PriceRangeDialog.PriceRangeDialogListener listener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, 0);
    }

    public void setListener(PriceRangeDialog.PriceRangeDialogListener listener) {
        this.listener = listener;
    }

    /**
     * Read only in onViewCreated and not stored in the arguments, so it must be called before the
     * view is created.
     */
    public void setPrice(int min, int max) {
        this.priceMin = min;
        this.priceMax = max;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().setCanceledOnTouchOutside(true);

        return inflater.inflate(R.layout.price_range_dialog, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        freeCheckbox = (RadioButton) view.findViewById(R.id.price_free_checkbox);
        priceCheckbox = (RadioButton) view.findViewById(R.id.custom_price_checkbox);
        minInput = (EditText) view.findViewById(R.id.price_min);
        maxInput = (EditText) view.findViewById(R.id.price_max);
        freeCheckbox.setChecked(priceMax == -1 && priceMin == -1);
        priceCheckbox.setChecked(priceMax > -1 || priceMin > -1);
        minInput.setText(priceMin > -1 ? String.valueOf(priceMin) : "");
        maxInput.setText(priceMax > -1 ? String.valueOf(priceMax) : "");

        view.findViewById(R.id.ok_button).setOnClickListener(this);

        freeCheckbox.setOnCheckedChangeListener(this);
        priceCheckbox.setOnCheckedChangeListener(this);

        // The text listeners are added after the fields are prefilled, so loading saved values
        // does not count as typing.
        minInput.addTextChangedListener(this);
        maxInput.addTextChangedListener(this);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

        // The listeners are detached while the other button is flipped, so that setChecked does
        // not call back into this method.
        freeCheckbox.setOnCheckedChangeListener(null);
        priceCheckbox.setOnCheckedChangeListener(null);

        if (buttonView.getId() == R.id.price_free_checkbox) {
            // The other button always takes the opposite state, e.g. checking free unchecks
            // custom.
            priceCheckbox.setChecked(isChecked ? false : true);
        } else {
            freeCheckbox.setChecked(isChecked ? false : true);
        }
        freeCheckbox.setOnCheckedChangeListener(this);
        priceCheckbox.setOnCheckedChangeListener(this);
    }

    @Override
    public void onClick(View v) {

        // Free reports (-1, -1). Custom reports each field, with an empty field mapped to -1.
        // Text that is not a valid int keeps the dialog open. The keyboard is hidden and the
        // dialog dismissed even with no listener.
        if (listener != null && freeCheckbox.isChecked()) {
            listener.onPriceSelected(-1, -1);
        } else if (listener != null && priceCheckbox.isChecked()) {
            try {
                listener.onPriceSelected(minInput.getText().length() == 0 ? -1 : Integer.parseInt(minInput.getText().toString()),
                        maxInput.getText().length() == 0 ? -1 : Integer.parseInt(maxInput.getText().toString()));
            } catch (NumberFormatException e) {
                return;
            }
        }
        Utils.hideKeyboard(minInput);
        Utils.hideKeyboard(maxInput);
        dismiss();
    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Typing in either field checks custom; while its listener is attached, this runs
        // onCheckedChanged, which unchecks free.
        priceCheckbox.setChecked(true);
    }

    public interface PriceRangeDialogListener {
        void onPriceSelected(int min, int max);
    }
}
