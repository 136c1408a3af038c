package com.obvafen.client.tool;

import android.os.Bundle;

/**
 * Entries of the fragment back stack that BaseActivity keeps itself.
 */
public class TabStack {

    public static class StackEntry {
        /**
         * Tag of the fragment in the FragmentManager.
         */
        public final String name;
        public final Bundle arguments;

        public StackEntry(String name, Bundle arguments) {
            this.name = name;
            this.arguments = arguments;
        }
    }
}
