/*
 * Looks up hashtag completions for a partial hashtag and delivers them through a
 * DataRequestCallback: doRequest sends partialHashtag to getAutocompleteHashtag and passes the
 * response through convertResult, and deserializeResult reads a JSON array into a list of strings.
 */
package com.obvafen.client.remoting.requests.v2;

import com.obvafen.client.VizaarApplication;
import com.obvafen.client.remoting.DataRequestCallback;
import com.obvafen.client.remoting.RESTClient;
import com.obvafen.client.remoting.requests.AbstractRequest;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonMappingException;

import java.io.IOException;
import java.util.List;

public class GetAutocompleteHashtagsRequest extends AbstractRequest<List<String>> {

	private String partialHashtag;

	public GetAutocompleteHashtagsRequest(VizaarApplication application, RESTClient client, String partialHashtag,
			DataRequestCallback<List<String>> callback) {
		super(application, client, callback);

		this.partialHashtag = partialHashtag;
	}

	@Override
	public List<String> doRequest() {
		// Same client call as GetAutocompleteHashtagsAsyncRequest; the two classes differ only in
		// the callback handed to the base constructor.
		return convertResult(client.getAutocompleteHashtag(partialHashtag));
	}

	@Override
	protected List<String> deserializeResult(String data) throws JsonParseException, JsonMappingException, IOException {
		// TypeReference keeps the String element type that a plain List class literal would lose
		// to erasure.
		return mapper.readValue(data, new TypeReference<List<String>>() {
		});
	}

}
