/*
 * Checks the screens around an upload without running the service: MainActivity's interface call
 * and progress view, how the trim and preview screens pass extras along, and the error, cancel and
 * busy paths. It uses the AppStart helpers, so clips come from the ffmpeg program and progress
 * texts from AppStart.shown.
 */
package com.elnedor.okulaile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.elnedor.okulaile.Models.UploadProgressBarStatuses;
import com.elnedor.okulaile.Models.VideoUploadStatusState;
import com.elnedor.video.Activities.VideoTrimActivity;
import com.elnedor.video.Activities.VideoTrimPreviewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    /**
     * Joins the named string extras with spaces so that one assertEquals checks several; a missing
     * extra appears as "null".
     */
    private static String extras(Intent intent, String... keys) {
        return Arrays.stream(keys).map(intent::getStringExtra).collect(Collectors.joining(" "));
    }

    @Test
    public void mainPageCallOpensTrimAndProgressViewShowsAndLinks() throws Exception {
        MainActivity main = AppStart.main();
        // The file need not exist, because this test checks only the interface call and the
        // progress view.
        AppStart.pick(main, new File("/tmp/v.mp4"), "5", "/sube/5/yukle", "act");

        // The text watcher added by AppStart.main records what the progress view shows, so the
        // first entry is this update's text.
        MainActivity.getInstance().UpdateProgressView("Yükleniyor", 40, UploadProgressBarStatuses.Active, null);
        assertEquals("Yükleniyor %40", AppStart.shown.get(0));
        assertEquals(View.VISIBLE, main.findViewById(R.id.progressBar).getVisibility());
    }

    @Test
    public void trimSaveOpensPreviewWhoseUploadStartsServiceAndClosesTrim() throws Exception {
        // A real two-second clip, so the ffmpeg copy on save succeeds and writes a non-empty file.
        VideoTrimActivity trim = AppStart.pick(AppStart.main(), AppStart.clip(2), "5", "/sube/5/yukle", "act");
        Intent preview = AppStart.save(trim);
        Uri trimmed = Uri.parse(preview.getStringExtra("trimmedVideoUri"));
        assertTrue(new File(trimmed.getPath()).length() > 0);
        assertEquals("5 /sube/5/yukle act", extras(preview, "subeId", "uploadPath", "action"));

        // The service intent is only inspected here, not run; its postUrl is SERVER plus
        // uploadPath.
        Intent service = AppStart.upload(trim, preview);
        assertEquals(trimmed.getPath() + " " + AppStart.SERVER + "/sube/5/yukle 5 act", extras(service, "originalVideoFileUrl", "postUrl", "subeId", "action"));
        assertTrue(trim.isFinishing());
    }

    @Test
    public void trimCancelErrorEmptyPathAndBusyUpload() throws Exception {
        // An empty .mp4 makes the save fail, so no preview starts and the error toast carries code
        // "2".
        VideoTrimActivity trim = AppStart.pick(AppStart.main(), File.createTempFile("bozuk", ".mp4"), "5", "/p", "a");
        assertNull(AppStart.save(trim));
        assertEquals(trim.getString(R.string.video_general_error_code, "2"), ShadowToast.getTextOfLatestToast());
        // Control 1 cancels, which closes a trim screen that has a video.
        AppStart.tap(trim, 1);
        assertTrue(trim.isFinishing());

        // Built without an intent, so it has no video, and cancel leaves it open.
        VideoTrimActivity empty = Robolectric.buildActivity(VideoTrimActivity.class).setup().get();
        AppStart.tap(empty, 1);
        assertFalse(empty.isFinishing());

        // Any value other than 10 marks a job as running; it is set back to 10 before the asserts,
        // so a failing assert cannot leave it changed for later tests.
        VideoUploadStatusState.VideoUploadStatus = 20;
        VideoTrimPreviewActivity preview = Robolectric.buildActivity(VideoTrimPreviewActivity.class,
                new Intent().putExtra("trimmedVideoUri", "file:///tmp/a.mp4")).setup().get();
        preview.findViewById(R.id.uploadButton).performClick();
        VideoUploadStatusState.VideoUploadStatus = 10;
        assertEquals(preview.getString(R.string.video_upload_busy_message), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(preview).getNextStartedService());
    }
}
