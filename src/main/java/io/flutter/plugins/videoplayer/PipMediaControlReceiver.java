/*
 * Turns broadcasts from the picture-in-picture action buttons into calls on one VideoPlayer, then
 * hands that player to the listener. setPlayer must have run before the first broadcast arrives,
 * because onReceive uses the player directly.
 */
package io.flutter.plugins.videoplayer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Acts on the player for the PiP window's actions: "rewind" and "forward" seek 10 s back or ahead,
 * "pause" toggles play and pause. Then the listener gets the player, to rebuild the actions.
 */
final class PipMediaControlReceiver extends BroadcastReceiver {
  interface Listener {
    void onAction(VideoPlayer player);
  }

  private final Listener listener;
  private VideoPlayer player;

  PipMediaControlReceiver(Listener listener) {
    this.listener = listener;
  }

  void setPlayer(VideoPlayer player) {
    this.player = player;
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    // A missing extra becomes the string "null", which matches no case, so the player is left
    // alone but the listener still fires.
    String actionType = String.valueOf(intent.getStringExtra("action_type"));
    switch (actionType) {
      case "rewind":
        // Clamped at zero, so rewinding from 4000 ms seeks to 0 rather than -6000.
        player.seekTo((int) Math.max(0, player.getPosition() - 10000));
        break;
      case "forward":
        player.seekTo((int) (player.getPosition() + 10000));
        break;
      case "pause":
        if (player.isPlaying()) {
          player.pause();
        } else {
          player.play();
        }
        break;
    }
    listener.onAction(player);
  }
}
