// Stand-in for the K4L video trimmer view, which no registry here serves: save cuts with ffmpeg.
package life.knowledge4.videotrimmer;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.Button;
import android.widget.LinearLayout;

import com.arthenica.ffmpegkit.FFmpegKit;
import com.arthenica.ffmpegkit.ReturnCode;

import java.io.File;

import life.knowledge4.videotrimmer.interfaces.OnTrimVideoListener;

public class K4LVideoTrimmer extends LinearLayout {

    private Uri _videoUri;
    private int _maxDuration;
    private OnTrimVideoListener _listener;

    public K4LVideoTrimmer(Context context, AttributeSet attrs) {
        super(context, attrs);
        addButton("Kaydet", this::save);
        addButton("İptal", () -> {
            if (_listener != null) {
                _listener.cancelAction();
            }
        });
    }

    private void addButton(String text, Runnable action) {
        Button button = new Button(getContext());
        button.setText(text);
        button.setOnClickListener(view -> action.run());
        addView(button);
    }

    public void setVideoURI(Uri videoUri) {
        _videoUri = videoUri;
    }

    public void setMaxDuration(int maxDuration) {
        _maxDuration = maxDuration;
    }

    public void setOnTrimVideoListener(OnTrimVideoListener listener) {
        _listener = listener;
    }

    public void destroy() {
        _listener = null;
    }

    private void save() {
        if (_listener == null) {
            return;
        }
        _listener.onTrimStarted();

        final File output = new File(getContext().getCacheDir(), "trim_" + System.currentTimeMillis() + ".mp4");
        final Handler main = new Handler(Looper.getMainLooper());
        // Unlike the K4L view, which trims the range picked on its seek bar, this stub copies the
        // first maxDuration seconds with ffmpeg into a trim_ file in the cache directory.
        FFmpegKit.executeAsync(new String[]{"-y", "-i", _videoUri.getPath(), "-t", String.valueOf(_maxDuration), "-c", "copy", output.getPath()},
                session -> main.post(() -> {
                    if (ReturnCode.isSuccess(session.getReturnCode())) {
                        _listener.getResult(Uri.fromFile(output));
                    } else {
                        _listener.onError("ffmpeg hatası");
                    }
                }), log -> {
                }, statistics -> {
                });
    }
}
