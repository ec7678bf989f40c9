/*
 * Checks the editor and player screens against real files made by ffmpeg. A 3-second clip, rotated
 * when asked, is picked from the launcher and opened through answerPicker. The tests cover the
 * range bar's span, the orientation icon, preview playback and seeking, the two toggles, the case
 * where the ffmpeg program cannot run, and TexturePlayerActivity on its own. Each test starts from
 * setUp and waits on the main looper through waitUntil.
 */
package backwards.video.app.reverse.video.reves.activity;

import static backwards.video.app.reverse.video.reves.DeviceStandIn.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.TextureView;
import android.widget.ImageView;

import backwards.video.app.reverse.video.reves.R;
import backwards.video.app.reverse.video.reves.utils.AppConstants;

import org.florescu.android.rangeseekbar.RangeSeekBar;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class EditorTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Before
    public void setUpDevice() throws Exception {
        setUp();
    }

    /**
     * The ffmpeg.program property is process-wide, so it is cleared after each test to keep the
     * missing-program case out of the next one.
     */
    @After
    public void restoreProgram() {
        System.clearProperty("ffmpeg.program");
    }

    /**
     * Static, so it needs no test instance; it goes through the launcher's pick button and
     * answerPicker just as a user's pick would.
     */
    static VideoEditorActivity openEditor(String video) throws Exception {
        MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        launcher.findViewById(R.id.btnPickVideo).performClick();
        return answerPicker(launcher, video);
    }

    private VideoEditorActivity openEditor(int rotation) throws Exception {
        return openEditor(makeVideo(folder.getRoot(), rotation, 3));
    }

    private static int shownDrawable(ImageView view) {
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void editorSpansTheVideoAndPlaysThePreview() throws Exception {
        VideoEditorActivity editor = openEditor(90);
        RangeSeekBar<?> bar = editor.findViewById(R.id.rangeSeekBar);
        assertEquals(0, bar.getAbsoluteMinValue().intValue());
        // The 3-second clip gives a duration of 3000 ms, the bar's upper end.
        assertEquals(3000, bar.getAbsoluteMaxValue().intValue());
        // Rotation metadata of 90 degrees gives the portrait icon; rotation 0 gives landscape in
        // the next test.
        assertEquals(R.drawable.ic_portrait, shownDrawable(editor.findViewById(R.id.ivOrientationMode)));

        TextureView texture = editor.findViewById(R.id.texture_camera);
        showSurface(texture);
        // The click listener appears only once the preview is prepared, so clicking earlier would
        // test nothing.
        waitUntil(() -> texture.hasOnClickListeners());
        MediaPlayer preview = editor.visor;
        // The preview is not running after preparation: the first tap starts it and the second
        // pauses it.
        texture.performClick();
        assertTrue(preview.isPlaying());
        texture.performClick();
        assertFalse(preview.isPlaying());

        float middle = bar.getWidth() / 2f;
        long now = SystemClock.uptimeMillis();
        // Pressing at x 20 grabs the left thumb; dragging it to the bar's middle should put the
        // start past 1000 ms, near half of 3000.
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 20, 10, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, middle, 10, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, middle, 10, 0));
        int start = bar.getSelectedMinValue().intValue();
        assertTrue(start > 1000);
        // Moving the start thumb seeks the preview to exactly the chosen start.
        waitUntil(() -> preview.getCurrentPosition() == start);
    }

    @Test
    public void togglesFlipTheirFlagAndIcon() throws Exception {
        VideoEditorActivity editor = openEditor(0);
        ImageView orientation = editor.findViewById(R.id.ivOrientationMode);
        ImageView sound = editor.findViewById(R.id.ivSoundOff);
        assertEquals(R.drawable.ic_landscape, shownDrawable(orientation));
        assertEquals(R.drawable.ic_soundtrue, shownDrawable(sound));
        orientation.performClick();
        sound.performClick();
        assertEquals(R.drawable.ic_portrait, shownDrawable(orientation));
        assertEquals(R.drawable.ic_soundfalse, shownDrawable(sound));
    }

    @Test
    public void withoutFfmpegTheEditorSaysUnsupportedAndCloses() throws Exception {
        // Pointing the program at a path that cannot exist makes the editor's ffmpeg check fail.
        System.setProperty("ffmpeg.program", "/nonexistent/ffmpeg");
        VideoEditorActivity editor = openEditor(0);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(editor.getString(R.string.device_not_supported), shadowOf(dialog).getTitle());
        // Confirming the dialog is what closes the editor.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(editor::isFinishing);
    }

    @Test
    public void playerPlaysTheFileItIsGiven() throws Exception {
        String video = makeVideo(folder.getRoot(), 0, 3);
        // describe gives the player shadow the file's duration, so prepare and getDuration have
        // media to answer from.
        describe(video);
        Intent intent = new Intent().putExtra(AppConstants.EXTRA_PLAYER_TARGET, video);
        TexturePlayerActivity player = Robolectric.buildActivity(TexturePlayerActivity.class, intent).setup().get();
        showSurface(player.findViewById(R.id.texture_player));
        waitUntil(() -> player.player != null && player.player.isPlaying());
        // The duration matches the 3-second clip made above.
        assertEquals(3000, player.player.getDuration());
    }
}
