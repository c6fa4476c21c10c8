/*
 * Hosts the server's pages in a WebView and links them to the native video flow. A page calls
 * uploadVideo through the OkulAile interface; the activity stores the subeId, upload path and
 * action, lets the user pick a video, then starts VideoTrimActivity with them. The live instance
 * is kept in a static field so that other code can report through UpdateProgressView, which shows
 * text, a percentage and a link that loads a server path. onNewIntent also handles the launch
 * intent, so a notification's redirectPath opens that page.
 */
package com.elnedor.okulaile;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.elnedor.okulaile.Models.UploadProgressBarStatuses;
import com.elnedor.video.Activities.VideoTrimActivity;

/** The app's web site in a WebView under the video job's progress; the page calls OkulAile.uploadVideo. */
public class MainActivity extends Activity {

    /**
     * Set in onCreate and cleared in onDestroy, so getInstance returns null while no MainActivity
     * exists and callers must check for it.
     */
    private static MainActivity _instance;

    /**
     * The request code that onActivityResult uses to recognise the video picker's answer.
     */
    public static int REQUEST_PICK_VIDEO = 1;

    private WebView _webView;
    private TextView _progressText;
    private ProgressBar _progressBar;

    /**
     * uploadVideo saves these and onActivityResult reads them after the picker returns; they are
     * plain fields, so a recreated activity starts with them null.
     */
    private String _subeId;
    private String _uploadPath;
    private String _action;

    public static MainActivity getInstance() {
        return _instance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        _instance = this;

        _progressText = findViewById(R.id.progressText);
        _progressBar = findViewById(R.id.progressBar);
        _webView = findViewById(R.id.webView);
        _webView.getSettings().setJavaScriptEnabled(true);
        _webView.setWebViewClient(new WebViewClient());
        // Page scripts see this activity as the global OkulAile and can call only its
        // @JavascriptInterface methods, such as uploadVideo.
        _webView.addJavascriptInterface(this, "OkulAile");

        // The first intent goes through the same path as later ones, so a notification that
        // launches the app still opens its page.
        onNewIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // From the upload notification.
        String path = "redirectPath".equals(intent.getStringExtra("actionType")) ? intent.getStringExtra("redirectPath") : null;
        // An intent without actionType "redirectPath", or with no path, falls back to "", which
        // loads the server root; "/sube/5/album" would load that page.
        loadPath(path == null ? "" : path);
    }

    @Override
    protected void onDestroy() {
        _instance = null;
        super.onDestroy();
    }

    private void loadPath(String path) {
        _webView.loadUrl(getString(R.string.server_url) + path);
    }

    @JavascriptInterface
    public void uploadVideo(String subeId, String uploadPath, String action) {
        _subeId = subeId;
        _uploadPath = uploadPath;
        _action = action;

        // Interface methods run on a WebView background thread, so the picker starts on the UI
        // thread; its answer returns with REQUEST_PICK_VIDEO.
        runOnUiThread(() -> startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("video/*"), REQUEST_PICK_VIDEO));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled pick or a missing result does nothing; otherwise the chosen URI's path and
        // the three stored values go to the trim screen.
        if (requestCode == REQUEST_PICK_VIDEO && resultCode == RESULT_OK && data != null) {
            startActivity(new Intent(this, VideoTrimActivity.class)
                    .putExtra("selectedVideoPath", data.getData().getPath())
                    .putExtra("subeId", _subeId)
                    .putExtra("uploadPath", _uploadPath)
                    .putExtra("action", _action));
        }
    }

    /** May be called from any thread; a progress of -1 shows no percentage. */
    public void UpdateProgressView(final String text, final int progress, final int status, final String actionUrl) {
        runOnUiThread(() -> {
            _progressText.setVisibility(View.VISIBLE);
            // For example, ("Yükleniyor", 40) shows "Yükleniyor %40".
            _progressText.setText(progress == -1 ? text : text + " %" + progress);
            // A null actionUrl removes the click listener, so tapping the text loads a page only
            // when the latest update gave a path.
            _progressText.setOnClickListener(actionUrl == null ? null : view -> loadPath(actionUrl));

            // Error and Finish both hide the bar while the text stays visible.
            _progressBar.setVisibility(status == UploadProgressBarStatuses.Active ? View.VISIBLE : View.GONE);
            _progressBar.setIndeterminate(progress == -1);
            _progressBar.setProgress(progress);
        });
    }
}
