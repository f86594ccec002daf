/*
 * Stands in for com.google.api.client.json.gson.GsonFactory (google-http-client-gson). Plain
 * stand-in: no network, no Play Services.
 */
package com.google.api.client.json.gson;

public class GsonFactory extends com.google.api.client.json.JsonFactory {
    public GsonFactory() {
    }
}
