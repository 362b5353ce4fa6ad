/*
 * Lazily binds VideoPlayerService and keeps the latest video data and player, so values given
 * before the connection exists are replayed in onServiceConnected. Each setter stores its value,
 * binds once, and forwards the value straight away if the service is already connected.
 */
package io.flutter.plugins.videoplayer;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import androidx.annotation.Nullable;

import com.google.android.exoplayer2.Player;

/**
 * Binds VideoPlayerService on first use and hands it the notification's data and the player, also
 * those given before the binding is made.
 */
final class VideoPlayerApiHelper {
  private final Context context;
  @Nullable private VideoPlayerService service;
  @Nullable private VideoPlayerOptions videoData;
  @Nullable private Player player;
  /**
   * True only when bindService succeeded, so a failed bind is retried on the next setter call.
   */
  private boolean bound;

  private final ServiceConnection connection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
      // The cast requires the service to run in this process and to return its LocalBinder.
      service = ((VideoPlayerService.LocalBinder) binder).getService();
      if (videoData != null) {
        service.setVideoData(videoData);
      }
      if (player != null) {
        service.setPlayer(player);
      }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      service = null;
    }
  };

  VideoPlayerApiHelper(Context context) {
    this.context = context;
  }

  private void bind() {
    if (!bound) {
      bound = context.bindService(
          new Intent(context, VideoPlayerService.class), connection, Context.BIND_AUTO_CREATE);
    }
  }

  void setVideoData(VideoPlayerOptions videoData) {
    this.videoData = videoData;
    bind();
    if (service != null) {
      service.setVideoData(videoData);
    }
  }

  void setPlayer(Player player) {
    this.player = player;
    bind();
    if (service != null) {
      service.setPlayer(player);
    }
  }

  /** Takes the player off the notification; the data and player kept here stay. */
  void hideNotification() {
    if (service != null) {
      // Because this.player stays, a later reconnect sends the player to the service again.
      service.setPlayer(null);
    }
  }

  /** Unbinds the service; harmless when called again. */
  void release() {
    if (bound) {
      context.unbindService(connection);
      bound = false;
      // Clearing the flag lets a later setter bind anew.
      service = null;
    }
  }
}
