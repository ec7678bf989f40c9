/*
 * Plays one file on a TextureView, creating the MediaPlayer only once the view's surface exists,
 * because setSurface needs the SurfaceTexture handed over. Preparation runs asynchronously. When
 * it ends, playback starts, and only then is a tap handler installed, so taps before that do
 * nothing. onDestroy releases the player and clears the field, which EditorTest reads to check
 * playback.
 */
package backwards.video.app.reverse.video.reves.activity;

import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;

import backwards.video.app.reverse.video.reves.R;
import backwards.video.app.reverse.video.reves.utils.AppConstants;

/**
 * Plays the file named by EXTRA_PLAYER_TARGET on a TextureView; a tap pauses and resumes it.
 */
public class TexturePlayerActivity extends AppCompatActivity {

    /**
     * Log tag for a failure to open the target.
     */
    private String TAG = "TexturePlayerActivity";
    private TextureView textureVideo;
    /**
     * Package-visible so EditorTest can poll isPlaying and getDuration; null until the surface
     * arrives and again after onDestroy.
     */
    MediaPlayer player;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_player);
        final String target = getIntent().getStringExtra(AppConstants.EXTRA_PLAYER_TARGET);

        textureVideo = findViewById(R.id.texture_player);
        textureVideo.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
                try {
                    player = new MediaPlayer();
                    // A bad or missing path throws here or in the calls below, landing in the
                    // catch, which only logs, so the screen stays without video.
                    player.setDataSource(target);
                    player.setSurface(new Surface(surfaceTexture));
                    player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                        @Override
                        public void onPrepared(MediaPlayer mediaPlayer) {
                            mediaPlayer.start();
                            // Installed in onPrepared so pause and start are never called on a
                            // player that is still preparing.
                            textureVideo.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    if (player.isPlaying()) {
                                        player.pause();
                                    }
                                    else {
                                        player.start();
                                    }
                                }
                            });
                        }
                    });
                    // Returns at once; the onPrepared listener above runs once preparation
                    // completes.
                    player.prepareAsync();
                }
                catch (Exception e) {
                    Log.e(TAG, "Cannot play " + target, e);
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
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The null check covers a screen closed before the surface ever appeared.
        if (player != null) {
            player.release();
            player = null;
        }
    }
}
