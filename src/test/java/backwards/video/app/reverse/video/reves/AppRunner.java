/*
 * Drives the whole app the way a user would, printing what each screen shows instead of asserting.
 * DeviceStandIn provides the storage, the picker answer and the surfaces, and waitUntil runs the
 * main looper between steps. The launcher is loaded, paused while the editor works, and resumed at
 * the end so its onResume reload lists the new output.
 */
package backwards.video.app.reverse.video.reves;

import static backwards.video.app.reverse.video.reves.DeviceStandIn.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;

import backwards.video.app.reverse.video.reves.activity.MainActivity;
import backwards.video.app.reverse.video.reves.activity.VideoEditorActivity;
import backwards.video.app.reverse.video.reves.adapter.ThumbailsFileInfoItem;
import backwards.video.app.reverse.video.reves.utils.AppConstants;

import java.io.File;

import org.florescu.android.rangeseekbar.RangeSeekBar;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the app under Robolectric, outside the default test run:
 * mvn -q test -Dtest=AppRunner -Dvideo=FILE. It picks FILE in the launcher, prints the editor,
 * reverses the whole video and prints the launcher's gallery before and after.
 */
@RunWith(RobolectricTestRunner.class)
public class AppRunner {

    /**
     * Waits for the dialog of the latest load to close. Then it prints the item count with each
     * item's picture path and subtitle, or the latest toast when the load ended with no adapter.
     */
    private static void printGallery(MainActivity launcher) throws Exception {
        Dialog progress = ShadowDialog.getLatestDialog();
        waitUntil(() -> !progress.isShowing());
        ListAdapter adapter = ((GridView) launcher.findViewById(R.id.gridVideos)).getAdapter();
        System.out.println("Gallery: " + (adapter == null ? ShadowToast.getTextOfLatestToast() : adapter.getCount() + " videos"));
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            ThumbailsFileInfoItem item = (ThumbailsFileInfoItem) adapter.getItem(i);
            System.out.println("  " + item.getPicture() + " (" + item.getSubTitle() + ")");
        }
    }

    @Test
    public void start() throws Exception {
        setUp();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity launcher = controller.get();
        printGallery(launcher);

        launcher.findViewById(R.id.btnPickVideo).performClick();
        // The video system property must be set; without it the File constructor gets null and the
        // run fails here.
        String video = new File(System.getProperty("video")).getAbsolutePath();
        VideoEditorActivity editor = answerPicker(launcher, video);
        // Pausing and stopping the launcher matches the editor covering it, so the later restart
        // and resume run onResume again.
        controller.pause().stop();
        // The editor's preview needs a surface before its player exists.
        showSurface(editor.findViewById(R.id.texture_camera));
        RangeSeekBar<?> bar = editor.findViewById(R.id.rangeSeekBar);
        ImageView orientation = editor.findViewById(R.id.ivOrientationMode);
        // The orientation is read back from which drawable the icon was created from.
        boolean portrait = shadowOf(orientation.getDrawable()).getCreatedFromResId() == R.drawable.ic_portrait;
        System.out.println("Editor: " + video + ", range " + bar.getAbsoluteMinValue() + ".."
                + bar.getAbsoluteMaxValue() + " ms, " + (portrait ? "portrait" : "landscape"));

        editor.findViewById(R.id.ivStartSlowMotion).performClick();
        Intent[] player = new Intent[1];
        // The one-element array lets the lambda keep the started Intent; waiting ends on either a
        // started player or the editor's error toast.
        waitUntil(() -> (player[0] = shadowOf(editor).getNextStartedActivity()) != null
                || "Ha ocurrido un error".equals(ShadowToast.getTextOfLatestToast()));
        System.out.println(ShadowToast.getTextOfLatestToast() + (player[0] == null ? ": no player opened"
                : ": player opened on " + player[0].getStringExtra(AppConstants.EXTRA_PLAYER_TARGET)));
        // Bringing the launcher back starts another VideoLoaderTask, so the second gallery shows
        // the reversed output if one was written.
        controller.restart().resume();
        printGallery(launcher);
    }
}
