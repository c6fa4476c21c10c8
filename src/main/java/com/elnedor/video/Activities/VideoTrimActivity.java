/*
 * Lets the user trim a chosen video with K4LVideoTrimmer and passes the trimmed file to
 * VideoTrimPreviewActivity. The branch ID, upload path and action arrive as intent extras and are
 * forwarded unchanged with the trimmed URI. A progress dialog shows while trimming runs and is
 * closed by each trimmer callback that ends it. The activity finishes when the user cancels or
 * when the preview returns result code REQUEST_VIDEO_UPLOAD_STARTING.
 */
package com.elnedor.video.Activities;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.elnedor.okulaile.Helpers.ActivityHelpers;
import com.elnedor.okulaile.Helpers.ToastHelpers;
import com.elnedor.okulaile.R;

import life.knowledge4.videotrimmer.K4LVideoTrimmer;
import life.knowledge4.videotrimmer.interfaces.OnK4LVideoListener;
import life.knowledge4.videotrimmer.interfaces.OnTrimVideoListener;

public class VideoTrimActivity extends BaseVideoActivity implements OnTrimVideoListener, OnK4LVideoListener {

    private K4LVideoTrimmer _videoTrimmer;
    private ProgressDialog _mProgressDialog;

    private Activity _activity;

    private String _subeId;
    private String _uploadPath;
    private String _action;

    /**
     * Used both as the request code for the preview and as the result code that closes this
     * screen.
     */
    public static int REQUEST_VIDEO_UPLOAD_STARTING = 101;

    public VideoTrimActivity() {
        super(-1);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_trim);

        this.setTitle("Video Düzenle");

        this._activity = this;

        _mProgressDialog = new ProgressDialog(this);
        _mProgressDialog.setCancelable(false);
        _mProgressDialog.setMessage("Video işleniyor..");

        // The permission is requested without waiting for the answer; initVideoTrim runs either
        // way.
        int permission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permission != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2);
        }

        initVideoTrim();
    }

    public void initVideoTrim() {

        String selectedVideoPath = getIntent().getStringExtra("selectedVideoPath");

        Intent intent = getIntent();

        _subeId = intent.getStringExtra("subeId");
        _uploadPath = intent.getStringExtra("uploadPath");
        _action = intent.getStringExtra("action");

        _videoTrimmer = findViewById(R.id.timeLine);

        // Without a trimmer view or a non-empty path nothing is configured, so no trim callback
        // can arrive.
        if (_videoTrimmer != null && !TextUtils.isEmpty(selectedVideoPath)) {
            _videoTrimmer.setVideoURI(Uri.parse(selectedVideoPath));
            _videoTrimmer.setMaxDuration(600);
            _videoTrimmer.setOnTrimVideoListener(this);
        }
    }

    @Override
    public void onTrimStarted() {
        if (!_mProgressDialog.isShowing()) {
            _mProgressDialog.show();
        }
    }

    @Override
    public void getResult(final Uri uri) {
        // Closes the dialog opened in onTrimStarted before the preview opens.
        _mProgressDialog.cancel();

        Bundle bundle = new Bundle();
        bundle.putString("trimmedVideoUri", uri.toString());
        bundle.putString("subeId", _subeId);
        bundle.putString("uploadPath", _uploadPath);
        bundle.putString("action", _action);

        ActivityHelpers.OpenActivityForResult(_activity, VideoTrimPreviewActivity.class,
                REQUEST_VIDEO_UPLOAD_STARTING, bundle);
    }

    @Override
    public void cancelAction() {
        _mProgressDialog.cancel();
        _videoTrimmer.destroy();
        finish();
    }

    @Override
    public void onError(String message) {
        _mProgressDialog.cancel();

        // Posted to the UI thread so the toast is shown there whichever thread reports the error.
        this.runOnUiThread(new Runnable() {
            public void run() {
                ToastHelpers.ShowToast(_activity, formatString(R.string.video_general_error_code, "2"));
            }
        });
    }

    @Override
    public void onVideoPrepared() {
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Checks resultCode, not requestCode, so the preview must set this value as its result for
        // the trimmer to close as well.
        if (resultCode == REQUEST_VIDEO_UPLOAD_STARTING) {
            finish();
        }
    }



}
