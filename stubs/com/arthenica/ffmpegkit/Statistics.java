// Stand-in for FFmpegKit's Statistics: a progress report of Debian's ffmpeg (see FFmpegKit.java).
package com.arthenica.ffmpegkit;

public class Statistics {
    private final int _time;

    public Statistics(int time) {
        _time = time;
    }

    /** The position reached, in milliseconds. */
    public int getTime() {
        return _time;
    }
}
