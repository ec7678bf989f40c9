// Stand-in for the FFmpeg Android library's handler of the same name (see FFmpeg.java).
package com.github.hiteshsondhi88.libffmpeg;

public class LoadBinaryResponseHandler {

    public void onFailure() {
    }
}
