package com.obvafen.client.tool;

import android.widget.MultiAutoCompleteTextView;

/**
 * Tokenizes the space-separated "#tag" list of the sell screen. A token is the text after a '#'
 * up to the next whitespace, so a suggestion replaces only the tag name and keeps its '#'.
 */
public class HashtagTokenizer implements MultiAutoCompleteTextView.Tokenizer {

    @Override
    public int findTokenStart(CharSequence text, int cursor) {
        int i = cursor;
        while (i > 0 && text.charAt(i - 1) != '#') {
            if (Character.isWhitespace(text.charAt(i - 1))) {
                // No '#' before the nearest whitespace: there is no tag to complete here.
                return cursor;
            }
            i--;
        }
        // Reaching the start of the text without a '#' also means there is no tag here.
        return i > 0 ? i : cursor;
    }

    @Override
    public int findTokenEnd(CharSequence text, int cursor) {
        int i = cursor;
        int len = text.length();
        while (i < len && !Character.isWhitespace(text.charAt(i))) {
            i++;
        }
        return i;
    }

    @Override
    public CharSequence terminateToken(CharSequence text) {
        int i = text.length();
        if (i > 0 && Character.isWhitespace(text.charAt(i - 1))) {
            return text;
        }
        return text + " ";
    }
}
