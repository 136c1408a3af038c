/*
 * View holder that looks up the row's image view once, at construction, so binding code can set it
 * directly.
 */
package com.obvafen.client.adapter.holder;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import com.obvafen.client.R;

public class RecomendedUserListingHolder extends RecyclerView.ViewHolder {

	public ImageView image;

	public RecomendedUserListingHolder(View v) {
		super(v);
		image = (ImageView) v.findViewById(R.id.image);
	}
}
