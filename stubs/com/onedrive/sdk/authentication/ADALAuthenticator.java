// Stand-in for the OneDrive SDK, which no registry here serves (see README): the work or school
// account sign-in, not rebuilt; the plugin's subclass keeps its client id and redirect URL.
package com.onedrive.sdk.authentication;

public abstract class ADALAuthenticator {

    public abstract String getClientId();

    protected abstract String getRedirectUrl();
}
