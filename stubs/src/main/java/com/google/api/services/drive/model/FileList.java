/*
 * Stands in for com.google.api.services.drive.model.FileList (google-api-services-drive v3): a
 * plain bean. Plain stand-in: no network, no Play Services.
 */
package com.google.api.services.drive.model;

import java.util.List;

public final class FileList {
    private List<File> mFiles;

    public List<File> getFiles() {
        return mFiles;
    }
}
