/*
 * Picks the ribbon colour resource and label for an item, checking for sold items first and free
 * items second.
 */
package com.obvafen.client.tool;

import android.content.Context;

import com.obvafen.client.R;
import com.obvafen.client.model.ItemMeta;

import java.math.BigDecimal;

public class RibbonUtils {

	private static final long NEW_DURATION = 2 * 24 * 60 * 60 * 1000L;

	public static final int getRibbonColor(ItemMeta item) {
		// state 1 marks a sold item
		if (item.getState() == 1) {
			return R.color.discover_item_sold_color;
		} else if (item.getPrice().getAmount().compareTo(BigDecimal.ZERO) == 0) {
			return R.color.discover_item_free_color;
		}
		
		// 0 means no ribbon colour; the string method returns an empty label in the same case.
		return 0;
	}

	public static final String getRibbonString(ItemMeta item, Context ctx) {
		if (item.getState() == 1) {
			return ctx.getResources().getString(R.string.discover_item_condition_sold);
		} else if (item.getPrice().getAmount().compareTo(BigDecimal.ZERO) == 0) {
			return ctx.getResources().getString(R.string.discover_item_price_free);
		}
		
		return "";
	}
}
