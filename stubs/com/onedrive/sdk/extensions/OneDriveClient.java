// Stand-in for the OneDrive SDK, which no registry here serves (see README): a client for the
// local folder that stands in for the user's OneDrive, given by the setting onedrive.root (system
// property). The sign-in is not rebuilt: loginAndBuildClient signs in at once.
package com.onedrive.sdk.extensions;

import android.app.Activity;

import com.onedrive.sdk.authentication.MSAAuthenticator;
import com.onedrive.sdk.concurrency.ICallback;
import com.onedrive.sdk.core.IClientConfig;

public class OneDriveClient implements IOneDriveClient {

    public static final String ROOT_SETTING = "onedrive.root";

    private final MSAAuthenticator authenticator;
    private final DriveRequestBuilder drive;

    private OneDriveClient(MSAAuthenticator authenticator, java.io.File root) {
        this.authenticator = authenticator;
        this.drive = new DriveRequestBuilder(this, root);
    }

    @Override
    public DriveRequestBuilder getDrive() {
        return drive;
    }

    @Override
    public MSAAuthenticator getAuthenticator() {
        return authenticator;
    }

    public static class Builder {

        private IClientConfig config;

        public Builder fromConfig(IClientConfig config) {
            this.config = config;
            return this;
        }

        public void loginAndBuildClient(Activity activity, ICallback<IOneDriveClient> callback) {
            config.getAuthenticator().login();
            java.io.File root = new java.io.File(System.getProperty(ROOT_SETTING,
                    new java.io.File(System.getProperty("user.home"), "OneDrive").getPath()));
            root.mkdirs();
            callback.success(new OneDriveClient(config.getAuthenticator(), root));
        }
    }
}
