/*
 * Robolectric tests drive the marketplace screens against one ReplacementServer shared by the
 * class, with a fresh app process before each test. openJoin reaches the join screen from the
 * manage-networks list, and join picks a row and presses next twice. Each test then checks the
 * screen and also asks the server, through myMarketplaces, which marketplaces the account really
 * belongs to. The rules test also calls the server endpoints directly, to check the answers the
 * screens never reach.
 */
package com.obvafen.client;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.obvafen.client.activity.JoinMarketplaceActivity;
import com.obvafen.client.activity.ManageNetworkDetailActivity;
import com.obvafen.client.activity.ManageNetworksActivity;
import com.obvafen.client.fragment.dialog.ShareGenericPopupDialog;
import com.obvafen.client.tool.MarketPlacesManager;
import com.obvafen.client.tool.PreferencesHelper;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import server.ReplacementServer;

import static com.obvafen.client.PeopleJobsTest.account;
import static com.obvafen.client.PeopleJobsTest.auth;
import static com.obvafen.client.PeopleJobsTest.fromDrawer;
import static com.obvafen.client.PeopleJobsTest.fromHub;
import static com.obvafen.client.PeopleJobsTest.hub;
import static com.obvafen.client.PeopleJobsTest.intent;
import static com.obvafen.client.PeopleJobsTest.ok;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Marketplace jobs E12–E13 (JOBS.md): join a marketplace of the user's country or request a new one, and leave it.
 */
@RunWith(RobolectricTestRunner.class)
public class MarketplaceJobsTest {

    /**
     * Position of the marketplace entry in the manage-networks list. openJoin clicks it, and e13
     * expects "KL Community" in that same row after joining, so both break if the list gains or
     * loses rows above it.
     */
    private static final int MARKETPLACE_ROW = 3;

    /**
     * One server serves every test in the class, so each test creates its own account name (e12me,
     * e13me, mrulesme) to keep their data apart.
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
        // Clears app state such as the signed-in user and the connected marketplace between tests;
        // e13 also calls it mid-test to check what survives a restart.
        Screens.freshProcess();
    }

    /**
     * Reads membership from the server rather than the screen and returns the IDs in the server's
     * order; an empty list means nothing is joined.
     */
    static List<String> myMarketplaces(JsonNode a) {
        List<String> ids = new ArrayList<>();
        for (JsonNode m : ok(server, "1/myMarketplaces", auth(a)).get("marketplaces")) {
            ids.add(m.get("marketplaceID").asText());
        }
        return ids;
    }

    static JoinMarketplaceActivity openJoin(ManageNetworksActivity networks) {
        ListView rows = (ListView) networks.findViewById(R.id.list);
        // The row view comes fresh from the adapter, because performItemClick needs a view and
        // position but no row has to be on screen; Screens.next then returns the activity this
        // click started.
        rows.performItemClick(rows.getAdapter().getView(MARKETPLACE_ROW, null, rows), MARKETPLACE_ROW, MARKETPLACE_ROW);
        return Screens.next(networks);
    }

    /** Picks a marketplace row and goes through the verification step as the user does. */
    static void join(JoinMarketplaceActivity join, int row) {
        ListView list = (ListView) join.findViewById(R.id.list);
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        // The first next leaves the list for the verification step and the second submits it, so a
        // row that needs no input is joined after these two presses.
        join.onOptionsItemSelected(new RoboMenuItem(R.id.item_next));
        join.onOptionsItemSelected(new RoboMenuItem(R.id.item_next));
        // Lets the server replies reach the screen before callers check toasts or visibility.
        Screens.settle();
    }

    // ---- E12 ----

    @Test
    public void e12_joinAMarketplaceOfTheUsersCountryOrRequestANewOne() {
        JsonNode me = account(server, "e12me");
        ManageNetworksActivity networks = fromDrawer(me, R.string.left_menu_item_social_networks);
        JoinMarketplaceActivity join = openJoin(networks);
        ListView list = (ListView) join.findViewById(R.id.list);
        // Rows 0 and 1 are the two KL marketplaces, and row 2 is the one later clicked to open the
        // request form; SG Campus must not be offered.
        assertEquals(3, list.getAdapter().getCount());
        List<String> titles = Screens.texts(list);
        assertTrue(titles.toString(), titles.contains("KL Community") && titles.contains("KL University"));
        assertFalse(titles.contains("SG Campus"));

        // a university asks for a verification the server can't make yet: pending
        join(join, 1);
        // Row 1 ends on the wrong-email toast, stays on the verification container, and joins
        // nothing on the server.
        assertEquals(join.getString(R.string.join_marketplace_verify_wrong_email), ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, join.findViewById(R.id.school_verification_container).getVisibility());
        assertTrue(myMarketplaces(me).isEmpty());

        // an open community: joined
        join.onBackPressed();
        join(join, 0);
        assertEquals(View.VISIBLE, join.findViewById(R.id.welcome_container).getVisibility());
        assertEquals(List.of("klcommunity"), myMarketplaces(me));
        // Joining also updates the client side, both the manager's connected marketplace and the
        // stored preference list.
        assertEquals("klcommunity", MarketPlacesManager.getInstance(join).getConnectedMarketplace().getMarketplaceID());
        assertTrue(PreferencesHelper.getMarketPlaces(join).contains("klcommunity"));

        // a new one is requested with its name and a contact address
        JoinMarketplaceActivity request = Screens.launch(intent(JoinMarketplaceActivity.class));
        ListView rows = (ListView) request.findViewById(R.id.list);
        rows.performItemClick(rows.getAdapter().getView(2, null, rows), 2, 2);
        ((EditText) request.findViewById(R.id.request_school_name_input)).setText("Penang Makers");
        ((EditText) request.findViewById(R.id.request_school_email_input)).setText("hello@makers.example");
        request.onOptionsItemSelected(new RoboMenuItem(R.id.item_next));
        Screens.settle();
        assertEquals(View.VISIBLE, request.findViewById(R.id.request_school_done_container).getVisibility());
        // The last recorded request is taken because the server is shared and the rules test also
        // sends one, and the test order isn't fixed.
        List<JsonNode> requests = server.recorded("marketplaceRequest");
        JsonNode last = requests.get(requests.size() - 1);
        assertEquals("Penang Makers", last.get("name").asText());
        assertEquals("hello@makers.example", last.get("email").asText());
    }

    // ---- E13 ----

    @Test
    public void e13_leaveAMarketplace() {
        JsonNode me = account(server, "e13me");
        ManageNetworksActivity networks = fromDrawer(me, R.string.left_menu_item_social_networks);
        // Joins row 0, the open community, so the test starts with exactly one membership.
        join(openJoin(networks), 0);
        assertEquals(List.of("klcommunity"), myMarketplaces(me));

        // The list is launched again so that it is built after the join.
        ManageNetworksActivity again = Screens.launch(intent(ManageNetworksActivity.class));
        ListView rows = (ListView) again.findViewById(R.id.list);
        assertTrue(Screens.texts(rows.getAdapter().getView(MARKETPLACE_ROW, null, rows)).contains("KL Community"));
        rows.performItemClick(rows.getAdapter().getView(MARKETPLACE_ROW, null, rows), MARKETPLACE_ROW, MARKETPLACE_ROW);
        ManageNetworkDetailActivity detail = Screens.next(again);
        detail.findViewById(R.id.btn_unlink).performClick();
        Screens.settle();
        // Unlinking closes the detail screen, and the server and the manager then both show no
        // membership.
        assertTrue(detail.isFinishing());
        assertTrue(myMarketplaces(me).isEmpty());
        assertFalse(MarketPlacesManager.getInstance(detail).hasMarketplaces());
        // and it stays left when the app starts again
        Screens.freshProcess();
        // Still empty after a fresh process, so leaving isn't only held in memory.
        assertFalse(MarketPlacesManager.getInstance(detail).hasMarketplaces());
    }

    // ---- rules ----

    @Test
    public void marketplaceRules_otherCountriesMembershipAndTheRequestForm() {
        JsonNode me = account(server, "mrulesme");
        // sgcampus is the marketplace e12 shows is not offered to these accounts; with an empty
        // verification object, the server answers "ineligible".
        ObjectNode abroad = auth(me).put("marketplaceID", "sgcampus");
        abroad.putObject("verification");
        assertEquals("ineligible", ok(server, "1/joinMarketplace", abroad).get("status").asText());
        // Screens.call is used instead of ok so that the failing status field "s" can be read;
        // leaving a marketplace never joined gives the same 2 as the bad email below.
        JsonNode notMember = Screens.call(server, "1/leaveMarketplace", auth(me).put("marketplaceID", "klcommunity"));
        assertEquals(2, notMember.get("s").asInt());
        // This body carries a request under "q" and no "a" auth object.
        ObjectNode badEmail = Screens.json();
        badEmail.putObject("q").put("name", "Somewhere").put("email", "not-an-address");
        assertEquals(2, Screens.call(server, "1/createRequestForNewMarketplace", badEmail).get("s").asInt());

        JoinMarketplaceActivity join = openJoin(fromDrawer(me, R.string.left_menu_item_social_networks));
        // next without a pick stays on the list
        join.onOptionsItemSelected(new RoboMenuItem(R.id.item_next));
        assertEquals(View.VISIBLE, join.findViewById(R.id.select_school_container).getVisibility());
        assertEquals(View.GONE, join.findViewById(R.id.school_verification_container).getVisibility());
        // a request needs a name, then an email
        int before = server.recorded("marketplaceRequest").size();
        ListView rows = (ListView) join.findViewById(R.id.list);
        rows.performItemClick(rows.getAdapter().getView(2, null, rows), 2, 2);
        ((EditText) join.findViewById(R.id.request_school_email_input)).setText("me@example.com");
        // First attempt: email but no name.
        join.onOptionsItemSelected(new RoboMenuItem(R.id.item_next));
        ((EditText) join.findViewById(R.id.request_school_name_input)).setText("Kampar College");
        ((EditText) join.findViewById(R.id.request_school_email_input)).setText("");
        // Second attempt: name but empty email; the form stays open and nothing is joined.
        join.onOptionsItemSelected(new RoboMenuItem(R.id.item_next));
        Screens.settle();
        assertEquals(View.VISIBLE, join.findViewById(R.id.request_school_input_container).getVisibility());
        assertEquals(before, server.recorded("marketplaceRequest").size());
        assertTrue(myMarketplaces(me).isEmpty());

        // sent, the request is shared from the share screen, with no marketplace picked
        ((EditText) join.findViewById(R.id.request_school_email_input)).setText("me@example.com");
        // With both fields filled, the request is sent.
        join.onOptionsItemSelected(new RoboMenuItem(R.id.item_next));
        Screens.settle();
        join.findViewById(R.id.invite_button).performClick();
        join.findViewById(R.id.share_marketplace_tw).performClick();
        Screens.settle();
        // The share dialog is found through its fragment tag after the twitter share option is
        // tapped; its share button gives the done toast.
        ShareGenericPopupDialog share = (ShareGenericPopupDialog) join.getSupportFragmentManager().findFragmentByTag(ShareGenericPopupDialog.TAG);
        share.getView().findViewById(R.id.share_button).performClick();
        Screens.settle();
        assertEquals(join.getString(R.string.join_marketplace_share_done_msg), ShadowToast.getTextOfLatestToast());
    }
}
