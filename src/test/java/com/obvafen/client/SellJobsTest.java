/*
 * Drives the app's selling screens under Robolectric against a replacement server and then reads
 * back what the server stored. The server is started once for the class. Each test signs up its
 * own account through Screens and turns it into a seller with seller(). Most tests build items
 * directly with upload, newItem and details before opening a screen. Screens hand results to each
 * other by hand: the test peeks the intent a screen started, builds that activity with
 * Screens.next, and feeds its result back through receiveResult. A shadow geocoder puts every
 * point in one locality, so the address text the screens show is fixed.
 */
package com.obvafen.client;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.support.v4.app.Fragment;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.MultiAutoCompleteTextView;
import android.widget.TextView;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.obvafen.client.activity.ItemDetailActivity;
import com.obvafen.client.activity.MapActivity;
import com.obvafen.client.activity.sell.QuickSellActivity;
import com.obvafen.client.activity.sell.SellActivity;
import com.obvafen.client.activity.sell.SellItemDetailsActivity;
import com.obvafen.client.activity.sell.ShareActivity;
import com.obvafen.client.fragment.sell.DeliveryOptionsSelectFragment;
import com.obvafen.client.tool.CategoryManager;
import com.obvafen.client.tool.PreferencesHelper;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import server.ReplacementServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The selling jobs D1-D5, each from the screen a user reaches it on to what the server then holds.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {SellJobsTest.PlaceGeocoder.class, PlayServicesPresent.class})
public class SellJobsTest {

    /** The device's geocoder, which asks an outside service: every point lies at Raffles Place. */
    @Implements(Geocoder.class)
    public static class PlaceGeocoder {

        /**
         * Reports a geocoder as present, so code that checks availability before geocoding goes on
         * to call the methods below.
         */
        @Implementation
        protected static boolean isPresent() {
            return true;
        }

        /**
         * Echoes the given coordinates back with a fixed locality and country code, so an address
         * built from them reads "Raffles Place, SG", as itemDetails expects. maxResults is
         * ignored, and the list always holds exactly one address.
         */
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            Address address = new Address(Locale.US);
            address.setLatitude(latitude);
            address.setLongitude(longitude);
            address.setLocality("Raffles Place");
            address.setCountryCode("SG");
            return Collections.singletonList(address);
        }

        /**
         * Ignores the name and resolves to 1.29, 103.85, the same point that seller() saves as the
         * profile location and that newItem stores.
         */
        @Implementation
        protected List<Address> getFromLocationName(String locationName, int maxResults) {
            return getFromLocation(1.29, 103.85, maxResults);
        }
    }

    // Shared by every test in the class and never reset between them. Each test therefore signs up
    // with its own email, and shareNewListing reads the last recorded share rather than the first.
    private static ReplacementServer server;

    @BeforeClass
    public static void startServer() {
        // Started once before any test, so the upload URLs and the server calls below can all use
        // its baseUrl.
        server = Screens.startServer();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void freshProcess() {
        // Runs before every test so each starts from the state Screens resets; the server's data
        // is left as earlier tests wrote it.
        Screens.freshProcess();
    }

    @Test
    public void quickSell() throws Exception {
        // The account becomes a seller, with its city, location and permissions in place, before
        // the quick-sell screen opens.
        JsonNode auth = seller(server, Screens.signUp(server, "qs1@example.com", "quickseller1", "SG"));
        // the main screen's sell button starts the quick-sell screen
        QuickSellActivity sell = Screens.launch(new Intent(RuntimeEnvironment.getApplication(), QuickSellActivity.class));
        // A 120 by 80 picture goes through the gallery path first, so the item is saved with
        // exactly one image.
        pickPicture(sell, picture(120, 80));

        EditText name = (EditText) sell.findViewById(R.id.item_name);
        EditText price = (EditText) sell.findViewById(R.id.item_price);
        // Validation is checked one field at a time. With no name, submit shows the short-title
        // toast. With a name but no price, it shows the no-price toast. Only with both does submit
        // go ahead.
        sell.findViewById(R.id.submit_button).performClick();
        assertEquals(sell.getString(R.string.sell_toast_short_title), ShadowToast.getTextOfLatestToast());
        name.setText("Blue bike");
        sell.findViewById(R.id.submit_button).performClick();
        assertEquals(sell.getString(R.string.sell_toast_noprice), ShadowToast.getTextOfLatestToast());
        price.setText("25");
        sell.findViewById(R.id.submit_button).performClick();
        Screens.settle();

        // A successful submit opens SellActivity with the new item's id in its intent; that screen
        // shows the name, the price "25" and a "List it" label.
        SellActivity details = Screens.next(sell);
        String itemId = details.getIntent().getStringExtra(SellActivity.BUNDLE_KEY_ITEM_ID);
        assertTrue(Screens.texts(details).containsAll(Arrays.asList("Blue bike", "25", "List it")));
        // The server holds the price in SGD, the seller's point as the location, and one image URL
        // under the server's /resources/ path.
        JsonNode item = item(server, auth, itemId);
        assertEquals("Blue bike", item.path("name").asText());
        assertEquals(25, item.path("price").path("amount").asInt());
        assertEquals("SGD", item.path("price").path("currency").asText());
        assertEquals(1.29, item.path("location").path("lat").asDouble(), 1e-9);
        assertEquals(103.85, item.path("location").path("lng").asDouble(), 1e-9);
        assertEquals(1, item.path("images").size());
        assertTrue(item.path("images").get(0).asText().startsWith(server.baseUrl() + "/resources/"));
    }

    @Test
    public void itemDetails() throws Exception {
        JsonNode other = Screens.signUp(server, "tags@example.com", "tagseller", "SG");
        // Another account lists an item tagged vintage first, so the server has a hashtag to
        // suggest when "vin" is typed below.
        newItem(server, other, "Old jeans", "10", upload(server, other, picture(40, 40)), "vintage");
        JsonNode auth = seller(server, Screens.signUp(server, "details@example.com", "detailseller", "SG"));
        String itemId = newItem(server, auth, "Summer dress", "30", upload(server, auth, picture(60, 60)), null);
        Intent open = new Intent(RuntimeEnvironment.getApplication(), ItemDetailActivity.class);
        open.putExtra(ItemDetailActivity.BUNDLE_ITEM_ID, itemId);
        ItemDetailActivity screen = Screens.launch(open);
        // The edit menu starts SellActivity for a result; its intent is kept so the sell screen's
        // result can be fed back to this screen at the end.
        shadowOf(screen).clickMenuItem(R.id.menu_item_edit);
        Intent editIntent = shadowOf(screen).peekNextStartedActivityForResult().intent;
        SellActivity sell = Screens.next(screen);
        // Clicking the row that shows the item's name starts SellItemDetailsActivity for a result,
        // and that intent is kept the same way.
        click(sell, "Summer dress");
        Intent detailsIntent = shadowOf(sell).peekNextStartedActivityForResult().intent;
        SellItemDetailsActivity details = Screens.next(sell);

        // item info, with a hashtag the server suggests
        ((EditText) details.findViewById(R.id.item_description)).setText("Light cotton dress for warm days");
        // The field needs focus before typing, so the suggestion list fills; after settling it
        // holds exactly the one tag the other seller used.
        MultiAutoCompleteTextView tags = (MultiAutoCompleteTextView) details.findViewById(R.id.item_hashtags);
        tags.requestFocus();
        tags.getText().append("vin");
        Screens.settle();
        assertEquals(1, tags.getAdapter().getCount());
        assertEquals("vintage", tags.getAdapter().getItem(0));
        // Tags are typed with a leading #, but the server stores them without it, in order, as
        // ["vintage","cotton"].
        tags.setText("#vintage #cotton");
        // The fake next button leaves the info page for the category list. Each pick then clicks a
        // row of R.id.list, and the server stores the choices as slugs such as womens-fashion and
        // dresses.
        details.findViewById(R.id.fake_next_button).performClick();
        Screens.settle();

        pick(details, "Women's Fashion");
        pick(details, "Dresses");
        // a brand that is not listed yet is created
        ((TextView) details.findViewById(R.id.text)).setText("Maison Nova");
        Screens.settle();
        pick(details, "Maison Nova");
        // Sizes and colors take several picks before next, and are stored lowercased in pick
        // order, e.g. M then L becomes ["m","l"].
        pick(details, "M");
        pick(details, "L");
        details.findViewById(R.id.next_button).performClick();
        Screens.settle();
        pick(details, "Blue");
        pick(details, "White");
        details.findViewById(R.id.next_button).performClick();
        Screens.settle();
        // Picking the condition moves straight on to the delivery page with no next click, as the
        // fragment check below confirms.
        pick(details, "As new");

        Fragment delivery = details.getSupportFragmentManager().findFragmentById(R.id.content);
        assertTrue(delivery instanceof DeliveryOptionsSelectFragment);
        details.findViewById(R.id.delivery_options_container).performClick();
        // The delivery container starts MapActivity for a result. A map click at 1.2839, 103.8515
        // followed by save sets RESULT_OK, and that result is relayed to the details screen by
        // hand.
        Intent mapIntent = shadowOf(details).peekNextStartedActivityForResult().intent;
        MapActivity map = Screens.next(details);
        ((SupportMapFragment) map.getSupportFragmentManager().findFragmentById(R.id.map)).getMap()
                .performMapClick(new LatLng(1.2839, 103.8515));
        map.findViewById(R.id.btnSaveCoordinates).performClick();
        Screens.settle();
        assertEquals(Activity.RESULT_OK, shadowOf(map).getResultCode());
        shadowOf(details).receiveResult(mapIntent, shadowOf(map).getResultCode(), shadowOf(map).getResultIntent());
        Screens.settle();
        // The label comes from the shadow geocoder's locality and country code joined with a
        // comma.
        assertTrue(Screens.texts(details).contains("Raffles Place, SG"));
        details.findViewById(R.id.ctv_shipping).performClick();
        ((EditText) details.findViewById(R.id.shipping_cost)).setText("5");
        details.findViewById(R.id.next_button).performClick();
        Screens.settle();
        // back on the delivery page, the shipping chosen there is still chosen
        details.onBackPressed();
        Screens.settle();
        assertTrue(((CheckedTextView) details.findViewById(R.id.ctv_shipping)).isChecked());
        details.findViewById(R.id.next_button).performClick();
        Screens.settle();

        ((EditText) details.findViewById(R.id.selling_cost)).setText("45");
        ((EditText) details.findViewById(R.id.retail_cost)).setText("80");
        // The last next finishes the details screen. Its result is relayed to the sell screen,
        // which then shows a summary of the choices; sell_button saves them and shows the updated
        // toast.
        details.findViewById(R.id.next_button).performClick();
        Screens.settle();
        assertTrue(details.isFinishing());
        shadowOf(sell).receiveResult(detailsIntent, shadowOf(details).getResultCode(), shadowOf(details).getResultIntent());
        Screens.settle();
        assertTrue(Screens.texts(sell).containsAll(Arrays.asList("Women's Fashion, Dresses", "Maison Nova", "M, L", "As new")));
        sell.findViewById(R.id.sell_button).performClick();
        Screens.settle();
        assertEquals(sell.getString(R.string.sell_toast_updated), ShadowToast.getTextOfLatestToast());

        // Every choice made across the pages reaches the server, including the map point in place
        // of the seller's profile point.
        JsonNode item = item(server, auth, itemId);
        assertEquals("Light cotton dress for warm days", item.path("description").asText());
        assertEquals("[\"vintage\",\"cotton\"]", item.path("hashtags").toString());
        assertEquals("womens-fashion", item.path("category").asText());
        assertEquals("dresses", item.path("subcategory").asText());
        assertEquals("Maison Nova", item.path("brand").asText());
        assertEquals("[\"m\",\"l\"]", item.path("sizeIDs").toString());
        assertEquals("[\"blue\",\"white\"]", item.path("colors").toString());
        assertEquals("asnew", item.path("condition").asText());
        assertEquals(1.2839, item.path("location").path("lat").asDouble(), 1e-9);
        assertEquals(103.8515, item.path("location").path("lng").asDouble(), 1e-9);
        assertTrue(item.path("withShipping").asBoolean());
        assertEquals(5, item.path("shippingCost").asInt());
        assertEquals(45, item.path("price").path("amount").asInt());
        assertEquals(80, item.path("retailPrice").path("amount").asInt());

        // The item screen gets the sell screen's result and shows the saved values, with prices
        // and shipping written with an S$ prefix.
        shadowOf(screen).receiveResult(editIntent, shadowOf(sell).getResultCode(), shadowOf(sell).getResultIntent());
        Screens.settle();
        assertTrue(Screens.texts(screen).containsAll(Arrays.asList("S$45", "S$80", "Light cotton dress for warm days", "#vintage",
                "#cotton", "Raffles Place", "S$5", "Maison Nova", "M, L", "As new", "Women's Fashion")));
    }

    @Test
    public void shareNewListing() throws Exception {
        JsonNode auth = Screens.signUp(server, "share@example.com", "shareseller", "SG");
        // Both networks are connected before seller() signs the account in.
        connect(server, auth, "FB", "fb-share-1");
        connect(server, auth, "TW", "tw-share-1");
        seller(server, auth);
        // the pages chosen on the Facebook network screen
        PreferencesHelper.setFacebookAccounts(RuntimeEnvironment.getApplication(), Arrays.asList("page-1", "page-2"));
        String itemId = newItem(server, auth, "Camera bag", "20", upload(server, auth, picture(50, 50)), null);
        // details() gives the item a description, category, condition and brand before the sell
        // screen opens.
        details(server, auth, itemId);
        // quick sell opens the new item's details screen so
        Intent edit = new Intent(RuntimeEnvironment.getApplication(), SellActivity.class);
        edit.putExtra(SellActivity.BUNDLE_KEY_ITEM_ID, itemId);
        SellActivity sell = Screens.launch(edit);
        // On this item, sell_button goes on to ShareActivity.
        sell.findViewById(R.id.sell_button).performClick();
        Screens.settle();

        ShareActivity share = Screens.next(sell);
        CheckedTextView facebook = (CheckedTextView) share.findViewById(R.id.ctv_1_facebook);
        CheckedTextView pages = (CheckedTextView) share.findViewById(R.id.ctv_2_facebook_pages);
        CheckedTextView twitter = (CheckedTextView) share.findViewById(R.id.ctv_3_twitter);
        // All three options start checked. Twitter is clicked off, and Facebook is clicked off and
        // on again; the pages option stays checked through that toggle.
        assertTrue(facebook.isChecked() && pages.isChecked() && twitter.isChecked());
        twitter.performClick();
        facebook.performClick();
        facebook.performClick();
        assertTrue(facebook.isChecked() && pages.isChecked() && !twitter.isChecked());
        // Sharing finishes the screen. The share request sent last names only the FB destination,
        // marked main and carrying both pages; the unchecked TW network is left out.
        share.findViewById(R.id.share_button).performClick();
        Screens.settle();

        assertTrue(share.isFinishing());
        List<JsonNode> shares = server.recorded("share");
        JsonNode shared = shares.get(shares.size() - 1);
        assertEquals(itemId, shared.path("itemID").asText());
        assertEquals(1, shared.path("destinations").size());
        JsonNode destination = shared.path("destinations").get(0);
        assertEquals("FB", destination.path("type").asText());
        assertTrue(destination.path("properties").path("main").asBoolean());
        assertEquals("[\"page-1\",\"page-2\"]", destination.path("properties").path("accounts").toString());
    }

    @Test
    public void hideAndShow() throws Exception {
        JsonNode auth = seller(server, Screens.signUp(server, "hide@example.com", "hideseller", "SG"));
        // Two items are listed so the searches can show that hiding one leaves the other findable.
        String lamp = newItem(server, auth, "Reading lamp", "15", upload(server, auth, picture(50, 50)), null);
        String desk = newItem(server, auth, "Writing desk", "60", upload(server, auth, picture(50, 50)), null);
        Intent open = new Intent(RuntimeEnvironment.getApplication(), ItemDetailActivity.class);
        open.putExtra(ItemDetailActivity.BUNDLE_ITEM_ID, lamp);
        ItemDetailActivity screen = Screens.launch(open);
        String unlisted = screen.getString(R.string.item_details_state_unlisted);
        assertFalse(Screens.texts(screen).contains(unlisted));

        // The unlist menu asks for confirmation first. After confirming, the lamp is no longer
        // publicly visible, a logged-out search for it finds nothing, and the screen shows the
        // unlisted label.
        shadowOf(screen).clickMenuItem(R.id.menu_item_unlist);
        confirm();
        assertFalse(item(server, auth, lamp).path("publiclyVisible").asBoolean());
        assertEquals(Collections.emptyList(), search(server, "lamp"));
        assertEquals(Collections.singletonList(desk), search(server, "desk"));
        assertTrue(Screens.texts(screen).contains(unlisted));

        // The relist menu reverses each of those effects, again behind a confirmation.
        shadowOf(screen).clickMenuItem(R.id.menu_item_relist);
        confirm();
        assertTrue(item(server, auth, lamp).path("publiclyVisible").asBoolean());
        assertEquals(Collections.singletonList(lamp), search(server, "lamp"));
        assertFalse(Screens.texts(screen).contains(unlisted));
    }

    @Test
    public void relistSoldItem() throws Exception {
        JsonNode auth = seller(server, Screens.signUp(server, "relist@example.com", "relistseller", "SG"));
        String image = upload(server, auth, picture(50, 50));
        String itemId = newItem(server, auth, "Tennis racket", "35", image, null);
        details(server, auth, itemId);
        // The item is marked sold through 2/setItemSoldState before the item screen opens, so that
        // screen offers the make-available label.
        ObjectNode sold = Screens.json();
        sold.set("a", auth);
        sold.putObject("q").put("itemID", itemId).put("soldState", true);
        Screens.call(server, "2/setItemSoldState", sold);
        Intent open = new Intent(RuntimeEnvironment.getApplication(), ItemDetailActivity.class);
        open.putExtra(ItemDetailActivity.BUNDLE_ITEM_ID, itemId);
        ItemDetailActivity screen = Screens.launch(open);
        assertTrue(Screens.texts(screen).contains(screen.getString(R.string.detail_make_available)));

        // The relist container starts SellActivity for a result, filled from the sold item,
        // including the brand that details() set.
        screen.findViewById(R.id.relist_item_container).performClick();
        Intent relistIntent = shadowOf(screen).peekNextStartedActivityForResult().intent;
        SellActivity sell = Screens.next(screen);
        assertTrue(Screens.texts(sell).containsAll(Arrays.asList("Tennis racket", "35", "Penguin")));
        // Selling a relisted item shows the relisted toast and starts ShareActivity next.
        sell.findViewById(R.id.sell_button).performClick();
        Screens.settle();
        assertEquals(sell.getString(R.string.sell_toast_relisted), ShadowToast.getTextOfLatestToast());
        assertEquals(ShareActivity.class.getName(), shadowOf(sell).getNextStartedActivity().getComponent().getClassName());

        // The result intent carries the id of a new item. That item points back to the sold one
        // through parentID, starts at state 0 and reuses the same image URL; the sold item is then
        // no longer recreatable.
        String newId = shadowOf(sell).getResultIntent().getStringExtra(SellActivity.OUT_INTENT_PARAM_ITEM_ID);
        JsonNode relisted = item(server, auth, newId);
        assertEquals(itemId, relisted.path("parentID").asText());
        assertEquals("Tennis racket", relisted.path("name").asText());
        assertEquals(0, relisted.path("state").asInt());
        assertEquals("[\"" + image + "\"]", relisted.path("images").toString());
        assertEquals("Penguin", relisted.path("brand").asText());
        assertFalse(item(server, auth, itemId).path("recreatable").asBoolean());

        // the item screen turns to the new listing
        shadowOf(screen).receiveResult(relistIntent, shadowOf(sell).getResultCode(), shadowOf(sell).getResultIntent());
        Screens.settle();
        assertTrue(Screens.texts(screen).containsAll(Arrays.asList("Tennis racket", screen.getString(R.string.detail_mark_sold))));
    }

    // Settles so the dialog is showing, presses its positive button, then settles again so that
    // the request the button sends is done before the test reads the server.
    private static void confirm() {
        Screens.settle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Screens.settle();
    }

    // ---- what the selling tests share ----

    /** Gives a fresh account a city and a place, signs it in and lets the launcher load its profile. */
    static JsonNode seller(ReplacementServer server, JsonNode auth) {
        // Saves a city and the point 1.29, 103.85 on the profile, signs the account in, and
        // launches the app's launcher activity.
        ObjectNode body = Screens.json();
        body.set("a", auth);
        body.put("city", "Singapore");
        body.putObject("location").put("lat", 1.29).put("lng", 103.85);
        Screens.call(server, "3/updateProfile", body);
        Screens.signIn(auth);
        Activity launcher = Screens.launch(RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName()));
        // the tests open the selling screens themselves, not the main screen the launcher routes to
        while (shadowOf(launcher).getNextStartedActivity() != null) {
            continue;
        }
        // the main screen loads the categories from the server
        CategoryManager.getInstance(RuntimeEnvironment.getApplication()).initLoading();
        Screens.settle();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION);
        return auth;
    }

    /** The item as the server's 3/item answers it to its seller. */
    static JsonNode item(ReplacementServer server, JsonNode auth, String itemId) {
        // Sends {a, itemID} and answers the item node; a missing item yields Jackson's missing
        // node, so the asserts fail on values rather than on a null.
        ObjectNode body = Screens.json();
        body.set("a", auth);
        body.put("itemID", itemId);
        return Screens.call(server, "3/item", body).path("item");
    }

    /** The ids of the items a logged-out search for the text finds. */
    static List<String> search(ReplacementServer server, String text) {
        // Sends no "a" key, so the search runs logged out. It collects the itemID of each meta in
        // answer order and answers an empty list when nothing matches.
        ObjectNode body = Screens.json();
        body.putObject("f").put("type", "itemsearch").putObject("modifiers").putObject("search").put("string", text);
        List<String> ids = new ArrayList<>();
        for (JsonNode meta : Screens.call(server, "2/itemMetas", body).path("itemMetas")) {
            ids.add(meta.path("itemID").asText());
        }
        return ids;
    }

    /** Lists an item through the server's 5/newItem at the seller's place. */
    static String newItem(ReplacementServer server, JsonNode auth, String name, String amount, String image, String hashtag) {
        // Sends the amount as a string in SGD, with one image and the seller's fixed point.
        // Hashtags are added only when one is given, and the new item's id is answered.
        ObjectNode body = Screens.json();
        body.set("a", auth);
        body.put("name", name);
        body.putObject("price").put("currency", "SGD").put("amount", amount);
        body.putArray("images").add(image);
        body.putObject("location").put("lat", 1.29).put("lng", 103.85);
        if (hashtag != null) {
            body.putArray("hashtags").add(hashtag);
        }
        return Screens.call(server, "5/newItem", body).path("itemID").asText();
    }

    /** Completes an item's details through the server's 3/updateItem. */
    static void details(ReplacementServer server, JsonNode auth, String itemId) {
        // Fills in fixed details: description, books/fiction, used condition and a brand.
        ObjectNode body = Screens.json();
        body.set("a", auth);
        body.putObject("i").put("itemID", itemId).put("description", "In good shape").put("category", "books")
                .put("subcategory", "fiction").put("condition", "used").put("brand", "Penguin");
        Screens.call(server, "3/updateItem", body);
    }

    /** Connects a social network to a signed-up account, as that network's sign-in does for a signed-in user. */
    static void connect(ReplacementServer server, JsonNode auth, String network, String networkUserId) {
        // Sends the network type with credentials made from the user id; for example "fb-share-1"
        // gives both tokens as "token-fb-share-1".
        ObjectNode body = Screens.json();
        body.set("a", auth);
        body.putObject("p").put("type", network).putObject("credentials").put("userID", networkUserId)
                .put("accessToken", "token-" + networkUserId).put("token", "token-" + networkUserId).put("tokenSecret", "secret");
        Screens.call(server, "3/authenticate", body);
    }

    /** Uploads a picture as the app's file upload does (multipart meta and data); answers its address. */
    static String upload(ReplacementServer server, JsonNode auth, File picture) throws IOException {
        // Builds the multipart body by hand: a "meta" part holding the auth as JSON, a "data" part
        // named p.png holding the raw file bytes, and a closing boundary with a trailing "--".
        String boundary = "sellboundary";
        HttpURLConnection connection = (HttpURLConnection) new URL(server.baseUrl() + "/2/uploadResource").openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        ObjectNode meta = Screens.json();
        meta.set("a", auth);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"meta\"\r\n\r\n" + meta + "\r\n--" + boundary
                    + "\r\nContent-Disposition: form-data; name=\"data\"; filename=\"p.png\"\r\n\r\n")
                    .getBytes(StandardCharsets.UTF_8));
            out.write(Files.readAllBytes(picture.toPath()));
            out.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        }
        // Reading the answer completes the request; HttpURLConnection throws an IOException on an
        // error status, and the answer's resourceIdentifier is returned as the image address.
        try (InputStream in = connection.getInputStream()) {
            return new ObjectMapper().readTree(in).path("resourceIdentifier").asText();
        }
    }

    /** A picture file of the given size, as the gallery or the camera would hand one over. */
    static File picture(int width, int height) throws IOException {
        // Makes a solid blue ARGB picture of the given size and writes it as a PNG to a new temp
        // file in the app's cache directory.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        File file = File.createTempFile("picture", ".png", RuntimeEnvironment.getApplication().getCacheDir());
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** Picks a picture through the screen's gallery button, as the gallery answers it. */
    static void pickPicture(Activity screen, File picture) {
        // The gallery button must start a chooser wrapping ACTION_GET_CONTENT; the test answers
        // that chooser with a file Uri, as a gallery would.
        screen.findViewById(R.id.choose_photo).performClick();
        Intent chooser = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        shadowOf(screen).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        Screens.settle();
    }

    /** Clicks the row of the shown list that holds the text. */
    static void pick(Activity screen, String text) {
        // Clicks the first row whose text contains the string, so a short string such as "M"
        // matches the earliest row holding it.
        shadowOf((ListView) screen.findViewById(R.id.list)).clickFirstItemContainingText(text);
        Screens.settle();
    }

    /** Clicks the nearest clickable view around the visible text. */
    static void click(Activity screen, String text) {
        // The text must be shown exactly in a visible view. From that view the loop climbs parents
        // until one is clickable, so a label inside a clickable row clicks the row.
        View view = find(screen.getWindow().getDecorView(), text);
        while (!view.isClickable()) {
            view = (View) view.getParent();
        }
        view.performClick();
        Screens.settle();
    }

    // Searches depth-first in child order and answers the first visible TextView whose whole text
    // equals the string. A view that is not VISIBLE is skipped along with everything under it.
    private static View find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
