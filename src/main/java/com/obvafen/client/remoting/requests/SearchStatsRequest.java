/*
 * Fetches search statistics for the signed-in user and turns the JSON reply into a tree of stats
 * entries. The root is named "DISCOVER PRODUCTS" and holds up to three child groups (trends,
 * brands and conditions), each a list of number entries with a localized heading. Each condition
 * entry gets its raw code copied into its value and a localized label from
 * getWritableConditionName. That method is static, so other code can call it with any Context.
 */
package com.obvafen.client.remoting.requests;

import android.content.Context;

import com.crashlytics.android.Crashlytics;
import com.obvafen.client.R;
import com.obvafen.client.VizaarApplication;
import com.obvafen.client.model.stats.CompoundStatsEntry;
import com.obvafen.client.model.stats.NumberStatsEntry;
import com.obvafen.client.model.stats.StatsEntry;
import com.obvafen.client.remoting.DataRequestCallback;
import com.obvafen.client.remoting.RESTClient;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonMappingException;

import java.io.IOException;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SearchStatsRequest extends AbstractRequest<CompoundStatsEntry> {

    /**
     * These are the condition codes the server sends, and getWritableConditionName maps each one
     * to a string resource.
     */
    private final static String NEW = "new";
    private final static String AS_NEW = "asnew";
    private final static String WITH_TAGS = "withtags";
    private final static String USED = "used";

    private DataRequestCallback<CompoundStatsEntry> callback;

    public SearchStatsRequest(VizaarApplication application, RESTClient client, DataRequestCallback<CompoundStatsEntry> callback) {
        super(application, client, callback);
        this.callback = callback;
    }

    @Override
    public CompoundStatsEntry doRequest() {
        return convertResult(client.getSearchStats(authUserId, authAccessToken));
    }

    @Override
    protected CompoundStatsEntry deserializeResult(String data) throws JsonParseException, JsonMappingException, IOException {

        CompoundStatsEntry statsEntry = new CompoundStatsEntry();
        // The root is created before parsing, so a reply that fails JSON parsing still returns
        // this named root with whatever groups were added before the failure.
        statsEntry.setName("DISCOVER PRODUCTS");

        try {
            JSONObject obj = new JSONObject(data);
            // A missing or non-object "stats" key throws JSONException here, which leaves the root
            // with no children.
            JSONObject stats = obj.getJSONObject("stats");

            // Each group is optional: an absent key just skips that child. Groups are added in the
            // fixed order trends, brands, conditions.
            if (stats.has("trends")) {
                CompoundStatsEntry entries = new CompoundStatsEntry();
                entries.setName("trends");
                entries.setDisplayName(application.getString(R.string.search_trends_string));
                // The array is turned back into text and bound by Jackson. A binding failure
                // throws an IOException subtype, which is not caught here and leaves the method.
                List<NumberStatsEntry> en = mapper.readValue(stats.getJSONArray("trends").
                        toString(), new TypeReference<List<NumberStatsEntry>>() {
                });
                entries.addInnerStats(en);
                statsEntry.addInnerStats(entries);
            }

            if (stats.has("brands")) {
                CompoundStatsEntry entries = new CompoundStatsEntry();
                entries.setName("brands");
                entries.setDisplayName(application.getString(R.string.search_brands_string));
                List<NumberStatsEntry> en = mapper.readValue(stats.getJSONArray("brands").
                        toString(), new TypeReference<List<NumberStatsEntry>>() {
                });
                entries.addInnerStats(en);
                statsEntry.addInnerStats(entries);
            }

            if (stats.has("conditions")) {
                CompoundStatsEntry entries = new CompoundStatsEntry();
                entries.setName("conditions");
                entries.setDisplayName(application.getString(R.string.search_conditions_string));
                List<NumberStatsEntry> en = mapper.readValue(stats.getJSONArray("conditions").
                        toString(), new TypeReference<List<NumberStatsEntry>>() {
                });
                entries.addInnerStats(en);

                // getInnerStats is typed as StatsEntry, so each element is checked before the
                // cast.
                for (StatsEntry condition : entries.getInnerStats()) {
                    if (condition instanceof NumberStatsEntry) {
                        NumberStatsEntry numberEntries = (NumberStatsEntry) condition;
                        // Example: an entry named "asnew" gets the value "asnew" and its display
                        // name from R.string.condition_as_new.
                        numberEntries.setValue(numberEntries.getName());
                        numberEntries.setDisplayName(getWritableConditionName(application, condition.getName()));
                    }
                }
                statsEntry.addInnerStats(entries);
            }

        } catch (JSONException e) {
            // Only org.json errors are caught. They are printed, and the partial tree is returned
            // instead of the request failing.
            e.printStackTrace();
        }

        return statsEntry;
    }

    /**
     * Maps a condition code to its localized label. A null code throws NullPointerException from
     * the string switch. An unknown code such as "mint" is reported to Crashlytics as an
     * AssertionError and returned unchanged, so callers get the code itself back.
     */
    public static String getWritableConditionName(Context context, String condition) {
        switch (condition) {
            case WITH_TAGS:
                condition = context.getString(R.string.condition_new_with_tags);
                break;
            case NEW:
                condition = context.getString(R.string.condition_new);
                break;
            case AS_NEW:
                condition = context.getString(R.string.condition_as_new);
                break;
            case USED:
                condition = context.getString(R.string.condition_used);
                break;
            default:
                Crashlytics.logException(new AssertionError("Error. undefined condition: " + condition));
                break;
        }
        return condition;
    }
}
