/*
 * main() starts the local WebServer once and opens MainActivity with a session cookie. pick()
 * plays the page's uploadVideo call and the video picker, save() and upload() step through the
 * trim and preview screens, and startService() runs the compression service on the resulting
 * intent. Texts shown by the progress view collect in shown. waitFor runs the main looper until a
 * condition holds, so work posted from other threads is handled. server and service are static and
 * outlive single tests, and the ffmpeg and ffprobe programs supply clips and durations.
 */
package com.elnedor.okulaile;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.TextView;

import com.elnedor.video.Activities.Helpers.VideoCompressionService;
import com.elnedor.video.Activities.VideoTrimActivity;
import com.elnedor.video.Activities.VideoTrimPreviewActivity;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

import webserver.WebServer;

/** The app's start in Robolectric (the test command leaves it out), and the host's part that the tests share. */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    /**
     * Must equal the server_url resource used in tests: the cookie is set for it, and tests
     * compare loaded and posted URLs with it.
     */
    public static final String SERVER = "http://localhost:" + WebServer.DEFAULT_PORT;
    /**
     * Every text the progress view shows, in order; main() clears it, and tests read its last
     * entry as the final state.
     */
    public static final List<String> shown = new CopyOnWriteArrayList<>();
    static HttpServer server;
    /**
     * Reused while the Robolectric application stays the same, so all starts within one test go to
     * one service instance.
     */
    static VideoCompressionService service;

    @Test
    public void start() throws Exception {
        // Reads the clip and the three page values from system properties, so running this needs
        // -Dvideo, -DsubeId, -DuploadPath and -Daction.
        flow(new File(System.getProperty("video")), System.getProperty("subeId"), System.getProperty("uploadPath"), System.getProperty("action"));
        long end = System.currentTimeMillis() + 2000; // for a rollback after the finish
        // waitFor keeps running the main looper during those two seconds, so work posted after the
        // finish still runs.
        waitFor(() -> System.currentTimeMillis() > end);
    }

    public static MainActivity flow(File video, String subeId, String uploadPath, String action) throws Exception {
        MainActivity main = main();
        VideoTrimActivity trim = pick(main, video, subeId, uploadPath, action);
        // Order matters: save returns the preview intent, upload taps its button and returns the
        // service intent, and startService runs that intent.
        startService(upload(trim, save(trim)));
        waitForEnd(main);
        return main;
    }

    public static File clip(double seconds) throws Exception {
        File file = File.createTempFile("clip", ".mp4");
        // ffmpeg's lavfi test source makes a clip of the given length at 320x240 and 10 frames per
        // second, e.g. clip(2) gives 20 frames.
        run("ffmpeg", "-y", "-f", "lavfi", "-i", "testsrc=d=" + seconds + ":s=320x240:r=10", "-pix_fmt", "yuv420p", file.getPath());
        return file;
    }

    private static String run(String... command) throws Exception {
        // Input from /dev/null stops the program from waiting on a terminal, and stderr is
        // discarded; only stdout is returned, trimmed.
        Process process = new ProcessBuilder(command).redirectInput(new File("/dev/null")).redirectError(ProcessBuilder.Redirect.DISCARD).start();
        return new String(process.getInputStream().readAllBytes()).trim();
    }

    public static MainActivity main() throws Exception {
        if (server == null) {
            // Started once per JVM; VideoCompressionServiceTest stops it and sets it to null so
            // that the next main() starts a new one.
            server = WebServer.start(WebServer.DEFAULT_PORT);
        }
        // The cookie that CookieHelpers reads for the server, so the server records can show
        // OkulAileSession=test.
        CookieManager.getInstance().setCookie(SERVER, "OkulAileSession=test");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Cleared after setup so that the list holds only texts from this flow.
        shown.clear();
        ((TextView) main.findViewById(R.id.progressText)).addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence text, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence text, int start, int before, int count) {
            }

            public void afterTextChanged(Editable text) {
                shown.add(text.toString());
                System.out.println("Ana ekran: " + text);
            }
        });
        return main;
    }

    public static VideoTrimActivity pick(MainActivity main, File video, String subeId, String uploadPath, String action) {
        ((MainActivity) shadowOf((WebView) main.findViewById(R.id.webView)).getJavascriptInterface("OkulAile")).uploadVideo(subeId, uploadPath, action);
        // Answers the picker with a file URI, so MainActivity starts VideoTrimActivity with that
        // file's path.
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(video)));
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The trim screen is built from the intent that MainActivity started, which carries the
        // path and the page values.
        return Robolectric.buildActivity(VideoTrimActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    /**
     * Clicks a child of the timeLine view in the order the K4LVideoTrimmer used here adds them: 0
     * saves and 1 cancels.
     */
    public static void tap(VideoTrimActivity trim, int control) {
        ((ViewGroup) trim.findViewById(R.id.timeLine)).getChildAt(control).performClick();
    }

    public static Intent save(VideoTrimActivity trim) {
        tap(trim, 0);
        // Saving runs ffmpeg on another thread, so this waits for either the preview or an error
        // toast; after an error the returned intent is null.
        waitFor(() -> shadowOf(trim).peekNextStartedActivity() != null || ShadowToast.getLatestToast() != null);
        return shadowOf(trim).getNextStartedActivity();
    }

    public static Intent upload(VideoTrimActivity trim, Intent preview) {
        VideoTrimPreviewActivity activity = Robolectric.buildActivity(VideoTrimPreviewActivity.class, preview).setup().get();
        activity.findViewById(R.id.uploadButton).performClick();
        // Hands the preview's result code back to the trim screen, as Android does after finish,
        // so the trim screen can act on it.
        shadowOf(trim).receiveResult(preview, shadowOf(activity).getResultCode(), null);
        return shadowOf(activity).getNextStartedService();
    }

    public static void startService(Intent intent) throws Exception {
        String path = intent.getStringExtra("originalVideoFileUrl");
        // ffprobe prints the duration in seconds, e.g. "2.000000" for clip(2), which becomes 2000
        // ms of media info for Robolectric's MediaPlayer.
        String seconds = run("ffprobe", "-v", "error", "-show_entries", "format=duration", "-of", "csv=p=0", path);
        if (!seconds.isEmpty()) { // else MediaPlayer.create gives null
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo((int) (Double.parseDouble(seconds) * 1000), 0));
        }
        if (service == null || service.getApplication() != RuntimeEnvironment.getApplication()) {
            service = Robolectric.buildService(VideoCompressionService.class).create().get();
        }
        service.onStartCommand(intent, 0, 1); // one running service, as on a device
    }

    public static void waitFor(BooleanSupplier done) {
        // Each round checks the condition, sleeps 20 ms, then runs everything queued on the paused
        // main looper; after 60 s it fails with "zaman aşımı".
        for (long end = System.currentTimeMillis() + 60000; !done.getAsBoolean(); shadowOf(Looper.getMainLooper()).idle()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("zaman aşımı");
            }
            LockSupport.parkNanos(20000000);
        }
    }

    public static void waitForEnd(MainActivity main) {
        // A flow has ended once some text was shown and the bar is hidden, meaning the last status
        // was not Active.
        waitFor(() -> !shown.isEmpty() && main.findViewById(R.id.progressBar).getVisibility() != View.VISIBLE);
    }
}
