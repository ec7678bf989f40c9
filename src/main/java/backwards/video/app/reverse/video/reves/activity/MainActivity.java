/*
 * Lists the reversed videos in a grid and sends a picked video to the editor. Each onResume starts
 * a VideoLoaderTask, whose background pass turns every file from FileUtils.getFiles into a
 * ThumbailsFileInfoItem. Its success listener puts the items in a fresh adapter, and its error
 * listener empties the grid and shows the message. The pick button asks the system for any video
 * with ACTION_GET_CONTENT. onActivityResult then turns the returned Uri into a file path with
 * getPath and starts VideoEditorActivity with it.
 */
package backwards.video.app.reverse.video.reves.activity;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.GridView;
import android.widget.Toast;

import backwards.video.app.reverse.video.reves.R;
import backwards.video.app.reverse.video.reves.adapter.ThumbailsFileInfoAdapter;
import backwards.video.app.reverse.video.reves.adapter.ThumbailsFileInfoItem;
import backwards.video.app.reverse.video.reves.utils.AppConstants;
import backwards.video.app.reverse.video.reves.utils.BaseCustomLoaderTask;
import backwards.video.app.reverse.video.reves.utils.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The launcher: a control to pick a video for the editor, and a grid of the reversed videos.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * Request code that ties a result in onActivityResult to the picker started by the button;
     * results with any other code start nothing.
     */
    private static final int REQUEST_PICK_VIDEO = 1;
    private GridView gridVideos;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        gridVideos = findViewById(R.id.gridVideos);
        findViewById(R.id.btnPickVideo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType("video/*");
                startActivityForResult(intent, REQUEST_PICK_VIDEO);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Loaded again each time the screen comes back, so a finished reversal shows.
        VideoLoaderTask task = new VideoLoaderTask(this);
        // Both listeners are set before execute, since the task reports its outcome only through
        // them.
        task.setOnOperationPerformedListener(new BaseCustomLoaderTask.OnOperationPerformedListener<List<ThumbailsFileInfoItem>>() {
            @Override
            public void onOperationPerformed(String operationMessage, List<ThumbailsFileInfoItem> items) {
                // A new adapter on each load replaces whatever the grid held, so files added or
                // removed since the last resume show up.
                gridVideos.setAdapter(new ThumbailsFileInfoAdapter(MainActivity.this, R.layout.item_video, items));
            }
        });
        task.setOnLoaderErrorListener(new BaseCustomLoaderTask.OnLoaderErrorListener() {
            @Override
            public void onLoaderError(String errorMsg) {
                // Clearing the adapter drops the grid of an earlier load; LauncherTest expects a
                // null adapter and the message as a toast when the folder is empty.
                gridVideos.setAdapter(null);
                Toast.makeText(MainActivity.this, errorMsg, Toast.LENGTH_SHORT).show();
            }
        });
        task.execute();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick, a missing Intent or an Intent without data starts nothing.
        if (requestCode == REQUEST_PICK_VIDEO && resultCode == RESULT_OK && data != null && data.getData() != null) {
            Intent intent = new Intent(this, VideoEditorActivity.class);
            intent.putExtra(AppConstants.EXTRA_SELECTED_VIDEO_URI, getPath(data.getData()));
            startActivity(intent);
        }
    }

    /**
     * A file: Uri gives its path; a content: Uri gives MediaStore's path column.
     */
    private String getPath(Uri uri) {
        // Only the content scheme is looked up; a null cursor or an empty one falls through to
        // uri.getPath, which for a content Uri is just its path part.
        if ("content".equals(uri.getScheme())) {
            Cursor cursor = getContentResolver().query(uri, new String[]{MediaStore.Video.Media.DATA}, null, null, null);
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        return cursor.getString(0);
                    }
                } finally {
                    // Closed in finally so the cursor is released also when the try returns early.
                    cursor.close();
                }
            }
        }
        return uri.getPath();
    }

    /**
     * Lists the ReverseVideo folder; an empty folder is reported as an error.
     */
    static class VideoLoaderTask extends BaseCustomLoaderTask<Void, Void, List<ThumbailsFileInfoItem>> {

        VideoLoaderTask(Context context) {
            super(context, R.string.loading_videos);
        }

        @Override
        protected List<ThumbailsFileInfoItem> doInBackground(Void... params) {
            List<ThumbailsFileInfoItem> items = new ArrayList<ThumbailsFileInfoItem>();
            // Each item gets the file's name, the File, its absolute path and
            // FileUtils.getFileSize of it, in the order FileUtils.getFiles gives.
            for (File file : FileUtils.getFiles()) {
                items.add(new ThumbailsFileInfoItem(file.getName(), file, file.getAbsolutePath(), FileUtils.getFileSize(file)));
            }
            if (items.isEmpty()) {
                // An empty folder is reported with R.string.no_videos, the message the launcher
                // shows as a toast; the empty list is still returned.
                notifyErrorOcurred(R.string.no_videos);
            }
            return items;
        }
    }
}
