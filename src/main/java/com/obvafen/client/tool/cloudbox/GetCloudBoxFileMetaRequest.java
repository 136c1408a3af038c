/*
 * Fetches the download metadata of one named resource: doRequest passes the stored file name to
 * the REST client and hands the raw reply to the inherited convertResult, while deserializeResult
 * turns a JSON string into a CloudBoxFileMeta with Jackson's mapper.
 */
package com.obvafen.client.tool.cloudbox;

import com.obvafen.client.VizaarApplication;
import com.obvafen.client.remoting.DataRequestCallback;
import com.obvafen.client.remoting.RESTClient;
import com.obvafen.client.remoting.requests.AbstractRequest;
import com.fasterxml.jackson.core.type.TypeReference;

import java.io.IOException;

public class GetCloudBoxFileMetaRequest extends AbstractRequest<CloudBoxFileMeta> {

	/**
	 * Package-visible and set once in the constructor.
	 */
	String fileName;
	
	public GetCloudBoxFileMetaRequest(String fileName, VizaarApplication app, RESTClient client, DataRequestCallback<CloudBoxFileMeta> callback) {
		super(app, client, callback);
		this.fileName = fileName;
	}
	
	@Override
	public CloudBoxFileMeta doRequest() {
		return convertResult(client.getCBFileMeta(fileName));
	}

	@Override
	protected CloudBoxFileMeta deserializeResult(String result) throws IOException {
		return mapper.readValue(result, new TypeReference<CloudBoxFileMeta>() {
		});
	}
}
