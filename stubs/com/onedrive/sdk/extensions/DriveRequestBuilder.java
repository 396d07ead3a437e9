// Stand-in for the OneDrive SDK, which no registry here serves (see README): the drive: an item's
// id is its path under the drive's folder, and "root" is the folder itself.
package com.onedrive.sdk.extensions;

import com.onedrive.sdk.core.ClientException;

import java.util.Calendar;

public class DriveRequestBuilder {

    private final IOneDriveClient client;
    private final java.io.File root;

    DriveRequestBuilder(IOneDriveClient client, java.io.File root) {
        this.client = client;
        this.root = root;
    }

    public ItemRequestBuilder getItems(String id) {
        return new ItemRequestBuilder(this, id);
    }

    /** The local file of an item; requests fail once the client is signed out. */
    java.io.File file(String id) {
        if (!client.getAuthenticator().isSignedIn()) {
            throw new ClientException("Not signed in", null);
        }
        return id.equals("root") ? root : new java.io.File(root, id);
    }

    static String childId(String parentId, String name) {
        return parentId.equals("root") ? name : parentId + "/" + name;
    }

    static Item item(String id, java.io.File file) {
        Item item = new Item();
        item.id = id;
        item.name = file.getName();
        if (file.isDirectory()) {
            item.folder = new Folder();
            item.size = 0L;
        } else {
            item.file = new File();
            item.size = file.length();
        }
        item.fileSystemInfo = new FileSystemInfo();
        item.fileSystemInfo.lastModifiedDateTime = Calendar.getInstance();
        item.fileSystemInfo.lastModifiedDateTime.setTimeInMillis(file.lastModified());
        return item;
    }
}
