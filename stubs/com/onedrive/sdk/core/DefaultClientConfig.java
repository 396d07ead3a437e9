// Stand-in for the OneDrive SDK, which no registry here serves (see README): keeps the plugin's
// authenticators; clients sign in with the Microsoft account one.
package com.onedrive.sdk.core;

import com.onedrive.sdk.authentication.ADALAuthenticator;
import com.onedrive.sdk.authentication.MSAAuthenticator;

public class DefaultClientConfig implements IClientConfig {

    private final MSAAuthenticator msaAuthenticator;
    private final ADALAuthenticator adalAuthenticator;

    private DefaultClientConfig(MSAAuthenticator msaAuthenticator, ADALAuthenticator adalAuthenticator) {
        this.msaAuthenticator = msaAuthenticator;
        this.adalAuthenticator = adalAuthenticator;
    }

    public static IClientConfig createWithAuthenticators(MSAAuthenticator msaAuthenticator, ADALAuthenticator adalAuthenticator) {
        return new DefaultClientConfig(msaAuthenticator, adalAuthenticator);
    }

    @Override
    public MSAAuthenticator getAuthenticator() {
        return msaAuthenticator;
    }
}
