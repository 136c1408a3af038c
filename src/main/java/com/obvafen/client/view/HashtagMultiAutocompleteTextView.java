/*
 * Keeps the field's text as space-separated hashtags. Gaining focus turns editing on, seeds a '#'
 * when the text is empty or ends in whitespace, and attaches one shared watcher. Losing focus
 * detaches the watcher and cuts a dangling trailing '#'. After each edit the watcher uses the
 * recorded position and size of the change to start a new tag after a space, remove a misplaced
 * character, or undo an insertion that breaks the tag format.
 */
package com.obvafen.client.view;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.widget.MultiAutoCompleteTextView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HashtagMultiAutocompleteTextView extends MultiAutoCompleteTextView {
    /**
     * A tag is '#' followed by a letter or digit and then any run of characters from the pattern's
     * class, so a lone '#' never matches.
     */
    private static final Pattern HASHTAG_PATTERN = Pattern.compile("[#][a-zA-Z0-9][a-zA-Z0-9-_]*");
    /**
     * Whole-text format: zero or more tags, each followed by one whitespace character, optionally
     * ending in '# '. The watcher tests the trimmed text plus a space, so '#cat #' is checked as
     * '#cat # ' and passes, while '#cat  #dog' fails at its second space.
     */
    private static final Pattern ACCEPTABLE_HASHTAGS_PATTERN = Pattern.compile("([#][a-zA-Z0-9][a-zA-Z0-9-_]*\\s)*(#\\s)?");
    private HashtagTextWatcher watcher;
    private boolean canEdit = false;

    public HashtagMultiAutocompleteTextView(Context context) {
        super(context);
        setOnFocusChangeListener(focusChangeListener);
    }

    public HashtagMultiAutocompleteTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnFocusChangeListener(focusChangeListener);
        canEdit = true;
    }

    public HashtagMultiAutocompleteTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setOnFocusChangeListener(focusChangeListener);
        canEdit = false;
    }

    /**
     * Collects every tag match in order with its '#' stripped, so '#cat #dog #' yields cat and dog
     * and skips the trailing lone '#'.
     */
    public List<String> getHashtagList() {
        List<String> hashtags = new ArrayList<>();
        Matcher matcher = HASHTAG_PATTERN.matcher(getText().toString());
        while (matcher.find()) {
            hashtags.add(matcher.group().substring(1));
        }

        return hashtags;
    }

    private OnFocusChangeListener focusChangeListener = new OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (watcher == null) {
                watcher = new HashtagTextWatcher();
            }
            Editable s = ((TextView) v).getEditableText();
            if (hasFocus) {
                canEdit = true;
                // The watcher is attached only after the '#' is appended, so this append does not
                // run through it. It is attached whether or not a '#' is appended.
                if ((s != null && s.length() == 0) || Character.isWhitespace(s.charAt(s.length() - 1))) {
                    s.append("#");
                }
                addTextChangedListener(watcher);
            } else {
                canEdit = false;
                removeTextChangedListener(watcher);
                // On blur, when the trimmed text ends in '#', everything from the last '#' onward
                // is cut, so '#cat #' becomes '#cat '.
                if (s != null && s.length() > 0 && s.toString().trim().charAt(s.toString().trim().length() - 1) == '#') {
                    int lastIndex = s.length() - 1;
                    while (lastIndex >= 0) {
                        if (s.charAt(lastIndex) == '#') {
                            break;
                        }
                        lastIndex--;
                    }
                    s.delete(lastIndex, s.length());
                }
            }
        }
    };

    private class HashtagTextWatcher implements TextWatcher {
        private int deleteIndex;
        private int count;
        private boolean hasLengthIncreased;

        @Override
        public void afterTextChanged(Editable s) {
            if (!canEdit) {
                return;
            }

            if (s.length() == 0) {
                s.append('#');
            } else if (s.length() > 2 && s.charAt(s.length() - 1) == ' ' && hasLengthIncreased) {
                // A space that grew the text of a field longer than two characters opens the next
                // tag at once; the appended '#' re-enters this method through the still-attached
                // watcher.
                s.append('#');
            } else {
                // The watcher detaches itself so its own deletions neither re-trigger it nor
                // overwrite the recorded change; every exit reattaches it, and at most one
                // correction is made per pass.
                removeTextChangedListener(this);
                for (int i = 1; i < s.length(); i++) {
                    // Removes a '#' that is not preceded by whitespace, so '#' stays only at the
                    // start of a tag.
                    if (s.charAt(i) == '#' && !Character.isWhitespace(s.charAt(i - 1))) {
                        s.delete(i, i + 1);
                        addTextChangedListener(this);
                        return;
                    }

                    // Removes an inner space that is not followed by '#', together with the
                    // characters after it up to the next whitespace, but never the last character.
                    if (i > 1 && i < s.length() - 1 && s.charAt(i) == ' ' && s.charAt(i + 1) != '#') {
                        int endIndex = i + 1;
                        while (endIndex < s.length() - 1 && !Character.isWhitespace(s.charAt(endIndex))) {
                            endIndex++;
                        }
                        s.delete(i, endIndex);
                        addTextChangedListener(this);
                        return;
                    }
                }

                // On failure, the characters just inserted are deleted, using the range recorded
                // by onTextChanged. For example, typing '!' after '#cat' records start 4 and count
                // 1, so delete(4, 5) restores '#cat'.
                if(!Pattern.matches(ACCEPTABLE_HASHTAGS_PATTERN.pattern(), s.toString().trim() + " ")){
                    s.delete(deleteIndex, deleteIndex + count);
                    addTextChangedListener(this);
                    return;
                }
                addTextChangedListener(this);
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            hasLengthIncreased = after > count;
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Start and inserted length of the latest change, kept so that a rejected insertion
            // can be undone.
            deleteIndex = start;
            this.count = count;
        }
    }
}
