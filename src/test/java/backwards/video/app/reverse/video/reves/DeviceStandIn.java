package backwards.video.app.reverse.video.reves;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.SurfaceTexture;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.TextureView;

import backwards.video.app.reverse.video.reves.activity.VideoEditorActivity;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Plays the device's part for the app under Robolectric, and no more: /sdcard is its external
 * storage, a media provider answers scans, the media shadows answer from the files themselves
 * (ffprobe, ffmpeg), the picker answers with a file and the compositor hands out surfaces.
 */
public class DeviceStandIn {

    private static final Map<DataSource, ShadowMediaPlayer.MediaInfo> media = new HashMap<>();
    /** The files that the media provider scanned, in order. */
    public static final List<String> scanned = new ArrayList<>();

    public static void setUp() throws Exception {
        Path sdcard = Paths.get("/sdcard");
        File storage = Environment.getExternalStorageDirectory();
        storage.mkdirs();
        Files.deleteIfExists(sdcard);
        Files.createSymbolicLink(sdcard, storage.toPath());
        Robolectric.setupContentProvider(MediaProvider.class, "media");
        media.clear();
        scanned.clear();
        ShadowMediaPlayer.setMediaInfoProvider(media::get);
    }

    /** Lets the media shadows answer for this file as a device would. */
    public static void describe(String path) throws Exception {
        String[] stream = run("ffprobe", "-v", "error", "-select_streams", "v:0", "-show_entries",
                "stream=width,height:stream_side_data=rotation:format=duration", "-of", "default=nw=1:nk=1", path).split("\n");
        int duration = (int) Math.round(Double.parseDouble(stream[stream.length - 1]) * 1000);
        media.put(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(duration, 0));
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, stream[0]);
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, stream[1]);
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION,
                stream.length > 3 ? String.valueOf((Integer.parseInt(stream[2]) + 360) % 360) : "0");
        File frame = File.createTempFile("frame", ".png");
        frame.deleteOnExit();
        run("ffmpeg", "-v", "error", "-y", "-i", path, "-frames:v", "1", frame.getPath());
        ShadowMediaMetadataRetriever.addFrame(path, -1, BitmapFactory.decodeFile(frame.getPath()));
    }

    /** Answers the launcher's pick request with the file, and starts the editor it asks for. */
    public static VideoEditorActivity answerPicker(Activity launcher, String path) throws Exception {
        describe(path);
        Intent pick = shadowOf(launcher).getNextStartedActivity();
        shadowOf(launcher).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(path))));
        Intent editor = shadowOf(launcher).getNextStartedActivity();
        return Robolectric.buildActivity(VideoEditorActivity.class, editor).setup().get();
    }

    public static void showSurface(TextureView view) {
        view.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 320, 240);
    }

    /** Runs the main looper until done says true; fails after a minute. */
    public static void waitUntil(BooleanSupplier done) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 60000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
        }
        throw new AssertionError("timed out");
    }

    /** Test data: a picture that brightens and a tone that fades in, rotated if asked. */
    public static String makeVideo(File folder, int rotation, int seconds) throws Exception {
        File plain = new File(folder, "plain.mp4");
        File video = new File(folder, "video" + rotation + ".mp4");
        run("ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i", "color=white:s=320x240:r=25:d=" + seconds + ",fade=in:d=" + seconds,
                "-f", "lavfi", "-i", "sine=f=440:d=" + seconds + ",afade=in:d=" + seconds, "-pix_fmt", "yuv420p",
                "-preset", "ultrafast", plain.getPath());
        run("ffmpeg", "-v", "error", "-y", "-i", plain.getPath(), "-c", "copy",
                "-metadata:s:v:0", "rotate=" + rotation, video.getPath());
        return video.getPath();
    }

    /** Runs a program of the machine and gives what it prints. */
    public static String run(String... command) throws Exception {
        Process process = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.INHERIT).start();
        byte[] out = process.getInputStream().readAllBytes();
        if (process.waitFor() != 0) {
            throw new IllegalStateException("failed: " + String.join(" ", command));
        }
        return new String(out, StandardCharsets.ISO_8859_1).trim();
    }

    /** The media provider's scan: each scanned file gets a content uri of its own. */
    public static class MediaProvider extends ContentProvider {
        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            scanned.add(arg);
            Bundle result = new Bundle();
            result.putParcelable(Intent.EXTRA_STREAM,
                    ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, scanned.size()));
            return result;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
