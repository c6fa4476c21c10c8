// Stand-in for FFmpegKit, which no registry here serves: it runs Debian's ffmpeg program.
package com.arthenica.ffmpegkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.time.LocalTime;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FFmpegKit {

    private static final Pattern TIME = Pattern.compile("time=(\\d\\d:\\d\\d:\\d\\d\\.\\d+)");

    /** Runs ffmpeg on a background thread; the callbacks are called on that thread. */
    public static void executeAsync(String[] arguments, ExecuteCallback executeCallback, LogCallback logCallback, StatisticsCallback statisticsCallback) {
        // Unlike FFmpegKit, which runs its bundled ffmpeg inside the app, this stub starts the
        // ffmpeg program on the PATH, and its Statistics carry only the time= position.
        new Thread(() -> {
            int exitCode;
            try {
                String[] command = new String[arguments.length + 1];
                command[0] = "ffmpeg";
                System.arraycopy(arguments, 0, command, 1, arguments.length);
                Process process = new ProcessBuilder(command).redirectErrorStream(true).redirectInput(new File("/dev/null")).start();
                BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
                for (String line; (line = reader.readLine()) != null; ) {
                    logCallback.apply(new Log(line));
                    Matcher time = TIME.matcher(line);
                    if (time.find()) {
                        statisticsCallback.apply(new Statistics((int) (LocalTime.parse(time.group(1)).toNanoOfDay() / 1000000)));
                    }
                }
                exitCode = process.waitFor();
            } catch (Exception e) {
                exitCode = 1;
            }
            executeCallback.apply(new Session(new ReturnCode(exitCode)));
        }).start();
    }
}
