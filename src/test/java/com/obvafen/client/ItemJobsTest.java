/*
 * Robolectric tests of what a user does on an item screen: view it, like, comment with a mention,
 * share, report, contact the seller, and use the wish list. Sellers, buyers, items, comments and
 * likes are set up by direct calls to a shared ReplacementServer. The test then enters through the
 * launcher into NewMainActivity and reaches ItemDetailActivity, either through openItemDetails or
 * by tapping a category tile and a feed card. Assertions read the screen's views, toasts, dialogs
 * and started intents. They also read the server's state back through 3/item, 1/comments,
 * 2/wishList and 4/alerts, or through its recorded calls.
 */
package com.obvafen.client;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.widget.AdapterView;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.MultiAutoCompleteTextView;
import android.widget.TextView;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.android.gms.maps.SupportMapFragment;
import com.malinskiy.superrecyclerview.SuperRecyclerView;
import com.obvafen.client.activity.CommentsActivity;
import com.obvafen.client.activity.GalleryActivity;
import com.obvafen.client.activity.ItemDetailActivity;
import com.obvafen.client.activity.MapActivity;
import com.obvafen.client.activity.NewMainActivity;
import com.obvafen.client.activity.bidding.BiddingFlowActivity;
import com.obvafen.client.fragment.DiscoverFragment;
import com.obvafen.client.fragment.dialog.ContactsPickerDialog;
import com.obvafen.client.tool.FiltersTypeManager;
import com.obvafen.client.tool.PreferencesHelper;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import server.ReplacementServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The item screen's jobs B6-B12: view, like, wish list, comments and mentions, share, report, contact the seller. */
@RunWith(RobolectricTestRunner.class)
public class ItemJobsTest {

    /**
     * Shared by all tests and not reset between them, so each test signs up users and items under
     * its own names.
     */
    private static ReplacementServer server;

    @Before
    public void newProcess() {
        Screens.freshProcess();
        // Set after freshProcess, so each test's fresh process shows its feed under the
        // "recommended" filter.
        FiltersTypeManager.getInstance().setNewFilterType("recommended");
    }

    @BeforeClass
    public static void startServer() {
        server = Screens.startServer();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    private static String newItem(JsonNode auth, String name, String amount, String category, String subcategory) {
        // get() rather than path(): an answer without itemID fails right here with a
        // NullPointerException.
        return Screens.call(server, "5/newItem", item(auth, name, amount, category, subcategory)).get("itemID").asText();
    }

    /**
     * Posts one comment as the given user, with the item under "q" and the message under "m". It
     * asserts the status "s" is 0, so a rejected comment fails the test at once.
     */
    private static void comment(JsonNode auth, String itemId, String text) {
        ObjectNode body = Screens.json();
        body.set("a", auth);
        body.putObject("q").put("itemID", itemId);
        body.putObject("m").put("type", "comment").put("payload", text);
        assertEquals(0, Screens.call(server, "2/newComment", body).path("s").asInt());
    }

    /** From the launcher to the hub, which opens an item as its feed cards do. */
    private static ItemDetailActivity openItem(JsonNode auth, String itemId) {
        Screens.signIn(auth);
        NewMainActivity main = Screens.next(Screens.launch(RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName())));
        main.openItemDetails(itemId);
        return Screens.next(main);
    }

    /** From the launcher to the hub, a tap on the category's tile, then on the item's card in the category's feed. */
    private static ItemDetailActivity openFromFeed(JsonNode auth, String category, String itemName) {
        Screens.signIn(auth);
        NewMainActivity main = Screens.next(Screens.launch(RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName())));
        AdapterView<?> grid = (AdapterView<?>) main.findViewById(R.id.data);
        // Only the tiles on screen are children of the grid, so a category scrolled out of view is
        // never found and no click happens.
        for (int i = 0; i < grid.getChildCount(); i++) {
            TextView label = (TextView) grid.getChildAt(i).findViewById(R.id.name);
            if (label != null && category.contentEquals(label.getText())) {
                // The child index counts from the first visible row, so the first visible position
                // is added to get the adapter position. For example, child 2 with first visible 3
                // is position 5.
                int position = grid.getFirstVisiblePosition() + i;
                grid.performItemClick(grid.getChildAt(i), position, grid.getItemIdAtPosition(position));
            }
        }
        Screens.settle();
        // The category tap shows the discover host. Among its pages, only the DiscoverFragment for
        // the "all" subcategory whose view exists is searched.
        Fragment hosting = main.getSupportFragmentManager().findFragmentByTag("DISCOVER_HOSTING_TAG");
        String all = main.getString(R.string.subcategory_all_name);
        for (Fragment page : hosting.getChildFragmentManager().getFragments()) {
            if (page instanceof DiscoverFragment && all.equals(page.getArguments().getString("bundle_subcategory_filter"))
                    && page.getView() != null) {
                RecyclerView feed = (RecyclerView) page.getView().findViewById(R.id.discover_recycler_view);
                for (int i = 0; i < feed.getChildCount(); i++) {
                    TextView title = (TextView) feed.getChildAt(i).findViewById(R.id.item_title);
                    // The first visible card whose title matches is tapped on its front. The
                    // activity it starts is returned; if no card matches, the method throws below.
                    if (itemName.contentEquals(title.getText())) {
                        feed.getChildAt(i).findViewById(R.id.card_front).performClick();
                        return Screens.next(main);
                    }
                }
            }
        }
        throw new AssertionError("no card " + itemName);
    }

    /**
     * Builds the body for 5/newItem: description "<name> in good shape", condition "used", and a
     * price in MYR with the amount kept as a string.
     */
    private static ObjectNode item(JsonNode auth, String name, String amount, String category, String subcategory) {
        ObjectNode body = Screens.json();
        body.set("a", auth);
        body.put("name", name).put("description", name + " in good shape").put("category", category)
                .put("subcategory", subcategory).put("condition", "used");
        body.putObject("price").put("currency", "MYR").put("amount", amount);
        return body;
    }

    @Test
    public void viewItem() {
        JsonNode seller = Screens.signUp(server, "view-seller@example.com", "viewseller", "MY", "Kuala Lumpur");
        // Five other items in the same subcategory, so the shirt's screen has related items to
        // show.
        for (String name : new String[]{"Oxford shirt", "Polo tee", "Flannel shirt", "Denim jacket", "Wool sweater"}) {
            newItem(seller, name, "25", "mens-fashion", "mens-tops");
        }
        ObjectNode shirtBody = item(seller, "Linen shirt", "40", "mens-fashion", "mens-tops");
        // Two images and a location, so the pager, the gallery and the map below all have data.
        shirtBody.putArray("images").add(server.baseUrl() + "/resources/shirt-1.jpg").add(server.baseUrl() + "/resources/shirt-2.jpg");
        shirtBody.putObject("location").put("lat", 3.139).put("lng", 101.687);
        String shirt = Screens.call(server, "5/newItem", shirtBody).get("itemID").asText();
        JsonNode buyer = Screens.signUp(server, "view-buyer@example.com", "viewbuyer", "MY", "Kuala Lumpur");
        comment(buyer, shirt, "Is it pure linen?");
        ItemDetailActivity screen = openFromFeed(buyer, "Men's Fashion", "Linen shirt");
        assertEquals(shirt, screen.getItem().getItemID());
        List<String> texts = Screens.texts(screen);
        for (String shown : new String[]{"Linen shirt", "RM40", "Linen shirt in good shape", "Used", "viewseller",
                "Is it pure linen?", "Meet-up spot", "Wool sweater", "Denim jacket"}) {
            assertTrue(shown + " in " + texts, texts.contains(shown));
        }

        ViewPager pager = (ViewPager) screen.findViewById(R.id.pager);
        // One page per image.
        assertEquals(2, pager.getAdapter().getCount());
        pager.getChildAt(0).findViewById(R.id.image).performClick();
        Intent gallery = shadowOf(screen).getNextStartedActivity();
        assertEquals(GalleryActivity.class.getName(), gallery.getComponent().getClassName());
        assertEquals(2, gallery.getStringArrayListExtra("images").size());
        GalleryActivity fullScreen = Screens.launch(gallery);
        assertEquals(2, ((ViewPager) fullScreen.findViewById(R.id.pager)).getAdapter().getCount());

        // The meet-up row checks for Play Services, which this host lacks: the map opens with the intent the row builds.
        Intent mapIntent = new Intent(screen, MapActivity.class);
        // The same three extras the meet-up row puts on its intent.
        mapIntent.putExtra("location", screen.getItem().getLocation());
        mapIntent.putExtra("disable_controls", true);
        mapIntent.putExtra("disable_dragging", true);
        MapActivity map = Screens.launch(mapIntent);
        SupportMapFragment mapFragment = (SupportMapFragment) map.getSupportFragmentManager().findFragmentById(R.id.map);
        // The first marker sits at the item's latitude, within 0.0001.
        assertEquals(3.139, mapFragment.getMap().getMarkers().get(0).getPosition().latitude, 0.0001);

        screen.findViewById(R.id.see_more_button).performClick();
        // "See more" opens a list of related items. It must show four of the names and hold five
        // entries, as many as the other items created above.
        Activity more = Screens.next(screen);
        List<String> moreTexts = Screens.texts(more);
        for (String name : new String[]{"Polo tee", "Flannel shirt", "Denim jacket", "Wool sweater"}) {
            assertTrue(name + " in " + moreTexts, moreTexts.contains(name));
        }
        RecyclerView list = (RecyclerView) more.findViewById(R.id.discover_recycler_view);
        assertEquals(5, list.getAdapter().getItemCount());

        // Opened by its human id alone, the screen shows the same item.
        ItemDetailActivity byHumanId = Screens.launch(new Intent(screen, ItemDetailActivity.class)
                .putExtra(ItemDetailActivity.BUNDLE_HUMAN_ID, itemOnServer(buyer, shirt).path("itemHumanID").asText()));
        assertEquals(shirt, byHumanId.getItem().getItemID());
    }

    private static JsonNode itemOnServer(JsonNode auth, String itemId) {
        ObjectNode body = Screens.json();
        // auth is optional; without it the request goes out anonymously. The item node comes back,
        // or a missing node if the answer has none.
        if (auth != null) {
            body.set("a", auth);
        }
        body.put("itemID", itemId);
        return Screens.call(server, "3/item", body).path("item");
    }

    private static List<String> alertTexts(JsonNode auth) {
        ObjectNode body = Screens.json();
        body.set("a", auth);
        // Asks for category "ALL" and reads only the first category's alerts. Each alert is kept
        // as raw JSON, so callers check with substring matches.
        body.putArray("categories").add("ALL");
        List<String> texts = new ArrayList<>();
        for (JsonNode alert : Screens.call(server, "4/alerts", body).path("alertCategories").path(0).path("alerts")) {
            texts.add(alert.toString());
        }
        return texts;
    }

    private static void connect(JsonNode auth, String network) {
        ObjectNode body = Screens.json();
        body.set("a", auth);
        ObjectNode passport = body.putObject("p").put("type", network);
        // The network's user id is the network name followed by the app's user id, for example
        // "FB" and "42" give "FB42"; the tokens are fixed.
        passport.putObject("credentials").put("userID", network + auth.get("userID").asText())
                .put("accessToken", "token").put("token", "token").put("tokenSecret", "secret");
        assertEquals(0, Screens.call(server, "3/authenticate", body).path("s").asInt());
    }

    @Test
    public void likeAndUnlikeAnItem() {
        JsonNode seller = Screens.signUp(server, "like-seller@example.com", "likeseller", "MY", "Kuala Lumpur");
        String bag = newItem(seller, "Leather bag", "90", "womens-fashion", "bags");
        JsonNode other = Screens.signUp(server, "like-other@example.com", "likeother", "MY", "Kuala Lumpur");
        // Another user likes the bag first, so the buyer sees "1 like" before tapping.
        ObjectNode like = Screens.json();
        like.set("a", other);
        like.putObject("q").put("itemID", bag).put("likeState", true);
        Screens.call(server, "2/setItemLikeState", like);
        JsonNode buyer = Screens.signUp(server, "like-buyer@example.com", "likebuyer", "MY", "Kuala Lumpur");

        ItemDetailActivity screen = openItem(buyer, bag);
        assertTrue(Screens.texts(screen).contains("1 like"));
        screen.findViewById(R.id.like_button).performClick();
        Screens.settle();
        // The first like ever asks once whether likes may be shared; any answer likes and turns sharing on.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Screens.settle();
        assertTrue(screen.findViewById(R.id.like_button).isSelected());
        // The count is checked both on the screen's item and on the server, which also marks the
        // bag liked for this buyer and alerts the seller.
        assertEquals(2, screen.getItem().getLikeCount());
        JsonNode onServer = itemOnServer(buyer, bag);
        assertEquals(2, onServer.path("likeCount").asInt());
        assertTrue(onServer.path("liked").asBoolean());
        assertTrue(alertTexts(seller).toString().contains("likebuyer liked Leather bag"));

        // The second tap unlikes without a dialog, bringing both counts back to 1.
        screen.findViewById(R.id.like_button).performClick();
        Screens.settle();
        assertFalse(screen.findViewById(R.id.like_button).isSelected());
        assertEquals(1, screen.getItem().getLikeCount());
        onServer = itemOnServer(buyer, bag);
        assertEquals(1, onServer.path("likeCount").asInt());
        assertFalse(onServer.path("liked").asBoolean());
    }

    private static List<String> types(JsonNode destinations) {
        List<String> types = new ArrayList<>();
        for (JsonNode d : destinations) {
            // A destination without a type adds "".
            types.add(d.path("type").asText());
        }
        return types;
    }

    @Test
    public void commentWithAMentionAndPageTheComments() {
        JsonNode seller = Screens.signUp(server, "cmt-seller@example.com", "cmtseller", "MY", "Kuala Lumpur");
        String bike = newItem(seller, "Road bike", "700", "rest", "misc");
        JsonNode friend = Screens.signUp(server, "cmt-friend@example.com", "cmtfriend", "MY", "Kuala Lumpur");
        for (int i = 1; i <= 8; i++) {
            // Odd numbers are posted by the friend and even ones by the seller: four each, eight
            // in all.
            comment(i % 2 == 0 ? seller : friend, bike, "Comment number " + i);
        }
        JsonNode buyer = Screens.signUp(server, "cmt-buyer@example.com", "cmtbuyer", "MY", "Kuala Lumpur");

        ItemDetailActivity screen = openItem(buyer, bike);
        screen.findViewById(R.id.item_add_comment_button).performClick();
        Screens.settle();
        MultiAutoCompleteTextView field = (MultiAutoCompleteTextView) screen.findViewById(R.id.message_text);
        field.requestFocus();
        // The field is emptied, then the text appended, so the mention token "@cmtf" ends the
        // field and drives the suggestions.
        field.setText("");
        field.append("Would you ship it to @cmtf");
        Screens.settle();
        assertEquals("cmtfriend", field.getAdapter().getItem(0));
        // The suggestion is tapped in the field's drop-down (shown here by hand: this host's window never has focus).
        field.showDropDown();
        // The drop-down's list is read from the private mPopup field by reflection. Clicking the
        // first suggestion replaces the token with "@cmtfriend" and a trailing space.
        ListView suggestions = ((ListPopupWindow) ReflectionHelpers.getField(field, "mPopup")).getListView();
        suggestions.performItemClick(suggestions.getAdapter().getView(0, null, suggestions), 0, 0);
        assertEquals("Would you ship it to @cmtfriend ", field.getText().toString());
        screen.findViewById(R.id.send_message_button).performClick();
        Screens.settle();

        assertTrue(Screens.texts(screen).contains("Would you ship it to @cmtfriend "));
        ObjectNode page = Screens.json();
        page.put("itemID", bike);
        page.putObject("r").put("start", 0).put("length", 30);
        JsonNode messages = Screens.call(server, "1/comments", page).path("messages");
        // Eight earlier comments plus this one make nine. The stored ninth payload has no trailing
        // space, while the screen still shows the text with it.
        assertEquals(9, messages.size());
        assertEquals("Would you ship it to @cmtfriend", messages.get(8).path("payload").asText());
        assertTrue(alertTexts(friend).toString().contains("cmtbuyer mentioned you"));

        // The item shows the newest comments; "more" expands them, a second tap opens every comment, paged.
        screen.findViewById(R.id.more_comments_button).performClick();
        screen.findViewById(R.id.more_comments_button).performClick();
        Activity comments = Screens.next(screen);
        assertTrue(comments instanceof CommentsActivity);
        SuperRecyclerView list = (SuperRecyclerView) comments.findViewById(R.id.comments_recyclerview);
        // Scrolls a little before counting; the adapter must then hold all nine comments.
        list.getRecyclerView().scrollBy(0, 10);
        Screens.settle();
        assertEquals(9, list.getAdapter().getItemCount());
        assertTrue(Screens.texts(comments).contains("Would you ship it to @cmtfriend "));
    }

    @Test
    public void shareAnItem() {
        JsonNode seller = Screens.signUp(server, "share-seller@example.com", "shareseller", "MY", "Kuala Lumpur");
        String desk = newItem(seller, "Standing desk", "250", "home", "furniture");
        JsonNode buyer = Screens.signUp(server, "share-buyer@example.com", "sharebuyer", "MY", "Kuala Lumpur");
        connect(buyer, "FB");
        connect(buyer, "TW");

        ItemDetailActivity screen = openItem(buyer, desk);
        // Sharing likes to Facebook and Twitter is on (after the first like asked for it): a like is shared there.
        ((VizaarApplication) screen.getApplication()).setFirstLikingItem(false);
        PreferencesHelper.setShareLikesFacebook(screen, true);
        PreferencesHelper.setShareLikesTwitter(screen, true);
        int before = server.recorded("share").size();
        screen.findViewById(R.id.like_button).performClick();
        Screens.settle();
        List<JsonNode> shares = server.recorded("share");
        assertEquals(before + 1, shares.size());
        assertEquals(desk, shares.get(before).path("itemID").asText());
        // One share call is recorded for the desk, with destinations in the order FB then TW.
        assertEquals("[FB, TW]", types(shares.get(before).path("destinations")).toString());

        // "Other" hands the item's link to the Android share sheet.
        screen.findViewById(R.id.share_button).performClick();
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        String text = send.getStringExtra(Intent.EXTRA_TEXT);
        // The shared text names the item and the seller and ends with the item's web path under
        // "/my/items/".
        assertTrue(text, text.contains("Standing desk") && text.contains("shareseller")
                && text.endsWith("www.marketplace.example/my/items/" + desk));
    }

    @Test
    public void reportAnItem() {
        JsonNode seller = Screens.signUp(server, "report-seller@example.com", "reportseller", "MY", "Kuala Lumpur");
        String watch = newItem(seller, "Gold watch", "30", "rest", "misc");
        JsonNode buyer = Screens.signUp(server, "report-buyer@example.com", "reportbuyer", "MY", "Kuala Lumpur");

        ItemDetailActivity screen = openItem(buyer, watch);
        screen.findViewById(R.id.txt_report_item).performClick();
        Screens.settle();
        // Reporting asks for confirmation first; the dialog's title is the report string.
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(screen.getString(R.string.detail_report), shadowOf(confirm).getTitle().toString());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Screens.settle();

        assertEquals(screen.getString(R.string.detail_success_report_item), ShadowToast.getTextOfLatestToast());
        boolean recorded = false;
        for (JsonNode report : server.recorded("report")) {
            // Any recorded report with both this item and this buyer sets the flag, and |= keeps
            // it true once set.
            recorded |= report.path("itemID").asText().equals(watch) && report.path("userID").asText().equals(buyer.get("userID").asText());
        }
        assertTrue(recorded);
    }

    @Test
    public void contactTheSeller() {
        JsonNode seller = Screens.signUp(server, "shop@example.com", "cornershop", "MY", "Kuala Lumpur");
        // Going by the checks below, the first number is the one dialled, the second receives the
        // SMS, and the address receives the email.
        server.setMerchantContacts(seller.get("userID").asText(), "+60123456789", "+60198765432", "orders@shop.example");
        String kettle = newItem(seller, "Electric kettle", "60", "home", "kitchen");
        JsonNode buyer = Screens.signUp(server, "contact-buyer@example.com", "contactbuyer", "MY", "Kuala Lumpur");
        // Without apps that handle these intents on the device, the call and message actions would
        // have nothing to start.
        deviceCanCallAndText();

        ItemDetailActivity screen = openItem(buyer, kettle);
        assertEquals("Call", ((TextView) screen.findViewById(R.id.first_button_text)).getText().toString());
        assertEquals("Message", ((TextView) screen.findViewById(R.id.second_button_text)).getText().toString());

        screen.findViewById(R.id.first_button).performClick();
        Intent dial = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel", dial.getData().getScheme());
        assertEquals("+60123456789", dial.getData().getSchemeSpecificPart());

        // A null choice only lists the message options and dismisses the picker.
        assertEquals("[SMS, Email, Chat]", pick(screen, null).toString());
        pick(screen, "SMS");
        Intent sms = shadowOf(screen).getNextStartedActivity();
        assertEquals("+60198765432", sms.getStringExtra("address"));
        assertTrue(sms.getStringExtra("sms_body"), sms.getStringExtra("sms_body").contains("Electric kettle"));

        pick(screen, "Email");
        // Email goes through a chooser; the mail intent inside it has an empty mailto: and the
        // address in EXTRA_EMAIL.
        Intent email = ((Intent) shadowOf(screen).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT));
        assertEquals("mailto:", email.getData().toString());
        assertEquals("orders@shop.example", email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

        pick(screen, "Chat");
        Intent chat = shadowOf(screen).getNextStartedActivity();
        // Chat opens the bidding flow.
        assertEquals(BiddingFlowActivity.class.getName(), chat.getComponent().getClassName());
    }

    /** Apps that dial and send SMS on this device, as a phone has. */
    private static void deviceCanCallAndText() {
        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        ComponentName dialer = new ComponentName("com.example.dialer", "com.example.dialer.Dial");
        // A made-up dialer that accepts ACTION_DIAL with the default category and the tel scheme.
        packages.addActivityIfNotPresent(dialer);
        IntentFilter dial = new IntentFilter(Intent.ACTION_DIAL);
        dial.addCategory(Intent.CATEGORY_DEFAULT);
        dial.addDataScheme("tel");
        packages.addIntentFilterForActivity(dialer, dial);
        ComponentName messaging = new ComponentName("com.example.messaging", "com.example.messaging.Compose");
        packages.addActivityIfNotPresent(messaging);
        try {
            // The MIME-type constructor declares a checked exception. The type here is fixed, so
            // the exception is rethrown unchecked rather than declared by every caller.
            IntentFilter sms = new IntentFilter(Intent.ACTION_VIEW, "vnd.android-dir/mms-sms");
            sms.addCategory(Intent.CATEGORY_DEFAULT);
            packages.addIntentFilterForActivity(messaging, sms);
        } catch (IntentFilter.MalformedMimeTypeException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Opens the seller's message choices and taps the named one; answers the choices shown. */
    private static List<String> pick(ItemDetailActivity screen, String choice) {
        screen.findViewById(R.id.second_button).performClick();
        Screens.settle();
        // The picker is found by its class name used as the fragment tag.
        ContactsPickerDialog dialog = (ContactsPickerDialog) screen.getSupportFragmentManager()
                .findFragmentByTag(ContactsPickerDialog.class.getName());
        ListView list = (ListView) dialog.getView().findViewById(R.id.list);
        List<String> choices = new ArrayList<>();
        // Choices are compared as the adapter items' toString values.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            choices.add(list.getAdapter().getItem(i).toString());
        }
        if (choice != null) {
            // A choice that is not listed gives -1, and the getView call that follows fails.
            int position = choices.indexOf(choice);
            list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        } else {
            // With no choice, the picker is dismissed, so the next pick call opens a fresh one.
            dialog.dismiss();
        }
        Screens.settle();
        return choices;
    }

    private static List<String> wishListOnServer(JsonNode auth) {
        ObjectNode body = Screens.json();
        body.set("a", auth);
        // Only the first 30 entries are read, which is enough for the two items these tests use.
        body.putObject("r").put("start", 0).put("length", 30);
        List<String> names = new ArrayList<>();
        for (JsonNode meta : Screens.call(server, "2/wishList", body).path("itemMetas")) {
            names.add(meta.path("name").asText());
        }
        return names;
    }

    /** The hub from the launcher, then its drawer's "my wishlist". */
    private static List<String> drawerWishList() {
        // Does not sign in: it relies on the user already signed in by an earlier openItem in the
        // same test.
        Activity main = Screens.next(Screens.launch(RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName())));
        Screens.drawer(main, R.string.left_menu_item_my_wishlist);
        return Screens.texts(main);
    }

    @Test
    public void addToAndRemoveFromTheWishList() {
        JsonNode seller = Screens.signUp(server, "wish-seller@example.com", "wishseller", "MY", "Kuala Lumpur");
        String camera = newItem(seller, "Film camera", "150", "electronics", "cameras");
        String tripod = newItem(seller, "Steel tripod", "45", "electronics", "cameras");
        JsonNode buyer = Screens.signUp(server, "wish-buyer@example.com", "wishbuyer", "MY", "Kuala Lumpur");
        ObjectNode wish = Screens.json();
        wish.set("a", buyer);
        wish.putObject("q").put("itemID", tripod).put("wishListState", true);
        // The tripod is put on the wish list through the server, so its screen must already show
        // it selected later on.
        Screens.call(server, "2/setItemWishListState", wish);

        ItemDetailActivity screen = openItem(buyer, camera);
        screen.findViewById(R.id.button_add_to_wishlist).performClick();
        Screens.settle();
        assertEquals(screen.getString(R.string.wishlist_added_to), ShadowToast.getTextOfLatestToast());
        assertTrue(screen.findViewById(R.id.button_add_to_wishlist).isSelected());
        // The server's order is not relied on: reverse sorting makes the list ["Steel tripod",
        // "Film camera"].
        assertEquals(Arrays.asList("Steel tripod", "Film camera"), sorted(wishListOnServer(buyer)));
        List<String> shown = drawerWishList();
        assertTrue(shown.toString(), shown.contains("Film camera") && shown.contains("Steel tripod"));

        screen = openItem(buyer, tripod);
        assertTrue(screen.findViewById(R.id.button_add_to_wishlist).isSelected());
        screen.findViewById(R.id.button_add_to_wishlist).performClick();
        Screens.settle();
        assertFalse(screen.findViewById(R.id.button_add_to_wishlist).isSelected());
        // Removing the tripod leaves only the camera, both on the server and in the drawer.
        assertEquals(Arrays.asList("Film camera"), wishListOnServer(buyer));
        shown = drawerWishList();
        assertTrue(shown.toString(), shown.contains("Film camera") && !shown.contains("Steel tripod"));
    }

    private static List<String> sorted(List<String> names) {
        // Sorts a copy in reverse natural order, so the caller's list stays unchanged. For
        // example, ["Film camera", "Steel tripod"] becomes ["Steel tripod", "Film camera"].
        List<String> copy = new ArrayList<>(names);
        Collections.sort(copy, Collections.reverseOrder());
        return copy;
    }
}
