// Stand-in for the gdriverest library, which no registry here serves: what GoogleDrive.java reads
// of one Drive file or folder, filled from Drive's file metadata.
package com.ammarptn.gdriverest;

import com.google.api.client.util.DateTime;
import com.google.api.services.drive.model.File;

public class GoogleDriveFileHolder {

    private final String id;
    private final String name;
    private final String mimeType;
    private final long size;
    private final DateTime modifiedTime;

    public GoogleDriveFileHolder(File file) {
        id = file.getId();
        name = file.getName();
        mimeType = file.getMimeType();
        size = file.getSize() == null ? 0 : file.getSize();
        modifiedTime = file.getModifiedTime();
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getMimeType() {
        return mimeType;
    }

    public long getSize() {
        return size;
    }

    public DateTime getModifiedTime() {
        return modifiedTime;
    }
}
