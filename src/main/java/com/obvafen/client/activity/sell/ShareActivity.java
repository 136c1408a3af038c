/*
 * Lets the user pick social networks to share a listing to, then sends the share request. onCreate
 * reads the Item from the Intent. Only when an Item is present does it wire the check boxes,
 * preset them from saved preferences and uncheck any whose network is not connected. Tapping a
 * network that is not connected opens a connect screen instead of toggling the box;
 * onActivityResult then checks the boxes for the network that was connected. The share button
 * builds ShareDestination entries from the boxes and calls the web service, finishing on success
 * and resending the same request on retry.
 */
package com.obvafen.client.activity.sell;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.Toast;

import com.obvafen.client.R;
import com.obvafen.client.activity.AbstractLoadingActivity;
import com.obvafen.client.activity.ManageNetworksActivity;
import com.obvafen.client.activity.SocialNetworkConnectActivity;
import com.obvafen.client.model.v2.Item;
import com.obvafen.client.model.v2.ShareDestination;
import com.obvafen.client.remoting.ActivityDataRequestCallback;
import com.obvafen.client.tool.LoadingInterfaceImpl;
import com.obvafen.client.tool.PreferencesHelper;
import com.obvafen.client.tool.UserInfoManager;
import com.obvafen.client.tool.Utils;
import com.obvafen.client.tool.event.AppEventManager;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class ShareActivity extends AbstractLoadingActivity implements View.OnClickListener {

    /**
     * Intent extra holding the serializable Item to share.
     */
    public static final String BUNDLE_KEY_ITEM = "key_item";
    private CheckedTextView ctvFacebook;
    private CheckedTextView ctvTwitter;
    private CheckedTextView ctvFacebookPages;

    private Item item;
    /**
     * Used both to check whether the app is installed and to open its store page.
     */
    private static final String INSTAGRAM_PACKAGE_NAME = "com.instagram.android";

    /**
     * Started without a result, so the caller gets nothing back.
     */
    public static void openShareActivty(Context context, Item item) {
        Intent intent = new Intent(context, ShareActivity.class);
        intent.putExtra(BUNDLE_KEY_ITEM, item);
        context.startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        if (getIntent() != null) {
            item = (Item) getIntent().getSerializableExtra(BUNDLE_KEY_ITEM);
        }
        // Without an item no listeners are set and the box fields stay null.
        if (item != null) {
            ctvFacebook = (CheckedTextView) findViewById(R.id.ctv_1_facebook);
            ctvFacebookPages = (CheckedTextView) findViewById(R.id.ctv_2_facebook_pages);
            ctvTwitter = (CheckedTextView) findViewById(R.id.ctv_3_twitter);
            ctvFacebook.setOnClickListener(this);
            ctvFacebookPages.setOnClickListener(this);
            ctvTwitter.setOnClickListener(this);
            ctvFacebook.setChecked(PreferencesHelper.getShareListingsFacebook(getApplicationContext()));
            // The pages box is preset from whether any Facebook pages are saved, not from a share
            // preference.
            ctvFacebookPages.setChecked(PreferencesHelper.hasFacebookAccounts(getApplicationContext()));
            ctvTwitter.setChecked(PreferencesHelper.getShareListingsTwitter(getApplicationContext()));
            findViewById(R.id.share_button).setOnClickListener(this);
            checkNetworkConnections();
        }
    }

    /**
     * Only clears boxes and never checks one; both Facebook boxes depend on the one FB connection.
     */
    private void checkNetworkConnections() {
        if (ctvFacebook.isChecked() && !isNetworkConnected("FB")) {
            ctvFacebook.setChecked(false);
        }
        if (ctvFacebookPages.isChecked() && !isNetworkConnected("FB")) {
            ctvFacebookPages.setChecked(false);
        }
        if (ctvTwitter.isChecked() && !isNetworkConnected("TW")) {
            ctvTwitter.setChecked(false);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        if (item.getItemId() == android.R.id.home) {  //handle Action Bar home close
            // Calls the superclass back handling directly.
            super.onBackPressed();
            result = true;
        } else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }


    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.share_button) {
            shareRequest();
        } else if (v.getId() == R.id.ctv_1_facebook) {
            // While Facebook is not connected, the tap starts connecting and leaves the box as it
            // is; onActivityResult checks it once the connection succeeds.
            if (!isNetworkConnected("FB")) {
                connectFacebookNetworkRequest();
            } else {
                ((CheckedTextView) v).toggle();
                sendDeselectedEvent((CheckedTextView) v);

            }
        } else if (v.getId() == R.id.ctv_2_facebook_pages) {
            // Unchecking is always allowed. Checking needs a Facebook connection and at least one
            // saved page; with no pages saved, the networks screen opens and the box stays
            // unchecked.
            if (!ctvFacebookPages.isChecked()) {
                if (!isNetworkConnected("FB")) {
                    connectFacebookNetworkRequest();
                } else if (!PreferencesHelper.hasFacebookAccounts(getApplicationContext())) {
                    startActivity(new Intent(this, ManageNetworksActivity.class));
                    Toast.makeText(this, R.string.list_item_choose_facebook_page, Toast.LENGTH_SHORT).show();
                } else {
                    ((CheckedTextView) v).toggle();

                }
            } else {
                ctvFacebookPages.toggle();
                sendDeselectedEvent(ctvFacebookPages);
            }
        } else if (v.getId() == R.id.ctv_3_twitter) {
            if (!isNetworkConnected("TW")) {
                Intent intent = new Intent(this, SocialNetworkConnectActivity.class);
                intent.putExtra("bundle_key_social_network", "TW");
                // 9001 is shared by the Facebook and Twitter connect flows; onActivityResult tells
                // them apart by the network extra that comes back.
                startActivityForResult(intent, 9001);
            } else {
                ((CheckedTextView) v).toggle();
                sendDeselectedEvent((CheckedTextView) v);
            }
        } else if (v.getId() == R.id.ctv_4_instagramm) {
            if (!isNetworkConnected("IN")) {
                Utils.openMarketApp(this, INSTAGRAM_PACKAGE_NAME);
            } else {
                ((CheckedTextView) v).toggle();
                sendDeselectedEvent((CheckedTextView) v);
            }
        }
    }

    /**
     * FB and TW are looked up in UserInfoManager; IN means the app is installed.
     */
    private boolean isNetworkConnected(String network) {
        boolean result;
        if (network.equals("IN")) {
            // Instagram counts as connected when the app is installed
            Intent intent = getPackageManager().getLaunchIntentForPackage(INSTAGRAM_PACKAGE_NAME);
            result = intent != null;
        } else {
            result = UserInfoManager.getInstance(this).isNetworkConnected(network);
        }

        return result;
    }

    /**
     * Logs an analytics event only when the toggle left the box unchecked.
     */
    private void sendDeselectedEvent(CheckedTextView v) {
        if (!v.isChecked()) {
            AppEventManager.getInstance().createEvent(R.string.analytics_event_deselected_sharing_on_listing, getApplicationContext());
        }
    }

    private void connectFacebookNetworkRequest() {
        Intent intent = new Intent(this, SocialNetworkConnectActivity.class);
        intent.putExtra("bundle_key_social_network", "FB");
        startActivityForResult(intent, 9001);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A successful Facebook connect checks both Facebook boxes, even when no pages are saved
        // yet.
        if (requestCode == 9001 & resultCode == RESULT_OK & data != null && data.hasExtra("bundle_key_social_network")) {
            String network = data.getStringExtra("bundle_key_social_network");
            if (network.equals("TW")) {
                ctvTwitter.setChecked(true);
            } else if (network.equals("FB")) {
                ctvFacebook.setChecked(true);
                ctvFacebookPages.setChecked(true);
            }
        }
    }

    /**
     * One FB destination covers both Facebook boxes: its main property mirrors the Facebook box,
     * and its accounts list holds the saved pages only when the pages box is checked. Example:
     * only pages checked, with 2 pages saved, gives main false and 2 accounts. With nothing
     * checked, an empty list is still sent.
     */
    private void shareRequest() {
        List<ShareDestination> destList = new ArrayList<>();
        if (ctvFacebook.isChecked() || ctvFacebookPages.isChecked()) {
            ShareDestination fbDestination = ShareDestination.fromSocialNetwork("FB");

            List<String> fbAccounts = new LinkedList<>();
            fbDestination.setMainProperty(ctvFacebook.isChecked());
            if (ctvFacebookPages.isChecked() && PreferencesHelper.hasFacebookAccounts(getApplicationContext())) {
                fbAccounts.addAll(PreferencesHelper.getFacebookAccounts(getApplicationContext()));
            }
            fbDestination.addListProperty("accounts", fbAccounts);
            destList.add(fbDestination);
        }
        if (ctvTwitter.isChecked()) {
            destList.add(ShareDestination.fromSocialNetwork("TW"));
        }
        shareToNetworks(item.getItemID(), destList);
    }

    private void shareToNetworks(final String itemId, final List<ShareDestination> destList) {
        // Shows a blocking progress state until the callback hides it.
        setLoading(true, true, getString(R.string.share_dialog_progress));
        getWebService().shareItem(itemId, destList, new ActivityDataRequestCallback<Void>(this, new LoadingInterfaceImpl()) {
            @Override
            public void onWebServiceException(Exception exception) {
                super.onWebServiceException(exception);
                // Hiding the loading state is skipped once the activity is finishing.
                if (!ShareActivity.this.isFinishing()) {
                    ShareActivity.this.setLoading(false);
                }
            }

            @Override
            public void onRetryClicked() {
                // Retrying reuses the same item id and destinations.
                ShareActivity.this.shareToNetworks(itemId, destList);
            }

            @Override
            public void onHandledWebServiceResult(Void result) {
                // Success closes the screen; the caller receives no result.
                ShareActivity.this.setLoading(false);
                ShareActivity.this.finish();
            }
        });
    }


}
