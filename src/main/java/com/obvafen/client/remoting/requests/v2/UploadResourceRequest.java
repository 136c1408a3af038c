/*
 * Uploads an image either as a local File or by a URL, depending on which constructor built the
 * request, and returns the String that RESTClient.uploadResource gives back. doRequest prefers the
 * URL when it is non-empty and otherwise sends the file. deserializeResult passes raw data through
 * unchanged.
 */
package com.obvafen.client.remoting.requests.v2;

import android.text.TextUtils;

import com.obvafen.client.VizaarApplication;
import com.obvafen.client.remoting.DataRequestCallback;
import com.obvafen.client.remoting.RESTClient;
import com.obvafen.client.remoting.requests.AbstractRequest;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.google.common.base.Objects;

import java.io.File;
import java.io.IOException;

public class UploadResourceRequest extends AbstractRequest<String> {

    private File uploadImage;
    private String imageUrl;

    public UploadResourceRequest(
            VizaarApplication application,
            RESTClient client, File imageFile, DataRequestCallback<String> callback) {

        super(application, client, callback);
        this.uploadImage = imageFile;
    }

    public UploadResourceRequest(
            VizaarApplication application,
            RESTClient client, String url, DataRequestCallback<String> callback) {

        super(application, client, callback);
        this.imageUrl = url;
    }

    @Override
    public String doRequest() {
        // TextUtils.isEmpty treats null and an empty string alike. An instance built from a File
        // keeps imageUrl null, so it takes the file branch.
        if (!TextUtils.isEmpty(imageUrl)) {
            return client.uploadResource(authUserId, authAccessToken, imageUrl);
        } else {
            return client.uploadResource(authUserId, authAccessToken, uploadImage);
        }
    }

    @Override
    protected String deserializeResult(String data) throws JsonParseException, JsonMappingException, IOException {
        return data;
    }

    @Override
    public boolean equals(Object o) {
        // Not checkable
        return false;
    }

    @Override
    public int hashCode() {
        // Only uploadImage enters the hash, not imageUrl. For URL-built instances uploadImage is
        // null, which Objects.hashCode accepts.
        return Objects.hashCode(super.hashCode(), uploadImage);
    }

}
