/*
 * Checks the launcher screen: the loading dialog and its message, the grid built from the reverse
 * folder with its scaled thumbnails and tap-to-view, the picker hand-off to the editor, and the
 * empty-folder error. Files are made with ffmpeg directly in FileUtils.getReverseVideoFolderPath
 * before the launcher starts, since the grid is read once per resume. The provider that setUp
 * installs records media scans, so a test can check which files were scanned and which content Uri
 * came back.
 */
package backwards.video.app.reverse.video.reves.activity;

import static backwards.video.app.reverse.video.reves.DeviceStandIn.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;

import backwards.video.app.reverse.video.reves.R;
import backwards.video.app.reverse.video.reves.adapter.ThumbailsFileInfoItem;
import backwards.video.app.reverse.video.reves.utils.AppConstants;
import backwards.video.app.reverse.video.reves.utils.FileUtils;

import java.io.File;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    @Before
    public void setUpDevice() throws Exception {
        setUp();
    }

    /**
     * Asserts that the progress dialog shows the loading message, then runs the looper until it
     * closes, so the grid or the error toast is in place on return.
     */
    private static MainActivity startLauncher() throws Exception {
        MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertEquals(launcher.getString(R.string.loading_videos), shadowOf(progress).getMessage());
        waitUntil(() -> !progress.isShowing());
        return launcher;
    }

    @Test
    public void gridShowsTheReversedVideosAndATapOpensAViewer() throws Exception {
        String folder = FileUtils.getReverseVideoFolderPath();
        String image = folder + "/picture.png";
        // A still image and a one-second clip, so the grid holds one picture and one video.
        run("ffmpeg", "-v", "error", "-f", "lavfi", "-i", "color=red:s=400x300", "-frames:v", "1", image);
        run("ffmpeg", "-v", "error", "-f", "lavfi", "-i", "color=blue:s=64x48:d=1", folder + "/reverse_1.mp4");
        GridView grid = startLauncher().findViewById(R.id.gridVideos);
        assertEquals(2, grid.getAdapter().getCount());

        // The files come back in no fixed order, so the image's position is found rather than
        // assumed.
        int position = ((ThumbailsFileInfoItem) grid.getAdapter().getItem(0)).getPicture().equals(image) ? 0 : 1;
        ThumbailsFileInfoItem item = (ThumbailsFileInfoItem) grid.getAdapter().getItem(position);
        assertEquals("picture.png", new File(item.getPicture()).getName());
        ImageView thumbnail = grid.getChildAt(position).findViewById(R.id.img_list_item_folder_image);
        waitUntil(() -> item.getThumb() != null && thumbnail.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) thumbnail.getDrawable()).getBitmap() == item.getThumb());
        // The thumbnail is scaled down from the 400-pixel source but is no narrower than the view
        // that shows it.
        assertTrue(item.getThumb().getWidth() >= thumbnail.getWidth() && item.getThumb().getWidth() < 400);

        // The first file goes after the grid loaded: a tap on the second still opens the second.
        new File(((ThumbailsFileInfoItem) grid.getAdapter().getItem(0)).getPicture()).delete();
        View second = grid.getChildAt(1).findViewById(R.id.img_list_item_folder_image);
        // With activity checks on, starting an Intent that no app handles fails, and the app
        // answers with the toast waited on below.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        second.performClick();
        waitUntil(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("There is no application"));
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);
        second.performClick();
        Intent[] viewer = new Intent[1];
        waitUntil(() -> (viewer[0] = shadowOf((Activity) grid.getContext()).getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_VIEW, viewer[0].getAction());
        String path = new File(((ThumbailsFileInfoItem) grid.getAdapter().getItem(1)).getPicture()).getCanonicalPath();
        // Each of the two taps scanned the same file once; the canonical path is compared because
        // the folder is reached through the /sdcard link.
        assertEquals(Arrays.asList(path, path), scanned);
        // The provider numbers each answer by the count of scans so far, so the second scan's Uri
        // ends in 2.
        assertEquals(Uri.parse("content://media/external/video/media/2"), viewer[0].getData());
    }

    @Test
    public void pickedVideoOpensInTheEditor() throws Exception {
        MainActivity launcher = startLauncher();
        launcher.findViewById(R.id.btnPickVideo).performClick();
        Intent pick = shadowOf(launcher).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertEquals("video/*", pick.getType());
        // A file Uri is passed on as its path, with no provider lookup.
        shadowOf(launcher).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("file:///sdcard/a.mp4")));
        Intent editor = shadowOf(launcher).getNextStartedActivity();
        assertEquals(VideoEditorActivity.class.getName(), editor.getComponent().getClassName());
        assertEquals("/sdcard/a.mp4", editor.getStringExtra(AppConstants.EXTRA_SELECTED_VIDEO_URI));
    }

    @Test
    public void emptyFolderReportsTheLoaderError() throws Exception {
        MainActivity launcher = startLauncher();
        // With no files, the toast carries no_videos and the grid has no adapter at all.
        assertEquals(launcher.getString(R.string.no_videos), ShadowToast.getTextOfLatestToast());
        assertNull(((GridView) launcher.findViewById(R.id.gridVideos)).getAdapter());
    }
}
