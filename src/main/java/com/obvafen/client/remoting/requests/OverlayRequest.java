/*
 * Fetches overlay properties for one overlay type, sending the type string with the inherited auth
 * id and token, and maps the JSON reply onto OverlayProperties. The type is stored unchanged at
 * construction and read only in doRequest. Equality and hashing come from the base class.
 */
package com.obvafen.client.remoting.requests;

import com.obvafen.client.VizaarApplication;
import com.obvafen.client.model.OverlayProperties;
import com.obvafen.client.remoting.DataRequestCallback;
import com.obvafen.client.remoting.RESTClient;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonMappingException;

import java.io.IOException;

public class OverlayRequest extends AbstractRequest<OverlayProperties> {
	private String overlayType;

	public OverlayRequest(VizaarApplication application, RESTClient client, String overlayType, DataRequestCallback<OverlayProperties> callback) {
		super(application, client, callback);
		this.overlayType = overlayType;
	}

	@Override
	public OverlayProperties doRequest() {
		return convertResult(client.getOverlayProperties(authUserId, authAccessToken, overlayType));
	}

	@Override
	protected OverlayProperties deserializeResult(String data) throws JsonParseException, JsonMappingException, IOException {
		return mapper.readValue(data, new TypeReference<OverlayProperties>(){});
	}

}
