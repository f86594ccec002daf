/*
 * Stands in for com.google.api.client.http.FileContent (google-http-client): a file and its
 * content type. Plain stand-in: no network, no Play Services.
 */
package com.google.api.client.http;

import java.io.File;

public final class FileContent {
    private final String mType;
    private final File mFile;

    public FileContent(String type, File file) {
        mType = type;
        mFile = file;
    }
}
