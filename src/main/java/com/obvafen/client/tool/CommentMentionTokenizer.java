package com.obvafen.client.tool;

import android.widget.MultiAutoCompleteTextView;

/**
 * Tokenize mentions used in feedback comments.
 */
public class CommentMentionTokenizer implements MultiAutoCompleteTextView.Tokenizer {

    /**
     * Returns the start of the token that ends at offset
     * <code>cursor</code> within <code>text</code>.
     */
    @Override
    public int findTokenStart(CharSequence text, int cursor) {
        // Walks back to the nearest '@'. If a space comes first, cursor is returned unchanged,
        // meaning there is no mention token here. The same happens when no '@' is found at all.
        int i = cursor;
        if (i >= 1) {
            while (i > 0 && text.charAt(i - 1) != '@') {
                if (text.charAt(i - 1) == ' ') {
                    return cursor;
                }
                else {
                    i--;
                }
            }
        }
        // Skips past the '@' itself, so "hi @bo" with cursor 6 yields 4, the start of "bo".
        if (i >= 1) {
            while (i < cursor) {
                if (text.charAt(i) == '@' || text.charAt(i - 1) == '\n') {
                    i++;
                }
                else {
                    break;
                }
            }
            cursor = i;
        }
        return cursor;
    }

    /**
     * Returns the end of the token that begins at offset
     * <code>cursor</code> within <code>text</code>.
     */
    @Override
    public int findTokenEnd(CharSequence text, int cursor) {
        // The token ends at the next space, or just after a newline. A cursor of 0 always yields
        // 0.
        int i = cursor;
        int len = text.length();
        if (i >= 1) {
            while (i < len) {
                if (text.charAt(i) == ' ' || text.charAt(i - 1) == '\n') {
                    return i;
                }
                else {
                    i++;
                }
            }
            return i;
        }
        return 0;
    }
    /**
     * Returns <code>text</code>, modified, if necessary, to ensure that
     * it ends with a token terminator.
     */
    @Override
    public CharSequence terminateToken(CharSequence text) {
        // For a name like "bob" this returns "bob ", so the next word starts after a separator.
        int i = text.length();
        if (i >= 1) {
            while (i > 0 && text.charAt(i - 1) == ' ' || text.charAt(i - 1) == '\n') {
                i--;
            }
            if (i >= 1 && i > 0 && text.charAt(i - 1) == ' ' || text.charAt(i - 1) == '\n') {
                return text;
            }
            else {
                return text + " ";
            }
        }
        return text;
    }
}
