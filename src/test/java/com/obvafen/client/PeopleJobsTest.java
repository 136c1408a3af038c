/*
 * Robolectric tests that drive the app's profile, follow, followers, edit-profile, report, rating
 * and review screens against an in-process replacement server. One server is started for the whole
 * class and shared by every test. Each test starts a fresh app process, so only the server carries
 * state from test to test, and each test uses its own usernames. Static helpers build server state
 * by posting JSON requests: sign-up, listing, following, a full deal and a rating. Other helpers
 * reach screens the way a user would, from the launcher hub, a drawer row or an intent. Each test
 * clicks through the screens, then checks the rendered texts and the server state read back
 * through its API.
 */
package com.obvafen.client;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.RatingBar;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.obvafen.client.activity.EditProfileActivity;
import com.obvafen.client.activity.FollowersActivity;
import com.obvafen.client.activity.NewMainActivity;
import com.obvafen.client.activity.ProfileActivity;
import com.obvafen.client.activity.ProfileBannerEditorActivity;
import com.obvafen.client.activity.RatingActivity;
import com.obvafen.client.activity.RatingOverviewActivity;
import com.obvafen.client.activity.feedback.FeedbackActivity;
import com.obvafen.client.activity.social.RecommendedUsersActivity;
import com.obvafen.client.fragment.NestedDiscoverFragment;
import com.obvafen.client.fragment.dialog.ReportUserOptionsPickerDialog;
import com.obvafen.client.fragment.feedback.FeedbackFragment;
import com.obvafen.client.tool.PreferencesHelper;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import server.ReplacementServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * People jobs E1–E7 (JOBS.md): profiles, follow, followers, edit profile, report a user, ratings and reviews.
 */
@RunWith(RobolectricTestRunner.class)
public class PeopleJobsTest {

    /**
     * Shared by every test in the class. It is set in startServer before the first test and
     * stopped in stopServer after the last, so accounts made in one test stay on the server for
     * later tests.
     */
    private static ReplacementServer server;

    /**
     * Runs once for the class, before freshProcess runs for the first test.
     */
    @BeforeClass
    public static void startServer() {
        server = Screens.startServer();
    }

    @AfterClass
    public static void stopServer() {
        // Stops the server only after the last test has run; no test restarts it.
        server.stop();
    }

    /**
     * Each test is a new start of the app: its singletons, and the preferences object PreferencesHelper keeps, are
     * made anew on the test's application.
     */
    @Before
    public void newProcess() {
        Screens.freshProcess();
    }

    // ---- server state through its API ----

    static ObjectNode auth(JsonNode a) {
        // Every authenticated request carries the account node returned by sign-up under key "a".
        // Callers add their own fields to the returned node, and put calls chain straight onto it
        // because ObjectNode.put returns the node.
        ObjectNode body = Screens.json();
        body.set("a", a);
        return body;
    }

    /**
     * Posts body to path and fails the test unless the reply's "s" is 0. The failure message holds
     * the path and the whole reply, so a refused request shows its error. The rules test calls
     * Screens.call directly where it expects a refusal with status 2.
     */
    static JsonNode ok(ReplacementServer server, String path, JsonNode body) {
        JsonNode reply = Screens.call(server, path, body);
        assertEquals(path + " " + reply, 0, reply.path("s").asInt());
        return reply;
    }

    /** An account with a username, a country and a city, as a finished sign-up and onboarding leave it. */
    static JsonNode account(ReplacementServer server, String name) {
        // The email is built from the name, so each name must be unique across the class because
        // the server outlives each test. "MY" is the country code, which the profile header later
        // shows as Malaysia.
        JsonNode a = Screens.signUp(server, name + "@example.com", name, "MY");
        // Sets the city and marks onboarding done. E1 checks the header text "Malaysia, Kuala
        // Lumpur", which is built from this city and the sign-up country.
        ok(server, "3/updateProfile", auth(a).put("city", "Kuala Lumpur").put("onboarding", true));
        return a;
    }

    /**
     * Lists an item priced in MYR and returns the server's itemID as text. Like, deal and rating
     * requests refer to the item by this ID.
     */
    static String list(ReplacementServer server, JsonNode seller, String name, int price) {
        ObjectNode body = auth(seller).put("name", name);
        body.putObject("price").put("currency", "MYR").put("amount", price);
        return ok(server, "5/newItem", body).get("itemID").asText();
    }

    /**
     * Sets from's following state toward to; passing false unfollows. Following oneself is refused
     * with status 2, so ok would fail the test; the rules test checks that case through
     * Screens.call.
     */
    static void follow(ReplacementServer server, JsonNode from, JsonNode to, boolean state) {
        ObjectNode body = auth(from);
        body.putObject("q").put("userID", to.get("userID").asText()).put("followingState", state);
        ok(server, "2/setUserFollowingState", body);
    }

    /**
     * Reads who's profile as viewer sees it. The tests check reply fields such as following
     * (relative to the viewer), followerCount, followingCount, bio, coverPic and profilePic.
     */
    static JsonNode user(ReplacementServer server, JsonNode viewer, JsonNode who) {
        ObjectNode body = auth(viewer);
        body.putObject("q").put("userID", who.get("userID").asText());
        return ok(server, "2/user", body).get("user");
    }

    /** A finished deal of an item: offer, accepted as an order, paid, shipped and received. */
    static void deal(ReplacementServer server, JsonNode seller, JsonNode buyer, String itemId) {
        // The steps must run in this order because each one uses the previous reply. The offer's
        // collectionID is the bidding channel the seller turns into an order, and the orderID then
        // drives payment, shipping and receipt. The offer is always 30 MYR, whatever the listed
        // price.
        ObjectNode offer = auth(buyer);
        offer.putObject("q").put("itemID", itemId).putObject("offer").put("currency", "MYR").put("amount", 30);
        String flow = ok(server, "2/newOffer", offer).get("collectionID").asText();
        ObjectNode accept = auth(seller);
        accept.putObject("order").put("biddingChannelID", flow).put("deliveryMethod", "shipping");
        String order = ok(server, "1/createOrder", accept).path("order").path("orderID").asText();
        ObjectNode address = auth(buyer);
        address.putObject("address").put("firstName", "Ann").put("lastName", "Lee").put("address1", "1 Jalan Ampang")
                .put("city", "Kuala Lumpur").put("zipCode", "50450").put("country", "MY");
        // The buyer creates the address, and its ID is passed as the shipping address when paying.
        String addressId = ok(server, "1/createAddress", address).get("addressID").asText();
        // The gateway's raw reply is a JSON string with state approved and a payment ID built from
        // the order ID. For example, order "7" gives "PAY-7", and shipping then uses tracking code
        // "TR7".
        ok(server, "1/orderPaid", auth(buyer).put("orderID", order).put("gateway", "paypalMSDK")
                .put("gatewayRawResponse", "{\"response\":{\"state\":\"approved\",\"id\":\"PAY-" + order + "\"}}")
                .put("shippingAddressID", addressId));
        ok(server, "1/orderShipped", auth(seller).put("orderID", order).put("trackingCode", "TR" + order).put("courierName", "PosLaju"));
        // Once the buyer confirms receipt the deal is complete. E6 and E7 rate only after this
        // step, and the rules test shows leaveRating is refused when no deal exists.
        ok(server, "1/orderReceived", auth(buyer).put("orderID", order));
    }

    /**
     * Leaves a rating message from rater about rated for one item. perspective is the rater's side
     * of the deal: in E7 the customer passes "buyer" when rating the trader, and that review then
     * appears on the trader's seller tab.
     */
    static void rate(ReplacementServer server, JsonNode rater, JsonNode rated, String itemId, String perspective, int stars, String text) {
        ObjectNode body = auth(rater);
        body.putObject("q").put("userID", rated.get("userID").asText());
        body.putObject("m").put("type", "rating").putObject("payload").put("itemID", itemId)
                .put("perspective", perspective).put("rating", stars).put("comment", text);
        ok(server, "3/leaveRating", body);
    }

    // ---- the app ----

    /** The main hub for the signed-in user, reached from the launcher. */
    static NewMainActivity hub(JsonNode account) {
        // Signs the account in, then launches the package's launcher intent. The test fails unless
        // the screen reached is NewMainActivity, and the failure message names the activity
        // actually reached.
        Screens.signIn(account);
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Activity main = Screens.next(Screens.launch(launcher));
        assertTrue(String.valueOf(main), main instanceof NewMainActivity);
        return (NewMainActivity) main;
    }

    /** The screen a drawer row of the main hub opens. */
    static <T extends Activity> T fromDrawer(JsonNode account, int row) {
        // row is the string resource ID of the drawer entry, for example
        // R.string.left_menu_item_recommend_users. The caller's variable type fixes T, so reaching
        // a screen of another type fails where the result is assigned.
        NewMainActivity main = hub(account);
        Screens.drawer(main, row);
        return Screens.next(main);
    }

    /** A screen the hub's content opens with the given intent (an avatar, a username, a link). */
    static <T extends Activity> T fromHub(JsonNode account, Intent screen) {
        // The hub is opened only so that the account is signed in and the hub sits below the new
        // screen; its return value is dropped. The given intent is then launched directly rather
        // than by clicking the hub's content.
        hub(account);
        return Screens.launch(screen);
    }

    static Intent intent(Class<? extends Activity> screen) {
        return new Intent(RuntimeEnvironment.getApplication(), screen);
    }

    /** The profile of another user as the app opens it from an avatar or a username. */
    static Intent profileOf(JsonNode who) {
        // The intent carries only the user ID. For the own profile, E2 also adds
        // BUNDLE_KEY_FLAG_TAB_LISTINGS.
        return intent(ProfileActivity.class).putExtra(ProfileActivity.BUNDLE_KEY_USER_ID, who.get("userID").asText());
    }

    /** The row views of a list, each laid out as the list shows it. */
    static List<View> rows(ListView list) {
        // Builds each row fresh through the adapter's getView, passing no view to recycle. The
        // rows therefore exist even if the list was never laid out, and they are not the list's
        // own child views.
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            rows.add(list.getAdapter().getView(i, null, list));
        }
        return rows;
    }

    static View rowWith(ListView list, String text) {
        for (View row : rows(list)) {
            if (Screens.texts(row).contains(text)) {
                return row;
            }
        }
        // No row holding the text fails the test, and the message names the text and the list.
        throw new AssertionError("no row " + text + " in " + list);
    }

    /** The fragments of a pager screen of the given type, in the order the pager made them. */
    @SuppressWarnings("unchecked")
    static <F extends Fragment> List<F> pages(FragmentActivity activity, Class<F> type) {
        // Filters the support fragment manager's fragments by type, so it finds only pages the
        // pager has already created. The tests rely on index 0 being the first tab (Selling, or
        // reviews as seller) and index 1 the second.
        List<F> pages = new ArrayList<>();
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                pages.add((F) f);
            }
        }
        return pages;
    }

    static int count(Fragment discoverPage) {
        // Reads the item count from the page's recycler adapter rather than from its views. The
        // page must already have its view, or getView returns null.
        return ((RecyclerView) discoverPage.getView().findViewById(R.id.discover_recycler_view)).getAdapter().getItemCount();
    }

    // ---- E1 ----

    @Test
    public void e1_profileShowsHeaderCountsAndTheUsersSellingAndLikedItems() {
        JsonNode seller = account(server, "e1seller");
        JsonNode other = account(server, "e1other");
        JsonNode viewer = account(server, "e1viewer");
        JsonNode fan = account(server, "e1fan");
        // The seller lists two items and likes a third item listed by another user. The Selling
        // tab must therefore hold exactly two items and the Likes tab exactly one, the vase.
        list(server, seller, "Red lamp", 40);
        list(server, seller, "Blue chair", 75);
        String vase = list(server, other, "Green vase", 12);
        ObjectNode like = auth(seller);
        like.putObject("q").put("itemID", vase).put("likeState", true).put("share", false);
        ok(server, "2/setItemLikeState", like);
        // One fan follows the seller and the seller follows nobody, which gives the header counts
        // "1" and "0".
        follow(server, fan, seller, true);

        // The viewer reaches the seller through the recommended-users screen opened from the
        // drawer. rowWith below fails if the seller is not listed there.
        RecommendedUsersActivity recommended = fromDrawer(viewer, R.string.left_menu_item_recommend_users);
        ListView users = (ListView) recommended.findViewById(R.id.recommend_users_listView);
        // Clicking the username view inside that row opens the seller's profile.
        rowWith(users, "e1seller").findViewById(R.id.username).performClick();
        ProfileActivity profile = Screens.next(recommended);

        List<String> texts = Screens.texts(profile);
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("@e1seller", "Malaysia, Kuala Lumpur", "Selling", "Likes",
                "Report this user")));
        assertEquals("1", ((android.widget.TextView) profile.findViewById(R.id.profile_user_followers)).getText().toString());
        assertEquals("0", ((android.widget.TextView) profile.findViewById(R.id.profile_user_following)).getText().toString());
        List<NestedDiscoverFragment> tabs = pages(profile, NestedDiscoverFragment.class);
        assertEquals(2, tabs.size());
        List<String> selling = Screens.texts(tabs.get(0).getView());
        List<String> likes = Screens.texts(tabs.get(1).getView());
        assertTrue(selling.toString(), selling.containsAll(Arrays.asList("Red lamp", "Blue chair")));
        assertFalse(selling.contains("Green vase"));
        assertTrue(likes.toString(), likes.contains("Green vase"));
        // The adapter counts confirm that each tab holds no items beyond the ones its texts showed
        // above.
        assertEquals(2, count(tabs.get(0)));
        assertEquals(1, count(tabs.get(1)));
        // Cross-checks the header count against the server's own followerCount.
        assertEquals(1, user(server, viewer, seller).get("followerCount").asInt());
    }

    // ---- E2 ----

    @Test
    public void e2_followAndUnfollowFromTheProfileReachTheServerAndItsCounts() {
        JsonNode seller = account(server, "e2seller");
        JsonNode viewer = account(server, "e2viewer");
        list(server, seller, "Old radio", 20);

        RecommendedUsersActivity recommended = fromDrawer(viewer, R.string.left_menu_item_recommend_users);
        rowWith((ListView) recommended.findViewById(R.id.recommend_users_listView), "e2seller")
                .findViewById(R.id.username).performClick();
        ProfileActivity profile = Screens.next(recommended);
        View followButton = profile.findViewById(R.id.follow_button);
        // The follow button is visible on another user's profile. One click, with settle letting
        // the request finish, sets following on the server and raises both the seller's follower
        // count and the viewer's following count to 1.
        assertEquals(View.VISIBLE, followButton.getVisibility());
        followButton.performClick();
        Screens.settle();
        assertTrue(user(server, viewer, seller).get("following").asBoolean());
        assertEquals(1, user(server, viewer, seller).get("followerCount").asInt());
        assertEquals(1, user(server, viewer, viewer).get("followingCount").asInt());
        // While following, the button's content description is the item_selected string.
        assertEquals(profile.getString(R.string.item_selected), followButton.getContentDescription());

        // A second launch of the profile loads the follower count from the server. The next click
        // on its button unfollows, and the server's count goes back to 0.
        ProfileActivity again = Screens.launch(profileOf(seller));
        assertEquals("1", ((android.widget.TextView) again.findViewById(R.id.profile_user_followers)).getText().toString());
        again.findViewById(R.id.follow_button).performClick();
        Screens.settle();
        assertFalse(user(server, viewer, seller).get("following").asBoolean());
        assertEquals(0, user(server, viewer, seller).get("followerCount").asInt());

        // never oneself: the own profile has no follow button
        Intent own = profileOf(viewer).putExtra(ProfileActivity.BUNDLE_KEY_FLAG_TAB_LISTINGS, true);
        // With the listings flag on the viewer's own ID, the profile hides both the follow button
        // and the report link.
        ProfileActivity mine = Screens.launch(own);
        assertEquals(View.GONE, mine.findViewById(R.id.follow_button).getVisibility());
        assertEquals(View.GONE, mine.findViewById(R.id.txt_report_user).getVisibility());
    }

    // ---- E3 ----

    @Test
    public void e3_followersAndFollowingListsOfAUser() {
        JsonNode star = account(server, "e3star");
        JsonNode fanA = account(server, "e3fana");
        JsonNode fanB = account(server, "e3fanb");
        JsonNode idol = account(server, "e3idol");
        JsonNode viewer = account(server, "e3viewer");
        // Two fans follow the star and the star follows the idol. The followers list must show the
        // fans but not the idol, and the following list the idol but not the fans.
        follow(server, fanA, star, true);
        follow(server, fanB, star, true);
        follow(server, star, idol, true);

        ProfileActivity profile = fromHub(viewer, profileOf(star));
        // Both containers are clicked on the same profile, and each click opens its own
        // FollowersActivity.
        profile.findViewById(R.id.user_followers_container).performClick();
        FollowersActivity followers = Screens.next(profile);
        List<String> names = Screens.texts(followers);
        assertTrue(names.toString(), names.containsAll(Arrays.asList("@e3fana", "@e3fanb")));
        assertFalse(names.contains("@e3idol"));

        profile.findViewById(R.id.user_following_container).performClick();
        FollowersActivity following = Screens.next(profile);
        names = Screens.texts(following);
        assertTrue(names.toString(), names.contains("@e3idol"));
        assertFalse(names.contains("@e3fana"));

        // a follow the server never gets is taken back
        ListView rows = (ListView) following.findViewById(R.id.list);
        // Points the app's server URL at a path the server does not serve, so the follow click's
        // request fails. The URL is restored before any further server call, so later steps and
        // tests reach the server again.
        System.setProperty(BuildConstants.SERVER_URL_PROPERTY, server.baseUrl() + "/nowhere");
        rows.getChildAt(0).findViewById(R.id.follow_button).performClick();
        Screens.settle();
        System.setProperty(BuildConstants.SERVER_URL_PROPERTY, server.baseUrl());
        // The first row is the idol, whom the viewer did not follow. After the failed request it
        // must read not-following, so the app took back the change instead of keeping it.
        assertFalse(((com.obvafen.client.model.BasicUser) rows.getItemAtPosition(0)).isFollowing());
    }

    // ---- E4 ----

    @Test
    public void e4_editBioBannerAndPictureOfTheOwnProfile() throws Exception {
        JsonNode me = account(server, "e4me");
        // The own profile is opened from the my-listings drawer row.
        ProfileActivity profile = fromDrawer(me, R.string.left_menu_item_my_listings);

        profile.onOptionsItemSelected(new RoboMenuItem(R.id.menu_item_edit_profile));
        // The edit intent is peeked, not taken, so it stays for Screens.next to open. It is kept
        // so the editor's result can be handed back to the profile later.
        Intent editIntent = shadowOf(profile).peekNextStartedActivity();
        EditProfileActivity edit = Screens.next(profile);
        ((EditText) edit.findViewById(R.id.profile_self_description)).setText("I sell vintage radios");
        edit.findViewById(R.id.change_profile_banner_view).performClick();
        Intent bannerIntent = shadowOf(edit).peekNextStartedActivity();
        ProfileBannerEditorActivity banners = Screens.next(edit);
        ListView bannerList = (ListView) banners.findViewById(R.id.list);
        // The banner picker offers ten banners. Picking the third one finishes the picker.
        assertEquals(10, bannerList.getAdapter().getCount());
        bannerList.performItemClick(bannerList.getAdapter().getView(2, null, bannerList), 2, 2);
        Screens.settle();
        assertTrue(banners.isFinishing());
        // Results do not pass between these activities on their own here, so each one is handed
        // back with receiveResult: first the banner picker's result to the editor, then after
        // saving the editor's result to the profile.
        shadowOf(edit).receiveResult(bannerIntent, shadowOf(banners).getResultCode(), shadowOf(banners).getResultIntent());
        edit.findViewById(R.id.save_button).performClick();
        shadowOf(profile).receiveResult(editIntent, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
        Screens.settle();

        assertTrue(Screens.texts(profile).contains("I sell vintage radios"));
        JsonNode stored = user(server, me, me);
        assertEquals("I sell vintage radios", stored.get("bio").asText());
        String cover = stored.path("coverPic").asText();
        // Both the new bio and a cover picture URL starting with the replacement server's base URL
        // must reach the server.
        assertTrue(cover, cover.startsWith(server.baseUrl()));

        // the picture: picked from the gallery, uploaded and set
        File picked = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked.png");
        // A 300×300 solid-colour bitmap is written as a PNG in the app's cache directory, so the
        // gallery pick has a real file to load.
        Bitmap bitmap = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xff3366cc);
        try (FileOutputStream out = new FileOutputStream(picked)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        profile.findViewById(R.id.user_profile_pic).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        assertNotNull(menu);
        // The second item of the picture popup menu starts a chooser. Its result is returned with
        // the file's URI as data, which leads the app to load and upload the picture.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().getItem(1));
        Intent chooser = shadowOf(profile).peekNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        shadowOf(profile).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        Screens.settle();
        assertNotNull(((android.widget.ImageView) profile.findViewById(R.id.user_profile_pic)).getDrawable());
        String picture = user(server, me, me).path("profilePic").asText();
        // The picture is now shown, and its stored URL on the server also starts with the base
        // URL.
        assertTrue(picture, picture.startsWith(server.baseUrl()));
    }

    // ---- E5 ----

    @Test
    public void e5_reportAUserEndsInAnEmailToSupportNamingTheUser() {
        JsonNode bad = account(server, "e5bad");
        JsonNode viewer = account(server, "e5viewer");
        ProfileActivity profile = fromHub(viewer, profileOf(bad));
        // Clicking the report link shows the reasons dialog, which is found by its class name used
        // as the tag.
        profile.findViewById(R.id.txt_report_user).performClick();
        Screens.settle();
        ReportUserOptionsPickerDialog dialog = (ReportUserOptionsPickerDialog) profile.getSupportFragmentManager()
                .findFragmentByTag(ReportUserOptionsPickerDialog.class.getName());
        assertNotNull(dialog);
        ListView reasons = (ListView) dialog.getView().findViewById(R.id.list);
        // There are four reasons, and index 2 is the scammer reason. Picking it starts an email
        // chooser.
        assertEquals(4, reasons.getAdapter().getCount());
        String scammer = profile.getString(R.string.report_reason_scammer);
        assertEquals(scammer, reasons.getAdapter().getItem(2));
        reasons.performItemClick(reasons.getAdapter().getView(2, null, reasons), 2, 2);
        Screens.settle();

        // getNextStartedActivity removes the chooser intent from the started queue. The wrapped
        // email is a SENDTO addressed only to the device_debug_address string, with the reported
        // username in the subject.
        Intent chooser = shadowOf(profile).getNextStartedActivity();
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, email.getAction());
        assertEquals(Arrays.asList(profile.getString(R.string.device_debug_address)),
                Arrays.asList(email.getStringArrayExtra(Intent.EXTRA_EMAIL)));
        assertTrue(email.getStringExtra(Intent.EXTRA_SUBJECT).contains("e5bad"));
        String body = email.getStringExtra(Intent.EXTRA_TEXT);
        // The body must name the reported user, the chosen reason, and both user IDs: the reported
        // user's and the reporter's.
        assertTrue(body, body.contains("e5bad") && body.contains(scammer) && body.contains(bad.get("userID").asText())
                && body.contains(viewer.get("userID").asText()));
        // After the pick the dialog is no longer in the fragment manager.
        assertEquals(null, profile.getSupportFragmentManager().findFragmentByTag(ReportUserOptionsPickerDialog.class.getName()));
    }

    // ---- E6 ----

    @Test
    public void e6_rateAUserAfterACompletedDeal() {
        JsonNode seller = account(server, "e6seller");
        JsonNode buyer = account(server, "e6buyer");
        String item = list(server, seller, "Camera bag", 35);
        // The deal runs first, so the buyer has a completed deal with this seller to rate.
        deal(server, seller, buyer, item);

        ProfileActivity profile = fromHub(buyer, profileOf(seller));
        profile.findViewById(R.id.user_rating_container).performClick();
        FeedbackActivity feedback = Screens.next(profile);
        // The write-feedback menu item starts RatingActivity with perspective "buyer" and the ID
        // of the item just dealt.
        shadowOf(feedback).clickMenuItem(R.id.menu_item_write_feedback);
        Intent rateIntent = shadowOf(feedback).peekNextStartedActivity();
        assertEquals(RatingActivity.class.getName(), rateIntent.getComponent().getClassName());
        assertEquals("buyer", rateIntent.getStringExtra("perspective"));
        assertEquals(item, rateIntent.getStringExtra("item_id"));
        RatingActivity rating = Screens.next(feedback);
        ((RatingBar) rating.findViewById(R.id.rating_bar)).setRating(4);
        ((EditText) rating.findViewById(R.id.review)).setText("Quick and friendly ");
        rating.findViewById(R.id.main_button).performClick();
        Intent overviewIntent = shadowOf(rating).peekNextStartedActivity();
        RatingOverviewActivity overview = Screens.next(rating);
        assertTrue(Screens.texts(overview).contains("Quick and friendly"));
        // Confirming on the overview sends the rating. The feedback_screen_porvided toast and the
        // overview finishing show the send went through.
        overview.findViewById(R.id.main_button).performClick();
        Screens.settle();
        assertEquals(profile.getString(R.string.feedback_screen_porvided), ShadowToast.getTextOfLatestToast());
        assertTrue(overview.isFinishing());

        ObjectNode q = auth(buyer);
        // Queried under the seller perspective, the seller has exactly this one rating: 4 stars
        // with the trimmed comment.
        q.putObject("q").put("userID", seller.get("userID").asText()).put("perspective", "seller");
        JsonNode ratings = ok(server, "2/ratings", q).get("ratings");
        assertEquals(1, ratings.size());
        assertEquals(4, ratings.get(0).path("message").path("payload").path("rating").asInt());
        assertEquals("Quick and friendly", ratings.get(0).path("message").path("payload").path("comment").asText());
        ObjectNode pending = auth(buyer);
        pending.putObject("q").put("userID", seller.get("userID").asText());
        // The server then lists no items still needing a rating between the buyer and this seller.
        assertEquals(0, ok(server, "3/itemsRequiringRating", pending).get("itemsRequiringRating").size());

        // the result goes back to the screens, and the pending list no longer offers the deal
        shadowOf(rating).receiveResult(overviewIntent, shadowOf(overview).getResultCode(), null);
        assertTrue(rating.isFinishing());
        shadowOf(feedback).receiveResult(rateIntent, shadowOf(rating).getResultCode(), null);
        Screens.settle();
        shadowOf(feedback).clickMenuItem(R.id.menu_item_write_feedback);
        // With nothing left to rate, the menu item shows only the no_transaction toast.
        assertEquals(feedback.getString(R.string.no_transaction), ShadowToast.getTextOfLatestToast());
    }

    // ---- E7 ----

    @Test
    public void e7_reviewsOfAUserAsSellerAndAsBuyer() {
        JsonNode trader = account(server, "e7trader");
        JsonNode customer = account(server, "e7customer");
        JsonNode shop = account(server, "e7shop");
        JsonNode viewer = account(server, "e7viewer");
        String sold = list(server, trader, "Desk lamp", 25);
        String bought = list(server, shop, "Bookshelf", 60);
        // The trader sells in one deal and buys in another, and each counterpart rates the trader:
        // 5 as seller and 4 as buyer.
        deal(server, trader, customer, sold);
        deal(server, shop, trader, bought);
        rate(server, customer, trader, sold, "buyer", 5, "Great seller");
        rate(server, shop, trader, bought, "seller", 4, "Paid fast");

        ProfileActivity profile = fromHub(viewer, profileOf(trader));
        // The header shows the mean of both ratings: (5 + 4) / 2 = 4.5.
        assertEquals("4.5", ((android.widget.TextView) profile.findViewById(R.id.profile_user_rating)).getText().toString());
        profile.findViewById(R.id.user_rating_container).performClick();
        FeedbackActivity feedback = Screens.next(profile);
        // Tab 0 holds the reviews of the user as seller and tab 1 the reviews as buyer. Each
        // review must appear in exactly one tab.
        List<FeedbackFragment> tabs = pages(feedback, FeedbackFragment.class);
        assertEquals(2, tabs.size());
        List<String> asSeller = Screens.texts(tabs.get(0).getView());
        List<String> asBuyer = Screens.texts(tabs.get(1).getView());
        assertTrue(asSeller.toString(), asSeller.contains("Great seller"));
        assertFalse(asSeller.contains("Paid fast"));
        assertTrue(asBuyer.toString(), asBuyer.contains("Paid fast"));
        assertFalse(asBuyer.contains("Great seller"));
    }

    // ---- rules ----

    private static boolean startedRating(Activity activity) {
        // Takes every started intent off the activity's queue and reports whether any names
        // RatingActivity. Intents with no component, such as implicit ones, are skipped. The queue
        // is left empty either way.
        for (Intent started = shadowOf(activity).getNextStartedActivity(); started != null;
                started = shadowOf(activity).getNextStartedActivity()) {
            if (started.getComponent() != null && started.getComponent().getClassName().equals(RatingActivity.class.getName())) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void peopleRules_followingOneselfRatingWithoutADealAndOwnFeedback() {
        JsonNode me = account(server, "rulesme");
        JsonNode other = account(server, "rulesother");

        ObjectNode self = auth(me);
        self.putObject("q").put("userID", me.get("userID").asText()).put("followingState", true);
        JsonNode refused = Screens.call(server, "2/setUserFollowingState", self);
        // Following oneself is refused with status 2 and this message, and the following count
        // stays 0.
        assertEquals(2, refused.get("s").asInt());
        assertEquals("You can't follow yourself", refused.get("errorDescription").asText());
        assertEquals(0, user(server, me, me).get("followingCount").asInt());

        ObjectNode unknown = auth(me);
        unknown.putObject("q").put("userID", "999999");
        // A request for a user ID the server has no account for is also refused with status 2.
        assertEquals(2, Screens.call(server, "2/user", unknown).get("s").asInt());

        ObjectNode rating = auth(me);
        rating.putObject("q").put("userID", other.get("userID").asText());
        rating.putObject("m").put("type", "rating").putObject("payload").put("itemID", "1").put("perspective", "buyer")
                .put("rating", 5).put("comment", "x");
        // Rating a user with whom there is no deal is refused with status 2 and its message.
        JsonNode noDeal = Screens.call(server, "3/leaveRating", rating);
        assertEquals(2, noDeal.get("s").asInt());
        assertEquals("There is no deal with this user to rate", noDeal.get("errorDescription").asText());

        // one's own reviews offer nothing to rate; another user's, without a deal, neither
        ProfileActivity mine = fromDrawer(me, R.string.left_menu_item_my_listings);
        // With no ratings yet, the own header shows the left_menu_zero_rating string instead of a
        // number.
        assertEquals(mine.getString(R.string.left_menu_zero_rating),
                ((android.widget.TextView) mine.findViewById(R.id.profile_user_rating)).getText().toString());
        mine.findViewById(R.id.user_rating_container).performClick();
        FeedbackActivity own = Screens.next(mine);
        // On one's own reviews, the write-feedback item only shows the no_transaction toast and
        // starts no RatingActivity.
        shadowOf(own).clickMenuItem(R.id.menu_item_write_feedback);
        assertEquals(own.getString(R.string.no_transaction), ShadowToast.getTextOfLatestToast());
        assertFalse(startedRating(own));
        // Opened directly with the other user's ID and name, the screen starts no rating either,
        // because there is no deal.
        FeedbackActivity theirs = Screens.launch(intent(FeedbackActivity.class)
                .putExtra(FeedbackActivity.BUNDLE_KEY_USER_ID, other.get("userID").asText())
                .putExtra(FeedbackActivity.BUNDLE_KEY_USER_NAME, "rulesother"));
        shadowOf(theirs).clickMenuItem(R.id.menu_item_write_feedback);
        assertFalse(startedRating(theirs));
        List<String> empty = Screens.texts(pages(theirs, FeedbackFragment.class).get(0).getView());
        // The first tab shows the empty-list message formatted with the username passed in the
        // intent.
        assertTrue(empty.toString(), empty.contains(String.format(theirs.getString(R.string.feedback_screen_empty_list_msg), "rulesother")));
    }
}
