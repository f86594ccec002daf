/*
 * Stands in for org.apache.http.client.methods.HttpPost (httpclient 4.x; the served httpclient
 * jar duplicates classes of android-all, so this thin subset is used instead): a POST request's
 * URI and entity, sent by DefaultHttpClient.
 */
package org.apache.http.client.methods;

import org.apache.http.HttpEntity;

import java.net.URI;

public class HttpPost {
    private final URI mUri;
    private HttpEntity mEntity;

    /** Throws IllegalArgumentException when the URI is invalid, as httpclient does. */
    public HttpPost(String uri) {
        mUri = URI.create(uri);
    }

    public URI getURI() {
        return mUri;
    }

    public void setEntity(HttpEntity e) {
        mEntity = e;
    }

    public HttpEntity getEntity() {
        return mEntity;
    }
}
