// Stand-in for the OneDrive SDK, which no registry here serves (see README): the answer to an upload.
package com.onedrive.sdk.concurrency;

public interface IProgressCallback<Result> extends ICallback<Result> {

    void progress(long current, long max);
}
