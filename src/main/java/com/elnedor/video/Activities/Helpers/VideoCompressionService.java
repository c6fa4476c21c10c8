/*
 * Compresses a video with FFmpegKit, then uploads the result in the background, reporting each
 * stage through one notification and MainActivity's progress view. onStartCommand reads the job
 * from the intent extras, measures the source length and starts an asynchronous encode into a
 * cache file. The encode callback then picks one of two flows: a direct multipart upload to the
 * post URL, or a pre-create request whose returned ID and edit link feed a second upload. The
 * upload library reports back through the UploadStatusDelegate methods, which show the outcome,
 * roll back the pre-created record on error or cancellation, and delete the compressed file. The
 * shared static VideoUploadStatusState.VideoUploadStatus moves between 20, 30 and 10 as the stages
 * run.
 */
package com.elnedor.video.Activities.Helpers;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import com.arthenica.ffmpegkit.ExecuteCallback;
import com.arthenica.ffmpegkit.FFmpegKit;
import com.arthenica.ffmpegkit.LogCallback;
import com.arthenica.ffmpegkit.ReturnCode;
import com.arthenica.ffmpegkit.Session;
import com.arthenica.ffmpegkit.Statistics;
import com.arthenica.ffmpegkit.StatisticsCallback;
import com.elnedor.gallery.helpers.BackgroundUploadHelpers;
import com.elnedor.okulaile.Exceptions.VideoCompressionRollbackException;
import com.elnedor.okulaile.Handlers.DataHandler;
import com.elnedor.okulaile.Helpers.CookieHelpers;
import com.elnedor.okulaile.Helpers.ImageHelpers;
import com.elnedor.okulaile.MainActivity;
import com.elnedor.okulaile.MainApplication;
import com.elnedor.okulaile.Models.BroadcastsNames;
import com.elnedor.okulaile.Models.UploadProgressBarStatuses;
import com.elnedor.okulaile.Models.VideoUploadStatusState;
import com.elnedor.okulaile.R;
import com.elnedor.okulaile.Tasks.OkulAileRequestTask;

import java.io.File;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.gotev.uploadservice.MultipartUploadRequest;
import net.gotev.uploadservice.ServerResponse;
import net.gotev.uploadservice.UploadInfo;
import net.gotev.uploadservice.UploadNotificationConfig;
import net.gotev.uploadservice.UploadStatusDelegate;

import org.json.JSONObject;

/**
 * One job's state lives in instance fields, so a new start command replaces the values of any job
 * still in progress.
 */
public class VideoCompressionService extends Service implements UploadStatusDelegate {

    /**
     * Job parameters are copied from the start intent's extras on each onStartCommand; _videoId
     * and _editLink come from the pre-create response instead.
     */
    String _originalVideoFileUrl;
    String _videoFileName;
    String _postUrl;
    String _subeId;
    String _videoId;
    String _editLink;
    String _action;
    /**
     * Taken from the returnUrl query parameter of _postUrl; path uploads show it as the finish
     * link and put it in their notification bundle.
     */
    String _redirectPath;

    MainApplication _mainApplication;

    String _outputVideoPath;
    /**
     * Source length in milliseconds from getVideoLength, or 0 when it cannot be read; it is the
     * divisor for progress percentages.
     */
    long _videoTotalDur;

    /**
     * Set by a failed encode so that the callback's success branch does nothing for this start;
     * onStartCommand clears it again.
     */
    boolean _videoCompressOnFailure;

    NotificationManager notificationManager;
    /**
     * One ID for every message of this service, so each notifyMessage replaces the previous
     * notification and a successful encode can cancel it.
     */
    int videoCompressionNotificationId = 100;

    public VideoCompressionService() {

    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        _mainApplication = (MainApplication) getApplication();

        // Work files go in an OkulAile folder under the app's external cache directory, created on
        // first use.
        File mediaStorageDir = new File(_mainApplication.getExternalCacheDir(), "OkulAile");

        if (!mediaStorageDir.exists()) {
            mediaStorageDir.mkdirs();
        }

        // The output path is fixed once per service instance, so later start commands overwrite
        // the same file ("-y").
        String outputVideoFileName = UUID.randomUUID().toString() + ".mp4";

        _outputVideoPath = mediaStorageDir.getPath() + File.separator + outputVideoFileName; // the location of new file

        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A restarted service can receive a null intent; it returns at once without touching the
        // job fields or starting an encode.
        if (intent == null) {
            return super.onStartCommand(intent, flags, startId);
        }

        _originalVideoFileUrl = intent.getStringExtra("originalVideoFileUrl");
        _videoFileName = intent.getStringExtra("videoFileName");
        _postUrl = intent.getStringExtra("postUrl");
        _subeId = intent.getStringExtra("subeId");
        _action = intent.getStringExtra("action");

        Uri parsedUri = Uri.parse(_postUrl);
        _redirectPath = parsedUri.getQueryParameter("returnUrl");

        // Reset for each start so a failure or video ID from an earlier run cannot reach this run.
        _videoCompressOnFailure = false;
        _videoId = null;
        // Measured before encoding starts, because the statistics callback divides by it.
        _videoTotalDur = getVideoLength();

        startCompressing();
        return super.onStartCommand(intent, flags, startId);
    }

    private void startCompressing(){

        // 20 marks the compression stage in the shared status; each end or failure below sets it
        // back to 10.
        VideoUploadStatusState.VideoUploadStatus = 20;

        notifyMessage(getString(R.string.progress_message_processedvideo));
        // Passing -1 as progress tells the progress view that no percentage is known yet.
        SendUploadBroadcastData(
                getString(R.string.progress_message_processedvideo),
                -1,
                UploadProgressBarStatuses.Active,
                null);

        // re-encode with x264/aac at 500k, scaled down to fit 854x480

        try {

            // The filter keeps the aspect ratio within 854x480 and rounds each computed side down
            // to an even number; e.g. 1920x1080 has dar 1.777, not above 854/480 (1.779), so h =
            // min(480,1080) = 480 and w = 2*trunc(1920*480/1080/2) = 852, while 1080x1920 gives h
            // = 480 and w = 270.
            String[] complexCommand = {"-y", "-i", _originalVideoFileUrl, "-c:v", "libx264", "-b:v", "500k","-maxrate","500k","-bufsize","1000k","-crf", "23","-c:a","aac", "-strict", "-2", "-vf", "scale=w='if(gt(dar,854/480),min(854,iw*sar),2*trunc(iw*sar*oh/ih/2))':h='if(gt(dar,854/480),2*trunc(ih*ow/iw/sar/2),min(480,ih))'", _outputVideoPath};

            // Returns at once; the three callbacks report completion, log lines (ignored here) and
            // statistics while the encode runs.
            FFmpegKit.executeAsync(complexCommand, new ExecuteCallback() {

                @Override
                public void apply(Session session) {
                    ReturnCode returnCode = session.getReturnCode();

                    if (ReturnCode.isSuccess(returnCode)) {
                        if (!_videoCompressOnFailure) {
                            // Removes the compression notification before the upload library shows
                            // its own.
                            notificationManager.cancel(videoCompressionNotificationId);

                            VideoUploadStatusState.VideoUploadStatus = 10;

                            // Only this exact action value takes the direct path upload; any other
                            // value goes through pre-creation first.
                            if (_action.equals("videoUploadForUploadPath")) {
                                //Upload işlemi kayıtlı path'e gidiyor.
                                uploadVideoForPath();
                            } else {
                                //Upload işlemi okulaile'ye gidiyor.
                                preUploadVideo();
                            }
                        }
                    }
                    // CALLED ON FAILURE
                    else if (!ReturnCode.isCancel(session.getReturnCode())) {

                        // Cancelled sessions are excluded by the condition above, so only a real
                        // failure sets the flag, shows error -100 and resets the status.
                        _videoCompressOnFailure = true;

                        String message = getString(R.string.video_trimpreview_prepare_onfailure) + " -100";

                        notifyMessage(message);

                        SendUploadBroadcastData(
                                message,
                                -1,
                                UploadProgressBarStatuses.Error,
                                null);

                        VideoUploadStatusState.VideoUploadStatus = 10;

                        Log.e("okulAile", String.format("onFailure %s", returnCode));
                    }
                }
            }, new LogCallback() {

                @Override
                public void apply(com.arthenica.ffmpegkit.Log log) {

                }
            }, new StatisticsCallback() {

                @Override
                public void apply(final Statistics statistics) {
                    // statistics.getTime() is the encoded position in milliseconds; e.g. 30000
                    // into a 120000 ms source gives 25.
                    long progress = getProgressNew(statistics.getTime());

                    // This branch shows the long-compression message with the bar fixed at 61.
                    if (progress == -1) {
                        String message = getString(R.string.progress_message_compressingvideolong);
                        notifyMessage(message);

                        SendUploadBroadcastData(
                                message,
                                61,
                                UploadProgressBarStatuses.Active,
                                null);
                    }
                    else if (progress > 0) {
                        // A result of 0, as with an unknown length, matches neither branch and
                        // leaves the last message in place.
                        String message = String.format(getString(R.string.progress_message_compressingvideo), progress);
                        notifyMessage(message);

                        SendUploadBroadcastData(
                                getString(R.string.progress_message_compressingvideoraw),
                                (int) progress,
                                UploadProgressBarStatuses.Active,
                                null);
                    }
                }
            });

        } catch (Exception e) {
            // Reached only if building or submitting the command throws; failures of the encode
            // itself arrive in the callback instead.
            VideoUploadStatusState.VideoUploadStatus = 10;
            notifyMessage(getString(R.string.video_upload_busy_message));

            SendUploadBroadcastData(
                    getString(R.string.video_upload_busy_message),
                    -1,
                    UploadProgressBarStatuses.Error,
                    null);
        }
    }

    //UploadVideoToOkulAile
    private void preUploadVideo() {

        // 30 marks the pre-creation stage.
        VideoUploadStatusState.VideoUploadStatus = 30;

        // POST with preCreate=true asks the server for a new video record under the branch ID; the
        // reply must carry Data.videoId and Data.editLink.
        OkulAileRequestTask requestTask = new OkulAileRequestTask(getApplication(), "/sube/" + _subeId + "/yvideo/new?preCreate=true", "POST", null, new DataHandler<JSONObject>() {

            @Override
            public void onFailure(String message) {
                notifyMessage(getString(R.string.video_trimpreview_prepare_onfailure) + " -102");

                SendUploadBroadcastData(
                        getString(R.string.video_trimpreview_prepare_onfailure) + " -102",
                        -1,
                        UploadProgressBarStatuses.Error,
                        null);

                VideoUploadStatusState.VideoUploadStatus = 10;
            }

            @Override
            public void onSuccess(JSONObject result) {
                try {

                    // A null result shows only a toast, with no notification or progress error,
                    // and nothing is rolled back because no ID exists yet.
                    if (result != null) {

                        // getJSONObject and getString throw when a key is missing, which lands in
                        // the catch with code -101.
                        JSONObject resultJson = result.getJSONObject("Data");

                        _videoId = resultJson.getString("videoId");
                        _editLink = resultJson.getString("editLink");

                        // Runs only after both values are stored, since the upload uses them as
                        // its ID, as a parameter and as the finish link.
                        uploadVideoFile();
                    }
                    else {
                        Toast.makeText(_mainApplication, getString(R.string.video_trimpreview_prepare_error), Toast.LENGTH_LONG).show();

                        VideoUploadStatusState.VideoUploadStatus = 10;
                    }

                } catch (Exception ex) {
                    ex.printStackTrace();

                    notifyMessage(getString(R.string.video_trimpreview_prepare_onfailure) + " -101");

                    SendUploadBroadcastData(
                            getString(R.string.video_trimpreview_prepare_onfailure) + " -101",
                            -1,
                            UploadProgressBarStatuses.Error,
                            null);

                    VideoUploadStatusState.VideoUploadStatus = 10;
                }
            }
        });

        requestTask.execute();
    }

    /**
     * Sends the compressed file as part Files to _postUrl with the session cookie and up to 3
     * retries; unlike uploadVideoFile it adds no thumbnail and rolls nothing back when setup
     * throws.
     */
    private void uploadVideoForPath() {

        try {
            Bundle bundle = new Bundle();
            bundle.putString("actionType", "redirectPath");
            bundle.putString("redirectPath", _redirectPath);

            // The bundle makes the upload notification open MainActivity with the redirect path.
            UploadNotificationConfig config = BackgroundUploadHelpers.BuildNotificationConfig(this, MainActivity.class, 20, bundle);

            String cookieString = CookieHelpers.GetOkulAileCookieString(_mainApplication);

            MultipartUploadRequest request = new MultipartUploadRequest(this, _videoId, _postUrl)
                    .setNotificationConfig(config)
                    .addHeader("Cookie", cookieString)
                    .setMaxRetries(3)
                    .addFileToUpload(_outputVideoPath, "Files");

            // Registers this service for onProgress, onError, onCompleted and onCancelled before
            // the upload starts.
            request.setDelegate(this);
            request.startUpload();

        } catch (Exception exc) {
            Log.e("AndroidUploadService", exc.getMessage(), exc);
            SendUploadBroadcastData("Bir problem oluştu. -103", -1, UploadProgressBarStatuses.Error, null);
            VideoUploadStatusState.VideoUploadStatus = 10;
        }
    }

    //UploadVideoToOkulAile
    private void uploadVideoFile() {

        // Sends the file as part UploadedFile with the original name, a thumbnail and the
        // pre-created ID; that ID is also the upload ID, so the delegate callbacks can roll back
        // through uploadInfo.getUploadId().
        try {

            Bundle bundle = new Bundle();
            bundle.putString("actionType", "redirectPath");
            bundle.putString("redirectPath", _editLink);

            UploadNotificationConfig config = BackgroundUploadHelpers.BuildNotificationConfig(this, MainActivity.class, 20, bundle);

            String cookieString = CookieHelpers.GetOkulAileCookieString(_mainApplication);

            // The thumbnail is taken from the original source, not the compressed output; an empty
            // string is sent when no frame can be extracted.
            Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(_originalVideoFileUrl, MediaStore.Video.Thumbnails.MINI_KIND);

            String thumbnailBase64 = "";

            if (bitmap != null) {
                thumbnailBase64 = ImageHelpers.bitmapToBase64String(bitmap);
            }

            MultipartUploadRequest request = new MultipartUploadRequest(this, _videoId, _postUrl)
                    .setNotificationConfig(config)
                    .addParameter("uploadedFileName", _videoFileName)
                    .addHeader("Cookie", cookieString)
                    .addHeader("Accept", "application/json")
                    .addParameter("thumbnail", thumbnailBase64)
                    .addParameter("preCreatedVideoId", _videoId)
                    .setMaxRetries(3)
                    .addFileToUpload(_outputVideoPath, "UploadedFile");

            request.setDelegate(this);
            request.startUpload();

        } catch (Exception exc) {
            Log.e("AndroidUploadService", exc.getMessage(), exc);
            // Pre-creation has already succeeded at this point, so the server record is rolled
            // back and the local file removed.
            rollBackPreCreateVideo(_videoId, new VideoCompressionRollbackException(exc.getMessage(), -103));
            SendUploadBroadcastData("Bir problem oluştu. -103", -1, UploadProgressBarStatuses.Error, null);
            VideoUploadStatusState.VideoUploadStatus = 10;
        }
    }

    /**
     * Auto-cancel removes the notification when the user taps it.
     */
    private void notifyMessage(String message) {
        Notification notification = new NotificationCompat.Builder(getApplicationContext())
                .setContentTitle(getString(R.string.app_title))
                .setContentText(message)
                .setAutoCancel(true)
                .setSmallIcon(R.drawable.notificationlogo).build();

        notificationManager.notify(videoCompressionNotificationId, notification);
    }

    /**
     * Pushes the state straight to MainActivity's progress view when an instance exists, and shows
     * nothing otherwise; callers pass -1 when no percentage applies and a link only with Finish.
     */
    private void SendUploadBroadcastData(String text, int progress, int status, String actionUrl) {
        Intent intent = new Intent();

        intent.setAction(BroadcastsNames.Upload);
        intent.putExtra("progress", progress);
        intent.putExtra("title", text);
        intent.putExtra("status", status);
        intent.putExtra("actionUrl", actionUrl);

        MainActivity mainActivity = MainActivity.getInstance();

        if (mainActivity != null) {
            mainActivity.UpdateProgressView(text, progress, status, actionUrl);
        }
    }

    @Override
    public void onProgress(Context context, UploadInfo uploadInfo) {
        // The percentage comes from the upload library.
        SendUploadBroadcastData(
                "Video Yükleniyor..",
                uploadInfo.getProgressPercent(),
                UploadProgressBarStatuses.Active,
                null);
    }

    @Override
    public void onError(Context context, UploadInfo uploadInfo, ServerResponse serverResponse, final Exception exception) {
        Log.e("okulAile", exception.getMessage(), exception);

        VideoCompressionRollbackException rollbackException = new VideoCompressionRollbackException(exception.getMessage(), -103);
        // The upload ID equals the pre-created video ID for uploads started by uploadVideoFile.
        rollBackPreCreateVideo(uploadInfo.getUploadId(), rollbackException);

        String message = "Bir problem oluştu. -103";

        // String.valueOf turns a null message into "null", so the contains check cannot throw.
        if (String.valueOf(exception.getMessage()).contains("timeout")) {
            message = "İşleminiz zaman aşımına uğradı, lütfen tekrar deneyin. Bu problem bağlantı hızınızdan kaynaklanabilir. -103";
        }

        SendUploadBroadcastData(
                message,
                -1,
                UploadProgressBarStatuses.Error,
                null);

        VideoUploadStatusState.VideoUploadStatus = 10;
    }

    @Override
    public void onCompleted(Context context, UploadInfo uploadInfo, ServerResponse serverResponse) {
        Log.d("okulAile", "activity upload onComplete");

        // A non-200 reply shows the upload error. The finish message links to redirectPath for
        // path uploads and to the edit link otherwise.
        if (serverResponse.getHttpCode() != 200) {
            SendUploadBroadcastData("Bir problem oluştu. -103", -1, UploadProgressBarStatuses.Error, null);
        }
        else if (_action.equals("videoUploadForUploadPath")) {
            SendUploadBroadcastData(
                    getString(R.string.progress_message_uploadvideo_background_uploadsuccess_for_content),
                    -1,
                    UploadProgressBarStatuses.Finish,
                    _redirectPath);
        }
        else {
            SendUploadBroadcastData(
                    getString(R.string.progress_message_uploadvideo_background_uploadsuccess),
                    -1,
                    UploadProgressBarStatuses.Finish,
                    _editLink);
        }

        VideoUploadStatusState.VideoUploadStatus = 10;

        // Any HTTP code other than 200 rolls back the pre-created video.
        if (serverResponse.getHttpCode() != 200) {
            // The body text and HTTP code go into the rollback exception; rollBackPreCreateVideo
            // also deletes the file, so the delete below finds nothing, and File.delete then just
            // returns false.
            VideoCompressionRollbackException rollbackException = new VideoCompressionRollbackException(serverResponse.getBodyAsString(), serverResponse.getHttpCode());
            rollBackPreCreateVideo(uploadInfo.getUploadId(), rollbackException);
        }

        deleteVideoFile();
    }

    @Override
    public void onCancelled(Context context, UploadInfo uploadInfo) {
        // No message is shown on cancellation; only the server record and local file are removed.
        VideoCompressionRollbackException rollbackException = new VideoCompressionRollbackException("onCancelled " + uploadInfo.getUploadId(), -1);
        rollBackPreCreateVideo(uploadInfo.getUploadId(), rollbackException);
    }

    /**
     * Resets the status, deletes the local output and sends a DELETE with rollback=true for the
     * ID; both request callbacks are empty, so the rollback's outcome is not acted on.
     */
    private void rollBackPreCreateVideo(String videoId, final VideoCompressionRollbackException rollbackException) {

        VideoUploadStatusState.VideoUploadStatus = 10;

        deleteVideoFile();

        OkulAileRequestTask requestTask = new OkulAileRequestTask(getApplication(), "/sube/hdof/yvideo/" + videoId + "/?rollback=true", "DELETE", null, new DataHandler<JSONObject>() {

            @Override
            public void onFailure(String message) {
            }

            @Override
            public void onSuccess(JSONObject result) {
            }
        });

        requestTask.execute();
    }

    private void deleteVideoFile() {
        File file = new File(_outputVideoPath);
        // delete returns false instead of throwing when the file is absent, so repeated calls do
        // no more.
        file.delete();
    }

    private long getVideoLength(){
        MediaPlayer mp =  MediaPlayer.create(this,Uri.parse(_originalVideoFileUrl));
        // Null for media that the player cannot open: the length (ms) is then unknown.
        int duration = 0;
        if (mp != null) {
            // getDuration gives -1 when the length is unknown; the > 0 check in getProgressNew
            // treats that like 0.
            duration = mp.getDuration();
            mp.release();
        }
        return duration;
    }

    /**
     * Reads a progress percentage from an FFmpeg log line: only lines containing speed are parsed,
     * the text after time= is split on colons, and only its first field is converted, as hours, to
     * milliseconds; other lines give 0.
     */
    private long getProgress(String message) {
        try {
            if (message.contains("speed")) {
                // getting the current video time
                Pattern pattern = Pattern.compile("time=([\\d\\w:]+)");
                Matcher matcher = pattern.matcher(message);
                matcher.find();

                String time = matcher.group(1);
                String[] timeArr = time.split(":");
                long currentTime = TimeUnit.HOURS.toMillis(Long.parseLong(timeArr[0]));
                // With a zero length this long division throws ArithmeticException, which the
                // catch below turns into -1, as it does for a line without a time match.
                long progress = 100L * currentTime / _videoTotalDur;

                Log.d("okulAile", "currentTime -> " + currentTime + "ms % -> " + progress);
                return progress;

            } else {
                return 0;
            }
        } catch (Exception ex) {
            return -1;
        }
    }

    /**
     * Example: time 30000 with a 120000 ms source gives 100*30000/120000 = 25; multiplying by 100L
     * first keeps the math in long and avoids truncating to 0.
     */
    private long getProgressNew(int time) {
        // time and _videoTotalDur are in milliseconds. An unknown length gives 0, which shows nothing.
        return _videoTotalDur > 0 ? 100L * time / _videoTotalDur : 0;
    }
}
