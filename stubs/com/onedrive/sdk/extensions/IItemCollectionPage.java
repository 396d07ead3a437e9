// Stand-in for the OneDrive SDK, which no registry here serves (see README): a folder's children.
package com.onedrive.sdk.extensions;

import java.util.List;

public interface IItemCollectionPage {

    List<Item> getCurrentPage();
}
