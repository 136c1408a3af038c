/*
 * Checks the rules behind browsing and searching with the server-backed setup of BrowseJobsTest,
 * reusing its helpers. The filter test reads the ItemsFilter that the finished filters screen
 * returns and inspects its JSON; the other tests read views. openSearch signs in and reaches the
 * search screen, and openFilters opens the filters screen from it, so openSearch comes first in
 * every test that searches.
 */
package com.obvafen.client;

import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.obvafen.client.activity.FiltersActivity;
import com.obvafen.client.activity.NewMainActivity;
import com.obvafen.client.activity.NewSearchActivity;
import com.obvafen.client.data.sugar.SearchHistory;
import com.obvafen.client.model.ItemsFilter;
import com.obvafen.client.tool.FiltersTypeManager;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import server.ReplacementServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The rules the browse and find jobs rest on: the filter the filters screen builds, paging, search history, no match. */
@RunWith(RobolectricTestRunner.class)
public class BrowseRulesTest {

    /**
     * One server for the whole class, so items listed by one test stay visible to the later ones.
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
        // The filter type is held in a singleton that outlives each test, so it is reset before
        // every test.
        FiltersTypeManager.getInstance().setNewFilterType("recommended");
    }

    @Test
    public void filtersScreenBuildsTheFilterFromItsChoicesAndRestoresThem() throws Exception {
        JsonNode viewer = BrowseJobsTest.account(server, "r1@browse.example", "rulesone");
        // The viewer's profile gets a location first; the latitude the built filter carries,
        // checked below, matches this one.
        ObjectNode place = Screens.json();
        place.set("a", viewer);
        place.putObject("location").put("lat", 3.139).put("lng", 101.687);
        Screens.call(server, "3/updateProfile", place);
        NewSearchActivity search = openSearch(viewer);

        FiltersActivity filters = openFilters(search);
        // A minimum above the maximum swaps the two.
        BrowseJobsTest.choose(spinner(filters, R.id.filter_spinner_max_price), "100");
        BrowseJobsTest.choose(spinner(filters, R.id.filter_spinner_min_price), "500");
        // Sort position 4 must come out as sortBy "price" with sortOrder "ascending".
        spinner(filters, R.id.filter_spinner_sort).setSelection(4);
        BrowseJobsTest.choose(spinner(filters, R.id.filter_spinner_condition), "New with tags");
        // "10 KM" must come out as maxDistance 10000, so the distance is sent in metres.
        BrowseJobsTest.choose(spinner(filters, R.id.filter_spinner_distance), "10 KM");
        BrowseJobsTest.pickStep(filters, R.id.activity_filter_container_category, "Books");
        BrowseJobsTest.pickStep(filters, R.id.activity_filter_container_subcategory, "Fiction");
        // The filter button must finish the screen with RESULT_OK; returned asserts both before it
        // reads the filter.
        filters.findViewById(R.id.filter_button).performClick();
        Screens.settle();
        JSONObject built = returned(filters);
        JSONObject modifiers = built.getJSONObject("modifiers");
        JSONObject query = modifiers.getJSONObject("search");
        assertEquals("itemsearch", built.getString("type"));
        assertEquals("price", modifiers.getString("sortBy"));
        assertEquals("ascending", modifiers.getString("sortOrder"));
        assertEquals(100, query.getJSONObject("priceRange").getJSONObject("min").getInt("amount"));
        assertEquals(500, query.getJSONObject("priceRange").getJSONObject("max").getInt("amount"));
        assertEquals("MYR", query.getJSONObject("priceRange").getJSONObject("max").getString("currency"));
        // Condition, category and subcategory are sent as arrays of keys: "New with tags" becomes
        // "withtags", "Books" becomes "books". No brand was picked, so "brands" is absent.
        assertEquals("[\"withtags\"]", query.getJSONArray("condition").toString());
        assertEquals("[\"books\"]", query.getJSONArray("category").toString());
        assertEquals("[\"fiction\"]", query.getJSONArray("subcategories").toString());
        assertEquals(10000, query.getInt("maxDistance"));
        assertEquals(3.139, query.getJSONObject("location").getDouble("lat"), 0.0001);
        assertEquals("[\"MY\"]", query.getJSONArray("countries").toString());
        assertFalse(query.has("brands"));
        // Handing the result back to the search screen means the next openFilters starts from
        // these choices.
        Screens.result(filters, search);

        // Opened again, the screen shows the choices of the filter it gets; "All" then removes them.
        filters = openFilters(search);
        assertEquals(4, spinner(filters, R.id.filter_spinner_sort).getSelectedItemPosition());
        assertEquals("100", spinner(filters, R.id.filter_spinner_min_price).getSelectedItem());
        assertEquals("500", spinner(filters, R.id.filter_spinner_max_price).getSelectedItem());
        assertEquals("Books", ((TextView) filters.findViewById(R.id.filter_textview_category)).getText().toString());
        assertEquals("Fiction", ((TextView) filters.findViewById(R.id.filter_textview_subcategory)).getText().toString());
        // "All" for category clears category and subcategory, sort position 0 clears sortBy, and
        // "All" in both price spinners clears priceRange. The condition set earlier is kept.
        BrowseJobsTest.pickStep(filters, R.id.activity_filter_container_category, filters.getString(R.string.all));
        spinner(filters, R.id.filter_spinner_sort).setSelection(0);
        BrowseJobsTest.choose(spinner(filters, R.id.filter_spinner_min_price), filters.getString(R.string.all));
        BrowseJobsTest.choose(spinner(filters, R.id.filter_spinner_max_price), filters.getString(R.string.all));
        BrowseJobsTest.pickStep(filters, R.id.activity_filter_container_brand, "Nike");
        filters.findViewById(R.id.filter_button).performClick();
        Screens.settle();
        built = returned(filters);
        modifiers = built.getJSONObject("modifiers");
        query = modifiers.getJSONObject("search");
        assertFalse(modifiers.has("sortBy"));
        assertFalse(query.has("priceRange"));
        assertFalse(query.has("category"));
        assertFalse(query.has("subcategories"));
        // The brand is sent as the text shown, "Nike", unlike the lower-case keys used for
        // condition and category.
        assertEquals("[\"Nike\"]", query.getJSONArray("brands").toString());
        assertEquals("[\"withtags\"]", query.getJSONArray("condition").toString());
    }

    @Test
    public void categoryFeedPagesByThirtyOnScroll() {
        JsonNode seller = BrowseJobsTest.account(server, "r2seller@browse.example", "rulestwosell");
        // 33 books are listed in order, "Thing 1" at price 1 up to "Thing 33" at price 33.
        for (int i = 1; i <= 33; i++) {
            BrowseJobsTest.list(server, seller, "Thing " + i, String.valueOf(i), "books", "fiction", "used", "");
        }
        Screens.signIn(BrowseJobsTest.account(server, "r2@browse.example", "rulestwo"));
        NewMainActivity main = Screens.next(Screens.launch(BrowseJobsTest.launcher()));
        BrowseJobsTest.tapTile(main, "Books");
        main.findViewById(R.id.discover_tab_newest).performClick();
        Screens.settle();

        Fragment page = BrowseJobsTest.page(BrowseJobsTest.hosting(main), null);
        List<String> first = BrowseJobsTest.shownNames(page);
        // Newest first with 30 a page: Thing 33 down to Thing 4, since 33 − 29 = 4.
        assertEquals(30, first.size());
        assertEquals("Thing 33", first.get(0));
        assertEquals("Thing 4", first.get(29));
        RecyclerView list = (RecyclerView) page.getView().findViewById(R.id.discover_recycler_view);
        // Scrolling to the last loaded row, position 29, fetches the next page, which holds the
        // three remaining items.
        list.scrollToPosition(29);
        Screens.settle();
        List<String> all = BrowseJobsTest.shownNames(page);
        assertEquals(33, all.size());
        assertEquals(Arrays.asList("Thing 3", "Thing 2", "Thing 1"), all.subList(30, 33));
        // A short page ends the paging: scrolling to the end asks for nothing more.
        list.scrollToPosition(32);
        Screens.settle();
        assertEquals(33, BrowseJobsTest.shownNames(page).size());
    }

    @Test
    public void searchHistoryKeepsTheLastFiveQueriesAndGivesThemBack() {
        JsonNode viewer = BrowseJobsTest.account(server, "r3@browse.example", "rulesthree");
        NewSearchActivity search = openSearch(viewer);
        // Seven queries, "desk" twice; each goes through a fresh filters screen that is submitted
        // with the search action and handed back.
        for (String query : new String[]{"lamp", "desk", "chair", "sofa", "desk", "rug", "shelf"}) {
            FiltersActivity filters = openFilters(search);
            EditText text = (EditText) filters.findViewById(R.id.text);
            text.setText(query);
            text.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
            Screens.settle();
            Screens.result(filters, search);
        }
        // "desk" is kept once, at its first place; the oldest beyond five is dropped.
        assertEquals(Arrays.asList("shelf", "rug", "sofa", "chair", "desk"), SearchHistory.GetAllSearches());

        FiltersActivity filters = openFilters(search);
        EditText text = (EditText) filters.findViewById(R.id.text);
        // The field is emptied before it is touched; the history list must then be visible, with
        // the five kept queries newest first.
        text.setText("");
        text.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        ListView history = (ListView) filters.findViewById(R.id.latest_searches);
        assertEquals(View.VISIBLE, history.getVisibility());
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < history.getAdapter().getCount(); i++) {
            rows.add(((TextView) history.getAdapter().getView(i, null, history).findViewById(R.id.txt_search)).getText().toString());
        }
        assertEquals(Arrays.asList("shelf", "rug", "sofa", "chair", "desk"), rows);
        // Tapping position 2 puts "sofa" into the field and hides the list.
        history.performItemClick(history.getAdapter().getView(2, null, history), 2, 2);
        assertEquals("sofa", text.getText().toString());
        assertEquals(View.GONE, history.getVisibility());
    }

    @Test
    public void searchWithNoMatchShowsTheEmptyState() {
        JsonNode seller = BrowseJobsTest.account(server, "r4seller@browse.example", "rulesfoursell");
        // Only "Blue kettle" is listed here, and the query "green kettle" must match nothing on
        // the whole shared server.
        BrowseJobsTest.list(server, seller, "Blue kettle", "25", "home", "kitchen", "used", "");
        NewSearchActivity search = openSearch(BrowseJobsTest.account(server, "r4@browse.example", "rulesfour"));
        FiltersActivity filters = openFilters(search);
        EditText text = (EditText) filters.findViewById(R.id.text);
        text.setText("green kettle");
        text.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        Screens.settle();
        Screens.result(filters, search);

        Fragment results = BrowseJobsTest.results(search);
        assertEquals(0, BrowseJobsTest.shownNames(results).size());
        // With no match, the results fragment shows its no_results_container and the total line
        // shows the no-results string instead of a count.
        assertEquals(View.VISIBLE, results.getView().findViewById(R.id.no_results_container).getVisibility());
        assertEquals(search.getString(R.string.search_no_results),
                ((TextView) search.findViewById(R.id.total_results)).getText().toString());
    }

    // ---- helpers ----

    /** The search screen as the main screen's search action opens it, for a signed-in account. */
    private static NewSearchActivity openSearch(JsonNode account) {
        // Sign-in comes before the launch, as in every test here, so the launcher leads to the
        // main screen.
        Screens.signIn(account);
        NewMainActivity main = Screens.next(Screens.launch(BrowseJobsTest.launcher()));
        shadowOf(main).clickMenuItem(R.id.menu_item_search);
        return Screens.next(main);
    }

    private static FiltersActivity openFilters(NewSearchActivity search) {
        search.findViewById(R.id.filters_container).performClick();
        return Screens.next(search);
    }

    private static Spinner spinner(FiltersActivity filters, int id) {
        return (Spinner) filters.findViewById(id);
    }

    /** The filter the filters screen hands back, as JSON. */
    private static JSONObject returned(FiltersActivity filters) {
        // The filters screen must have finished with RESULT_OK. The filter comes back as a
        // Serializable extra under FiltersActivity.BUNDLE_KEY_FILTER, and getCompleteJSON gives
        // the JSON with "type" and "modifiers" that the test inspects.
        assertTrue(filters.isFinishing());
        assertEquals(android.app.Activity.RESULT_OK, shadowOf(filters).getResultCode());
        ItemsFilter filter = (ItemsFilter) shadowOf(filters).getResultIntent().getSerializableExtra(FiltersActivity.BUNDLE_KEY_FILTER);
        return filter.getCompleteJSON();
    }
}
