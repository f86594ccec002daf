/*
 * Stands in for com.google.api.services.drive.model.File (google-api-services-drive v3): a plain
 * bean of a Drive file's metadata. Plain stand-in: no network, no Play Services.
 */
package com.google.api.services.drive.model;

import com.google.api.client.util.DateTime;

import java.util.List;

/**
 * Id, size and created time have no setters here, so their getters always return null, unlike the
 * real File.
 */
public final class File {
    private String mId;
    private String mName;
    private List<String> mParents;
    private String mMimeType;
    private String mDescription;
    private Long mSize;
    private DateTime mCreatedTime;

    public File setName(String n) {
        mName = n;
        return this;
    }

    public String getName() {
        return mName;
    }

    public File setParents(List<String> p) {
        mParents = p;
        return this;
    }

    public File setMimeType(String m) {
        mMimeType = m;
        return this;
    }

    public File setDescription(String d) {
        mDescription = d;
        return this;
    }

    public String getDescription() {
        return mDescription;
    }

    public String getId() {
        return mId;
    }

    public Long getSize() {
        return mSize;
    }

    public DateTime getCreatedTime() {
        return mCreatedTime;
    }
}
