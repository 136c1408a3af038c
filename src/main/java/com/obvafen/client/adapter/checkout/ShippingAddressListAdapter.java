/*
 * Adapter that always reports exactly one row. That row shows the first address's formatted text,
 * or an empty-state string when the address list is null or empty. The list passed to the second
 * constructor is kept as given, and later changes to it appear on the next getView.
 */
package com.obvafen.client.adapter.checkout;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.obvafen.client.R;
import com.obvafen.client.model.payment.Address;

import java.util.List;

public class ShippingAddressListAdapter extends ArrayAdapter<Address> {

	private List<Address> objects;

	/**
	 * Here objects stays null, so the single row always shows the empty-state string.
	 */
	public ShippingAddressListAdapter(Context context) {
		super(context, R.layout.item_shipping_address);
	}

	public ShippingAddressListAdapter(Context context, List<Address> objects) {
		super(context, R.layout.item_shipping_address);
		this.objects = objects;
	}

	@Override
	public int getCount() {
		return 1;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// A recycled row is reused as is; otherwise the row layout is inflated without
			// attaching it to parent.
			convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_shipping_address, parent, false);
		}
		TextView title = (TextView) convertView.findViewById(R.id.title);
		if (objects == null || objects.size() == 0) {
			title.setText(R.string.payments_checkout_shipping_address_empty);
		} else {
			title.setText(objects.get(0).getFormattedAddress());
		}
		return convertView;
	}

}
