/*
 * Fetches the content of one named file through the REST client and returns it as a plain string,
 * since deserializeResult hands the raw response text back unchanged.
 */
package com.obvafen.client.tool.cloudbox;

import com.obvafen.client.VizaarApplication;
import com.obvafen.client.remoting.DataRequestCallback;
import com.obvafen.client.remoting.RESTClient;
import com.obvafen.client.remoting.requests.AbstractRequest;

import java.io.IOException;

public class GetCloudBoxFileRequest extends AbstractRequest<String> {
	
    String fileName;
	
	public GetCloudBoxFileRequest(String fileName, VizaarApplication application, RESTClient client, DataRequestCallback<String> callback) {
		super(application, client, callback);
		this.fileName = fileName;
	}
	
	@Override
	public String doRequest() {
		return convertResult(client.getCBFileContent(fileName));
	}

	@Override
	protected String deserializeResult(String data) throws IOException {
		return data;
	}

}
