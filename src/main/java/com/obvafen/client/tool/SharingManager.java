/*
 * Shares an item to a network from either a fragment or an activity, with one method per host type
 * carrying the same branching. Both accept an Item, converted to ItemMeta, or an ItemMeta, then
 * switch on a network code. FBP posts to the stored Facebook accounts or sends the user to manage
 * networks. OTHER builds a link and text for a generic share, FB and TW share directly, and any
 * other code opens a share popup.
 */
package com.obvafen.client.tool;

import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.obvafen.client.R;
import com.obvafen.client.activity.AbstractLoadingActivity;
import com.obvafen.client.activity.ManageNetworksActivity;
import com.obvafen.client.fragment.common.AbstractFragment;
import com.obvafen.client.model.ItemMeta;
import com.obvafen.client.model.v2.Item;
import com.obvafen.client.model.v2.ShareDestination;

import java.util.Arrays;

public class SharingManager {
	private static SharingManager instance;

	/**
	 * Created lazily; the manager keeps no state besides this instance.
	 */
	public static SharingManager getInstance(){
		if(instance == null) instance = new SharingManager();
		return instance;
	}
	
	public void shareItemFromFragment(AbstractFragment fragment, String network, Object itemToShare){
		ItemMeta item = null;
		if(itemToShare instanceof Item) item = ((Item) itemToShare).buildItemMeta();
		else if(itemToShare instanceof ItemMeta) item = (ItemMeta) itemToShare;
		else throw new IllegalArgumentException("itemToShare must be of type Item or ItemMeta"); 
		// A switch on a null String throws NullPointerException, so network must be non-null.
		switch (network) {
		case "FBP":
			if(PreferencesHelper.hasFacebookAccounts(fragment.getActivity().getApplicationContext())){
				ShareDestination dest = ShareDestination.fromSocialNetwork(network);
				// If the code maps to no destination, nothing is shared and no message is shown.
				if(dest != null) {
					dest.addListProperty("accounts", PreferencesHelper.getFacebookAccounts(fragment.getActivity().getApplicationContext()));
					fragment.shareItem(item.getItemID(), Arrays.asList(dest), fragment);
				}
			} else {
				// Without stored accounts the user is sent to manage networks, and a toast asks
				// them to choose a Facebook page.
				fragment.startActivity(new Intent(fragment.getActivity(), ManageNetworksActivity.class));
				Toast.makeText(fragment.getActivity(), (int) R.string.list_item_choose_facebook_page, (int) Toast.LENGTH_SHORT).show();
			}
			break;
		case "OTHER":
			// The link is host plus indexing prefix plus item ID; for item ID 42 it ends in the
			// prefix followed by 42.
			String url = fragment.getString(R.string.HTTP_WWW_HOST) + fragment.getString(R.string.INDEXING_PATH_PREFIX) + item.getItemID();
			String shareTithle = null;
			// Owners get text carrying the item's price, anyone else text naming the seller; both
			// end with the join line and link.
			if(isItemOwner(item, fragment.getActivity()))
			{
				shareTithle = String.format(fragment.getString(R.string.item_seller_facebook_text), item.getName(), item.getPrice().getReadablePrice() , item.getItemID());
				shareTithle += "\n\n" + fragment.getString(R.string.Join_Obvafen) + fragment.getString(R.string.TAP_IO_LINK);
			}
			else
			{
				shareTithle = String.format(fragment.getString(R.string.item_buyer_facebook_text), item.getName(), item.getSeller().getName() , item.getItemID());
				shareTithle += "\n\n" + fragment.getString(R.string.Join_Obvafen) + fragment.getString(R.string.TAP_IO_LINK);
			}
			Utils.sendCommonWithUrl(fragment.getActivity(), url, shareTithle);
			break;
		case "FB":
		case "TW":
			// FB and TW need no stored accounts, so the mapped destination goes straight to
			// shareItem.
			fragment.shareItem(item.getItemID(), Arrays.asList(ShareDestination.fromSocialNetwork(network)), fragment);
			break;
		default:
			fragment.showPopupShareDialog(item, ShareDestination.fromSocialNetwork(network), null);
			break;
		}
	}
	
	public void shareItemFromActivity(AbstractLoadingActivity activity, String network, Object itemToShare){
		ItemMeta item = null;
		if(itemToShare instanceof Item) item = ((Item) itemToShare).buildItemMeta();
		else if(itemToShare instanceof ItemMeta) item = (ItemMeta) itemToShare;
		else throw new IllegalArgumentException("itemToShare must be of type Item or ItemMeta"); 
		switch (network) {
		case "FBP":
			if(PreferencesHelper.hasFacebookAccounts(activity)){
				ShareDestination dest = ShareDestination.fromSocialNetwork(network);
				if(dest != null) {
					dest.addListProperty("accounts", PreferencesHelper.getFacebookAccounts(activity));
					activity.shareItem(item.getItemID(), Arrays.asList(dest), activity);
				}
			} else {
				activity.startActivity(new Intent(activity, ManageNetworksActivity.class));
				Toast.makeText(activity, (int) R.string.list_item_choose_facebook_page, (int) Toast.LENGTH_SHORT).show();
			}
			break;
		case "OTHER":
			String url = activity.getString(R.string.HTTP_WWW_HOST) + activity.getString(R.string.INDEXING_PATH_PREFIX) + item.getItemID();
			
			// Picks the format string first and then fills it in each owner branch, producing the
			// same text as the fragment method.
			String shareTithle = activity.getString(isItemOwner(item, activity) ? R.string.item_seller_facebook_text : R.string.item_buyer_facebook_text);
			if(isItemOwner(item, activity))
			{
				shareTithle = String.format(shareTithle, item.getName(), item.getPrice().getReadablePrice() , item.getItemID());
				shareTithle += "\n\n" + activity.getString(R.string.Join_Obvafen) + activity.getString(R.string.TAP_IO_LINK);
			}
			else
			{
				shareTithle = String.format(shareTithle, item.getName(), item.getSeller().getName() , item.getItemID());
				shareTithle += "\n\n" + activity.getString(R.string.Join_Obvafen) + activity.getString(R.string.TAP_IO_LINK);
			}
			Utils.sendCommonWithUrl(activity, url, shareTithle);
			break;
		case "FB":
		case "TW":
			activity.shareItem(item.getItemID(), Arrays.asList(ShareDestination.fromSocialNetwork(network)), activity);
			break;
		default:
			activity.showPopupShareDialog(item, ShareDestination.fromSocialNetwork(network), null);
			break;
		}
	}
	
	private boolean isItemOwner(ItemMeta itemToShare, Context ctx)
    {
    	// A null item is never owned; otherwise UserInfoManager.isSameUser decides on the seller's
    	// user ID.
    	return itemToShare != null && UserInfoManager.getInstance(ctx).isSameUser(itemToShare.getSeller().getUserID());
    }
}
