/*
 * Stands in for com.google.api.client.http.HttpTransport (google-http-client): an opaque
 * transport handle. Plain stand-in: no network, no Play Services.
 */
package com.google.api.client.http;

public abstract class HttpTransport {
}
