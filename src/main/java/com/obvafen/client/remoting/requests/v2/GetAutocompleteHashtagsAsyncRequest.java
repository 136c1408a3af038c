/*
 * Looks up hashtag completions for a partial hashtag with no callback: doRequest sends
 * partialHashtag to the client's getAutocompleteHashtag and passes the response through the
 * inherited convertResult. deserializeResult reads a JSON array into a list of strings.
 */
package com.obvafen.client.remoting.requests.v2;

import com.obvafen.client.VizaarApplication;
import com.obvafen.client.remoting.RESTClient;
import com.obvafen.client.remoting.requests.AbstractRequest;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonMappingException;

import java.io.IOException;
import java.util.List;

public class GetAutocompleteHashtagsAsyncRequest extends AbstractRequest<List<String>> {

	private String partialHashtag;

	public GetAutocompleteHashtagsAsyncRequest(VizaarApplication application, RESTClient client, String partialHashtag) {
		// Null is passed as the callback, so the base class receives none and the caller uses
		// doRequest's return value.
		super(application, client, null);

		this.partialHashtag = partialHashtag;
	}

	@Override
	public List<String> doRequest() {
		// No credentials are sent; the partial hashtag, stored unchanged, is the only argument.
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
