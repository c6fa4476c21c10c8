// Stand-in for android-upload-service 3.x, which no registry here serves: a real multipart POST
// on a background thread, with an upload notification whose tap sends the config's click intent.
package net.gotev.uploadservice;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.core.app.NotificationCompat;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class MultipartUploadRequest {

    private final Context _context;
    private final String _uploadId;
    private final URL _url;
    private final String _boundary = "----" + UUID.randomUUID();
    private final Map<String, String> _headers = new LinkedHashMap<>();
    private final StringBuilder _parameters = new StringBuilder();
    private final Map<String, File> _files = new LinkedHashMap<>();
    private UploadNotificationConfig _notificationConfig;
    private int _maxRetries;
    private UploadStatusDelegate _delegate;

    public MultipartUploadRequest(Context context, String uploadId, String serverUrl) throws MalformedURLException {
        _context = context;
        _uploadId = uploadId != null ? uploadId : UUID.randomUUID().toString();
        _url = new URL(serverUrl);
    }

    public MultipartUploadRequest setNotificationConfig(UploadNotificationConfig config) {
        _notificationConfig = config;
        return this;
    }

    public MultipartUploadRequest addHeader(String name, String value) {
        _headers.put(name, value);
        return this;
    }

    public MultipartUploadRequest addParameter(String name, String value) {
        _parameters.append(partHeader(name, "")).append(value).append("\r\n");
        return this;
    }

    public MultipartUploadRequest addFileToUpload(String path, String parameterName) throws FileNotFoundException {
        File file = new File(path);
        if (!file.isFile()) {
            throw new FileNotFoundException(path);
        }
        _files.put(parameterName, file);
        return this;
    }

    private String partHeader(String name, String more) {
        return "--" + _boundary + "\r\nContent-Disposition: form-data; name=\"" + name + "\"" + more + "\r\n\r\n";
    }

    public MultipartUploadRequest setMaxRetries(int maxRetries) {
        _maxRetries = maxRetries;
        return this;
    }

    public void setDelegate(UploadStatusDelegate delegate) {
        _delegate = delegate;
    }

    public String startUpload() {
        // Posts a single notification holding only an icon and the click intent, never updated or
        // removed, and runs the upload on a plain thread, unlike the library, which runs it in a
        // service and shows the config's title and progress.
        _context.getSystemService(NotificationManager.class).notify(_uploadId.hashCode(), new NotificationCompat.Builder(_context)
                .setSmallIcon(android.R.drawable.stat_sys_upload)
                .setContentIntent(_notificationConfig == null ? null : _notificationConfig._clickIntent)
                .build());

        Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            // Retries at once, without the library's growing wait between attempts.
            for (int attempt = 0; ; attempt++) {
                try {
                    ServerResponse response = send(main);
                    main.post(() -> _delegate.onCompleted(_context, new UploadInfo(_uploadId, 100), response));
                    return;
                } catch (IOException e) {
                    if (attempt == _maxRetries) {
                        // Reports 0 percent here rather than the progress reached, as the library
                        // does.
                        main.post(() -> _delegate.onError(_context, new UploadInfo(_uploadId, 0), null, e));
                        return;
                    }
                }
            }
        }).start();
        return _uploadId;
    }

    private ServerResponse send(Handler main) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) _url.openConnection();
        connection.setDoOutput(true);
        connection.setChunkedStreamingMode(0);
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + _boundary);
        _headers.forEach(connection::setRequestProperty);

        long total = _files.values().stream().mapToLong(File::length).sum(), sent = 0;
        try (OutputStream out = connection.getOutputStream()) {
            out.write(_parameters.toString().getBytes(StandardCharsets.UTF_8));
            for (Map.Entry<String, File> file : _files.entrySet()) {
                out.write(partHeader(file.getKey(), "; filename=\"" + file.getValue().getName() + "\"").getBytes(StandardCharsets.UTF_8));
                try (InputStream in = new FileInputStream(file.getValue())) {
                    byte[] buffer = new byte[65536];
                    for (int read; (read = in.read(buffer)) > 0; ) {
                        out.write(buffer, 0, read);
                        UploadInfo info = new UploadInfo(_uploadId, (int) (100 * (sent += read) / total));
                        main.post(() -> _delegate.onProgress(_context, info));
                    }
                }
                out.write("\r\n".getBytes());
            }
            out.write(("--" + _boundary + "--\r\n").getBytes());
        }

        int code = connection.getResponseCode();
        InputStream body = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
        return new ServerResponse(code, body == null ? "" : new String(body.readAllBytes(), StandardCharsets.UTF_8));
    }
}
