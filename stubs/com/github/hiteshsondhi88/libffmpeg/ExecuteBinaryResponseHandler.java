// Stand-in for the FFmpeg Android library's handler of the same name (see FFmpeg.java).
package com.github.hiteshsondhi88.libffmpeg;

public class ExecuteBinaryResponseHandler {

    public void onStart() {
    }

    public void onProgress(String message) {
    }

    public void onSuccess(String message) {
    }

    public void onFailure(String message) {
    }

    public void onFinish() {
    }

    /**
     * Asked while a command runs; true stops its process.
     */
    public boolean isInterrupted() {
        return false;
    }
}
