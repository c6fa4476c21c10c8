// Stand-in for FFmpegKit's callback of the same name (see FFmpegKit.java).
package com.arthenica.ffmpegkit;

public interface LogCallback {
    void apply(Log log);
}
