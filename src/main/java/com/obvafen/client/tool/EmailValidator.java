/*
 * Checks that the whole input matches Android's built-in email address pattern; each call replaces
 * the stored matcher.
 */
package com.obvafen.client.tool;

import android.util.Patterns;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EmailValidator {

    private Pattern pattern = Patterns.EMAIL_ADDRESS;
    private Matcher matcher;

    public boolean validate(final String hex) {

        matcher = pattern.matcher(hex);
        return matcher.matches();

    }

}
