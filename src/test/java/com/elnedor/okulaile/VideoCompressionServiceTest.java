/*
 * Runs the whole upload flow against the local WebServer. Each test checks what the server
 * recorded, the last progress text and which page a tap loads. videoUploadForUploadPath posts the
 * file to the path and links its returnUrl; yeniVideo posts to a pre-created record and links that
 * record's edit page. Unserved paths and failed encoding or pre-create show negative codes.
 * WebServer.records, AppStart.shown and the notifications are shared, so records are looked up by
 * a value, not by position.
 */
package com.elnedor.okulaile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Map;

import webserver.WebServer;

@RunWith(RobolectricTestRunner.class)
public class VideoCompressionServiceTest {

    private static String lastShown() {
        // The last progress text, which marks the end state of a flow; it throws if nothing was
        // shown.
        return AppStart.shown.get(AppStart.shown.size() - 1);
    }

    private static Map<String, String> record(String key, String value) {
        // The first server record whose key holds the given value; get() fails the test when none
        // matches.
        return WebServer.records.values().stream().filter(r -> value.equals(r.get(key))).findFirst().get();
    }

    private static String loadedUrl(MainActivity main, boolean tapProgressView) {
        if (tapProgressView) {
            // Tapping the progress text loads its actionUrl; without a tap, the last URL is
            // whatever onCreate or a redirect loaded.
            main.findViewById(R.id.progressText).performClick();
        }
        return shadowOf((WebView) main.findViewById(R.id.webView)).getLastLoadedUrl();
    }

    @Test
    public void uploadForPathSendsEncodedFileWithCookieAndLinksReturnUrl() throws Exception {
        // The returnUrl query sits in uploadPath, and the final progress text is expected to link
        // to it.
        MainActivity main = AppStart.flow(AppStart.clip(3), "5", "/sube/5/dosya?returnUrl=/sube/5/album", "videoUploadForUploadPath");

        // The server records the path without its query, so the lookup uses "/sube/5/dosya".
        Map<String, String> upload = record("path", "/sube/5/dosya");
        assertEquals("OkulAileSession=test", upload.get("Cookie"));
        assertTrue(new File(upload.get("Files")).length() > 0);
        // Expects the OkulAile folder in the external cache to be empty after a successful upload.
        assertEquals(0, new File(main.getExternalCacheDir(), "OkulAile").list().length);
        assertEquals(main.getString(R.string.progress_message_uploadvideo_background_uploadsuccess_for_content), lastShown());
        assertEquals(AppStart.SERVER + "/sube/5/album", loadedUrl(main, true));

        // The compression progress shown is the percentage of the clip reached.
        String compressing = main.getString(R.string.progress_message_compressingvideoraw) + " %";
        // N is parsed from each "... %N" text and the largest must be at most 100; a 3-second clip
        // that reaches 3000 ms gives 100.
        assertTrue(AppStart.shown.stream().filter(m -> m.startsWith(compressing))
                .mapToInt(m -> Integer.parseInt(m.substring(compressing.length()))).max().getAsInt() <= 100);

        // The upload notification opens the main screen at returnUrl.
        Notification notification = shadowOf(main.getSystemService(NotificationManager.class)).getAllNotifications()
                .stream().filter(n -> n.contentIntent != null).findFirst().get();
        // The notification's saved intent starts a new MainActivity, whose onNewIntent loads
        // returnUrl with no tap.
        assertEquals(AppStart.SERVER + "/sube/5/album", loadedUrl(Robolectric.buildActivity(MainActivity.class,
                shadowOf(notification.contentIntent).getSavedIntent()).setup().get(), false));
    }

    @Test
    public void preCreatedUploadLinksEditLinkAndNon200RollsBack() throws Exception {
        File clip = AppStart.clip(2);
        // The same clip file is reused by the later flows in this test.
        MainActivity main = AppStart.flow(clip, "7", "/sube/7/yvideo/yukle", "yeniVideo");

        Map<String, String> record = record("subeId", "7");
        String id = record.get("preCreatedVideoId");
        assertEquals("/sube/7/yvideo/yukle OkulAileSession=test", record.get("path") + " " + record.get("Cookie"));
        // The uploaded file name comes from the trimmer's trim_ output file, and the pre-create
        // also carried a thumbnail.
        assertTrue(record.get("uploadedFileName").startsWith("trim_") && record.containsKey("thumbnail"));
        assertTrue(new File(record.get("UploadedFile")).length() > 0);
        assertEquals(main.getString(R.string.progress_message_uploadvideo_background_uploadsuccess), lastShown());
        // The edit link uses the id that the server assigned at pre-create.
        assertEquals(AppStart.SERVER + "/sube/7/yvideo/" + id + "/edit", loadedUrl(main, true));

        // Unserved paths answer 404: the error shows; only that upload's record goes.
        AppStart.flow(clip, "9", "/yok", "videoUploadForUploadPath");
        AppStart.flow(clip, "8", "/yok", "yeniVideo");
        assertEquals("Bir problem oluştu. -103", lastShown());
        // Waits because the rollback can finish after the error is shown; the next line then
        // checks that record 7 still exists.
        AppStart.waitFor(() -> WebServer.records.values().stream().noneMatch(r -> "8".equals(r.get("subeId"))));
        record("subeId", "7");
    }

    @Test
    public void reportsEncodingAndPreCreateFailures() throws Exception {
        MainActivity main = AppStart.main();
        // A base intent without a file; each start copies it and adds its own
        // originalVideoFileUrl.
        Intent intent = new Intent().putExtra("postUrl", AppStart.SERVER + "/sube/5/yukle").putExtra("subeId", "5").putExtra("action", "yeniVideo");
        String failure = main.getString(R.string.video_trimpreview_prepare_onfailure);

        // An empty file fails at encoding, before any request is sent.
        AppStart.startService(new Intent(intent).putExtra("originalVideoFileUrl", File.createTempFile("bozuk", ".mp4").getPath()));
        AppStart.waitForEnd(main);
        assertEquals(failure + " -100", lastShown());

        // With the server stopped the pre-create request fails; setting it to null lets a later
        // main() start a new one.
        AppStart.server.stop(0);
        AppStart.server = null;
        for (int run = 0; run < 2; run++) { // the second overwrites the first's file
            AppStart.shown.clear();
            // A half-second clip keeps each run short; both runs expect the pre-create failure
            // code.
            AppStart.startService(new Intent(intent).putExtra("originalVideoFileUrl", AppStart.clip(0.5).getPath()));
            AppStart.waitForEnd(main);
            assertEquals(failure + " -102", lastShown());
        }
    }
}
