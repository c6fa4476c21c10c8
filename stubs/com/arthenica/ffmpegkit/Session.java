// Stand-in for FFmpegKit's Session: a finished Debian ffmpeg run (see FFmpegKit.java).
package com.arthenica.ffmpegkit;

public class Session {
    private final ReturnCode _returnCode;

    public Session(ReturnCode returnCode) {
        _returnCode = returnCode;
    }

    public String getState() {
        return "COMPLETED";
    }

    public ReturnCode getReturnCode() {
        return _returnCode;
    }
}
