/*
 * Shared string constants: intent extra keys for passing a selected path, video uri, orientation,
 * start and duration between screens, fixed names for temporary video and audio files, and the
 * orientation text treated as portrait.
 */
package backwards.video.app.reverse.video.reves.utils;

public class AppConstants {

    public static final String EXTRA_SELECTED_PATH = "EXTRA_SELECTED_PATH";
    public static final String EXTRA_SELECTED_VIDEO_URI = "EXTRA_SELECTED_VIDEO_URI";
    public static final String EXTRA_SELECTED_VIDEO_ORIENTATION = "EXTRA_SELECTED_VIDEO_ORIENTATION";
    public static final String EXTRA_DURATION = "EXTRA_DURATION";
    public static final String EXTRA_START = "EXTRA_START";
    public static final String TEMP_REVERSE_VIDEO = "temp_reverse_video.mp4";
    public static final String EXTRA_PLAYER_TARGET = "PLAYER_TARGET";

    public static final String DUMP_AUDIO_WAV = "audio.wav";
    public static final String FINAL_AUDIO_WAV = "finalAudio.wav";
    public static final String ORIENTATION_PORTRAIT = "90";

    protected static final Object EXTENSION_NO_MEDIA = null;
}
