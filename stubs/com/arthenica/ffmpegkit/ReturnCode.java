// Stand-in for FFmpegKit's ReturnCode: a Debian ffmpeg run's exit code (see FFmpegKit.java).
package com.arthenica.ffmpegkit;

public class ReturnCode {
    private final int _value;

    public ReturnCode(int value) {
        _value = value;
    }

    public static boolean isSuccess(ReturnCode returnCode) {
        return returnCode._value == 0;
    }

    /** 255 is ffmpeg's exit code when it is interrupted. */
    public static boolean isCancel(ReturnCode returnCode) {
        return returnCode._value == 255;
    }
}
