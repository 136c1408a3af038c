/*
 * Small static Android helpers: converting density-independent units to pixels, checking for a
 * connected active network, and hiding or showing the soft keyboard. Each keyboard method returns
 * without effect on a null argument or when the input method service cannot be obtained.
 */
package com.zenvavo.common.util;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

public class Utils {

    public static int convertDpToPixels(Context context, int dp) {
        // applyDimension scales dp by the display density and returns a float, which Math.round
        // turns into the nearest whole pixel; for example, 3 dp at density 1.5 gives 4.5, which
        // rounds to 5.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                context.getResources().getDisplayMetrics()));
    }

    public static boolean hasInternet(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getApplicationContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            return false;
        }
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // With no active network the info is null, so being offline gives false, and so does a
        // network that exists but is not yet connected.
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * Hides the soft keyboard from whichever view of the activity has the focus.
     */
    public static void hideKeyboard(Activity activity) {
        if (activity == null) {
            return;
        }
        View focused = activity.getCurrentFocus();
        if (focused == null) {
            // With nothing focused, the decor view still carries the window's token, so
            // hideSoftInputFromWindow is always given a token to act on.
            focused = activity.getWindow().getDecorView();
        }
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(focused.getWindowToken(), 0);
        }
    }

    public static void hideKeyboard(EditText editText) {
        if (editText == null) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) editText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
        }
    }

    /**
     * Focuses the view and opens the soft keyboard for it.
     */
    public static void showKeyboard(TextView view) {
        if (view == null) {
            return;
        }
        // The view takes focus before the request, so the keyboard is asked for the view that
        // holds focus; SHOW_IMPLICIT leaves the input method free to decline.
        view.requestFocus();
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        }
    }
}
