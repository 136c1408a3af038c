/*
 * Persists search alerts through Sugar ORM as a searchAlertID plus a serialized copy, and turns
 * stored rows back into SearchAlert objects. from() stores the alert's toString() output as json,
 * and toSearchAlert() parses that column with the shared object mapper. The round trip therefore
 * works only when that output is JSON the mapper can read.
 */
package com.obvafen.client.data.sugar;

import android.text.TextUtils;

import com.obvafen.client.model.v2.SearchAlert;
import com.obvafen.client.tool.Utils;
import com.orm.SugarRecord;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("UnusedDeclaration")
public class SearchAlertCompact extends SugarRecord {

    private String searchAlertID;
    private String json;

    public static final SearchAlertCompact from(SearchAlert alert) {
        SearchAlertCompact res = new SearchAlertCompact();
        // A null alert yields null rather than an empty record.
        if(alert == null) {
            res = null;
        } else {
            res.setJson(alert.toString());
            res.setSearchAlertID(alert.getSearchAlertID());
        }
        return res;
    }

    public static final List<SearchAlert> convertListTo(List<SearchAlertCompact> alerts) {
        List<SearchAlert> res = new ArrayList<SearchAlert>();
        if (alerts != null) {
            for (SearchAlertCompact alert : alerts) {
                // Rows whose json is empty or fails to parse are left out, so the result can be
                // shorter than the input; a null input list gives an empty list.
                SearchAlert val = alert.toSearchAlert();
                if (val != null) {
                    res.add(val);
                }
            }
        }
        return res;
    }

    public SearchAlertCompact() {
    }

    public SearchAlertCompact(String json, String searchAlertID) {
        this.json = json;
        this.searchAlertID = searchAlertID;
    }

    public String getSearchAlertID() {
        return searchAlertID;
    }

    public void setSearchAlertID(String searchAlertID) {
        this.searchAlertID = searchAlertID;
    }

    public String getJson() {
        return json;
    }

    public void setJson(String json) {
        this.json = json;
    }

    public SearchAlert toSearchAlert() {
        SearchAlert res = null;
        if (!TextUtils.isEmpty(json)) {
            try {
                res = Utils.getObjectMapper().readValue(json, SearchAlert.class);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return res;
    }
}
