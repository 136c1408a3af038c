/*
 * Shows the left menu's items, keeping only those marked visible, and styles each by whether the
 * user has both auth and user info. The base adapter is given the item layout. This class supplies
 * the count, the items, a holder for the icon and title views, and setItemData, which fills them.
 * That state is read from UserInfoManager on every bind, so each bind reflects the current state.
 */
package com.obvafen.client.adapter;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.obvafen.client.R;
import com.obvafen.client.model.LeftMenuItem;
import com.obvafen.client.tool.UserInfoManager;
import com.obvafen.client.tool.Utils;
import com.zenvavo.common.adapter.AbstractViewHolderAdapter;

import java.util.ArrayList;
import java.util.List;

public class LeftMenuItemAdapter extends AbstractViewHolderAdapter<LeftMenuItem, LeftMenuItemAdapter.ViewHolder>{

    private List<LeftMenuItem> itemList;

    public LeftMenuItemAdapter(Context context, List<LeftMenuItem> list) {
        super(context, R.layout.item_leftmenu_item);
        updateItemList(list);
    }

    public List<LeftMenuItem> getItemList() {
        return itemList;
    }

    /**
     * Unlike updateItemList, this stores the list as given, without dropping hidden items.
     */
    public void setItemList(List<LeftMenuItem> itemList) {
        this.itemList = itemList;
    }

    /**
     * Builds a new list from the visible items only, so later changes to the argument list do not
     * affect the menu until this is called again.
     */
    public void updateItemList(List<LeftMenuItem> list) {
        itemList = new ArrayList<>();
        for (LeftMenuItem item : list) {
            if (item.isVisible()) {
                itemList.add(item);
            }
        }
    }

    public class ViewHolder {
        ImageView image;
        TextView title;
    }

    @Override
    public int getCount() {
        return itemList.size();
    }

    @Override
    public LeftMenuItem getItem(int pos) {
        return itemList.get(pos);
    }

    @Override
    public ViewHolder createViewHolder(View parent) {
        ViewHolder holder = new ViewHolder();
        holder.image = (ImageView) parent.findViewById(R.id.icon);
        holder.title = (TextView) parent.findViewById(R.id.title);
        return holder;
    }

    @Override
    public void setItemData(ViewHolder holder, LeftMenuItem item, int position) {
        if (item != null && getContext() != null && getContext().getResources() != null
                && holder != null) {

            // Disabled styling applies only when this is false and the item also has a secondary
            // icon.
            boolean stateEnabled = UserInfoManager.getInstance(getContext()).hasAuth()
                    && UserInfoManager.getInstance(getContext()).hasUserInfo();

            if (item.getDynamicTitle() != null) {
                holder.title.setText(item.getDynamicTitle());
            }
            else {
                holder.title.setText(getContext().getResources().getString(item.getTitleResource()));
            }
            // Resource ids above 0 count as set. Example: without auth, an item with a secondary
            // icon shows that icon and the disabled text colour, while one whose secondary icon is
            // 0 looks the same as when enabled.
            if (!stateEnabled && item.getSecondaryIconResource() > 0) {
                holder.image.setImageResource(item.getSecondaryIconResource());
            }
            else if (item.getResourceUrl() != null) {
                Utils.showPicture(getContext(), item.getResourceUrl(),
                        holder.image , item.getSecondaryIconResource(), item.isUseRoundIcon());
            }
            else {
                holder.image.setImageResource(item.getPrimaryIconResource());
            }

            // A custom colour takes precedence over the disabled colour, even for an item that is
            // disabled.
            if (item.getCustomTextColor() > 0) {
                holder.title.setTextColor(getContext().getResources().getColor(item.getCustomTextColor()));
            }
            else if (!stateEnabled && item.getSecondaryIconResource() > 0) {
                holder.title.setTextColor(getContext().getResources().getColor(R.color.left_menu_disabled_color));
            }
            else {
                holder.title.setTextColor(getContext().getResources().getColor(R.color.black));
            }

            // Text, icon, colour and visibility are all set on each bind, so nothing carries over
            // when a holder is bound to a different item.
            holder.image.setVisibility(View.VISIBLE);
            holder.title.setVisibility(View.VISIBLE);
        }
    }
}
