// Stand-in for the analytics SDK's player monitor (the SDK and its service aren't served): it
// listens to one player and writes each playback event with the customer data to the Android log,
// where the SDK would send it to its service.
package s5;

import android.content.Context;
import android.util.Log;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;

public final class PlaybackMonitor implements Player.Listener {
  private static final String TAG = "PlaybackMonitor";
  private final ExoPlayer player;
  private final String app;
  private final e_2 customerData;

  public PlaybackMonitor(Context context, ExoPlayer player, e_2 customerData) {
    this.player = player;
    this.app = context.getPackageName();
    this.customerData = customerData;
    player.addListener(this);
  }

  public void release() {
    player.removeListener(this);
  }

  @Override
  public void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {
    report(playWhenReady ? "play" : "pause");
  }

  @Override
  public void onPositionDiscontinuity(
      Player.PositionInfo oldPosition, Player.PositionInfo newPosition, int reason) {
    if (reason == Player.DISCONTINUITY_REASON_SEEK) {
      report("seek " + newPosition.positionMs);
    }
  }

  @Override
  public void onPlaybackStateChanged(int playbackState) {
    if (playbackState == Player.STATE_ENDED) {
      report("ended");
    }
  }

  @Override
  public void onPlayerError(PlaybackException error) {
    report("error " + error.getErrorCodeName());
  }

  private void report(String event) {
    f_2 p = customerData.playerData;
    g_2 v = customerData.videoData;
    Log.i(TAG, event + " app=" + app + " env=" + p.environmentKey + " player=" + p.playerName
        + " viewer=" + p.viewerUserId + " video=" + v.videoId + " series=" + v.videoSeries
        + " title=" + v.videoTitle);
  }
}
