// Stand-in for the OneDrive SDK, which no registry here serves (see README): an item's times.
package com.onedrive.sdk.extensions;

import java.util.Calendar;

public class FileSystemInfo {

    public Calendar lastModifiedDateTime;
}
