/*
 * Drives the item screen under Robolectric against one ReplacementServer, which is started before
 * the first test and stopped after the last, so every test reuses its data and signs up users with
 * its own distinct emails. Before each test, Screens starts a fresh process and the feed filter
 * type is reset to "recommended". Fixtures go in as server calls (newItem, postNotes). Results are
 * read from the views of activities reached through the launcher and the hub, or straight from the
 * server (commentCount). The last test checks price shortening with no screen at all.
 */
package com.obvafen.client;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.obvafen.client.activity.CommentsActivity;
import com.obvafen.client.activity.ItemDetailActivity;
import com.obvafen.client.activity.NewMainActivity;
import com.obvafen.client.fragment.dialog.ContactsPickerDialog;
import com.obvafen.client.model.Price;
import com.obvafen.client.tool.FiltersTypeManager;
import com.malinskiy.superrecyclerview.SuperRecyclerView;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import server.ReplacementServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The rules the item screen's jobs rest on: which buttons a buyer gets, empty comments, the wish-list hint, similar items. */
@RunWith(RobolectricTestRunner.class)
public class ItemRulesTest {

    /**
     * Shared by every test in the class, so users, items and comments created in one test are
     * still there for the next.
     */
    private static ReplacementServer server;

    @BeforeClass
    public static void startServer() {
        server = Screens.startServer();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void newProcess() {
        Screens.freshProcess();
        // Gives the feed filter a known value before each test, since it lives on an instance
        // reached through getInstance rather than on a screen.
        FiltersTypeManager.getInstance().setNewFilterType("recommended");
    }

    /**
     * Posts a used item priced 20 MYR to "5/newItem", with the seller's auth under "a", and
     * returns the itemID from the reply; only the name, category, subcategory and shipping flag
     * vary between callers.
     */
    private static String newItem(JsonNode auth, String name, String category, String subcategory, boolean withShipping) {
        ObjectNode body = Screens.json();
        body.set("a", auth);
        body.put("name", name).put("category", category).put("subcategory", subcategory).put("condition", "used")
                .put("withShipping", withShipping);
        body.putObject("price").put("currency", "MYR").put("amount", "20");
        return Screens.call(server, "5/newItem", body).get("itemID").asText();
    }

    /** From the launcher to the hub for a signed-in user. */
    private static NewMainActivity hub(JsonNode auth) {
        Screens.signIn(auth);
        // Starts the launcher intent for the app's own package; the activity Screens.next hands
        // back is typed as NewMainActivity by this method's return type.
        return Screens.next(Screens.launch(RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName())));
    }

    /** The item screen, opened by the hub as its feed cards do. */
    private static ItemDetailActivity openItem(NewMainActivity main, String itemId) {
        // Goes through openItemDetails rather than building an intent, so the item screen gets
        // whatever extras the hub itself supplies.
        main.openItemDetails(itemId);
        return Screens.next(main);
    }

    private static String text(ItemDetailActivity screen, int id) {
        // Throws ClassCastException if the id names a view that is not a TextView.
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** Comments "Note 1" to "Note count" on the item, in that order. */
    private static void postNotes(JsonNode auth, String itemId, int count) {
        // Counts from 1, so payloads run from "Note 1" to "Note count"; a count of 0 posts
        // nothing, and each comment is its own request.
        for (int i = 1; i <= count; i++) {
            ObjectNode body = Screens.json();
            body.set("a", auth);
            body.putObject("q").put("itemID", itemId);
            body.putObject("m").put("type", "comment").put("payload", "Note " + i);
            Screens.call(server, "2/newComment", body);
        }
    }

    private static int commentCount(String itemId) {
        ObjectNode page = Screens.json();
        page.put("itemID", itemId);
        page.putObject("r").put("start", 0).put("length", 30);
        // Reads only the first page (start 0, length 30) and counts its "messages"; path yields a
        // missing node of size 0 when the reply lacks that field, so an absent list counts as 0.
        return Screens.call(server, "1/comments", page).path("messages").size();
    }

    @Test
    public void buyerButtonsFollowTheSellersContactsAndTheDevice() {
        JsonNode caller = Screens.signUp(server, "phone-shop@example.com", "phoneshop", "MY", "Kuala Lumpur");
        // This seller gets a phone number and nothing else.
        server.setMerchantContacts(caller.get("userID").asText(), "+60111111111", null, null);
        String radio = newItem(caller, "Transistor radio", "electronics", "phones", false);
        JsonNode mailer = Screens.signUp(server, "mail-shop@example.com", "mailshop", "MY", "Kuala Lumpur");
        // No phone, an empty second contact and an email; the dialog check below expects only
        // Email and Chat from this set.
        server.setMerchantContacts(mailer.get("userID").asText(), null, "", "hello@mailshop.example");
        String lens = newItem(mailer, "Zoom lens", "electronics", "cameras", false);
        JsonNode plain = Screens.signUp(server, "plain-seller@example.com", "plainseller", "MY", "Kuala Lumpur");
        String mouse = newItem(plain, "Wireless mouse", "electronics", "computers", false);
        // The only item here posted with shipping, which the insta-buy case further down relies
        // on.
        String charger = newItem(plain, "Phone charger", "electronics", "phones", true);
        JsonNode buyer = Screens.signUp(server, "buttons-buyer@example.com", "buttonsbuyer", "MY", "Kuala Lumpur");

        // A phone number is offered only where an app can dial it.
        NewMainActivity main = hub(buyer);
        // Before deviceCanDial runs, nothing on the device handles the dial intent, so even the
        // seller with a phone number gets the Buy now / Make offer pair.
        ItemDetailActivity screen = openItem(main, radio);
        assertEquals("Buy now", text(screen, R.id.first_button_text));
        assertEquals("Make offer", text(screen, R.id.second_button_text));
        deviceCanDial();
        // Reopened because the buttons are chosen when the screen opens; the screen opened before
        // the dialer was added keeps its old labels.
        screen = openItem(main, radio);
        assertEquals("Call", text(screen, R.id.first_button_text));
        assertEquals("Make offer", text(screen, R.id.second_button_text));

        // Email alone (an empty SMS number is not offered): message the seller, by email or chat.
        screen = openItem(main, lens);
        assertEquals("Message", text(screen, R.id.first_button_text));
        assertEquals("Make offer", text(screen, R.id.second_button_text));
        screen.findViewById(R.id.first_button).performClick();
        Screens.settle();
        // The picker is found by the tag made from its class name, after settle has let the
        // fragment transaction run.
        ContactsPickerDialog picker = (ContactsPickerDialog) screen.getSupportFragmentManager()
                .findFragmentByTag(ContactsPickerDialog.class.getName());
        ListView choices = (ListView) picker.getView().findViewById(R.id.list);
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < choices.getAdapter().getCount(); i++) {
            shown.add(choices.getAdapter().getItem(i).toString());
        }
        // Comparing the list's string form checks both the entries and their order: Email before
        // Chat.
        assertEquals("[Email, Chat]", shown.toString());

        // No contacts: buy now or make an offer.
        screen = openItem(main, mouse);
        assertEquals("Buy now", text(screen, R.id.first_button_text));
        assertEquals("Make offer", text(screen, R.id.second_button_text));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.make_offer_bar).getVisibility());

        // A Malaysian seller's item with shipping, seen from Malaysia, is bought at once instead.
        screen = openItem(main, charger);
        // With shipping, the instant-buy layout shows and the offer controls are hidden.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.insta_buy_layout).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.make_offer_controls).getVisibility());

        // The seller gets none of them, and the sold toggle instead of the report link.
        screen = openItem(hub(plain), mouse);
        assertEquals(View.GONE, screen.findViewById(R.id.make_offer_bar).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.txt_mark_as_sold).getVisibility());
        assertFalse(Screens.texts(screen).contains(screen.getString(R.string.detail_report)));
    }

    /** An app that dials on this device, as a phone has. */
    private static void deviceCanDial() {
        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        // Registers the activity before its filter is added; addIntentFilterForActivity is given
        // this ComponentName.
        ComponentName dialer = new ComponentName("com.example.dialer", "com.example.dialer.Dial");
        packages.addActivityIfNotPresent(dialer);
        // Matches ACTION_DIAL with a tel: URI; CATEGORY_DEFAULT is added because implicit activity
        // resolution requires it.
        IntentFilter dial = new IntentFilter(Intent.ACTION_DIAL);
        dial.addCategory(Intent.CATEGORY_DEFAULT);
        dial.addDataScheme("tel");
        packages.addIntentFilterForActivity(dialer, dial);
    }

    @Test
    public void emptyCommentsAreNotSent() {
        JsonNode seller = Screens.signUp(server, "quiet-seller@example.com", "quietseller", "MY", "Kuala Lumpur");
        String kite = newItem(seller, "Paper kite", "rest", "misc", false);
        JsonNode buyer = Screens.signUp(server, "quiet-buyer@example.com", "quietbuyer", "MY", "Kuala Lumpur");
        // Six existing comments form the baseline; both counts below must stay at 6, meaning no
        // blank message reached the server.
        postNotes(seller, kite, 6);

        ItemDetailActivity screen = openItem(hub(buyer), kite);
        screen.findViewById(R.id.item_add_comment_button).performClick();
        Screens.settle();
        // Tries an empty string and a whitespace-only string; the toast shadow is reset each
        // round, so the assertion sees this round's toast and not the one before.
        for (String typed : new String[]{"", "   "}) {
            ShadowToast.reset();
            ((EditText) screen.findViewById(R.id.message_text)).setText(typed);
            screen.findViewById(R.id.send_message_button).performClick();
            Screens.settle();
            assertEquals("Please type a message first.", ShadowToast.getTextOfLatestToast());
        }
        assertEquals(6, commentCount(kite));

        // The screen's more-comments button is clicked twice before the comments activity is taken
        // from Screens.next.
        screen.findViewById(R.id.more_comments_button).performClick();
        screen.findViewById(R.id.more_comments_button).performClick();
        CommentsActivity comments = Screens.next(screen);
        ShadowToast.reset();
        ((EditText) comments.findViewById(R.id.message_text)).setText(" ");
        comments.findViewById(R.id.send_message_button).performClick();
        Screens.settle();
        assertEquals("Please type a message first.", ShadowToast.getTextOfLatestToast());
        assertEquals(6, commentCount(kite));
    }

    @Test
    public void aRefreshLeavesTheNextPageOfCommentsWhereItWas() {
        JsonNode seller = Screens.signUp(server, "chatty-seller@example.com", "chattyseller", "MY", "Kuala Lumpur");
        String drum = newItem(seller, "Snare drum", "rest", "misc", false);
        JsonNode buyer = Screens.signUp(server, "chatty-buyer@example.com", "chattybuyer", "MY", "Kuala Lumpur");
        // The final check expects the comment list's adapter to hold exactly these 60 entries.
        postNotes(seller, drum, 60);

        ItemDetailActivity screen = openItem(hub(buyer), drum);
        screen.findViewById(R.id.more_comments_button).performClick();
        screen.findViewById(R.id.more_comments_button).performClick();
        CommentsActivity comments = Screens.next(screen);
        // Refreshes first, then scrolls, so the paging that follows starts from a refreshed list.
        comments.onRefresh();
        Screens.settle();
        SuperRecyclerView list = (SuperRecyclerView) comments.findViewById(R.id.comments_recyclerview);
        // Each of the three rounds scrolls to the last loaded row, pushes 10 pixels past it and
        // settles, letting any load that the scroll starts finish.
        for (int page = 0; page < 3; page++) {
            list.getRecyclerView().scrollToPosition(list.getAdapter().getItemCount() - 1);
            list.getRecyclerView().scrollBy(0, 10);
            Screens.settle();
        }
        // Exactly 60: a lost page would leave fewer rows and a repeated page would leave more.
        assertEquals(60, list.getAdapter().getItemCount());
    }

    @Test
    public void wishListHintShowsOnlyOnTheFirstAdd() {
        JsonNode seller = Screens.signUp(server, "hint-seller@example.com", "hintseller", "MY", "Kuala Lumpur");
        String scarf = newItem(seller, "Silk scarf", "womens-fashion", "dresses", false);
        String boots = newItem(seller, "Rain boots", "womens-fashion", "womens-shoes", false);
        JsonNode buyer = Screens.signUp(server, "hint-buyer@example.com", "hintbuyer", "MY", "Kuala Lumpur");

        NewMainActivity main = hub(buyer);
        ItemDetailActivity screen = openItem(main, scarf);
        screen.findViewById(R.id.button_add_to_wishlist).performClick();
        Screens.settle();
        // The first add to the wish list shows the wishlist_added_to toast.
        assertEquals(screen.getString(R.string.wishlist_added_to), ShadowToast.getTextOfLatestToast());

        // Reset so that a null latest toast below means the second add showed none.
        ShadowToast.reset();
        screen = openItem(main, boots);
        screen.findViewById(R.id.button_add_to_wishlist).performClick();
        Screens.settle();
        assertNull(ShadowToast.getTextOfLatestToast());
        // The button's selected state shows the second add went through without the hint.
        assertTrue(screen.findViewById(R.id.button_add_to_wishlist).isSelected());
    }

    @Test
    public void similarItemsNeedTwoAndSeeMoreNeedsFive() {
        JsonNode seller = Screens.signUp(server, "books-seller@example.com", "booksseller", "MY", "Kuala Lumpur");
        String atlas = newItem(seller, "World atlas", "books", "textbooks", false);
        // With only one other textbook, the similar-items label stays GONE and that item is not
        // shown anywhere on the screen.
        newItem(seller, "Chemistry notes", "books", "textbooks", false);
        JsonNode buyer = Screens.signUp(server, "books-buyer@example.com", "booksbuyer", "MY", "Kuala Lumpur");

        NewMainActivity main = hub(buyer);
        ItemDetailActivity screen = openItem(main, atlas);
        assertEquals(View.GONE, screen.findViewById(R.id.similar_items_label).getVisibility());
        assertFalse(Screens.texts(screen).contains("Chemistry notes"));

        // A third item in the same "books" category but a different subcategory, so the atlas now
        // has two others listed as similar.
        newItem(seller, "Poetry collection", "books", "fiction", false);
        screen = openItem(main, atlas);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.similar_items_label).getVisibility());
        // With two similar items the see-more button is INVISIBLE rather than GONE, so it still
        // takes up its space.
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.see_more_button).getVisibility());
        assertTrue(Screens.texts(screen).contains("Chemistry notes"));
        assertTrue(Screens.texts(screen).contains("Poetry collection"));
    }

    @Test
    public void shortenedPricesKeepTheirDecimal() {
        // 12500 shortens to 12.5K and keeps one decimal; 25000 gives RM25K, with no ".0" left
        // over.
        assertEquals("RM12.5K", Price.obtain("MYR", new java.math.BigDecimal("12500")).getReadablePrice());
        assertEquals("RM25K", Price.obtain("MYR", new java.math.BigDecimal("25000")).getReadablePrice());
    }
}
