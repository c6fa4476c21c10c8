// Stand-in for FFmpegKit's Log: a line that Debian's ffmpeg printed (see FFmpegKit.java).
package com.arthenica.ffmpegkit;

public class Log {
    public final String message;

    public Log(String message) {
        this.message = message;
    }
}
