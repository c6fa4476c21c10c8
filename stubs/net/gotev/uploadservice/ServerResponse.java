// Stand-in for android-upload-service's ServerResponse (see MultipartUploadRequest.java).
package net.gotev.uploadservice;

public class ServerResponse {
    private final int _httpCode;
    /**
     * Keeps the body only as text, with no headers.
     */
    private final String _body;

    ServerResponse(int httpCode, String body) {
        _httpCode = httpCode;
        _body = body;
    }

    public int getHttpCode() {
        return _httpCode;
    }

    public String getBodyAsString() {
        return _body;
    }
}
