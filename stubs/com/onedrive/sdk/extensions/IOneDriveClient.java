// Stand-in for the OneDrive SDK, which no registry here serves (see README): a signed-in client.
package com.onedrive.sdk.extensions;

import com.onedrive.sdk.authentication.MSAAuthenticator;

public interface IOneDriveClient {

    DriveRequestBuilder getDrive();

    MSAAuthenticator getAuthenticator();
}
