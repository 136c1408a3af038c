/*
 * Drives the app's browse and find screens end to end under Robolectric, against one
 * ReplacementServer that every test in the class shares. Each test first seeds the server directly
 * through Screens.call with accounts, listings, likes or follows. It then signs in, launches the
 * app's launcher intent and walks from screen to screen with Screens.next, asserting on what the
 * views show. The static helpers at the bottom do the seeding (account, list), the taps (tapTile,
 * pick, choose, pickStep) and the reading of feeds (hosting, page, results, shownNames, mine), and
 * BrowseRulesTest reuses them. Because data outlives each test, every test uses its own emails,
 * and many feed checks pass through mine to see only that test's items.
 */
package com.obvafen.client;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.MotionEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.malinskiy.superrecyclerview.SuperRecyclerView;
import com.obvafen.client.activity.FiltersActivity;
import com.obvafen.client.activity.NewMainActivity;
import com.obvafen.client.activity.NewSearchActivity;
import com.obvafen.client.activity.search.SearchUsersActivity;
import com.obvafen.client.data.sugar.SearchHistory;
import com.obvafen.client.fragment.v2.search.SearchResultsFragment;
import com.obvafen.client.fragment.v2.search.SearchWrapperFragment;
import com.obvafen.client.fragment.DiscoverFragment;
import com.obvafen.client.model.categories.CategoriesSpinnerItem;
import com.obvafen.client.tool.FiltersTypeManager;
import com.obvafen.client.tool.PreferencesHelper;
import com.obvafen.client.fragment.DiscoverHostingFragment;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import server.ReplacementServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BrowseJobsTest {

    /**
     * Started once before all tests and stopped after them, so items listed by one test stay on
     * the server for the later ones.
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
        // Runs before each test. The filter type lives in the FiltersTypeManager singleton, whose
        // state survives from test to test, so it is reset to "recommended" here; a tab clicked in
        // one test does not decide the feed order in the next.
        Screens.freshProcess();
        FiltersTypeManager.getInstance().setNewFilterType("recommended");
    }

    @Test
    public void homeShowsCategoriesAndBannersAndOpensACategoryFeed() {
        // Three listings in two categories: only the two electronics items may reach the
        // Electronics feed, and only the camera may reach its "cameras" page.
        JsonNode seller = account(server, "b1seller@browse.example", "bonesell");
        list(server, seller, "Camera body", "120", "electronics", "cameras", "used", "");
        list(server, seller, "Old phone", "80", "electronics", "phones", "used", "");
        list(server, seller, "Cookbook", "15", "books", "textbooks", "used", "");
        Screens.signIn(account(server, "b1@browse.example", "browseone"));
        // Screens.next on the launched activity gives the screen that the launcher leads to, which
        // must be the main screen for a signed-in account.
        Activity main = Screens.next(Screens.launch(launcher()));
        assertTrue(main.getClass().getName(), main instanceof NewMainActivity);

        // The grid must show these category titles, and the cached categories must hold their
        // keys, for example "womens-fashion" for the title "Women's Fashion".
        List<String> texts = Screens.texts(main);
        assertTrue(texts.toString(), texts.contains("Electronics"));
        assertTrue(texts.toString(), texts.contains("Women's Fashion"));
        assertTrue(texts.toString(), texts.contains("Gadgets"));
        assertTrue(texts.toString(), texts.contains("Home & Living"));
        String cached = PreferencesHelper.getCategoriesCache(main);
        assertTrue(cached, cached.contains("electronics") && cached.contains("womens-fashion"));

        // Tapping a tile adds the fragment tagged DISCOVER_HOSTING_TAG, whose child pages are one
        // feed per subcategory plus an "all" page.
        tapTile(main, "Electronics");
        DiscoverHostingFragment hosting = (DiscoverHostingFragment) ((NewMainActivity) main).getSupportFragmentManager()
                .findFragmentByTag("DISCOVER_HOSTING_TAG");
        assertNotNull(hosting);
        List<String> all = shownNames(page(hosting, null));
        // The expected list is the feed's own order after mine has dropped every name that is not
        // this test's; Cookbook is listed under books, so it must be absent here.
        assertEquals(Arrays.asList("Old phone", "Camera body"), mine(all, "Old phone", "Camera body", "Cookbook"));
        assertEquals(Arrays.asList("Camera body"), mine(shownNames(page(hosting, "cameras")), "Old phone", "Camera body"));

        // Back on the grid, the "Gadgets" banner opens the feed its link names.
        main.onBackPressed();
        Screens.settle();
        // Only the pager's current children are searched for the "Gadgets" title, so the test
        // needs that banner among the created pages before it clicks.
        ViewPager banners = (ViewPager) main.findViewById(R.id.pager);
        View gadgets = null;
        for (int i = 0; i < banners.getChildCount(); i++) {
            TextView title = (TextView) banners.getChildAt(i).findViewById(R.id.title);
            if ("Gadgets".contentEquals(title.getText())) {
                gadgets = banners.getChildAt(i);
            }
        }
        gadgets.performClick();
        Screens.settle();
        // The hosting fragment is looked up again from the activity after the banner click, rather
        // than reusing the earlier reference, and it must show the same electronics items as the
        // tile did.
        assertEquals(Arrays.asList("Old phone", "Camera body"),
                mine(shownNames(page(hosting((NewMainActivity) main), null)), "Old phone", "Camera body", "Cookbook"));
    }

    @Test
    public void discoverFeedListsNewestFollowingAndSwitchesCategory() {
        // Two sellers list in home/furniture and one book is listed. The viewer likes the lamp and
        // follows only the first seller, which shapes the three tab orders checked below.
        JsonNode followed = account(server, "b2seller@browse.example", "btwosell");
        JsonNode other = account(server, "b2other@browse.example", "btwoother");
        String lamp = list(server, followed, "Desk lamp", "30", "home", "furniture", "used", "");
        list(server, other, "Sofa", "300", "home", "furniture", "used", "");
        list(server, followed, "Chair", "45", "home", "furniture", "used", "");
        list(server, other, "Novel", "12", "books", "fiction", "used", "");
        JsonNode viewer = account(server, "b2@browse.example", "browsetwo");
        // Requests carry the account under "a" and the arguments under "q"; the like and the
        // follow are set on the server before sign-in, so they are in place when the feed first
        // loads.
        ObjectNode like = Screens.json();
        like.set("a", viewer);
        like.putObject("q").put("itemID", lamp).put("likeState", true);
        Screens.call(server, "2/setItemLikeState", like);
        ObjectNode follow = Screens.json();
        follow.set("a", viewer);
        follow.putObject("q").put("userID", followed.get("userID").asText()).put("followingState", true);
        Screens.call(server, "2/setUserFollowingState", follow);
        Screens.signIn(viewer);
        NewMainActivity main = Screens.next(Screens.launch(launcher()));
        tapTile(main, "Home & Living");

        main.findViewById(R.id.discover_tab_newest).performClick();
        Screens.settle();
        // The items were listed as Desk lamp, Sofa, Chair, so newest gives Chair, Sofa, Desk lamp.
        // Novel is absent because it is a book.
        String[] mine = {"Chair", "Sofa", "Desk lamp", "Novel"};
        assertEquals(Arrays.asList("Chair", "Sofa", "Desk lamp"), mine(shownNames(page(hosting(main), null)), mine));
        main.findViewById(R.id.discover_tab_recommended).performClick();
        Screens.settle();
        // The recommended tab puts the liked Desk lamp ahead of the two newer items.
        assertEquals(Arrays.asList("Desk lamp", "Chair", "Sofa"), mine(shownNames(page(hosting(main), null)), mine));
        main.findViewById(R.id.discover_tab_following).performClick();
        Screens.settle();
        // No mine here: the following tab must hold exactly the followed seller's two items, Chair
        // before Desk lamp, with nothing from any other account.
        assertEquals(Arrays.asList("Chair", "Desk lamp"), shownNames(page(hosting(main), null)));

        main.findViewById(R.id.discover_tab_newest).performClick();
        // Back on newest, the toolbar spinner switches the feed to "books", where Novel is this
        // test's only item.
        pick(main, "books");
        assertEquals(Arrays.asList("Novel"), mine(shownNames(page(hosting(main), null)), mine));
    }

    @Test
    public void hashtagLinkListsTheTaggedItems() {
        JsonNode seller = account(server, "b3seller@browse.example", "bthreesell");
        // The trailing varargs of list are hashtags: "vintage" tags the jacket and the record
        // player but not the new jeans.
        list(server, seller, "Denim jacket", "60", "womens-fashion", "dresses", "used", "", "vintage", "denim");
        list(server, seller, "Record player", "150", "electronics", "phones", "used", "", "vintage");
        list(server, seller, "New jeans", "40", "womens-fashion", "dresses", "used", "", "denim");
        Screens.signIn(account(server, "b3@browse.example", "browsethree"));
        // The main screen is reached once through the launcher; only then is the view link
        // launched at NewMainActivity directly.
        Screens.next(Screens.launch(launcher()));
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("obvafen://discover?hashtag=vintage"))
                .setClass(RuntimeEnvironment.getApplication(), NewMainActivity.class);
        NewMainActivity main = Screens.launch(link);

        // The link opens a feed tagged DISCOVER_TAG instead of the category host. It must list
        // exactly the two vintage items, the later one first, and show the tag as "#vintage".
        Fragment feed = main.getSupportFragmentManager().findFragmentByTag("DISCOVER_TAG");
        assertNotNull(feed);
        assertEquals(Arrays.asList("Record player", "Denim jacket"), shownNames(feed));
        assertTrue(Screens.texts(main).toString(), Screens.texts(main).contains("#vintage"));
    }

    @Test
    public void itemSearchWithFiltersListsTheMatchesInOrderAndKeepsTheQuery() {
        JsonNode seller = account(server, "b4seller@browse.example", "bfoursell");
        // Six items. Text "sony", price 50 to 500, "As new", Electronics and brand Sony exclude
        // the lens by condition, the strap (20) by price, the Canon camera by brand and the
        // speaker stand by category. Only the camera (300) and the bag (90) remain.
        list(server, seller, "Sony camera", "300", "electronics", "cameras", "asnew", "Sony");
        list(server, seller, "Sony lens", "150", "electronics", "cameras", "used", "Sony");
        list(server, seller, "Sony camera bag", "90", "electronics", "cameras", "asnew", "Sony");
        list(server, seller, "Sony strap", "20", "electronics", "cameras", "asnew", "Sony");
        list(server, seller, "Canon camera", "250", "electronics", "cameras", "asnew", "Canon");
        list(server, seller, "Sony speaker stand", "120", "home", "furniture", "asnew", "Sony");
        Screens.signIn(account(server, "b4@browse.example", "browsefour"));
        NewMainActivity main = Screens.next(Screens.launch(launcher()));

        shadowOf(main).clickMenuItem(R.id.menu_item_search);
        NewSearchActivity search = Screens.next(main);
        // Before any filter is chosen, the search screen's results already include all six items.
        assertTrue(shownNames(results(search)).containsAll(Arrays.asList("Sony camera", "Sony lens", "Sony camera bag",
                "Sony strap", "Canon camera", "Sony speaker stand")));
        search.findViewById(R.id.filters_container).performClick();
        FiltersActivity filters = Screens.next(search);
        EditText text = (EditText) filters.findViewById(R.id.text);
        text.setText("sony");
        ((Spinner) filters.findViewById(R.id.filter_spinner_sort)).setSelection(3);
        choose((Spinner) filters.findViewById(R.id.filter_spinner_min_price), "50");
        choose((Spinner) filters.findViewById(R.id.filter_spinner_max_price), "500");
        choose((Spinner) filters.findViewById(R.id.filter_spinner_condition), "As new");
        pickStep(filters, R.id.activity_filter_container_category, "Electronics");
        pickStep(filters, R.id.activity_filter_container_brand, "Sony");
        // The keyboard's search action submits the filters and must finish the screen;
        // Screens.result then hands its result back to the search screen.
        text.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        Screens.settle();
        assertTrue(filters.isFinishing());
        Screens.result(filters, search);

        assertEquals(Arrays.asList("Sony camera", "Sony camera bag"), shownNames(results(search)));
        assertEquals(search.getString(R.string.total_results, 2), ((TextView) search.findViewById(R.id.total_results)).getText().toString());
        // Only the typed text goes into search history, once, however many filters are set.
        assertEquals(Arrays.asList("sony"), SearchHistory.GetAllSearches());
    }

    @Test
    public void userSearchListsTheMatchesAndFollowsOne() {
        // Two usernames start with "ann" and one does not, so the user search must list exactly
        // two rows.
        JsonNode anna = account(server, "b5anna@browse.example", "annabrowse");
        account(server, "b5annika@browse.example", "annikabrowse");
        account(server, "b5bob@browse.example", "bobbrowse");
        JsonNode viewer = account(server, "b5@browse.example", "browsefive");
        Screens.signIn(viewer);
        NewMainActivity main = Screens.next(Screens.launch(launcher()));
        shadowOf(main).clickMenuItem(R.id.menu_item_search);
        NewSearchActivity search = Screens.next(main);
        search.findViewById(R.id.filters_container).performClick();
        FiltersActivity filters = Screens.next(search);
        EditText text = (EditText) filters.findViewById(R.id.text);
        // The field is touched before typing. The suggestions list then carries one header, whose
        // row offers a user search for the typed text, and a click on that row's parent opens the
        // user search.
        text.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        text.setText("ann");
        ListView suggestions = (ListView) filters.findViewById(R.id.latest_searches);
        assertEquals(1, suggestions.getHeaderViewsCount());
        TextView row = (TextView) filters.findViewById(R.id.txt_search);
        assertEquals(filters.getString(R.string.search_user, "ann"), row.getText().toString());
        ((View) row.getParent()).performClick();

        SearchUsersActivity users = Screens.next(filters);
        RecyclerView list = ((SuperRecyclerView) users.findViewById(R.id.user_list)).getRecyclerView();
        List<String> names = new ArrayList<>();
        View annaFollow = null;
        // Each row is created and bound through the adapter directly rather than read from
        // laid-out children, so every result is seen whether or not it would fit on screen.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            RecyclerView.ViewHolder holder = list.getAdapter().createViewHolder(list, list.getAdapter().getItemViewType(i));
            list.getAdapter().bindViewHolder(holder, i);
            String name = ((TextView) holder.itemView.findViewById(R.id.title)).getText().toString();
            names.add(name);
            if (name.equals("annabrowse")) {
                annaFollow = holder.itemView.findViewById(R.id.follow);
            }
        }
        assertEquals(Arrays.asList("annabrowse", "annikabrowse"), names);
        annaFollow.performClick();
        Screens.settle();

        // The follow is checked on the server: the viewer's "2/following" list must hold exactly
        // one entry, the first account.
        ObjectNode following = Screens.json();
        following.set("a", viewer);
        following.putObject("q").put("userID", viewer.get("userID").asText());
        JsonNode followed = Screens.call(server, "2/following", following).path("following");
        assertEquals(1, followed.size());
        assertEquals(anna.get("userID").asText(), followed.get(0).path("userID").asText());
    }

    // ---- helpers ----

    /** An account with a country and a city, as a finished sign-up leaves it. */
    static JsonNode account(ReplacementServer server, String email, String username) {
        // Every account gets the same country code and city. The "MY" country that BrowseRulesTest
        // expects in the built filter matches this value.
        return Screens.signUp(server, email, username, "MY", "Kuala Lumpur");
    }

    /**
     * Lists an item as the app's sell flow does: 5/newItem with the quick-sell fields, then 3/updateItem
     * with the details. Answers the item's id.
     */
    static String list(ReplacementServer server, JsonNode seller, String name, String price, String category, String subcategory,
                               String condition, String brand, String... hashtags) {
        // The first request sends only name, MYR price, a fixed location and no images. A reply
        // whose "s" is not 0 fails the test, with the whole reply as the message.
        ObjectNode quick = Screens.json();
        quick.set("a", seller);
        // The price string becomes a BigDecimal, so an amount such as "120" is sent as the number
        // 120 exactly as written.
        quick.putObject("price").put("currency", "MYR").put("amount", new java.math.BigDecimal(price));
        quick.putObject("location").put("lat", 3.139).put("lng", 101.687);
        quick.put("name", name);
        quick.putArray("images");
        JsonNode reply = Screens.call(server, "5/newItem", quick);
        assertEquals(reply.toString(), 0, reply.path("s").asInt());
        // The id from the first reply addresses the second request. That request repeats name and
        // price and adds description, category, subcategory, condition, brand and hashtags under
        // "i".
        String itemId = reply.path("itemID").asText();
        ObjectNode details = Screens.json();
        details.set("a", seller);
        ObjectNode i = details.putObject("i");
        i.put("itemID", itemId);
        i.putObject("price").put("currency", "MYR").put("amount", new java.math.BigDecimal(price));
        i.put("name", name);
        // For example, "Cookbook" gets the description "Cookbook in good shape".
        i.put("description", name + " in good shape");
        i.put("category", category);
        i.put("condition", condition);
        i.put("withShipping", false);
        i.put("subcategory", subcategory);
        i.put("brand", brand);
        i.put("retailPrice", "");
        i.putArray("images");
        com.fasterxml.jackson.databind.node.ArrayNode tags = i.putArray("hashtags");
        // With no hashtags given, an empty array is sent.
        for (String tag : hashtags) {
            tags.add(tag);
        }
        i.putArray("sizeIDs");
        i.putArray("colors");
        reply = Screens.call(server, "3/updateItem", details);
        assertEquals(reply.toString(), 0, reply.path("s").asInt());
        return itemId;
    }

    static Intent launcher() {
        // The package's launch intent, so every test starts where a tap on the app icon would
        // start.
        return RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
    }

    /** Taps the grid tile that shows the given name, as a touch on it does. */
    static void tapTile(Activity activity, String name) {
        // Only the grid's current children are searched; a missing name raises an AssertionError
        // naming the tile.
        AdapterView<?> grid = (AdapterView<?>) activity.findViewById(R.id.data);
        for (int i = 0; i < grid.getChildCount(); i++) {
            View child = grid.getChildAt(i);
            TextView label = (TextView) child.findViewById(R.id.name);
            if (label != null && name.contentEquals(label.getText())) {
                // A child index counts from the first visible row, so with first visible position
                // 4, child 2 is adapter position 6.
                int position = grid.getFirstVisiblePosition() + i;
                grid.performItemClick(child, position, grid.getItemIdAtPosition(position));
                Screens.settle();
                return;
            }
        }
        throw new AssertionError("no tile " + name);
    }

    static DiscoverHostingFragment hosting(NewMainActivity main) {
        return (DiscoverHostingFragment) main.getSupportFragmentManager().findFragmentByTag("DISCOVER_HOSTING_TAG");
    }

    /** The feed page of a category screen for a subcategory key, or the "all" page for null. */
    static Fragment page(DiscoverHostingFragment hosting, String subcategory) {
        // A null subcategory selects the page keyed by the "all" string resource. Pages are
        // matched by the "bundle_subcategory_filter" argument, and one without a view yet is
        // skipped.
        String key = subcategory != null ? subcategory : hosting.getString(R.string.subcategory_all_name);
        for (Fragment f : hosting.getChildFragmentManager().getFragments()) {
            if (f instanceof DiscoverFragment && key.equals(f.getArguments().getString("bundle_subcategory_filter"))
                    && f.getView() != null) {
                return f;
            }
        }
        throw new AssertionError("no page " + key);
    }

    /** Picks a category in the toolbar spinner, as a user does. */
    private static void pick(NewMainActivity main, String category) {
        Spinner spinner = (Spinner) main.findViewById(R.id.spinner_toolbar);
        for (int i = 0; i < spinner.getCount(); i++) {
            // Rows are matched by getTitleId, the category key such as "books", not by the title
            // shown.
            if (category.equals(((CategoriesSpinnerItem) spinner.getItemAtPosition(i)).getTitleId())) {
                spinner.setSelection(i);
                Screens.settle();
                return;
            }
        }
        throw new AssertionError("no spinner row " + category);
    }

    /** The shown names that are among the given ones (this test's items), in the order shown. */
    static List<String> mine(List<String> shown, String... names) {
        // retainAll on a copy keeps the shown order and drops other names. For example, shown [X,
        // Old phone, Y, Camera body] with Old phone, Camera body, Cookbook gives [Old phone,
        // Camera body].
        List<String> result = new ArrayList<>(shown);
        result.retainAll(Arrays.asList(names));
        return result;
    }

    /** The results fragment that the search screen shows. */
    static Fragment results(NewSearchActivity search) {
        // Only a visible SearchWrapperFragment is searched, and the first SearchResultsFragment
        // among its children is returned.
        for (Fragment wrapper : search.getSupportFragmentManager().getFragments()) {
            if (wrapper instanceof SearchWrapperFragment && wrapper.isVisible()) {
                for (Fragment f : wrapper.getChildFragmentManager().getFragments()) {
                    if (f instanceof SearchResultsFragment) {
                        return f;
                    }
                }
            }
        }
        throw new AssertionError("no search results");
    }

    /** Picks the spinner row that shows the given text. */
    static void choose(Spinner spinner, String text) {
        for (int i = 0; i < spinner.getCount(); i++) {
            // Each row's string form is compared with the text, so a row matches whether it holds
            // a String or an object whose toString is its label.
            if (text.equals(String.valueOf(spinner.getItemAtPosition(i)))) {
                spinner.setSelection(i);
                Screens.settle();
                return;
            }
        }
        throw new AssertionError("no row " + text);
    }

    /** Taps a filter row that opens the one-step picker, picks the row with the given text there and returns. */
    static void pickStep(Activity filters, int row, String value) {
        // The row opens the picker, the matching row is clicked with its position as id, and the
        // picker's result goes back to the filters screen. A value with no row fails with an
        // AssertionError.
        filters.findViewById(row).performClick();
        Activity picker = Screens.next(filters);
        ListView rows = (ListView) picker.findViewById(R.id.list);
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            if (value.equals(rows.getAdapter().getItem(i))) {
                rows.performItemClick(rows.getAdapter().getView(i, null, rows), i, i);
                Screens.settle();
                Screens.result(picker, filters);
                return;
            }
        }
        throw new AssertionError("no row " + value);
    }

    /** The item titles of a feed page's cards, in order, each as its card shows it. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    static List<String> shownNames(Fragment page) {
        // Category pages hold a RecyclerView under discover_recycler_view. Otherwise the list is
        // taken from the SuperRecyclerView item_list, as in the search results.
        View view = page.getView().findViewById(R.id.discover_recycler_view);
        RecyclerView list = view instanceof RecyclerView ? (RecyclerView) view
                : ((SuperRecyclerView) page.getView().findViewById(R.id.item_list)).getRecyclerView();
        RecyclerView.Adapter adapter = list.getAdapter();
        List<String> names = new ArrayList<>();
        // Binding every adapter position into a fresh holder reads each loaded card, not only the
        // laid-out ones. The count is therefore what the adapter holds, for example 30 after the
        // first page of a feed.
        for (int i = 0; i < adapter.getItemCount(); i++) {
            RecyclerView.ViewHolder card = adapter.createViewHolder(list, adapter.getItemViewType(i));
            adapter.bindViewHolder(card, i);
            names.add(((TextView) card.itemView.findViewById(R.id.item_title)).getText().toString());
        }
        return names;
    }
}
