// Stand-in for the OneDrive SDK, which no registry here serves (see README): a file or folder;
// folder is set for a folder, file for a file.
package com.onedrive.sdk.extensions;

public class Item {

    public String id;
    public String name;
    public Folder folder;
    public File file;
    public Long size;
    public FileSystemInfo fileSystemInfo;
}
