/*
 * Receives either the result or the failure of one web-service request.
 */
package com.obvafen.client.remoting;

public interface DataRequestCallback<T>
{

	void onWebServiceResult(T result);

	void onWebServiceException(Exception e);
}
