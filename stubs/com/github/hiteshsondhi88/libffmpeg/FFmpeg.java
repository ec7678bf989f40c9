// Stand-in for the FFmpeg Android library: it hands each command to the machine's own ffmpeg
// program (system property "ffmpeg.program", default "ffmpeg") instead of a bundled binary.
package com.github.hiteshsondhi88.libffmpeg;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegCommandAlreadyRunningException;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegNotSupportedException;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FFmpeg {

    private static FFmpeg instance;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile Process process;

    public static synchronized FFmpeg getInstance(Context context) {
        if (instance == null) {
            instance = new FFmpeg();
        }
        return instance;
    }

    private static String program() {
        return System.getProperty("ffmpeg.program", "ffmpeg");
    }

    public void loadBinary(LoadBinaryResponseHandler handler) throws FFmpegNotSupportedException {
        try {
            Process check = new ProcessBuilder(program(), "-version")
                    .redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
            if (check.waitFor() == 0) {
                return;
            }
        } catch (Exception e) {
            // the program is missing or does not run here
        }
        // In this stub only a failure reaches the handler, and FFmpegNotSupportedException is
        // never thrown; the library loads its bundled binary in the background, reports success
        // through onSuccess and throws that exception on a processor it does not support.
        handler.onFailure();
    }

    public synchronized void execute(String[] command, final ExecuteBinaryResponseHandler handler)
            throws FFmpegCommandAlreadyRunningException {
        if (isFFmpegCommandRunning()) {
            throw new FFmpegCommandAlreadyRunningException("FFmpeg command is already running");
        }
        List<String> words = new ArrayList<String>();
        words.add(program());
        words.addAll(Arrays.asList(command));
        handler.onStart();
        final StringBuilder output = new StringBuilder();
        try {
            process = new ProcessBuilder(words).redirectErrorStream(true).start();
        } catch (Exception e) {
            output.append(e);
            finish(handler, false, output.toString());
            return;
        }
        final Process running = process;
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean success = false;
                try {
                    running.getOutputStream().close();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(running.getInputStream()));
                    String line;
                    while ((line = reader.readLine()) != null) {
                        if (handler.isInterrupted()) {
                            running.destroy();
                        }
                        output.append(line).append('\n');
                        final String progress = line;
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                handler.onProgress(progress);
                            }
                        });
                    }
                    success = running.waitFor() == 0;
                } catch (Exception e) {
                    output.append(e);
                }
                finish(handler, success, output.toString());
            }
        }).start();
    }

    private void finish(final ExecuteBinaryResponseHandler handler, final boolean success, final String output) {
        process = null;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (success) {
                    handler.onSuccess(output);
                } else {
                    handler.onFailure(output);
                }
                handler.onFinish();
            }
        });
    }

    public boolean isFFmpegCommandRunning() {
        return process != null;
    }

    /**
     * Returns once the running process has ended, so that it writes no more files.
     */
    public void killRunningProcesses() {
        Process running = process;
        if (running != null) {
            running.destroy();
            try {
                running.waitFor();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }
}
