/*
 * Stands in for com.google.api.client.json.JsonFactory (google-http-client). Plain stand-in: no
 * network, no Play Services.
 */
package com.google.api.client.json;

public abstract class JsonFactory {
}
