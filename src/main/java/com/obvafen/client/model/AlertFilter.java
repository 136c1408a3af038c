package com.obvafen.client.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Alert categories ("ALL", "BUYSELL") a 4/alerts request asks for. Built with Builder; the list
 * cannot be changed afterwards.
 */
public class AlertFilter {

    private final List<String> categories;

    private AlertFilter(List<String> categories) {
        this.categories = Collections.unmodifiableList(categories);
    }

    public List<String> getCategories() {
        return categories;
    }

    public static class Builder {

        private final List<String> categories = new ArrayList<>();

        /**
         * Null, empty and repeated categories are skipped.
         */
        public Builder add(String category) {
            if (category != null && category.length() > 0 && !categories.contains(category)) {
                categories.add(category);
            }
            return this;
        }

        public AlertFilter build() {
            return new AlertFilter(new ArrayList<>(categories));
        }
    }
}
