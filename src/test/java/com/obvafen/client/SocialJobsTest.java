/*
 * Robolectric tests for finding friends in the phone book, recommended users, inviting friends,
 * per-network sharing settings and the rule that sharing needs a connected network. All run
 * against one ReplacementServer for the class, each with its own accounts, so the tests do not see
 * each other's data. The helpers set up the device (a contacts provider backed by a static list
 * and a resolvable contacts app), connect network accounts through the server's 3/authenticate,
 * and read follow state back from the server. That way each assertion checks what the app sent,
 * not only what it drew. Screens.freshProcess runs before each test, and phoneBook replaces the
 * shared number list on every call.
 */
package com.obvafen.client;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.obvafen.client.activity.ManageNetworkDetailActivity;
import com.obvafen.client.activity.NewMainActivity;
import com.obvafen.client.activity.ManageNetworksActivity;
import com.obvafen.client.activity.SocialNetworkConnectActivity;
import com.obvafen.client.activity.login.TwitterLoginActivity;
import com.obvafen.client.activity.social.FindFriendsActivity;
import com.obvafen.client.activity.social.FindFriendsDetailedActivity;
import com.obvafen.client.activity.social.InviteFriendsActivity;
import com.obvafen.client.activity.social.RecommendedUsersActivity;
import com.obvafen.client.fragment.login.TwitterLoginFragment;
import com.obvafen.client.fragment.social.InviteFriendsSubOtherFragment;
import com.obvafen.client.fragment.social.InviteFriendsSubSocialFragment;
import com.obvafen.client.model.v2.FacebookAccount;
import com.obvafen.client.model.v2.Friend;
import com.obvafen.client.tool.PreferencesHelper;
import com.orm.SugarRecord;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import server.ReplacementServer;

import static com.obvafen.client.PeopleJobsTest.account;
import static com.obvafen.client.PeopleJobsTest.auth;
import static com.obvafen.client.PeopleJobsTest.fromDrawer;
import static com.obvafen.client.PeopleJobsTest.fromHub;
import static com.obvafen.client.PeopleJobsTest.hub;
import static com.obvafen.client.PeopleJobsTest.intent;
import static com.obvafen.client.PeopleJobsTest.list;
import static com.obvafen.client.PeopleJobsTest.ok;
import static com.obvafen.client.PeopleJobsTest.pages;
import static com.obvafen.client.PeopleJobsTest.rowWith;
import static com.obvafen.client.PeopleJobsTest.user;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Social jobs E8–E11 (JOBS.md): find friends in the phone book, recommended users, invite friends, networks and sharing.
 */
@RunWith(RobolectricTestRunner.class)
public class SocialJobsTest {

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
    }

    /** The phone's contacts provider, holding the phone numbers of the phone book. */
    public static class Contacts extends ContentProvider {
        /**
         * Static because Robolectric makes the provider instance itself; phoneBook fills this list
         * and query reads it.
         */
        static final List<String> numbers = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // The cursor has only the ID and NUMBER columns, whatever projection, selection or
            // sort order is asked for. Rows get ids 1, 2, 3 in list order.
            MatrixCursor cursor = new MatrixCursor(new String[]{ContactsContract.CommonDataKinds.Phone._ID,
                    ContactsContract.CommonDataKinds.Phone.NUMBER});
            for (int i = 0; i < numbers.size(); i++) {
                cursor.addRow(new Object[]{i + 1, numbers.get(i)});
            }
            return cursor;
        }

        /**
         * The provider only answers queries; type lookup and writes change nothing and report null
         * or zero.
         */
        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    /** A phone with a contacts app and a phone book holding the given numbers, readable by the app. */
    static void phoneBook(String... numbers) {
        // Cleared first so that numbers from an earlier call do not stay in the book.
        Contacts.numbers.clear();
        Contacts.numbers.addAll(Arrays.asList(numbers));
        // Registered under ContactsContract.AUTHORITY, so the app's contact queries reach
        // Contacts.query.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        // Gives an ACTION_PICK on the contacts URI an activity to resolve to, so the app sees a
        // contacts app on the phone.
        ResolveInfo contactsApp = new ResolveInfo();
        contactsApp.activityInfo = new ActivityInfo();
        contactsApp.activityInfo.packageName = "com.android.contacts";
        contactsApp.activityInfo.name = "com.android.contacts.ContactPicker";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI), contactsApp);
        // The phone book is readable only once READ_CONTACTS is granted.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
    }

    /**
     * Sets the account's mobile phone through 3/updateProfile and returns the same auth node, so
     * it can wrap account(...) in one expression.
     */
    static JsonNode withPhone(JsonNode a, String phone) {
        ok(server, "3/updateProfile", auth(a).put("mobilePhone", phone));
        return a;
    }

    /** Connects a social network account to the user, with what the network's SDK handed the app. */
    static void connect(JsonNode a, String network, String networkUserId) {
        // The body holds p.type and p.credentials.userID. For "TW" the credentials also get token
        // and tokenSecret; any other network gets accessToken. For example, "5502" on TW gives
        // token "token-5502" and tokenSecret "secret-5502".
        ObjectNode body = auth(a);
        ObjectNode credentials = body.putObject("p").put("type", network).putObject("credentials").put("userID", networkUserId);
        if (network.equals("TW")) {
            credentials.put("token", "token-" + networkUserId).put("tokenSecret", "secret-" + networkUserId);
        } else {
            credentials.put("accessToken", "token-" + networkUserId);
        }
        ok(server, "3/authenticate", body);
    }

    static boolean following(JsonNode viewer, JsonNode who) {
        // Read from the server's view of who as seen by viewer, so it reflects only follows the
        // app actually sent.
        return user(server, viewer, who).get("following").asBoolean();
    }

    // ---- E8 ----

    @Test
    public void e8_findFriendsListsTheUsersWhosePhoneNumbersAreInThePhoneBook() {
        JsonNode me = account(server, "e8me");
        // The profile numbers carry the +60 prefix and dashes, while the phone book below writes
        // the first two in local form with a leading 0 and different spacing. The third book
        // number belongs to none of these accounts, and e8cat's number is not in the book.
        JsonNode amy = withPhone(account(server, "e8amy"), "+60 12-345 6701");
        JsonNode ben = withPhone(account(server, "e8ben"), "+60 13-888 1234");
        JsonNode cat = withPhone(account(server, "e8cat"), "+60 19-000 5555");
        phoneBook("012-345 6701", "013 888 1234", "017-222 3333");

        NewMainActivity main = hub(me);
        // A deep link with network=phonebook. NewMainActivity starts FindFriendsActivity, which
        // starts the detailed list, so each Screens.next takes the next screen in that chain.
        Uri link = Uri.parse(main.getString(R.string.SCHEME_OBVAFEN) + "://" + main.getString(R.string.HOST_FIND_FRIENDS)
                + "?network=phonebook");
        NewMainActivity linked = Screens.launch(new Intent(Intent.ACTION_VIEW, link).setClass(main, NewMainActivity.class));
        FindFriendsActivity networks = Screens.next(linked);
        FindFriendsDetailedActivity friends = Screens.next(networks);
        ListView list = (ListView) friends.findViewById(R.id.list_users);
        // Only e8amy and e8ben are listed, and the header reports the same count of 2.
        assertEquals(2, list.getAdapter().getCount());
        assertTrue(Screens.texts(friends).contains("2 " + friends.getString(R.string.find_friends_found)));
        rowWith(list, "e8amy");
        rowWith(list, "e8ben");

        // The follow button on one row follows only that user, as the three checks that follow
        // show.
        View amyFollow = rowWith(list, "e8amy").findViewById(R.id.image_follow);
        amyFollow.performClick();
        Screens.settle();
        assertTrue(following(me, amy));
        assertFalse(following(me, ben));
        assertFalse(following(me, cat));

        // Follow all adds e8ben. e8cat stays unfollowed because it is not listed, which leaves a
        // following count of exactly 2.
        friends.findViewById(R.id.btn_follow_all).performClick();
        Screens.settle();
        assertTrue(following(me, ben));
        assertFalse(following(me, cat));
        assertEquals(2, user(server, me, me).get("followingCount").asInt());
    }

    // ---- E9 ----

    @Test
    public void e9_recommendedUsersWithFollow() {
        JsonNode me = account(server, "e9me");
        JsonNode big = account(server, "e9big");
        JsonNode small = account(server, "e9small");
        // e9big gets two listings and e9small one, the only difference between them in the order
        // checked below.
        list(server, big, "Sofa", 300);
        list(server, big, "Table", 120);
        list(server, small, "Mug", 5);

        RecommendedUsersActivity recommended = fromDrawer(me, R.string.left_menu_item_recommend_users);
        ListView users = (ListView) recommended.findViewById(R.id.recommend_users_listView);
        List<String> texts = Screens.texts(recommended);
        // Both accounts appear, with e9big above e9small. The failure message prints every text on
        // the screen.
        assertTrue(texts.toString(), texts.indexOf("e9big") >= 0 && texts.indexOf("e9small") > texts.indexOf("e9big"));
        // The viewer is not recommended to themselves.
        assertFalse(texts.contains("e9me"));

        View follow = rowWith(users, "e9small").findViewById(R.id.follow);
        follow.performClick();
        Screens.settle();
        assertTrue(following(me, small));
        assertFalse(following(me, big));
        // The same button undoes the follow on a second click.
        follow.performClick();
        Screens.settle();
        assertFalse(following(me, small));
    }

    // ---- E10 ----

    @Test
    public void e10_inviteFriendsThroughOtherAppsAndThroughTwitterOnceConnected() {
        JsonNode me = account(server, "e10me");
        JsonNode dan = account(server, "e10dan");
        // e10dan is connected with Twitter id 5502, one of the friend ids given to the server
        // below.
        connect(dan, "TW", "5502");
        Map<String, String> twitterFriends = new LinkedHashMap<>();
        twitterFriends.put("5501", "Carol Tan");
        twitterFriends.put("5502", "Dan Lim");
        // Friends of Twitter user 5500, the user_id that the sign-in result further down hands the
        // app.
        server.setNetworkFriends("TW", "5500", twitterFriends);

        InviteFriendsActivity invite = fromDrawer(me, R.string.left_menu_item_tell_friends);

        // other apps: a share intent with the invitation and the store link
        InviteFriendsSubOtherFragment other = pages(invite, InviteFriendsSubOtherFragment.class).get(0);
        // Invite more goes to other apps through a chooser wrapping a plain-text ACTION_SEND. The
        // text ends with the store web prefix followed by the package name.
        other.getView().findViewById(R.id.invite_more).performClick();
        Intent chooser = shadowOf(invite).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith(
                invite.getString(R.string.play_store_web_url_prefix) + invite.getPackageName()));

        // Twitter: the tab asks to connect; the sign-in hands over the Twitter account, then the tab lists its friends
        TwitterLoginFragment login = pages(invite, TwitterLoginFragment.class).get(0);
        login.getView().findViewById(R.id.btn_connect_to_network).performClick();
        // peek, unlike get, leaves the intent queued, so Screens.next(invite) can open
        // SocialNetworkConnectActivity from it.
        Intent connectIntent = shadowOf(invite).peekNextStartedActivity();
        assertEquals("TW", connectIntent.getStringExtra("bundle_key_social_network"));
        // Granted before the connect screen is opened.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        SocialNetworkConnectActivity connecting = Screens.next(invite);
        Intent twitter = shadowOf(connecting).getNextStartedActivity();
        assertEquals(TwitterLoginActivity.class.getName(), twitter.getComponent().getClassName());
        // Stands in for a finished Twitter sign-in: user 5500 with its token and secret, the id
        // whose friends were given to the server.
        shadowOf(connecting).receiveResult(twitter, Activity.RESULT_OK, new Intent().putExtra("user_id", 5500L)
                .putExtra("username", "e10tw").putExtra("token", "tw-token").putExtra("secret", "tw-secret"));
        Screens.settle();
        assertEquals(Activity.RESULT_OK, shadowOf(connecting).getResultCode());
        // The connect screen's result is passed back to the invite screen as the answer to
        // connectIntent. Only then does the Twitter tab list friends.
        shadowOf(invite).receiveResult(connectIntent, Activity.RESULT_OK, shadowOf(connecting).getResultIntent());
        Screens.settle();

        InviteFriendsSubSocialFragment friends = pages(invite, InviteFriendsSubSocialFragment.class).get(0);
        ListView list = (ListView) friends.getView().findViewById(R.id.data);
        // Both friends of 5500 are listed; the one with id 5502 already has an account, so its row
        // hides the invite button.
        assertEquals(2, list.getAdapter().getCount());
        View carol = rowWith(list, "Carol Tan");
        assertEquals(View.GONE, rowWith(list, "Dan Lim").findViewById(R.id.invite).getVisibility());
        // Inviting sends a share, which the server records with the inviter's id, network TW and a
        // message naming the friend.
        carol.findViewById(R.id.invite).performClick();
        Screens.settle();
        assertEquals(invite.getString(R.string.invite_friends_invited), ShadowToast.getTextOfLatestToast());
        List<JsonNode> shares = server.recorded("share");
        JsonNode last = shares.get(shares.size() - 1);
        assertEquals(me.get("userID").asText(), last.get("userID").asText());
        assertEquals("TW", last.get("networks").get(0).asText());
        assertTrue(last.get("message").asText().contains("Carol Tan"));
        // The invite is also kept on the device as one Friend row for TW with network user id
        // 5501.
        List<Friend> invited = SugarRecord.find(Friend.class, "network = ?", "TW");
        assertEquals(1, invited.size());
        assertEquals("5501", invited.get(0).getNetworkUserID());
        // The row's invite button now shows the invited text.
        assertEquals(invite.getString(R.string.invite_friends_invited),
                ((TextView) rowWith(list, "Carol Tan").findViewById(R.id.invite)).getText().toString());
    }

    // ---- E11 ----

    @Test
    public void e11_sharingTogglesPerNetworkAreKeptAndPickedFacebookPagesStored() {
        JsonNode me = account(server, "e11me");
        // The account has Facebook connected, and the server is given two pages for Facebook user
        // 8800.
        connect(me, "FB", "8800");
        Map<String, String> pagesOfMe = new LinkedHashMap<>();
        pagesOfMe.put("pg1", "Radio Corner");
        pagesOfMe.put("pg2", "Lamp Shop");
        server.setFacebookPages("8800", pagesOfMe);

        ManageNetworksActivity networks = fromDrawer(me, R.string.left_menu_item_social_networks);
        ListView rows = (ListView) networks.findViewById(R.id.list);
        // Row 0 of the networks list opens the Facebook sharing toggles.
        rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, 0);
        ManageNetworkDetailActivity facebook = Screens.next(networks);
        ListView toggles = (ListView) facebook.findViewById(R.id.list);
        assertEquals(2, toggles.getAdapter().getCount());
        // Before any click, sharing likes is off and sharing listings is on; each click below
        // flips one of them in PreferencesHelper.
        assertFalse(PreferencesHelper.getShareLikesFacebook(facebook));
        assertTrue(PreferencesHelper.getShareListingsFacebook(facebook));
        toggles.performItemClick(toggles.getAdapter().getView(0, null, toggles), 0, 0);
        toggles.performItemClick(toggles.getAdapter().getView(1, null, toggles), 1, 1);
        assertTrue(PreferencesHelper.getShareLikesFacebook(facebook));
        assertFalse(PreferencesHelper.getShareListingsFacebook(facebook));

        // Row 1 opens the Facebook pages screen.
        rows.performItemClick(rows.getAdapter().getView(1, null, rows), 1, 1);
        ManageNetworkDetailActivity pagesScreen = Screens.next(networks);
        ListView pageRows = (ListView) pagesScreen.findViewById(R.id.list);
        assertEquals(2, pageRows.getAdapter().getCount());
        assertTrue(Screens.texts(pageRows.getAdapter().getView(1, null, pageRows)).contains("Lamp Shop"));
        // Picking the second page stores its id "pg2" in preferences and saves it as the only
        // FacebookAccount, with the page's name.
        pageRows.performItemClick(pageRows.getAdapter().getView(1, null, pageRows), 1, 1);
        assertEquals(Arrays.asList("pg2"), PreferencesHelper.getFacebookAccounts(pagesScreen));
        List<FacebookAccount> stored = SugarRecord.listAll(FacebookAccount.class);
        assertEquals(1, stored.size());
        assertEquals("Lamp Shop", stored.get(0).getName());

        // A freshly launched networks screen still shows the picked page's name in row 1, so the
        // choice is read back from storage.
        ManageNetworksActivity back = Screens.launch(intent(ManageNetworksActivity.class));
        ListView again = (ListView) back.findViewById(R.id.list);
        assertTrue(Screens.texts(again.getAdapter().getView(1, null, again)).contains("Lamp Shop"));
    }

    // ---- rules ----

    @Test
    public void socialRules_aNetworkNotConnectedAsksToConnectAndSharesNeedIt() {
        JsonNode me = account(server, "srulesme");
        ObjectNode share = auth(me).put("message", "Join me");
        share.putArray("networks").add("TW");
        // Sharing to a network the account has not connected is refused by the server with status
        // 2 and a message naming the network.
        JsonNode refused = Screens.call(server, "2/shareGeneric", share);
        assertEquals(2, refused.get("s").asInt());
        assertEquals("Connect TW first", refused.get("errorDescription").asText());

        FindFriendsActivity networks = fromDrawer(me, R.string.left_menu_item_find_friends);
        ListView rows = (ListView) networks.findViewById(R.id.listview_networks);
        // Facebook is the first row of the find friends networks.
        assertEquals(networks.getString(R.string.constants_network_facebook),
                Screens.texts(rows.getAdapter().getView(0, null, rows)).get(0));
        rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, 0);
        FindFriendsDetailedActivity facebook = Screens.next(networks);
        // With Facebook not connected, the detailed screen shows its content with the active
        // friends hidden, and offers the Facebook login button.
        assertEquals(View.VISIBLE, facebook.findViewById(R.id.content).getVisibility());
        assertEquals(View.GONE, facebook.findViewById(R.id.container_active_friends).getVisibility());
        assertTrue(Screens.texts(facebook).contains(facebook.getString(R.string.screens_login_facebook_button)));
    }
}
