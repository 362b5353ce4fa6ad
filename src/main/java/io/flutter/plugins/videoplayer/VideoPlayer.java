/*
 * Wraps one ExoPlayer that renders into a Flutter texture and reports its state as maps keyed by
 * "event" on the event channel. The constructor builds the data-source chain, registers the
 * listeners and calls prepare, so loading begins at construction and readiness arrives later as
 * STATE_READY. Events are dropped, not queued, while nothing listens on the channel. dispose tears
 * everything down, after which the instance must not be used.
 */
package io.flutter.plugins.videoplayer;

import android.content.Context;
import android.net.Uri;
import android.os.Looper;
import android.view.Surface;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.PlayerMessage;
import com.google.android.exoplayer2.Tracks;
import com.google.android.exoplayer2.audio.AudioAttributes;
import com.google.android.exoplayer2.drm.DefaultDrmSessionManager;
import com.google.android.exoplayer2.source.DefaultMediaSourceFactory;
import com.google.android.exoplayer2.trackselection.TrackSelectionOverride;
import com.google.android.exoplayer2.trackselection.TrackSelectionParameters;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultDataSource;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.upstream.cache.Cache;
import com.google.android.exoplayer2.upstream.cache.CacheDataSource;
import com.google.android.exoplayer2.util.MimeTypes;

import io.flutter.view.TextureRegistry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The ExoPlayer behind one texture; its events go to the engine's side on its event channel. */
final class VideoPlayer {
  private final ExoPlayer exoPlayer;
  private final TextureRegistry.SurfaceTextureEntry textureEntry;
  private final u6.d_2 eventChannel;
  private final Surface surface;
  /**
   * Messages scheduled by the last setClipRanges, kept so that the next call can cancel them.
   */
  private final List<PlayerMessage> clipMessages = new ArrayList<>();
  @Nullable private u6.d_2.EventSink eventSink;
  @Nullable private s5.PlaybackMonitor monitor;
  /**
   * Makes "initialized" go out only once, on the first STATE_READY, even when the player
   * re-buffers and becomes ready again.
   */
  private boolean isInitialized;
  /**
   * Last reported buffering state; setBuffering compares against it so that bufferingStart and
   * bufferingEnd go out only on a change.
   */
  private boolean isBuffering;

  /**
   * Headers go on every HTTP request. A format hint of "ss", "dash" or "hls" picks that stream
   * type; any other lets the player infer it from the URI. A non-null cache is read through, and a
   * non-null DRM session manager serves the media.
   */
  VideoPlayer(
      Context context,
      u6.d_2 eventChannel,
      TextureRegistry.SurfaceTextureEntry textureEntry,
      String dataSource,
      @Nullable String formatHint,
      @NonNull Map<String, String> httpHeaders,
      AudioOptions options,
      @Nullable Cache cache,
      @Nullable DefaultDrmSessionManager drmSessionManager) {
    this.eventChannel = eventChannel;
    this.textureEntry = textureEntry;

    // DefaultDataSource serves local schemes itself and hands network URIs to the HTTP factory,
    // which adds the headers to each request and follows redirects between http and https.
    DataSource.Factory dataSourceFactory = new DefaultDataSource.Factory(context,
        new DefaultHttpDataSource.Factory()
            .setAllowCrossProtocolRedirects(true)
            .setDefaultRequestProperties(httpHeaders));
    if (cache != null) {
      // The cache wraps the whole chain, so cached bytes are read first and misses fall through to
      // the HTTP source with its headers.
      dataSourceFactory = new CacheDataSource.Factory()
          .setCache(cache)
          .setUpstreamDataSourceFactory(dataSourceFactory);
    }
    DefaultMediaSourceFactory mediaSourceFactory = new DefaultMediaSourceFactory(dataSourceFactory);
    if (drmSessionManager != null) {
      // Every media item gets this same manager.
      mediaSourceFactory.setDrmSessionManagerProvider(mediaItem -> drmSessionManager);
    }
    exoPlayer = new ExoPlayer.Builder(context).setMediaSourceFactory(mediaSourceFactory).build();
    // Frames drawn to this Surface land in the texture's SurfaceTexture; dispose releases both.
    surface = new Surface(textureEntry.surfaceTexture());
    exoPlayer.setVideoSurface(surface);
    // The flag makes ExoPlayer manage audio focus itself only when mixWithOthers is false.
    exoPlayer.setAudioAttributes(
        new AudioAttributes.Builder().setContentType(C.AUDIO_CONTENT_TYPE_MOVIE).build(),
        !options.mixWithOthers);

    // eventSink is non-null only between onListen and onCancel, and sendEvent checks it before
    // each event.
    eventChannel.setStreamHandler(new u6.d_2.StreamHandler() {
      @Override
      public void onListen(Object arguments, u6.d_2.EventSink events) {
        eventSink = events;
      }

      @Override
      public void onCancel(Object arguments) {
        eventSink = null;
      }
    });
    exoPlayer.addListener(new Player.Listener() {
      @Override
      public void onPlaybackStateChanged(int playbackState) {
        // Entering buffering sends bufferingStart plus one bufferingUpdate, and the return keeps
        // any other event from following in this call.
        if (playbackState == Player.STATE_BUFFERING) {
          setBuffering(true);
          sendBufferingUpdate();
          return;
        }
        // Every other state ends buffering first, so READY after BUFFERING sends bufferingEnd
        // before any initialized.
        setBuffering(false);
        if (playbackState == Player.STATE_READY && !isInitialized) {
          isInitialized = true;
          sendEvent("initialized", "duration", exoPlayer.getDuration(),
              "width", exoPlayer.getVideoSize().width, "height", exoPlayer.getVideoSize().height);
        } else if (playbackState == Player.STATE_ENDED) {
          // Sent on every entry into STATE_ENDED, unlike initialized.
          sendEvent("completed");
        }
      }

      @Override
      public void onPlayerError(@NonNull PlaybackException error) {
        setBuffering(false);
        if (eventSink != null) {
          // Errors go out as a stream error rather than an event map, so the engine side receives
          // them on the error path of its subscription.
          eventSink.error("VideoError", "Video player had error " + error, null);
        }
      }
    });
    // A null MIME type from mimeTypeFor leaves ExoPlayer to infer the format from the URI.
    exoPlayer.setMediaItem(new MediaItem.Builder()
        .setUri(Uri.parse(dataSource))
        .setMimeType(mimeTypeFor(formatHint))
        .build());
    exoPlayer.prepare();
  }

  @Nullable
  private static String mimeTypeFor(@Nullable String formatHint) {
    // Matching is exact and case-sensitive: "hls" gives M3U8, while "HLS" or "mp4" give null.
    if (formatHint == null) {
      return null;
    }
    switch (formatHint) {
      case "ss":
        return MimeTypes.APPLICATION_SS;
      case "dash":
        return MimeTypes.APPLICATION_MPD;
      case "hls":
        return MimeTypes.APPLICATION_M3U8;
      default:
        return null;
    }
  }

  /** Sends {"event": name} with the given key and value pairs. */
  private void sendEvent(String name, Object... keysAndValues) {
    // With no listener the event is discarded.
    if (eventSink == null) {
      return;
    }
    Map<String, Object> event = new HashMap<>();
    event.put("event", name);
    // Reads the arguments in pairs: keys must be Strings, and an odd count throws at i + 1. For
    // example ("width", 1920, "height", 1080) adds two entries beside "event".
    for (int i = 0; i < keysAndValues.length; i += 2) {
      event.put((String) keysAndValues[i], keysAndValues[i + 1]);
    }
    eventSink.success(event);
  }

  private void setBuffering(boolean buffering) {
    // Repeated BUFFERING states therefore send a single bufferingStart.
    if (isBuffering != buffering) {
      isBuffering = buffering;
      sendEvent(buffering ? "bufferingStart" : "bufferingEnd");
    }
  }

  void sendBufferingUpdate() {
    // values is a list of [start, end] ranges; here it always holds one range from 0, such as [[0,
    // 12000]] with 12 s buffered.
    sendEvent("bufferingUpdate", "values",
        Collections.singletonList(Arrays.asList(0, exoPlayer.getBufferedPosition())));
  }

  void play() {
    // play and pause only set playWhenReady, so a play before the media is ready starts playback
    // once it is; isPlaying stays false while buffering.
    exoPlayer.setPlayWhenReady(true);
  }

  void pause() {
    exoPlayer.setPlayWhenReady(false);
  }

  boolean isPlaying() {
    return exoPlayer.isPlaying();
  }

  void seekTo(int location) {
    exoPlayer.seekTo(location);
  }

  long getPosition() {
    return exoPlayer.getCurrentPosition();
  }

  void setVolume(double value) {
    exoPlayer.setVolume((float) value);
  }

  /** A null speed stops the player. */
  void setPlaybackSpeed(@Nullable Double speed) {
    if (speed == null) {
      exoPlayer.stop();
    } else {
      exoPlayer.setPlaybackParameters(new PlaybackParameters(speed.floatValue()));
    }
  }

  void setLooping(boolean value) {
    // REPEAT_MODE_ALL repeats the single media item, so while looping STATE_ENDED and "completed"
    // do not occur.
    exoPlayer.setRepeatMode(value ? Player.REPEAT_MODE_ALL : Player.REPEAT_MODE_OFF);
  }

  /** Selects the video track at this index among the current media's video tracks; null: auto. */
  void setVideoTrack(@Nullable Long track) {
    // Clearing the video overrides first means a null track returns to automatic selection, and a
    // new index replaces an earlier choice instead of adding to it.
    TrackSelectionParameters.Builder parameters =
        exoPlayer.getTrackSelectionParameters().buildUpon().clearOverridesOfType(C.TRACK_TYPE_VIDEO);
    if (track != null) {
      // The index counts across all video groups. With groups of 2 and 3 tracks, track 3 fails 3 <
      // 2 in the first group and first becomes 2; then 3 < 5 picks index 1 of the second group. An
      // index past the total adds no override.
      long first = 0;
      for (Tracks.Group group : exoPlayer.getCurrentTracks().getGroups()) {
        if (group.getType() != C.TRACK_TYPE_VIDEO) {
          continue;
        }
        if (track < first + group.length) {
          parameters.addOverride(
              new TrackSelectionOverride(group.getMediaTrackGroup(), (int) (track - first)));
          break;
        }
        first += group.length;
      }
    }
    exoPlayer.setTrackSelectionParameters(parameters.build());
  }

  /** When playback reaches a clip's start, a clipChanged event names the clip. */
  void setClipRanges(List<ClipRange> clipRanges) {
    // Cancelling the old messages keeps clip events from piling up over repeated calls; an empty
    // list just clears them.
    for (PlayerMessage message : clipMessages) {
      message.cancel();
    }
    clipMessages.clear();
    for (ClipRange clip : clipRanges) {
      // Delivered on the main looper when playback reaches clip.start; keeping it after delivery
      // lets it fire again after a seek back or a loop.
      clipMessages.add(exoPlayer
          .createMessage((type, payload) ->
              sendEvent("clipChanged", "label", clip.label, "start", clip.start))
          .setLooper(Looper.getMainLooper())
          .setPosition(clip.start)
          .setDeleteAfterDelivery(false)
          .send());
    }
  }

  void setPipMode(boolean isPip) {
    sendEvent("pipChanged", "isPip", isPip);
  }

  /** Starts the analytics monitor of this player with the given data. */
  void setMediaInfo(Context context, s5.e_2 customerData) {
    // The previous monitor is released so that only one observes the player.
    if (monitor != null) {
      monitor.release();
    }
    monitor = new s5.PlaybackMonitor(context, exoPlayer, customerData);
  }

  /**
   * PlayerActivity attaches its own surface to this same instance.
   */
  ExoPlayer getExoPlayer() {
    return exoPlayer;
  }

  void dispose() {
    // The monitor is released before the player it watches, and the handler is cleared so no sink
    // remains. The player is released before the surface and texture it renders into.
    if (monitor != null) {
      monitor.release();
    }
    eventChannel.setStreamHandler(null);
    exoPlayer.release();
    surface.release();
    textureEntry.release();
  }
}
