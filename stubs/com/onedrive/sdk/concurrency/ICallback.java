// Stand-in for the OneDrive SDK, which no registry here serves (see README): the answer to a request.
package com.onedrive.sdk.concurrency;

import com.onedrive.sdk.core.ClientException;

public interface ICallback<Result> {

    void success(Result result);

    void failure(ClientException ex);
}
