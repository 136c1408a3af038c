package com.obvafen.client.model.categories;

import com.obvafen.client.model.v2.Search;

import java.util.HashMap;

/**
 * Category that is not by Sell categories list, but a search for items
 */
public class VirtualCategory extends Category {

    private Search searchObject;


    /**
     * Wraps the map in a new Search. The name stays null, so this equals any other nameless
     * category.
     */
    public VirtualCategory(HashMap<String, Object> searchMap) {
        Search search = new Search();
        search.setSearchMap(searchMap);
        setSearchObject(search);
    }

    public Search getSearchObject() {
        return searchObject;
    }

    public void setSearchObject(Search searchObject) {
        this.searchObject = searchObject;
    }
}
