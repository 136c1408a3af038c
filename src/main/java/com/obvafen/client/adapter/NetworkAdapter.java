/*
 * Lists social network connections, one row per network, showing each as connected or not with its
 * icon, colour and user name. The constructor builds the network entries and their icons. toggle,
 * connect and setUser change a row's state and refresh the list, and getView draws a row from the
 * entry and user name at that index. The row count comes from the user name list, which holds one
 * entry for each network the caller asked for.
 */
package com.obvafen.client.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.obvafen.client.R;
import com.obvafen.client.model.NetworkItem;

import java.util.ArrayList;

public class NetworkAdapter extends BaseAdapter{
    /**
     * These values are list indexes and must match the order in which the constructor adds the
     * network entries.
     */
    private static final int FACEBOOK = 0;
    private static final int FACEBOOK_PAGE = 1;
    private static final int TWITTER = 2;
    private static final int UNI_MARKETPLACE = 3;
    private static final int INSTAGRAM = 4;

    private Context context;
    private ArrayList<NetworkItem> networkItems = new ArrayList<>();
    private ArrayList<String> users = new ArrayList<>();

    // Constructor
    @SuppressLint("ResourceAsColor")
    public NetworkAdapter(Context context, int networkCount) {
        // Four entries are added, so a networkCount above four makes get(i) throw. Each of the
        // first networkCount entries starts disconnected with an empty user name. With
        // networkCount 2, only the Facebook and Facebook page entries get icons and rows.
        this.context = context;
        networkItems.add(new NetworkItem(context.getString(R.string.constants_network_facebook)));
        networkItems.add(new NetworkItem(context.getString(R.string.constants_network_facebook_page)));
        networkItems.add(new NetworkItem(context.getString(R.string.constants_network_twitter)));
        networkItems.add(new NetworkItem(context.getString(R.string.join_marketplace_title)));
        for (int i = 0 ; i < networkCount ; i++) {
            networkItems.get(i).setConnected(false);
            users.add("");
            switch (i) {
                case FACEBOOK:
                    networkItems.get(i).setIcon(R.drawable.ic_facebook_inactive);
                    networkItems.get(i).setColor(R.color.facebook_color);
                    networkItems.get(i).setIcon_connected(R.drawable.ic_facebook_active);
                    break;
                case FACEBOOK_PAGE:
                    networkItems.get(i).setIcon(R.drawable.ic_facebook_inactive);
                    networkItems.get(i).setColor(R.color.facebook_color);
                    networkItems.get(i).setIcon_connected(R.drawable.ic_facebook_active);
                    break;
                case TWITTER:
                    networkItems.get(i).setIcon(R.drawable.ic_twitter_inactive);
                    networkItems.get(i).setColor(R.color.twitter_color);
                    networkItems.get(i).setIcon_connected(R.drawable.ic_twitter_active);
                    break;
                case UNI_MARKETPLACE:
                    networkItems.get(i).setIcon(R.drawable.ic_uni_inactive);
                    networkItems.get(i).setColor(R.color.twitter_color);
                    networkItems.get(i).setIcon_connected(R.drawable.ic_uni_active);
                    break;
                case INSTAGRAM:
                    networkItems.get(i).setIcon(R.drawable.ic_instagram_inactive);
                    networkItems.get(i).setColor(R.color.facebook_color);
                    networkItems.get(i).setIcon_connected(R.drawable.ic_instagram_active);
                    break;
            }

        }
    }

    /**
     * Flips the entry's connected flag and redraws the list.
     */
    public void toggle(int position) {
        if (isConnected(position)) {
            networkItems.get(position).setConnected(false);
        }
        else {
            networkItems.get(position).setConnected(true);
        }
        notifyDataSetChanged();
    }

    /**
     * The position must be below networkCount, since users holds only that many entries; set
     * throws otherwise.
     */
    public void setUser(String user, int position) {
        users.set(position, user);
        notifyDataSetChanged();
    }

    /**
     * Reads the flag set by the constructor, toggle or connect; toggle uses it to choose the new
     * state.
     */
    public boolean isConnected(int position) {
        return networkItems.get(position).isConnected();
    }

    public void connect(int position) {
        networkItems.get(position).setConnected(true);
        notifyDataSetChanged();
    }

    /**
     * Uses the user list size, so entries beyond networkCount never show even though they exist in
     * networkItems.
     */
    @Override
    public int getCount() {
        return users.size();
    }

    @Override
    public Object getItem(int position) {
        return networkItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Reuses convertView when one is given, so both branches below set the same text colour, icon
     * and visibilities to clear state left by the previous row.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Inflate the xml file for each row
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = convertView;

        if (v == null) {
            v = inflater.inflate(R.layout.item_manage_networks_list, parent, false);
        }
        TextView network = (TextView) v.findViewById(R.id.network_name);
        TextView userName = (TextView) v.findViewById(R.id.user_name);
        ImageView icNetwork = (ImageView) v.findViewById(R.id.ic_network);
        ImageView icConnected = (ImageView) v.findViewById(R.id.ic_connected);
        icConnected.setImageResource(R.drawable.ic_connected);

        userName.setText(users.get(position));
        if (isConnected(position)) {
            // getColor is given the colour resource id stored in the entry at construction.
            network.setTextColor(context.getResources().getColor(networkItems.get(position).getColor()));
            icNetwork.setImageResource(networkItems.get(position).getIcon_connected());
            icConnected.setVisibility(View.VISIBLE);
            userName.setVisibility(View.VISIBLE);
        }
        else {
            network.setTextColor(context.getResources().getColor(R.color.primary_dark));
            icConnected.setVisibility(View.GONE);
            icNetwork.setImageResource(networkItems.get(position).getIcon());
            userName.setVisibility(View.GONE);
        }
        network.setText(networkItems.get(position).getNetwork());
        return v;
    }
}
