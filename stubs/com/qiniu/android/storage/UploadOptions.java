// Stand-in for Qiniu's UploadOptions (see UploadManager): of its arguments the app passes only the
// cancellation signal, which UploadManager asks before posting.
package com.qiniu.android.storage;

import java.util.Map;

public final class UploadOptions {
    final UpCancellationSignal cancellationSignal;

    /** params, mimeType, checkCrc and progressHandler are taken and not used (the app passes none). */
    public UploadOptions(Map<String, String> params, String mimeType, boolean checkCrc, Object progressHandler,
            UpCancellationSignal cancellationSignal) {
        this.cancellationSignal = cancellationSignal;
    }
}
