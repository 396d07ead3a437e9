// Stand-in for the OneDrive SDK, which no registry here serves (see README): a failed request.
package com.onedrive.sdk.core;

public class ClientException extends RuntimeException {

    public ClientException(String message, Throwable cause) {
        super(message, cause);
    }
}
