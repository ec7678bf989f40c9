/*
 * Lets the user pick a time range of a video, previews it on a TextureView, and builds a reversed
 * MP4 from that range through a chain of ffmpeg commands. The start button extracts the range as
 * numbered JPEG frames. If sound is on, the range's audio is dumped to WAV and reversed with
 * CheapWAV. The frames are then reordered by FileUtils and joined, with the reversed audio when
 * sound is on, into a timestamped MP4 that opens in TexturePlayerActivity. Each step runs through
 * execFFmpegBinary, which calls the next step's CommandResult from onFinish only when the command
 * neither failed nor was interrupted; the shared fields start, duration, isSoundEnabled and
 * isPortrait are set before the chain starts and read by its steps.
 */
package backwards.video.app.reverse.video.reves.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import backwards.video.app.reverse.video.reves.R;
import backwards.video.app.reverse.video.reves.sound.CheapWAV;
import backwards.video.app.reverse.video.reves.utils.AppConstants;
import backwards.video.app.reverse.video.reves.utils.DateUtils;
import backwards.video.app.reverse.video.reves.utils.FileUtils;

import com.github.hiteshsondhi88.libffmpeg.ExecuteBinaryResponseHandler;
import com.github.hiteshsondhi88.libffmpeg.FFmpeg;
import com.github.hiteshsondhi88.libffmpeg.LoadBinaryResponseHandler;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegCommandAlreadyRunningException;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegNotSupportedException;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.florescu.android.rangeseekbar.RangeSeekBar;

public class VideoEditorActivity extends AppCompatActivity {

    private ImageView ivOrientatioMode, ivSoundOff, ivStartSlowMotion;
    private RangeSeekBar<Number> rangeSeekBar;
    private TextureView textureVideo;
    /**
     * duration first holds the whole clip length in milliseconds as text, then is overwritten on
     * each start press with the formatted length of the selected range; start holds the formatted
     * range start. Both are passed straight to ffmpeg's -ss and -t.
     */
    private String start, duration, originalHeight, originalWidth, selectedPath;
    private FFmpeg ffmpeg;
    /**
     * interrupted is raised when the user confirms killing ffmpeg and is checked in onFinish to
     * stop the chain; progressDialogShow keeps a second kill dialog from opening while one is
     * already up.
     */
    private boolean interrupted, progressDialogShow;
    private ProgressDialog progressDialog;
    private String TAG = "VideoEditorActivity";
    private boolean isPortrait = false;
    private boolean isSoundEnabled = true;

    /**
     * Preview player bound to the TextureView's surface; it is created only once that surface
     * exists and is released in onDestroy.
     */
    MediaPlayer visor;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_editor);
        selectedPath = getIntent().getStringExtra(AppConstants.EXTRA_SELECTED_VIDEO_URI);

        // A short-lived player is used only to read the clip length, which bounds the range bar,
        // and is released right after.
        MediaPlayer mediaPlayer = MediaPlayer.create(this, Uri.parse(selectedPath));
        duration = String.valueOf(mediaPlayer.getDuration());
        setupMediaMetadataRetriever();
        rangeSeekBar = findViewById(R.id.rangeSeekBar);
        rangeSeekBar.setRangeValues(0, mediaPlayer.getDuration());
        mediaPlayer.release();

        textureVideo = findViewById(R.id.texture_camera);
        // Playback can only start once the view's SurfaceTexture exists, so the preview player is
        // built inside this callback rather than directly in onCreate.
        textureVideo.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(final SurfaceTexture surfaceTexture, int width, int height) {
                Surface s = new Surface(surfaceTexture);
                try {
                    visor = new MediaPlayer();
                    visor.setDataSource(getApplicationContext(), Uri.parse(selectedPath));
                    visor.setSurface(s);
                    visor.prepareAsync();

                    // The tap toggle, the aspect fix and the range listener are installed only
                    // once the player is prepared, because the video size and seeking are only
                    // valid from then on.
                    visor.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                        @Override
                        public void onPrepared(MediaPlayer mediaPlayer) {
                            textureVideo.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    if (visor.isPlaying()) {
                                        visor.pause();
                                    }
                                    else {
                                        visor.start();
                                    }
                                }
                            });

                            int videoWidth = visor.getVideoWidth();
                            int videoHeight = visor.getVideoHeight();
                            // The video's own pixel size is needed here; it is unknown until
                            // preparation finishes.
                            adjustAspectRatio(videoWidth, videoHeight);
                            rangeSeekBar.setOnRangeSeekBarChangeListener(new RangeSeekBar.OnRangeSeekBarChangeListener<Number>() {
                                @Override
                                public void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar, Number minValue, Number maxValue) {
                                    // Only the lower thumb moves the preview, so the frame shown
                                    // is the start of the range that will be reversed.
                                    visor.seekTo(minValue.intValue());
                                }
                            });
                        }
                    });
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {

            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
                return false;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {

            }
        });

        ivStartSlowMotion = findViewById(R.id.ivStartSlowMotion);
        ivStartSlowMotion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                interrupted = false;
                start = DateUtils.getHumanTimeFormatFromMilliseconds(rangeSeekBar.getSelectedMinValue());
                // The length is max minus min; for a selection from 2000 to 7000 ms, ffmpeg gets a
                // start of 2000 ms and a length of 5000 ms.
                duration = DateUtils.getHumanTimeFormatFromMilliseconds(rangeSeekBar.getSelectedMaxValue().longValue() - rangeSeekBar.getSelectedMinValue().longValue());
                dumpVideoFrame(selectedPath);
            }
        });

        ivOrientatioMode = findViewById(R.id.ivOrientationMode);
        ivSoundOff = findViewById(R.id.ivSoundOff);
        // The icons must reflect isPortrait and isSoundEnabled before any tap, and isPortrait has
        // already been set from the video's rotation metadata by setupMediaMetadataRetriever.
        refreshOrientatioMode();
        ivOrientatioMode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                isPortrait = !isPortrait;
                refreshOrientatioMode();
            }
        });
        refreshSound();
        ivSoundOff.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                isSoundEnabled = !isSoundEnabled;
                refreshSound();
            }
        });

        // One dialog is reused for every ffmpeg step: onStart shows it and onFinish dismisses it.
        progressDialog = new ProgressDialog(this);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setTitle(null);
        // With outside touches disabled, the dialog is cancelled by the back key; instead of just
        // closing, it asks whether to kill the running command.
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                try {
                    if (!progressDialogShow) {
                        progressDialogShow = true;
                        showTryToKillProcessDialog();
                    }
                }
                catch (Exception e) {
                    // If the confirmation dialog cannot be shown, the running command is killed
                    // straight away so it does not keep working with no dialog on screen.
                    if (ffmpeg != null && ffmpeg.isFFmpegCommandRunning()) {
                        ffmpeg.killRunningProcesses();
                    }
                }
            }
        });
        // The ffmpeg binary is loaded once here; every later execute call relies on this load
        // having succeeded.
        ffmpeg = FFmpeg.getInstance(getApplicationContext());
        loadFFMpegBinary();
    }

    /**
     * Reads the rotation and frame size of the selected file. Rotation is only read on API 17 and
     * newer; on older devices isPortrait keeps its default of false.
     */
    public void setupMediaMetadataRetriever() {
        MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
        try {
            mediaMetadataRetriever.setDataSource(selectedPath);
            mediaMetadataRetriever.getFrameAtTime();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                // extractMetadata returns null when a key is absent, so .equals throws; the catch
                // below then leaves isPortrait at its previous value.
                isPortrait = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION).equals(AppConstants.ORIENTATION_PORTRAIT);
                originalWidth = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
                originalHeight = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            try {
                mediaMetadataRetriever.release();
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * First step of the chain: extracts the selected range as JPEG frames into the temp folder.
     */
    private void dumpVideoFrame(final String source) {
        // -ss before -i seeks the input, and -t limits the length. -an drops audio, and -qscale 1
        // asks for the highest JPEG quality. %06d numbers the frames from 000001. The source is
        // one argument of its own, so a path with spaces reaches ffmpeg whole.
        String[] command = {"-ss", start, "-t", duration, "-i", source, "-an", "-qscale", "1",
                new StringBuilder(FileUtils.getReverseVideoTempFolderPath()).append("/%06d.jpg").toString()};

        execFFmpegBinary(command, new CommandResult() {
            @Override
            public void onCommandComplete() {
                // With sound on, the chain goes through audio extraction and reversal before
                // joining; otherwise frames are reordered and joined at once.
                if (isSoundEnabled) {
                    dumpAudio(source);
                } else {
                    Log.d(TAG, "run() called with: ");
                    if (!FileUtils.inverseVideoFrameFiles()) {
                        Toast.makeText(VideoEditorActivity.this, "Ha ocurrido un error", Toast.LENGTH_LONG).show();
                    } else {
                        // The join reads a %07d pattern, not the %06d one the extraction wrote, so
                        // it depends on the file names inverseVideoFrameFiles produces.
                        joinVideo(new StringBuilder(FileUtils.getReverseVideoTempFolderPath()).append("/%07d.jpg").toString());
                    }
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (visor != null) {
            // The player is stopped and released so its decoder and surface are freed, and nulled
            // so later checks see it gone.
            visor.stop();
            visor.release();
            visor = null;
        }
    }

    private void refreshSound() {
        // The icon shows the current sound state; the flag itself is read later by dumpVideoFrame
        // and joinVideo.
        int soundId = isSoundEnabled ? R.drawable.ic_soundtrue : R.drawable.ic_soundfalse;
        Drawable drawable = getResources().getDrawable(soundId);
        ivSoundOff.setImageDrawable(drawable);
    }

    private void refreshOrientatioMode() {
        int portrait = isPortrait ?  R.drawable.ic_portrait : R.drawable.ic_landscape;
        Drawable drawable = getResources().getDrawable(portrait);
        ivOrientatioMode.setImageDrawable(drawable);
    }

    /**
     * Second step when sound is on: dumps the same range's audio as 16-bit little-endian PCM WAV
     * at 44100 Hz in two channels, with -vn dropping the video stream.
     */
    private void dumpAudio(String source) {
        final String destinationAudio = FileUtils.getAudioFullPath(AppConstants.DUMP_AUDIO_WAV);
        String[] command = {"-ss", start, "-t", duration, "-i", source, "-vn", "-acodec", "pcm_s16le",
                "-ar", "44100", "-ac", "2", destinationAudio};
        execFFmpegBinary(command, new CommandResult() {
            @Override
            public void onCommandComplete() {
                // Reversal is posted rather than run inline so it runs after the current ffmpeg
                // callback has returned.
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        reverseAudio(destinationAudio);
                    }
                });
            }
        });
    }

    /**
     * Third step when sound is on: reverses the dumped WAV into the final audio file, then
     * reorders the frames and joins them.
     */
    public void reverseAudio(String origin) {
        try {
            CheapWAV cheapWAV = new CheapWAV();
            File originFile = new File(origin);
            cheapWAV.ReadFile(originFile);
            String finalAudio = FileUtils.getAudioFullPath(AppConstants.FINAL_AUDIO_WAV);
            File finalAudioFile = new File(finalAudio);
            // All frames, from 0 up to getNumFrames, are written in reverse order to the final
            // audio path.
            cheapWAV.WriteReverseFile(finalAudioFile, 0, cheapWAV.getNumFrames());
            CheapWAV.create(finalAudio, null);
            Log.d(TAG, "reverseAudio() called with: origin = [" + origin + "]");
        }
        catch (Exception e) {
            // An exception is only logged; the frame reordering and join below still run, and the
            // join still names the final audio path.
            Log.e(TAG, "Error Inesperado : " + e.getLocalizedMessage());
        }
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "run() called with: ");
                if (!FileUtils.inverseVideoFrameFiles()) {
                    Toast.makeText(VideoEditorActivity.this, "Ha ocurrido un error", Toast.LENGTH_LONG).show();
                }
                else {
                    joinVideo(new StringBuilder(FileUtils.getReverseVideoTempFolderPath()).append("/%07d.jpg").toString());
                }
            }
        });
    }

    private void joinVideo(final String source) {
        Date date = new Date();
        // Names have second precision, so conversions finishing in different seconds get
        // different destination paths.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
        String formattedDate = sdf.format(date);
        // The output is reverse_ followed by the time stamp, for example
        // reverse_20240102030405.mp4 in the reverse video folder.
        final String destination = new StringBuilder(FileUtils.getReverseVideoFolderPath()).append("/reverse_").append(formattedDate + ".mp4").toString();
        String baseJoinVideo;
        // With sound the reversed WAV is a second input; -strict -2 lets ffmpeg use its
        // experimental encoders for the output.
        if (isSoundEnabled)
            baseJoinVideo = "-f image2 -i %s -i %s -strict -2 %s %s";
        else
            baseJoinVideo = "-f image2 -i %s %s %s";

        String portraitCommand = "";
        if (isPortrait) {
            // transpose=1 rotates the frames 90 degrees clockwise, so a portrait source keeps its
            // upright look once joined from the raw frames.
            portraitCommand = "-vf transpose='1' ";
        }

        String commandStrJoinVideo;
        if (isSoundEnabled) {
            String finalAudio = FileUtils.getAudioFullPath(AppConstants.FINAL_AUDIO_WAV);
            // When portraitCommand is empty the string gets two spaces in a row; the split on one
            // or more spaces removes them, so no empty argument reaches ffmpeg.
            commandStrJoinVideo = String.format(baseJoinVideo, source, finalAudio, portraitCommand, destination);
        } else {
            commandStrJoinVideo = String.format(baseJoinVideo, source, portraitCommand, destination);
        }
        Log.d(TAG, "joinVideo Base : " + commandStrJoinVideo);
        // These paths are the app's own, so splitting on spaces keeps each of them whole.
        execFFmpegBinary(commandStrJoinVideo.split(" +"), new CommandResult() {
            @Override
            public void onCommandComplete() {
                Toast.makeText(VideoEditorActivity.this, R.string.conversion_completed, Toast.LENGTH_SHORT).show();
                Intent intent = new Intent(getApplicationContext(), TexturePlayerActivity.class);
                intent.putExtra(AppConstants.EXTRA_PLAYER_TARGET, destination);
                startActivity(intent);
                FileUtils.cleanTempFolder();
            }
        });
    }

    /**
     * Runs one ffmpeg command and chains the given CommandResult. If another command is still
     * running, the call returns without starting anything, so no callback runs and the chain stops
     * there.
     */
    private void execFFmpegBinary(final String[] arguments, final CommandResult... commandResult) {
        // The joined text is used only for logging; ffmpeg receives the separate arguments.
        final String command = TextUtils.join(" ", arguments);
        try {
            ffmpeg.execute(arguments, new ExecuteBinaryResponseHandler() {
                // Each command gets its own handler, so failed starts false per command and cannot
                // leak into the next step.
                private boolean failed;

                @Override
                public void onFailure(String s) {
                    Log.d(TAG, "FAILED with output : " + s);
                    failed = true;
                }

                @Override
                public void onSuccess(String s) {
                    Log.d(TAG, "SUCCESS with output : " + s);
                }

                @Override
                public void onProgress(String s) {
                    Log.d(TAG, "Started command : ffmpeg " + command);
                    Log.d(TAG, "progress : " + s);
                    // The dialog message shows the latest line of ffmpeg output.
                    progressDialog.setMessage("Processing\n" + s);
                }

                @Override
                public void onStart() {
                    Log.d(TAG, "Started command : ffmpeg " + command);
                    // The dialog is not shown while the activity is finishing, since showing a
                    // dialog on a finishing activity can fail.
                    if (!isFinishing()) {
                        progressDialog.setMessage("Processing...");
                        progressDialog.show();
                    }
                }

                @Override
                public void onFinish() {
                    Log.d(TAG, "Finished command : ffmpeg " + command);
                    // The dialog is dismissed on every outcome, success, failure or kill, before
                    // the chain decides what comes next.
                    progressDialog.dismiss();
                    Log.d(TAG, "commandResult: " + (commandResult != null && commandResult.length != 0));
                    // The next step is chained from onFinish, and only after onSuccess; a failed
                    // step stops the pipeline with an error and empties the temp folder.
                    // Only the first CommandResult is used. An interrupted run skips its callback,
                    // and the flag is then cleared so the next command is not blocked.
                    if (commandResult != null && commandResult.length != 0 && !interrupted && !failed) {
                        Log.d(TAG, "Call onCommandComplete");
                        commandResult[0].onCommandComplete();
                    }
                    else if (failed && !interrupted) {
                        Toast.makeText(VideoEditorActivity.this, "Ha ocurrido un error", Toast.LENGTH_LONG).show();
                        FileUtils.cleanTempFolder();
                    }
                    if (interrupted)
                        interrupted = false;
                }

                @Override
                public boolean isInterrupted () {
                    // The handler reports the activity's interrupted flag, which the kill dialog
                    // raises.
                    return getInterrupted();
                }

            });
        }
        catch (FFmpegCommandAlreadyRunningException e) {
            // ignored: a command is already running
        }
    }

    /**
     * If the binary cannot be loaded or the device is not supported, the user only sees a dialog
     * that closes the activity.
     */
    private void loadFFMpegBinary() {
        try {
            ffmpeg.loadBinary(new LoadBinaryResponseHandler() {
                @Override
                public void onFailure() {
                    showUnsupportedExceptionDialog();
                }
            });
        }
        catch (FFmpegNotSupportedException e) {
            showUnsupportedExceptionDialog();
        }
    }

    /**
     * Asked on cancel of the progress dialog. Yes kills ffmpeg, closes the activity and empties
     * the temp folder; No shows the progress dialog again.
     */
    private void showTryToKillProcessDialog() {
        new AlertDialog.Builder(this)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(R.string.try_to_kill_title)
                .setMessage(R.string.try_to_kill_message)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface paramDialogInterface, int paramInt) {
                        ffmpeg.killRunningProcesses();
                        finish();
                        // Raising the flag makes onFinish skip both the next step and the error
                        // toast, and isInterrupted reports it to the handler.
                        interrupted = true;
                        progressDialogShow = false;
                        FileUtils.cleanTempFolder();
                    }
                })
                .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface paramDialogInterface, int paramInt) {
                        // The guard is lowered so a later cancel can open this dialog again.
                        progressDialogShow = false;
                        progressDialog.show();
                    }
                })
                .setCancelable(false)
                .show();
    }

    public boolean getInterrupted(){
        return interrupted;
    }

    /**
     * Not cancelable, so the only way out is OK, which finishes the activity.
     */
    private void showUnsupportedExceptionDialog() {
        new AlertDialog.Builder(this)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(getString(R.string.device_not_supported))
                .setMessage(getString(R.string.device_not_supported_message))
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                })
                .create()
                .show();
    }

    /**
     * Callback for the step after a command; execFFmpegBinary calls it only after a run that
     * neither failed nor was interrupted.
     */
    public interface CommandResult {

        void onCommandComplete();
    }

    /**
     * Scales the TextureView content so the video keeps its aspect ratio inside the view, centred.
     * For a 1080x1920 view and a 1920x1080 video, the ratio is 0.5625, so the size is 1080x607
     * with a vertical offset of (1920-607)/2 = 656.
     */
    private void adjustAspectRatio(int videoWidth, int videoHeight) {
        int viewWidth = textureVideo.getWidth();
        int viewHeight = textureVideo.getHeight();
        // Height over width; a zero video width, as for a stream without video, makes this
        // infinite or NaN.
        double aspectRatio = (double) videoHeight / videoWidth;

        int newWidth, newHeight;
        // Fitting to the full width is chosen when the height that results is smaller than the
        // view height; otherwise the height is fitted. For a 1080x1080 view and a 1080x1920 video,
        // 1080 is not above 1920, so the width becomes 1080/1.777 = 607 and the horizontal offset
        // is 236.
        if (viewHeight > (int) (viewWidth * aspectRatio)) {
            // limited by narrow width; restrict height
            newWidth = viewWidth;
            newHeight = (int) (viewWidth * aspectRatio);
        } else {
            // limited by short height; restrict width
            newWidth = (int) (viewHeight / aspectRatio);
            newHeight = viewHeight;
        }
        int xoff = (viewWidth - newWidth) / 2;
        int yoff = (viewHeight - newHeight) / 2;

        Matrix txform = new Matrix();
        textureVideo.getTransform(txform);
        // setScale replaces whatever getTransform put in the matrix, so the result depends only on
        // the two sizes; the scale is relative because the texture is first stretched to fill the
        // whole view.
        txform.setScale((float) newWidth / viewWidth, (float) newHeight / viewHeight);
        // The translation comes after the scale, so the reduced picture is moved into the centre
        // of the view.
        txform.postTranslate(xoff, yoff);
        textureVideo.setTransform(txform);
    }
}
