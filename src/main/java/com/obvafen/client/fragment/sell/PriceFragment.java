/*
 * Collects the selling price and an optional retail price for the sell flow. Both fields are
 * prefilled from the activity's data bundle when the view is created. canGoNext writes them back
 * as strings and requires a non-empty selling price. It stores them into the bundle from the
 * activity's getData, not into the bundle passed as its argument.
 */
package com.obvafen.client.fragment.sell;

import android.os.Bundle;
import android.text.Html;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.obvafen.client.R;
import com.obvafen.client.activity.HelpScreenActivity;
import com.obvafen.client.activity.sell.SellItemDetailsActivity;
import com.obvafen.client.fragment.common.AbstractFragment;
import com.obvafen.client.tool.InputFilterMinMax;
import com.obvafen.client.tool.Utils;
import com.obvafen.client.tool.cloudbox.Currency;

import java.math.BigDecimal;

public class PriceFragment extends AbstractFragment implements SellItemDetailsActivity.NextPageListener {

    private TextView sellingPrice;
    private TextView retailPrice;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        actionBarTitle = getString(R.string.item_price_title);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_price, container, false);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setTitle(getString(R.string.item_price_title));

        final TextView sellingPriceTextView = (TextView) view.findViewById(R.id.selling_price_description);
        final TextView sellingPriceCurrency = (TextView) view.findViewById(R.id.selling_cost_currency);
        final TextView retailPriceCurrency = (TextView) view.findViewById(R.id.retail_cost_currency);
        // The description resource is rendered with Html.fromHtml, so markup in it shows as styled
        // text. Both price fields show the same currency symbol from Utils.getUserCurrency as
        // their hint.
        sellingPriceTextView.setText(Html.fromHtml(getString(R.string.list_item_selling_price_description_price_screen)));
        sellingPriceCurrency.setHint(Utils.getUserCurrency(getActivity(), Currency.CurrencyIndexes.INDEX_CURRENCY_SYMBOL));
        retailPriceCurrency.setHint(Utils.getUserCurrency(getActivity(), Currency.CurrencyIndexes.INDEX_CURRENCY_SYMBOL));
        sellingPriceTextView.setOnClickListener(new SellClickListener());

        sellingPrice = (TextView) view.findViewById(R.id.selling_cost);
        retailPrice = (TextView) view.findViewById(R.id.retail_cost);

        // Both fields get an InputFilterMinMax built with the bounds zero and 999999999.
        sellingPrice.setFilters(new InputFilter[]{new InputFilterMinMax(BigDecimal.ZERO, new BigDecimal(999999999))});
        retailPrice.setFilters(new InputFilter[]{new InputFilterMinMax(BigDecimal.ZERO, new BigDecimal(999999999))});

        // Runs after sellingPrice and retailPrice are assigned above, which fillData requires
        // because it writes into them.
        fillData();
    }

    private void fillData() {
        // The keys match those written by canGoNext, so returning to this page shows the last
        // stored values.
        Bundle data = ((SellItemDetailsActivity) getActivity()).getData();

        if (data.containsKey("selling_cost")) {
            sellingPrice.setText(data.getString("selling_cost"));
        }

        if (data.containsKey("retail_cost")) {
            retailPrice.setText(data.getString("retail_cost"));
        }
    }

    @Override
    public boolean canGoNext(final Bundle data) {
        // Only emptiness is checked, and the text is stored as typed: "12.50" is kept as the
        // string "12.50".
        if (sellingPrice.getText().toString().length() == 0) {
            Toast.makeText(getActivity(), R.string.selling_price_msg, Toast.LENGTH_LONG).show();
            return false;
        }

        try {
            ((SellItemDetailsActivity) getActivity()).getData().putString("selling_cost", sellingPrice.getText().toString());
        } catch (final NumberFormatException exception) {
            Toast.makeText(getActivity(), R.string.selling_price_msg, Toast.LENGTH_LONG).show();
            return false;
        }

        // The retail price is only written when non-empty. Clearing the field removes any earlier
        // retail_cost from the bundle.
        if (!retailPrice.getText().toString().isEmpty()) {
            try {
                ((SellItemDetailsActivity) getActivity()).getData().putString("retail_cost", retailPrice.getText().toString());
            } catch (NumberFormatException e) {
                // empty block
            }
        } else {
            ((SellItemDetailsActivity) getActivity()).getData().remove("retail_cost");
        }
        return true;
    }

    @Override
    public boolean shouldOverrideBackButton() {
        return false;
    }

    /**
     * Listener for the selling price description text view.
     */
    private class SellClickListener implements View.OnClickListener {

        /**
         * Only the description view gets this listener. The id switch ignores clicks from any
         * other view.
         */
        @Override
        public void onClick(final View v) {
            switch (v.getId()) {
                case R.id.selling_price_description:
                    HelpScreenActivity.showHelpScreen(getActivity(), "selling");
                    break;
                default:
                    break;
            }
        }
    }
}
