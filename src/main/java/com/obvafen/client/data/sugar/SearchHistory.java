/*
 * Keeps recent search texts in a Sugar ORM table. AddSearch inserts a text only when no row has it
 * yet and then prunes old rows, and GetAllSearches returns the texts newest first by id.
 */
package com.obvafen.client.data.sugar;

import com.orm.SugarRecord;

import java.util.LinkedList;
import java.util.List;

@SuppressWarnings("UnusedDeclaration")
public class SearchHistory extends SugarRecord {

    private String text;

    public static void AddSearch(String searchText) {
        SearchHistory search = new SearchHistory(searchText);
        // A repeated text is not saved again and keeps its earlier position.
        if (SearchHistory.find(SearchHistory.class, "text = ?", searchText).size() == 0) {
            search.save();
            search.deleteOldSearches();
        }
    }

    public static List<String> GetAllSearches() {
        List<String> res = new LinkedList<String>();
        List<SearchHistory> searches = SearchHistory.listAll(SearchHistory.class, "id desc");
        for (SearchHistory search : searches) {
            res.add(search.getText());
        }

        return res;
    }

    public SearchHistory() {
    }

    public SearchHistory(String text) {
        setText(text);
    }

    private void deleteOldSearches() {
        // A new id of 10 gives 6, so ids below 6 are deleted and at most ids 6 to 10 remain.
        long minId = getId() - 4;
        if (minId > 0) {
            SearchHistory.deleteAll(SearchHistory.class, " id < ?", String.valueOf(minId));
        }
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }
}
