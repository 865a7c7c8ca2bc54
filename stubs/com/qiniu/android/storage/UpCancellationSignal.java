// Stand-in for Qiniu's UpCancellationSignal (see UploadManager): asked before an upload is posted.
package com.qiniu.android.storage;

public interface UpCancellationSignal {
    boolean isCancelled();
}
