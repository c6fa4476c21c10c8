// Stand-in for android-upload-service's UploadInfo (see MultipartUploadRequest.java).
package net.gotev.uploadservice;

public class UploadInfo {
    private final String _uploadId;
    private final int _progressPercent;

    /**
     * Holds only a percentage, without the library's byte counts and timing.
     */
    UploadInfo(String uploadId, int progressPercent) {
        _uploadId = uploadId;
        _progressPercent = progressPercent;
    }

    public String getUploadId() {
        return _uploadId;
    }

    public int getProgressPercent() {
        return _progressPercent;
    }
}
