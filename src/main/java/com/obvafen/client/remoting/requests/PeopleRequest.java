package com.obvafen.client.remoting.requests;

import com.obvafen.client.VizaarApplication;
import com.obvafen.client.model.Person;
import com.obvafen.client.remoting.DataRequestCallback;
import com.obvafen.client.remoting.RESTClient;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonMappingException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches a list of people for the signed-in user and parses the "users" array of the reply into
 * Person objects. It also keeps its own reference to the callback it passes to the base class.
 */
public class PeopleRequest extends AbstractRequest<ArrayList<Person>> {
	private DataRequestCallback<ArrayList<Person>> callback;

	public PeopleRequest(VizaarApplication application, RESTClient client, DataRequestCallback<ArrayList<Person>> callback) {
		super(application, client, callback);
		this.callback = callback;
	}

	@Override
	public ArrayList<Person> doRequest() {
		return convertResult(client.getPeople(authUserId, authAccessToken));
	}

	@Override
	protected ArrayList<Person> deserializeResult(String data) throws JsonParseException, JsonMappingException, IOException {
		JSONArray usersArray = null;
		try {
			JSONObject resultObject = new JSONObject(data);
			// If the reply is not an object or lacks a "users" array, the JSONException is printed
			// and usersArray stays null.
			usersArray = resultObject.getJSONArray("users");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// A null array yields an empty list, not null. Otherwise the array is written back to text
		// and parsed by Jackson, whose default List is an ArrayList, which the cast relies on; for
		// example, {"users":[]} gives an empty ArrayList.
		return (usersArray != null ? (ArrayList<Person>) mapper.readValue(usersArray.toString(), new TypeReference<List<Person>>() {
		}) : new ArrayList<Person>());
	}

}
