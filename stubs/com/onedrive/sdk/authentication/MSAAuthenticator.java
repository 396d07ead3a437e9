// Stand-in for the OneDrive SDK, which no registry here serves (see README): Microsoft account
// sign-in is not rebuilt: login signs in at once, logout signs out; the plugin's subclass keeps its
// client id and scopes.
package com.onedrive.sdk.authentication;

public abstract class MSAAuthenticator {

    private volatile boolean signedIn;

    public abstract String getClientId();

    public abstract String[] getScopes();

    public void login() {
        signedIn = true;
    }

    public void logout() {
        signedIn = false;
    }

    public boolean isSignedIn() {
        return signedIn;
    }
}
