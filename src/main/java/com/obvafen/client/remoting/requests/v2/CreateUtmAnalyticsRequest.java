/*
 * Posts UTM analytics data to the server and reports whether the server confirmed creation.
 * doRequest sends the UtmAnalytics object without user credentials and passes the reply to
 * convertResult, which relies on deserializeResult for the Boolean.
 */
package com.obvafen.client.remoting.requests.v2;

import com.obvafen.client.VizaarApplication;
import com.obvafen.client.model.v2.UtmAnalytics;
import com.obvafen.client.remoting.DataRequestCallback;
import com.obvafen.client.remoting.RESTClient;
import com.obvafen.client.remoting.requests.AbstractRequest;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;

import java.io.IOException;

public class CreateUtmAnalyticsRequest extends AbstractRequest<Boolean>
{
    UtmAnalytics utm;

    public CreateUtmAnalyticsRequest(final VizaarApplication application,
	                             final RESTClient client,
	                             final UtmAnalytics utm,
	                             final DataRequestCallback<Boolean> callback)
    {
	super(application, client, callback);
	
	this.utm = utm;
    }

    @Override
    public Boolean doRequest()
    {
	final String data = client.createUtmAnalytic(utm);
	return convertResult(data);
    }

    @Override
    protected Boolean deserializeResult(String result) throws JsonParseException, JsonMappingException, IOException
    {
	// True only for the exact, case-sensitive text created; a reply such as Created or one with
	// trailing whitespace gives false.
	return result.equals("created");
    }
}
