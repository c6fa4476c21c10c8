// Stand-in for android-upload-service's UploadNotificationConfig (see MultipartUploadRequest.java).
package net.gotev.uploadservice;

import android.app.PendingIntent;

public class UploadNotificationConfig {
    /**
     * Only the click intent is kept, no titles or messages.
     */
    PendingIntent _clickIntent;

    public UploadNotificationConfig setClickIntent(PendingIntent clickIntent) {
        _clickIntent = clickIntent;
        return this;
    }
}
