/*
 * Robolectric tests that drive the video editor through a reversal and then inspect the written
 * file with the machine's ffprobe and ffmpeg, called through run. The reverse helper selects 1000
 * to 2500 ms, presses start, waits for the player launch and returns the path handed to it. The
 * tests measure that file's duration, streams, size, brightness and loudness, or else wait for an
 * error toast or the confirm dialogs. Each test checks that the temp folder under the reverse
 * video folder is gone once the work ends.
 */
package backwards.video.app.reverse.video.reves.activity;

import static backwards.video.app.reverse.video.reves.DeviceStandIn.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;

import backwards.video.app.reverse.video.reves.R;
import backwards.video.app.reverse.video.reves.utils.AppConstants;
import backwards.video.app.reverse.video.reves.utils.FileUtils;

import com.github.hiteshsondhi88.libffmpeg.FFmpeg;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;

import org.florescu.android.rangeseekbar.RangeSeekBar;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ReverseTest {
    /**
     * Each test gets a fresh folder for its source videos, removed when the test ends.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Before
    public void setUpDevice() throws Exception {
        setUp();
    }

    /** Reverses 1000..2500 ms and gives the path that the player was started with. */
    private static String reverse(VideoEditorActivity editor) throws Exception {
        RangeSeekBar<Integer> bar = editor.findViewById(R.id.rangeSeekBar);
        bar.setSelectedMinValue(1000);
        bar.setSelectedMaxValue(2500);
        editor.findViewById(R.id.ivStartSlowMotion).performClick();
        Intent[] player = new Intent[1];
        // The one-slot array lets the lambda keep the intent it polled, since a lambda may only
        // capture effectively final locals; polling is needed because the launch comes later than
        // the click.
        waitUntil(() -> (player[0] = shadowOf(editor).getNextStartedActivity()) != null);
        assertEquals(TexturePlayerActivity.class.getName(), player[0].getComponent().getClassName());
        // By the time the player is launched, the temp folder must already be deleted.
        assertFalse(tempFolder().exists());
        return player[0].getStringExtra(AppConstants.EXTRA_PLAYER_TARGET);
    }

    private static File tempFolder() {
        return new File(FileUtils.getReverseVideoFolderPath(), "temp");
    }

    private static String probe(String video, String entries) throws Exception {
        return run("ffprobe", "-v", "error", "-show_entries", entries, "-of", "csv=p=0", video);
    }

    /**
     * scale=1:1 shrinks the frame at that time to one pixel, and format=gray makes it a single
     * luma byte written raw to standard output; the first char of run's text is read as that 0 to
     * 255 value.
     */
    private static int brightnessAt(String video, String time) throws Exception {
        return run("ffmpeg", "-v", "error", "-ss", time, "-i", video, "-frames:v", "1",
                "-vf", "scale=1:1,format=gray", "-f", "rawvideo", "-").charAt(0);
    }

    /**
     * Root mean square of 0.2 s of mono, signed 16-bit little-endian samples; ISO-8859-1 maps each
     * char back to exactly one byte. Samples 3 and -4 give sqrt((9 + 16) / 2), about 3.54, and an
     * empty output gives 0 / 0, which is NaN, so any comparison on it fails.
     */
    private static double loudnessAt(String video, String time) throws Exception {
        byte[] pcm = run("ffmpeg", "-v", "error", "-ss", time, "-t", "0.2", "-i", video, "-vn", "-ac", "1",
                "-f", "s16le", "-").getBytes("ISO-8859-1");
        ShortBuffer samples = ByteBuffer.wrap(pcm).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer();
        double sum = 0;
        int count = samples.remaining();
        while (samples.hasRemaining()) {
            double sample = samples.get();
            sum += sample * sample;
        }
        return Math.sqrt(sum / count);
    }

    @Test
    public void reversesTheRangeWithSound() throws Exception {
        // The folder name holds a space, so the source path does too.
        VideoEditorActivity editor = EditorTest.openEditor(makeVideo(folder.newFolder("my videos"), 0, 3));
        String output = reverse(editor);
        assertTrue(output.matches(".*/ReverseVideo/reverse_\\d{14}\\.mp4"));
        assertEquals(editor.getString(R.string.conversion_completed), ShadowToast.getTextOfLatestToast());
        // The range is 2500 - 1000 = 1500 ms, so the output should last 1.5 s, give or take 0.1 s.
        assertEquals(1.5, Double.parseDouble(probe(output, "format=duration")), 0.1);
        // With csv=p=0, each stream prints its type on its own line, so this needs a video stream
        // followed by an audio stream.
        assertEquals("video\naudio", probe(output, "stream=codec_type"));
        // Frames and sound near the start of the reversed clip must be much brighter and louder
        // than those near its end.
        assertTrue(brightnessAt(output, "0.1") > brightnessAt(output, "1.3") + 50);
        assertTrue(loudnessAt(output, "0.1") > loudnessAt(output, "1.2") * 1.5);
    }

    @Test
    public void reversesWithoutSoundInPortrait() throws Exception {
        VideoEditorActivity editor = EditorTest.openEditor(makeVideo(folder.getRoot(), 0, 3));
        editor.findViewById(R.id.ivSoundOff).performClick();
        editor.findViewById(R.id.ivOrientationMode).performClick();
        String output = reverse(editor);
        assertEquals("240,320", probe(output, "stream=width,height"));
        assertEquals("video", probe(output, "stream=codec_type"));
    }

    @Test
    public void aFailedStepStopsWithAnError() throws Exception {
        String silent = new File(folder.getRoot(), "silent.mp4").getPath();
        // A copy that keeps the video stream unchanged (-c copy) and drops the audio (-an), so the
        // reversal runs on a file with no sound.
        run("ffmpeg", "-v", "error", "-i", makeVideo(folder.getRoot(), 0, 3), "-an", "-c", "copy", silent);
        VideoEditorActivity editor = EditorTest.openEditor(silent);
        editor.findViewById(R.id.ivStartSlowMotion).performClick();
        waitUntil(() -> "Ha ocurrido un error".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(tempFolder().exists());
        assertNull(shadowOf(editor).getNextStartedActivity());
    }

    @Test
    public void cancellingAsksFirstAndYesStopsEverything() throws Exception {
        VideoEditorActivity editor = EditorTest.openEditor(makeVideo(folder.getRoot(), 0, 300));
        editor.findViewById(R.id.ivStartSlowMotion).performClick();
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());

        // Cancelling the progress dialog must not stop the work at once; it opens the confirm
        // dialog with the kill title.
        progress.cancel();
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(editor.getString(R.string.try_to_kill_title), shadowOf(confirm).getTitle());
        // Answering no must bring the progress dialog back while the command keeps running.
        confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        waitUntil(progress::isShowing);
        assertTrue(FFmpeg.getInstance(editor).isFFmpegCommandRunning());

        progress.cancel();
        // A second cancel builds a new alert dialog, so the wait compares against the first one's
        // identity.
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != confirm);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Yes must finish the editor and stop the command; the progress dialog closing is awaited
        // separately.
        waitUntil(() -> editor.isFinishing() && !FFmpeg.getInstance(editor).isFFmpegCommandRunning());
        waitUntil(() -> !progress.isShowing());
        assertFalse(tempFolder().exists());
        assertNull(shadowOf(editor).getNextStartedActivity());
        assertFalse(FFmpeg.getInstance(editor).isFFmpegCommandRunning());
    }
}
