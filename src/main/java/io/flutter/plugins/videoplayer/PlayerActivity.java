/*
 * Shows the player held by PlayerActivityHolder on this activity's own SurfaceView, so
 * PlayerActivityHolder.setPlayer must run before the activity starts. The ExoPlayer stays owned by
 * its VideoPlayer: onCreate only attaches a surface and an end listener, and onDestroy detaches
 * both.
 */
package io.flutter.plugins.videoplayer;

import android.app.Activity;
import android.app.PictureInPictureParams;
import android.os.Build;
import android.os.Bundle;
import android.view.SurfaceView;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.Player;

/**
 * Shows the held player full-window and enters picture-in-picture when the user leaves it. Its
 * result is RESULT_OK, or -2 when playback ends, which also finishes it.
 */
public class PlayerActivity extends Activity {
  /** The result when playback ended. */
  static final int RESULT_ENDED = -2;

  private ExoPlayer player;
  private SurfaceView surfaceView;

  private final Player.Listener endListener = new Player.Listener() {
    @Override
    public void onPlaybackStateChanged(int playbackState) {
      if (playbackState == Player.STATE_ENDED) {
        setResult(RESULT_ENDED);
        finish();
      }
    }
  };

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Set first so that every exit except the end of playback reports RESULT_OK; endListener
    // overwrites it with RESULT_ENDED.
    setResult(RESULT_OK);
    surfaceView = new SurfaceView(this);
    setContentView(surfaceView);
    player = PlayerActivityHolder.getInstance().getPlayer().getExoPlayer();
    player.setVideoSurfaceView(surfaceView);
    player.addListener(endListener);
  }

  @Override
  protected void onUserLeaveHint() {
    super.onUserLeaveHint();
    // PictureInPictureParams exists only from Android O, so on older versions the activity is
    // simply left without entering picture-in-picture.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      enterPictureInPictureMode(new PictureInPictureParams.Builder().build());
    }
  }

  @Override
  protected void onDestroy() {
    // Detaching both keeps the shared player from notifying or drawing into a destroyed activity.
    player.removeListener(endListener);
    player.clearVideoSurfaceView(surfaceView);
    super.onDestroy();
  }
}
