/*
 * Models one place a share goes to, a type string plus a JSON properties object, and converts it
 * to JSON for the server. fromSocialNetwork turns a short network id into a destination, the
 * constructor marks every new destination as main, and the add methods fill in further properties.
 * When Jackson writes the bean, SharePropertiesSerializer flattens the properties into string
 * fields and string arrays. toJsonArray goes the other way, parsing each destination's toString()
 * to build an org.json array.
 */
package com.obvafen.client.model.v2;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Unknown fields in incoming JSON are skipped when reading, so extra fields do not make
 * deserialization fail.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ShareDestination extends AbstractModel
{


    /**
     * Holds one of the Type values; fromSocialNetwork only ever sets one of those, but setType
     * accepts any string.
     */
    private String type;

    /**
     * Keyed by the Property names; setProperties can set it to null, which the add methods and
     * hasProperty tolerate.
     */
    private JSONObject properties;

    public static ShareDestination fromSocialNetwork(String socialNetworkId)
    {
        // Maps a short network id to a Type, e.g. "EM" gives "email" and both "FB" and "FBP" give
        // "FB"; any other id returns null, so callers must check the result, and PHONEBOOK is
        // never produced here.
        return socialNetworkId.equals("EM") ? new ShareDestination(Type.EMAIL)
                : socialNetworkId.equals("FB") ? new ShareDestination(Type.FB)
                : socialNetworkId.equals("SMS") ? new ShareDestination(Type.SMS)
                        : socialNetworkId.equals("TW") ? new ShareDestination(Type.TW)
                                : socialNetworkId.equals("GP") ? new ShareDestination(Type.GP)
                                        : socialNetworkId.equals("FBP") ? new ShareDestination(Type.FB)
                                                : socialNetworkId.equals("OTHER") ? new ShareDestination(Type.OTHER) : null;
    }

    public ShareDestination(String type)
    {
        this.type = type;
        this.properties = new JSONObject();
        // Every destination starts with main = true; callers switch it off with
        // setMainProperty(false).
        setMainProperty(true);
    }

    public void setMainProperty(boolean isMain)
    {
        try
        {
            properties.put(Property.MAIN, isMain);
        } catch (JSONException e)
        {
        }
    }

    @JsonProperty("type")
    public String getType()
    {
        return type;
    }

    @JsonProperty("type")
    public void setType(String type)
    {
        this.type = type;
    }

    @JsonProperty("properties")
    @JsonSerialize(using = SharePropertiesSerializer.class)
    public JSONObject getProperties()
    {
        return properties;
    }

    @JsonProperty("properties")
    @JsonSerialize(using = SharePropertiesSerializer.class)
    public void setProperties(JSONObject properties)
    {
        this.properties = properties;
    }

    @JsonIgnore
    public void addProperty(String property, Object value)
    {
        if (properties == null)
        {
            properties = new JSONObject();
        }

        try
        {
            // putOpt skips the write when the value is null, so a null value leaves any earlier
            // value under that key in place.
            properties.putOpt(property, value);
        } catch (JSONException e)
        {
            e.printStackTrace();
        }

    }

    @JsonIgnore
    public void addListProperty(String property, List<? extends Object> value)
    {
        // An empty or null list adds nothing, so the key stays absent rather than holding an empty
        // array.
        if (value == null || value.size() == 0)
        {
            return;
        }

        if (properties == null)
        {
            properties = new JSONObject();
        }

        // The list is wrapped in a JSONArray so the serializer writes it as an array instead of a
        // single string.
        JSONArray props = new JSONArray(value);

        addProperty(property, props);
    }

    @JsonIgnore
    public boolean hasProperty(String key)
    {
        return properties != null && properties.has(key);
    }

    public static final class Type
    {
        public static final String FB = "FB";
        public static final String EMAIL = "email";
        public static final String SMS = "sms";
        public static final String TW = "TW";
        public static final String GP = "GP";
        public static final String PHONEBOOK = "phonebook";
        public static final String OTHER = "other";
    }

    public static final class Property
    {
        public static final String MAIN = "main";
        public static final String EMAIL = "email";
        public static final String NUMBER = "number";
        public static final String GROUPS = "groups";
        public static final String COUNTRY = "country";
        public static final String ACCOUNTS = "accounts";
        public static final String SOURCE = "source";
    }

    /**
     * Writes every value as text: main = true comes out as "main": "true", and an array [1, 2]
     * comes out as ["1", "2"].
     */
    public static class SharePropertiesSerializer extends JsonSerializer<JSONObject>
    {
        @Override
        public void serialize(JSONObject properties, JsonGenerator jgen, SerializerProvider arg2)
                throws IOException, JsonProcessingException
        {
            if (properties != null)
            {
                Iterator<String> iter = properties.keys();

                jgen.writeStartObject();
                while (iter.hasNext())
                {
                    String key = iter.next();

                    Object value = properties.opt(key);
                    if (value instanceof JSONArray)
                    {
                        JSONArray array = (JSONArray) value;

                        jgen.writeArrayFieldStart(key);
                        for (int i = 0; i < array.length(); i++)
                        {
                            jgen.writeString(array.optString(i));
                        }
                        jgen.writeEndArray();

                    } else
                        jgen.writeStringField(key, properties.optString(key));

                }
                jgen.writeEndObject();
            }
        }
    }

    /**
     * Relies on each destination's toString() producing JSON text, which is parsed back into a
     * JSONObject; a null or empty list gives an empty array, and a parse failure ends the loop,
     * returning the destinations added before it.
     */
    public static JSONArray toJsonArray(List<ShareDestination> list)
    {
        JSONArray array = new JSONArray();
        if (list == null || list.size() == 0)
            return array;

        try
        {
            for (ShareDestination dest : list)
            {
                array.put(new JSONObject(dest.toString()));
            }
        } catch (JSONException e)
        {

        }

        return array;
    }
}
