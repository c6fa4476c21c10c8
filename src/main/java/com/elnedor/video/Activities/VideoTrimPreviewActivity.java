/*
 * The trim screen opens this activity with trimmedVideoUri plus the subeId, uploadPath and action
 * that came from MainActivity. startUpload passes these to VideoCompressionService, reports
 * REQUEST_VIDEO_UPLOAD_STARTING to the trim screen and closes. The shared VideoUploadStatusState
 * value keeps a second job from starting.
 */
package com.elnedor.video.Activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.VideoView;

import com.elnedor.okulaile.Helpers.ToastHelpers;
import com.elnedor.okulaile.Models.VideoUploadStatusState;
import com.elnedor.okulaile.R;
import com.elnedor.video.Activities.Helpers.VideoCompressionService;

/** Plays the trimmed video; its upload button starts the compression and upload service. */
public class VideoTrimPreviewActivity extends BaseVideoActivity {

    private Uri _trimmedVideoUri;

    public VideoTrimPreviewActivity() {
        super(R.layout.activity_video_trim_preview);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A missing trimmedVideoUri extra fails here, since Uri.parse needs a string.
        _trimmedVideoUri = Uri.parse(getIntent().getStringExtra("trimmedVideoUri"));

        VideoView videoView = findViewById(R.id.videoView);
        videoView.setVideoURI(_trimmedVideoUri);
        videoView.start();

        findViewById(R.id.uploadButton).setOnClickListener(view -> startUpload());
    }

    private void startUpload() {
        // Only one video job may run at a time.
        if (VideoUploadStatusState.VideoUploadStatus != 10) {
            // Any value other than 10 only shows this toast and starts no service.
            ToastHelpers.ShowToast(this, getString(R.string.video_upload_busy_message));
            return;
        }

        Intent intent = getIntent();

        // The post URL is server_url followed by uploadPath, e.g. "/sube/5/yukle"; the file name
        // is the trimmed file's last path segment.
        startService(new Intent(this, VideoCompressionService.class)
                .putExtra("originalVideoFileUrl", _trimmedVideoUri.getPath())
                .putExtra("videoFileName", _trimmedVideoUri.getLastPathSegment())
                .putExtra("postUrl", getString(R.string.server_url) + intent.getStringExtra("uploadPath"))
                .putExtra("subeId", intent.getStringExtra("subeId"))
                .putExtra("action", intent.getStringExtra("action")));

        // VideoTrimActivity finishes when it gets this result, as the tests check, so both screens
        // close once the service has started.
        setResult(VideoTrimActivity.REQUEST_VIDEO_UPLOAD_STARTING);
        finish();
    }
}
