// Stand-in for the OneDrive SDK, which no registry here serves (see README): what a client is built from.
package com.onedrive.sdk.core;

import com.onedrive.sdk.authentication.MSAAuthenticator;

public interface IClientConfig {

    MSAAuthenticator getAuthenticator();
}
