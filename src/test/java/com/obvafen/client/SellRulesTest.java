/*
 * Robolectric tests that drive the selling screens against one ReplacementServer shared by the
 * whole class, checking the limits on title, description, tags and price, and the shape of the
 * picture a quick sell uploads. Each test signs up its own seller under a distinct address and
 * gets its own items from the server. It then launches activities through Screens, types into
 * fields and clicks, and reads back the latest toast, the activity result or what the server
 * stored. Camera shots go through the FileCamera shadow, which reads the JPEG named by a system
 * property, so that property has to be set before a photo is taken.
 */
package com.obvafen.client;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.support.v4.app.Fragment;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.EditText;
import android.widget.TextView;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.obvafen.client.activity.sell.QuickSellActivity;
import com.obvafen.client.activity.sell.SellActivity;
import com.obvafen.client.activity.sell.SellItemDetailsActivity;
import com.obvafen.client.fragment.sell.ItemInfoFragment;
import com.obvafen.client.view.HashtagMultiAutocompleteTextView;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;

import server.ReplacementServer;

import static com.obvafen.client.SellJobsTest.item;
import static com.obvafen.client.SellJobsTest.newItem;
import static com.obvafen.client.SellJobsTest.pickPicture;
import static com.obvafen.client.SellJobsTest.picture;
import static com.obvafen.client.SellJobsTest.seller;
import static com.obvafen.client.SellJobsTest.upload;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The rules the selling screens check: title and description lengths, price limits, and the quick-sell
 * picture squared before it is uploaded.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = SellRulesTest.FileCamera.class)
public class SellRulesTest {

    /** The device's camera: a shot is the JPEG file the run names in camera.standin.picture. */
    @Implements(Camera.class)
    public static class FileCamera extends ShadowCamera {

        /**
         * Ignores the shutter and raw callbacks and hands the jpeg callback the bytes of the file
         * named by camera.standin.picture, with a null Camera. If the property is unset, new
         * File(null) throws NullPointerException.
         */
        @Implementation
        @Override
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
            try {
                jpeg.onPictureTaken(Files.readAllBytes(new File(System.getProperty("camera.standin.picture")).toPath()), null);
            } catch (IOException e) {
                // The overridden signature declares no checked exceptions, so a failed read is
                // rethrown unchecked and fails the test at the click that took the picture.
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * Static because JUnit runs startServer and stopServer once for the class, while each test
     * makes its own accounts on this one server.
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
    public void freshProcess() {
        Screens.freshProcess();
    }

    @Test
    public void titleAndDescriptionLengths() throws Exception {
        // The JsonNode returned by seller is the auth that upload, newItem and the updateItem body
        // below all send to the server.
        JsonNode auth = seller(server, Screens.signUp(server, "rules-title@example.com", "rulestitle", "SG"));
        QuickSellActivity quick = Screens.launch(new Intent(RuntimeEnvironment.getApplication(), QuickSellActivity.class));
        ((EditText) quick.findViewById(R.id.item_name)).setText("Desk");
        ((EditText) quick.findViewById(R.id.item_price)).setText("5");
        quick.findViewById(R.id.submit_button).performClick();
        quick.findViewById(R.id.submit_button).performClick();
        // the first click is the shutter while the camera shows, the second asks to list without a picture
        pickPicture(quick, picture(40, 40));
        ((EditText) quick.findViewById(R.id.item_name)).setText("A desk with three drawers and a lamp");
        // Once a picture is chosen, the submit passes the picture step and is refused on the
        // 36-character title alone.
        quick.findViewById(R.id.submit_button).performClick();
        assertEquals(quick.getString(R.string.sell_toast_long_title), ShadowToast.getTextOfLatestToast());

        // the item info page: the title counts without spaces, a description is optional but not too short
        String itemId = newItem(server, auth, "Oak desk", "50", upload(server, auth, picture(40, 40)), null);
        // The item was created on the server, so SellActivity loads it by id and shows the stored
        // title and price.
        SellActivity sell = Screens.launch(new Intent(RuntimeEnvironment.getApplication(), SellActivity.class)
                .putExtra(SellActivity.BUNDLE_KEY_ITEM_ID, itemId));
        SellItemDetailsActivity.openSellItemDetails(sell, null, ItemInfoFragment.class.getName(), true, false);
        // Screens.next returns the activity that openSellItemDetails started from sell, here
        // showing ItemInfoFragment.
        SellItemDetailsActivity info = Screens.next(sell);
        EditText title = (EditText) info.findViewById(R.id.item_title);
        EditText description = (EditText) info.findViewById(R.id.item_description);
        title.setText("a b");
        // The counter shows what is left for the title, so it changes with each character typed.
        assertEquals("29", ((TextView) info.findViewById(R.id.item_title_counter)).getText().toString());
        info.findViewById(R.id.fake_next_button).performClick();
        assertEquals(info.getString(R.string.sell_toast_short_title), ShadowToast.getTextOfLatestToast());
        title.setText("Oak desk");
        description.setText("Nice  oak");
        // The description counter counts every character, spaces included: "Nice  oak" has 9, and
        // 1000 − 9 = 991.
        assertEquals("991", ((TextView) info.findViewById(R.id.item_description_counter)).getText().toString());
        info.findViewById(R.id.fake_next_button).performClick();
        // A description may be left out, but these nine characters are refused as too short.
        assertEquals(info.getString(R.string.sell_toast_short_description), ShadowToast.getTextOfLatestToast());
        // After the refusal the info page is still on ItemInfoFragment, so the screen did not move
        // on.
        Fragment page = info.getSupportFragmentManager().findFragmentById(R.id.content);
        assertTrue(page instanceof ItemInfoFragment);

        // a tag typed after the tags field gets the focus back is formatted as a tag
        HashtagMultiAutocompleteTextView tags = (HashtagMultiAutocompleteTextView) info.findViewById(R.id.item_hashtags);
        tags.setText("#oak");
        // Focus leaves the tags field and comes back before anything is typed, which is the case
        // the comment above describes.
        description.requestFocus();
        tags.requestFocus();
        // The separator and the word are appended as two edits, so the field sees the space before
        // the new word begins.
        tags.getText().append(" ");
        tags.getText().append("desk");
        // "desk" was typed without a hash but comes back as a tag next to "oak".
        assertEquals(Arrays.asList("oak", "desk"), tags.getHashtagList());

        // the details screen refuses a description longer than 1000 characters
        StringBuilder longText = new StringBuilder();
        // Each pass adds 10 characters and the loop runs while the length is at most 1000: after
        // 100 passes the length is 1000, so one more pass ends it at 1010, just over the limit.
        while (longText.length() <= 1000) {
            longText.append("solid oak ");
        }
        ObjectNode body = Screens.json();
        body.set("a", auth);
        body.putObject("i").put("itemID", itemId).put("description", longText.toString());
        // The long description is stored on the server rather than typed, so the screen loads an
        // item that already breaks the limit.
        Screens.call(server, "3/updateItem", body);
        sell = Screens.launch(new Intent(RuntimeEnvironment.getApplication(), SellActivity.class)
                .putExtra(SellActivity.BUNDLE_KEY_ITEM_ID, itemId));
        // Pressing sell checks the loaded description and refuses it with the long-description
        // toast.
        sell.findViewById(R.id.sell_button).performClick();
        assertEquals(sell.getString(R.string.sell_toast_long_description), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void priceLimits() throws Exception {
        JsonNode auth = seller(server, Screens.signUp(server, "rules-price@example.com", "rulesprice", "SG"));
        // quick sell: at most 7 digits while typing, shown with the currency once the field is left
        QuickSellActivity quick = Screens.launch(new Intent(RuntimeEnvironment.getApplication(), QuickSellActivity.class));
        EditText quickPrice = (EditText) quick.findViewById(R.id.item_price);
        quickPrice.requestFocus();
        // Nine digits set while the field has focus keep only the first seven: "123456789" becomes
        // "1234567".
        quickPrice.setText("123456789");
        assertEquals("1234567", quickPrice.getText().toString());
        // Moving focus to the name field makes the price show the currency prefix "S$", two
        // spaces, then the digits.
        quick.findViewById(R.id.item_name).requestFocus();
        assertEquals("S$  1234567", quickPrice.getText().toString());

        // the details screen: a price stays within 0 and 999999999 with at most two decimals
        String itemId = newItem(server, auth, "Oak chair", "50", upload(server, auth, picture(40, 40)), null);
        SellActivity sell = Screens.launch(new Intent(RuntimeEnvironment.getApplication(), SellActivity.class)
                .putExtra(SellActivity.BUNDLE_KEY_ITEM_ID, itemId));
        EditText selling = (EditText) sell.findViewById(R.id.selling_price);
        // The selling price starts as the "50" given to newItem.
        assertEquals("50", selling.getText().toString());
        selling.setText("999999999");
        // A tenth digit is refused, so the field stays at the upper bound of 999999999.
        selling.getText().append("9");
        assertEquals("999999999", selling.getText().toString());
        selling.setText("12.5");
        // "55" appended as one edit would give 12.555, three decimals, so the whole edit is
        // refused and the text stays "12.5". Even the first 5, which alone would give a valid
        // 12.55, is not kept.
        selling.getText().append("55");
        assertEquals("12.5", selling.getText().toString());
        selling.setText("");
        // With the price emptied, pressing sell shows the no-price toast.
        sell.findViewById(R.id.sell_button).performClick();
        assertEquals(sell.getString(R.string.sell_toast_noprice), ShadowToast.getTextOfLatestToast());

        // the price page needs a selling price; the retail price is optional
        SellItemDetailsActivity.openSellItemDetails(sell, null, com.obvafen.client.fragment.sell.PriceFragment.class.getName(),
                true, false);
        SellItemDetailsActivity prices = Screens.next(sell);
        // The price page refuses next until a selling price is entered.
        prices.findViewById(R.id.next_button).performClick();
        assertEquals(prices.getString(R.string.selling_price_msg), ShadowToast.getTextOfLatestToast());
        ((EditText) prices.findViewById(R.id.selling_cost)).setText("0");
        prices.findViewById(R.id.next_button).performClick();
        // Accepting the prices finishes the page and returns them in a bundle under
        // BUNDLE_KEY_DATA, with the selling cost kept as the typed string.
        assertTrue(prices.isFinishing());
        assertEquals("0", shadowOf(prices).getResultIntent().getBundleExtra(SellItemDetailsActivity.BUNDLE_KEY_DATA)
                .getString("selling_cost"));
    }

    @Test
    public void picturesSquaredBeforeUpload() throws Exception {
        JsonNode auth = seller(server, Screens.signUp(server, "rules-square@example.com", "rulessquare", "SG"));
        // a portrait shot of the back camera, whose sensor lies landscape
        File shot = jpeg(80, 120);
        // Set before take_photo is clicked, because FileCamera reads the property only when the
        // picture is taken.
        System.setProperty("camera.standin.picture", shot.getPath());
        QuickSellActivity quick = Screens.launch(new Intent(RuntimeEnvironment.getApplication(), QuickSellActivity.class));
        SurfaceView preview = (SurfaceView) quick.findViewById(R.id.camera_preview);
        // the display hands the preview its surface
        for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(preview.getHolder());
            callback.surfaceChanged(preview.getHolder(), 0, 480, 640);
        }
        // The click reaches the shadowed takePicture, which delivers the bytes of the 80×120 file.
        quick.findViewById(R.id.take_photo).performClick();
        Screens.settle();
        ((EditText) quick.findViewById(R.id.item_name)).setText("Green vase");
        ((EditText) quick.findViewById(R.id.item_price)).setText("12");
        quick.findViewById(R.id.submit_button).performClick();
        Screens.settle();
        // Submitting uploads the picture and starts SellActivity, whose intent carries the new
        // item's id used to find the uploaded image.
        SellActivity details = Screens.next(quick);
        // The first entry of the item's "images" on the server is downloaded and decoded.
        Bitmap uploaded = fetch(item(server, auth, details.getIntent().getStringExtra(SellActivity.BUNDLE_KEY_ITEM_ID))
                .path("images").get(0).asText());
        // 80×120 arrives as 80×80: the shot is cut to a square on its shorter side.
        assertEquals(80, uploaded.getWidth());
        assertEquals(80, uploaded.getHeight());

        // a gallery picture is not cropped
        quick = Screens.launch(new Intent(RuntimeEnvironment.getApplication(), QuickSellActivity.class));
        // A landscape 120×80 gallery picture, which would change shape if it were squared.
        pickPicture(quick, picture(120, 80));
        ((EditText) quick.findViewById(R.id.item_name)).setText("Blue vase");
        ((EditText) quick.findViewById(R.id.item_price)).setText("14");
        quick.findViewById(R.id.submit_button).performClick();
        Screens.settle();
        details = Screens.next(quick);
        uploaded = fetch(item(server, auth, details.getIntent().getStringExtra(SellActivity.BUNDLE_KEY_ITEM_ID))
                .path("images").get(0).asText());
        // It arrives at its full 120×80 size.
        assertEquals(120, uploaded.getWidth());
        assertEquals(80, uploaded.getHeight());
    }

    /**
     * Writes a solid green bitmap as a JPEG of quality 90 to a new temp file in the app's cache
     * directory. createTempFile gives each call its own file name.
     */
    private static File jpeg(int width, int height) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(android.graphics.Color.GREEN);
        File file = File.createTempFile("shot", ".jpg", RuntimeEnvironment.getApplication().getCacheDir());
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    /**
     * Reads the whole response into memory and decodes it. BitmapFactory.decodeByteArray returns
     * null when the bytes are not an image, and then the size checks that follow throw.
     */
    private static Bitmap fetch(String url) throws IOException {
        try (InputStream in = new URL(url).openStream()) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            in.transferTo(bytes);
            return BitmapFactory.decodeByteArray(bytes.toByteArray(), 0, bytes.size());
        }
    }
}
