/*
 * Displays help content in a WebView: a local help page resolved by name through FileSyncManager,
 * a fixed help-centre address, or any external URL. Callers start it with showHelpScreen (a screen
 * name) or showExternalPage (a URL). Both store the value under the same extra, and loadScreen
 * reads the boolean extra to choose between using it as-is and resolving it. onCreate sends a
 * screen event, sets the title, installs CustomWebClient and then loads the page. In-app FAQ links
 * and mailto links are intercepted, and back and up step through web history before the activity
 * closes.
 */
package com.obvafen.client.activity;

import android.content.Context;
import android.content.Intent;
import android.net.MailTo;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.obvafen.client.R;
import com.obvafen.client.tool.Utils;
import com.obvafen.client.tool.cloudbox.FileSyncManager;
import com.obvafen.client.tool.event.AppEventManager;

import java.util.Arrays;

public class HelpScreenActivity extends AbstractLoadingActivity {
    private static final String IN_APP_URL_MAIN_FAQ = "inapp://payments_faq";
    public static final String BUNDLE_KEY_HELP_SCREEN = "help_screen";
    public static final String BUNDLE_KEY_BOOL_EXTERNAL_PAGE = "is-external";
    private static final String ZENDESK_HELP_PAGE_URL = "https://help.example/hc/en-us";

    /**
     * Most values are names that loadScreen turns into local ".html" files; HELP_PAGE is instead
     * mapped to ZENDESK_HELP_PAGE_URL.
     */
    public static final class Screen {
        public static final String TERMS_OF_SERVICE = "terms_of_service";
        public static final String PAYMENTS_FAQ = "bidding";
        public static final String PURCHASING_SAFE_PAYMENTS = "purchasing";
        public static final String SELLING_SAFE_PAYMENTS = "selling";
        public static final String ORDER_PROBLEM = "problem";
        public static final String SELL_SCREEN_PHOTO_TIPS = "https://blog.example/2014/01/04/photo-tips";
        public static final String HELP_PAGE = "ZendeskHelpPage";
        public static final String SELL_SCREEN_ITEM_DETAILS = "SellScreenItemDetails";
        public static final String SELL_SCREEN_PROHIBITED_ITEMS = "prohibited_items";
    }

    private class CustomWebClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning true tells the WebView the URL was dealt with here, so it does not
            // navigate to it itself.
            boolean handled = true;
            // The match is on a substring anywhere in the URL. The FAQ page is resolved here
            // directly, whatever the external-page flag of the launching intent.
            if(url.contains(IN_APP_URL_MAIN_FAQ)) {
                webView.stopLoading();
                webView.loadUrl(FileSyncManager.getFileExternalUrl(HelpScreenActivity.this, Screen.PAYMENTS_FAQ, ".html"));
            }
            else if (url.startsWith("mailto:")) {
                try {
                    // The link's address goes to Utils.sendEmail with empty other fields; if
                    // parsing or sending throws, nothing further happens and the link still counts
                    // as handled.
                    String emailAddress = MailTo.parse(url).getTo();
                    Utils.sendEmail(HelpScreenActivity.this, "", Arrays.asList(emailAddress), "", "");
                }
                catch (Exception e){

                }
            } else {
                // Any other URL is left to the WebView to load normally.
                handled = false;
            }

            return handled;
        }
    }

    private WebView webView;

    /**
     * A null context or an empty screen name starts nothing.
     */
    public static final void showHelpScreen(Context context, String screen) {
        if (context == null || TextUtils.isEmpty(screen))
            return;

        Intent intent = new Intent(context, HelpScreenActivity.class);
        intent.putExtra(BUNDLE_KEY_HELP_SCREEN, screen);
        context.startActivity(intent);
    }

    public static final void showExternalPage(Context context, String url) {
        if (context == null || TextUtils.isEmpty(url))
            return;

        Intent intent = new Intent(context, HelpScreenActivity.class);
        // The URL shares the screen-name key; only the flag below makes loadScreen use it
        // unchanged.
        intent.putExtra(BUNDLE_KEY_HELP_SCREEN, url);
        intent.putExtra(BUNDLE_KEY_BOOL_EXTERNAL_PAGE, true);
        context.startActivity(intent);
    }

    /*!
     *******************************************************************************
     *   PUBLIC
     *******************************************************************************
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;

        switch (item.getItemId()) {
            case android.R.id.home:
                // Up behaves like back: it steps back in web history first and only leaves the
                // screen when there is none.
                if (webView != null && webView.canGoBack()) {
                    webView.goBack();
                }
                else {
                    // Calls the superclass directly, because this class's own onBackPressed would
                    // only repeat the history check just made.
                    super.onBackPressed();
                }
                return true;

            default:
                // Other items report false so they can be handled elsewhere.
                result = false;
        }

        return result;
    }

    @Override
    public void onBackPressed() {
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        }
        else {
            super.onBackPressed();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_help_screen);

        // The prohibited-items screen gets its own analytics event; every other screen, external
        // URLs included, is reported as general help.
        if(getIntent() != null && getIntent().hasExtra(BUNDLE_KEY_HELP_SCREEN) &&
                getIntent().getStringExtra(BUNDLE_KEY_HELP_SCREEN)
                        .equals(HelpScreenActivity.Screen.SELL_SCREEN_PROHIBITED_ITEMS)) {
            AppEventManager.getInstance().sendScreenEvent(this, R.string.screen_prohibited_items);
        }
        else {
            AppEventManager.getInstance().sendScreenEvent(this, R.string.screen_help);
        }

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(getTitleResIdForScreen());

        // The client is installed before loadData, so links followed from the very first page are
        // already intercepted.
        webView = (WebView) findViewById(R.id.webview);
        webView.setWebViewClient(new CustomWebClient());
        loadData();
    }

    /*!
     *******************************************************************************
     *   PRIVATE
     *******************************************************************************
     */
    private int getTitleResIdForScreen() {
        // Uses the same prohibited-items test as onCreate, so that screen's title matches its
        // analytics event.
        if(getIntent() != null && getIntent().hasExtra(BUNDLE_KEY_HELP_SCREEN) &&
                getIntent().getStringExtra(BUNDLE_KEY_HELP_SCREEN)
                        .equals(HelpScreenActivity.Screen.SELL_SCREEN_PROHIBITED_ITEMS)) {
            return R.string.prohibited_items_help_screen_title;
        }

        return R.string.help_screen_title;
    }

    private void loadData() {
        // Without the screen extra nothing is loaded and the WebView stays blank.
        if(getIntent() != null && getIntent().hasExtra(BUNDLE_KEY_HELP_SCREEN)) {
            loadScreen(getIntent().getStringExtra(BUNDLE_KEY_HELP_SCREEN));
        }
    }

    private void loadScreen(String screenName) {
        String url;
        // With the flag, the value is loaded as a URL; without it, a name such as "selling"
        // becomes FileSyncManager.getFileExternalUrl(this, "selling", ".html").
        if (getIntent() != null && getIntent().getBooleanExtra(BUNDLE_KEY_BOOL_EXTERNAL_PAGE, false)) {
            url = screenName;
        }
        else {
            // HELP_PAGE names no local file, so it maps to the fixed help-centre address.
            if (screenName.equals(Screen.HELP_PAGE)) {
                url = ZENDESK_HELP_PAGE_URL;
            }
            else {
                url = FileSyncManager.getFileExternalUrl(this, screenName, ".html");
            }
        }
        webView.loadUrl(url);
    }
}
