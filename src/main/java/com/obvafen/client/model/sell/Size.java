package com.obvafen.client.model.sell;

import android.content.Context;
import android.text.TextUtils;

import com.obvafen.client.model.v2.AbstractModel;
import com.obvafen.client.tool.Utils;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.io.IOException;
import java.io.Serializable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Reading uses SizeJsonDeserializer, which expects a flat object. Every key other than "id" and
 * "generic" becomes a localized size.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonDeserialize(using = Size.SizeJsonDeserializer.class)
public class Size extends AbstractModel implements Serializable {

    // region Member Variables
    @JsonProperty("id")
    private String id;
    @JsonProperty("generic")
    private String generic;
    @JsonProperty("value_map")
    private Map<String, String> valueMap;
    // endregion

    public Size() {
    }

    public Size(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getGeneric() {
        return generic;
    }

    public void setGeneric(String generic) {
        this.generic = generic;
    }

    public Map<String, String> getValueMap() {
        return valueMap;
    }

    public void setValueMap(Map<String, String> valueMap) {
        this.valueMap = valueMap;
    }

    /**
     * Method: addLocalizedSize
     * Add the provided value to the value map with
     * the provided country code.
     *
     * @param countryCode Country code to be used as key
     * @param value       Size string to be added
     */
    @JsonIgnore
    public void addLocalizedSize(String countryCode, String value) {

        if (valueMap == null) {
            // LinkedHashMap keeps localized sizes in the order they were added.
            valueMap = new LinkedHashMap<String, String>();
        }

        // A repeated country code overwrites the earlier value.
        valueMap.put(countryCode, value);
    }

    /**
     * Method: getSize
     * Retrieve the size string for the user's country,
     * falling back to the generic size.
     *
     * @param context Context to be used to obtain the user's country
     * @return String
     */
    @JsonIgnore
    public String getSize(Context context) {

        String oUserCountry = Utils.getUserCountry(context);

        // With no user country the generic size is used. A country without an entry also falls
        // back to generic.
        if (TextUtils.isEmpty(oUserCountry)) {
            return this.generic;
        } else if (valueMap != null) {
            return (valueMap.containsKey(oUserCountry)) ? valueMap.get(oUserCountry) : this.generic;
        }

        return this.generic;
    }

    /**
     * Method: getTitleSize
     * Return the size based on the provided context.
     * <p>
     * If the size contains several dimensions (separated by commas),
     * returns the first one without quotes.
     *
     * @param context Context
     * @return String
     */
    @JsonIgnore
    public String getTitleSize(Context context) {
        // check if there are several dimensions, if yes return the first one only...
        String tempSize = getSize(context);

        // For example, "\"10\",\"5\"" gives 10, with quotes stripped only from the first part.
        // ",5" gives an empty string. A value of only commas splits to an empty array and is
        // returned unchanged.
        if (!TextUtils.isEmpty(tempSize) && tempSize.contains(",")) {
            String[] arrSize = tempSize.split(",");

            tempSize = (arrSize != null && arrSize.length > 0) ? arrSize[0].replace("\"", "") : tempSize;
        }

        return tempSize;
    }

    public static final class SizeJsonDeserializer extends JsonDeserializer<Size> {

        @Override
        public Size deserialize(JsonParser jsonParser,
                                DeserializationContext deserializationContext) throws IOException, JsonProcessingException {

            // A null parser yields null rather than an empty Size.
            if (jsonParser == null) {
                return null;
            }

            // The whole object is read as a tree before any field is examined.
            JsonNode oJsonNode = jsonParser.readValueAsTree();
            Size returnSize = new Size();

            if (oJsonNode != null) {
                // A non-object node has no fields, so it produces an empty Size.
                Iterator<Map.Entry<String, JsonNode>> sizeIterator = oJsonNode.fields();

                try {
                    while (sizeIterator.hasNext()) {
                        Map.Entry<String, JsonNode> entry = sizeIterator.next();

                        // Key matching is case-sensitive, so "Id" would be stored as a localized
                        // size. asText on an object or array value gives an empty string.
                        if (entry.getKey().equals("id")) {
                            // id
                            returnSize.setId(entry.getValue().asText());
                        } else if (entry.getKey().equals("generic")) {
                            // generic
                            returnSize.setGeneric(entry.getValue().asText());
                        } else {
                            // localized sizes
                            returnSize.addLocalizedSize(entry.getKey(), entry.getValue().asText());
                        }
                    }
                } catch (Exception e) {
                    // keep the values read so far
                }

            } else {
                // A null tree yields null instead of an empty Size.
                return null;
            }

            return returnSize;
        }
    }
}
