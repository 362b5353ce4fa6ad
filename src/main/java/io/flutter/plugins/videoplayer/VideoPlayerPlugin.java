/*
 * Connects the Flutter side's player messages to native video players and manages
 * picture-in-picture (PiP) for the host activity. The players live in a map keyed by texture id.
 * create builds each player either from an asset key or from a URI, optionally with Widevine DRM
 * or the shared cache. The other message handlers look up the player by id and forward the call to
 * it. PiP state is held in shared fields (source rect, auto-enter flag, broadcast receiver,
 * polling handler); enterPictureInPicture and setPictureInPictureParams set them up, and play,
 * pause and disposePlayer refresh them through updatePipParams. Engine attach creates the
 * bindings, helper and message API that the handlers read, and activity attach supplies the
 * Activity used for PiP and the player activity.
 */
package io.flutter.plugins.videoplayer;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.PendingIntent;
import android.app.PictureInPictureParams;
import android.app.RemoteAction;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.LongSparseArray;
import android.view.SurfaceView;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.google.android.exoplayer2.drm.DefaultDrmSessionManager;
import com.google.android.exoplayer2.drm.ExoMediaDrm;
import com.google.android.exoplayer2.drm.FrameworkMediaDrm;
import com.google.android.exoplayer2.drm.HttpMediaDrmCallback;
import com.google.android.exoplayer2.drm.UnsupportedDrmException;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.upstream.cache.Cache;
import com.google.android.exoplayer2.util.Util;

import io.flutter.plugin.platform.PlatformView;
import io.flutter.plugin.platform.PlatformViewFactory;
import io.flutter.plugins.videoplayer.VideoPlayerMessages.ClipRangeMessage;
import io.flutter.plugins.videoplayer.VideoPlayerMessages.ClipRangesMessage;
import io.flutter.plugins.videoplayer.VideoPlayerMessages.CreateMessage;
import io.flutter.plugins.videoplayer.VideoPlayerMessages.DrmConfig;
import io.flutter.plugins.videoplayer.VideoPlayerMessages.EnterPipMessage;
import io.flutter.plugins.videoplayer.VideoPlayerMessages.LoopingMessage;
import io.flutter.plugins.videoplayer.VideoPlayerMessages.MediaInfoMessage;
import io.flutter.plugins.videoplayer.VideoPlayerMessages.MixWithOthersMessage;
import io.flutter.plugins.videoplayer.VideoPlayerMessages.PipCapabilities;
import io.flutter.plugins.videoplayer.VideoPlayerMessages.PipExitReason;
import io.flutter.plugins.videoplayer.VideoPlayerMessages.PipExitRequest;
import io.flutter.plugins.videoplayer.VideoPlayerMessages.PipSetupMessage;
import io.flutter.plugins.videoplayer.VideoPlayerMessages.PlaybackSpeedMessage;
import io.flutter.plugins.videoplayer.VideoPlayerMessages.PlayerIdMessage;
import io.flutter.plugins.videoplayer.VideoPlayerMessages.PlayerMessageApi;
import io.flutter.plugins.videoplayer.VideoPlayerMessages.PositionMessage;
import io.flutter.plugins.videoplayer.VideoPlayerMessages.Reply;
import io.flutter.plugins.videoplayer.VideoPlayerMessages.SelectTrackMessage;
import io.flutter.plugins.videoplayer.VideoPlayerMessages.VideoTrackMessage;
import io.flutter.plugins.videoplayer.VideoPlayerMessages.VolumeMessage;
import io.flutter.view.TextureRegistry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import u6.q_2;

public class VideoPlayerPlugin
    implements n6.a_2, VideoPlayerMessages.VideoPlayerApi, o6.a_2, u6.m_2 {
  /**
   * Keyed by the texture entry id that create returns as the player id; the platform view looks
   * players up by the same number under the "textureId" key.
   */
  private final LongSparseArray<VideoPlayer> players = new LongSparseArray<>();
  /**
   * One instance shared by reference with every player that create builds; setMixWithOthers writes
   * into it in place rather than replacing it.
   */
  private final AudioOptions options = new AudioOptions();
  private VideoPlayerApiHelper videoPlayerApiHelper;

  @Nullable private PipMediaControlReceiver pipReceiver;
  @Nullable private PlayerMessageApi messageApi;
  @Nullable private Cache cache;
  @Nullable private PipHandler pipHandler;

  /**
   * pipSourceRect and pipEnabled are written only by setPictureInPictureParams and read by
   * buildPipParams. pipEnabled stays null until that first call, and while it is null the built
   * params leave auto-enter and the source hint unset.
   */
  private Rect pipSourceRect;
  private Boolean pipEnabled;
  private PluginBindings flutterState;
  private Activity activity;

  /**
   * Disposes each player by index before clearing, so the map is not changed while the loop walks
   * it.
   */
  private void disposeAllPlayers() {
    for (int i = 0; i < players.size(); i++) {
      players.valueAt(i).dispose();
    }
    players.clear();
  }

  /**
   * Used as the media DRM provider of the DRM session manager in create. Every instance gets
   * "securityLevel" set to "L3" before it is returned. The checked UnsupportedDrmException is rethrown as a
   * RuntimeException, so a failure reaches whoever invoked the factory.
   */
  private static ExoMediaDrm createWidevineMediaDrm(UUID uuid) {
    try {
      FrameworkMediaDrm mediaDrm = FrameworkMediaDrm.newInstance(uuid);
      mediaDrm.setPropertyString("securityLevel", "L3");
      return mediaDrm;
    } catch (UnsupportedDrmException e) {
      throw new RuntimeException(e);
    }
  }

  private interface AssetKeyLookup {
    String keyForAsset(String asset);
  }

  private interface AssetPackageKeyLookup {
    String keyForAssetAndPackage(String asset, String packageName);
  }

  /**
   * Holds the engine-scoped dependencies captured in onAttachedToEngine and dropped in
   * onDetachedFromEngine; create reads the context, messenger, asset lookups and texture registry
   * from here.
   */
  private static final class PluginBindings {
    @NonNull final Context context;
    @NonNull final u6.c_2 binaryMessenger;
    @NonNull final AssetKeyLookup assetLookup;
    @NonNull final AssetPackageKeyLookup packageLookup;
    @NonNull final TextureRegistry textureRegistry;

    PluginBindings(
        @NonNull Context context,
        @NonNull u6.c_2 binaryMessenger,
        @NonNull AssetKeyLookup assetLookup,
        @NonNull AssetPackageKeyLookup packageLookup,
        @NonNull TextureRegistry textureRegistry) {
      this.context = context;
      this.binaryMessenger = binaryMessenger;
      this.assetLookup = assetLookup;
      this.packageLookup = packageLookup;
      this.textureRegistry = textureRegistry;
    }

    void attach(
        @NonNull VideoPlayerPlugin plugin, @NonNull u6.c_2 binaryMessenger) {
      // Registers the plugin as the message handler on this messenger; detachFromRegistrar passes
      // null to the same setup to remove it.
      io.flutter.plugins.videoplayer.VideoPlayerMessageSetup.setUp(binaryMessenger, plugin);
    }

    void detachFromRegistrar(@NonNull u6.c_2 binaryMessenger) {
      io.flutter.plugins.videoplayer.VideoPlayerMessageSetup.setUp(binaryMessenger, null);
    }
  }

  @Override
  public void onAttachedToEngine(@NonNull n6.a_2.b_2 binding) {
    final i6.a_2 loader = i6.a_2.e();

    flutterState =
        new PluginBindings(
            binding.a(),
            binding.b(),
            loader.c()::i,
            loader.c()::j,
            binding.d());

    flutterState.attach(this, binding.b());

    videoPlayerApiHelper = new VideoPlayerApiHelper(flutterState.context);

    messageApi = new PlayerMessageApi(binding.b());

    // The Flutter side must create platform views with the type "PlayerView" and pass textureId in
    // the creation params for the factory to find the player.
    binding
            .c()
            .a(
                    "PlayerView",
                    new VideoPlayerViewFactory()
            );
  }

  @Override
  public void onDetachedFromEngine(@NonNull n6.a_2.b_2 binding) {
    if (flutterState == null) {
      Log.wtf(TAG, "Detached from the engine before registering to it.");
    }

    unregisterPipReceiver();

    flutterState.detachFromRegistrar(binding.b());
    flutterState = null;

    videoPlayerApiHelper.release();
    // Disposes every player, releases the helper and rebuilds the PiP params with no player, so
    // the activity keeps no stale actions.
    onDisposeInternal();
  }

  @Override
  public void onAttachedToActivity(@NonNull o6.c_2 binding) {
    // Keeps the activity for PiP calls and for launching the player activity, and registers this
    // plugin for activity results so the player activity's exit reaches a.
    activity = binding.k();
    binding.b(this);
  }

  @Override
  public void onDetachedFromActivity() {
  }

  @Override
  public void onDetachedFromActivityForConfigChanges() {
    // The PiP receiver moves to the recreated activity on reattach.
    if (pipReceiver != null) {
      activity.unregisterReceiver(pipReceiver);
    }
  }

  @Override
  public void onReattachedToActivityForConfigChanges(@NonNull o6.c_2 binding) {
    onAttachedToActivity(binding);
    if (pipReceiver != null) {
      // Registers the same receiver object, which still holds its player, on the recreated
      // activity; RECEIVER_NOT_EXPORTED keeps broadcasts from other apps out.
      ContextCompat.registerReceiver(activity, pipReceiver, new IntentFilter("com.example.videoapp.pip_media_control"), ContextCompat.RECEIVER_NOT_EXPORTED);
    }
  }

  @Override
  public void dispose() {
    disposeAllPlayers();
  }

  @Override
  public void showPlayerActivity(PlayerIdMessage msg) {
    // Hands the player to the holder singleton for PlayerActivity to pick up, then starts it with
    // request code 0, the code that a matches when it reports the exit reason.
    VideoPlayer player = players.get(msg.getPlayerId());
    PlayerActivityHolder.getInstance().setPlayer(player);

    Intent intent = new Intent(activity, PlayerActivity.class);
    activity.startActivityForResult(intent, 0);
  }

  @Override
  public void closePlayerActivity(PlayerIdMessage msg) {
    VideoPlayer player = players.get(msg.getPlayerId());
    VideoPlayer currentPlayer = PlayerActivityHolder.getInstance().getPlayer();
    // Finishes the activity only when it is showing this same player; a close request for any
    // other player id is ignored.
    if (currentPlayer != player) {
      return;
    }

    activity.finishActivity(0);
  }

  @Override
  public void setVolume(VolumeMessage msg) {
    VideoPlayer player = players.get(msg.getPlayerId());
    player.setVolume(msg.getVolume());
  }

  @Override
  public PositionMessage getPosition(PlayerIdMessage msg) {
    VideoPlayer player = players.get(msg.getPlayerId());
    PositionMessage position =
        new PositionMessage.Builder().setPosition(player.getPosition()).setPlayerId(msg.getPlayerId()).build();

    // The position is read first, then a buffering update is sent as a side effect of each
    // position query.
    player.sendBufferingUpdate();
    return position;
  }

  @Override
  public void setPlaybackSpeed(PlaybackSpeedMessage msg) {
    VideoPlayer player = players.get(msg.getPlayerId());
    player.setPlaybackSpeed(msg.getSpeed());
  }

  @Override
  public void disposePlayer(PlayerIdMessage msg) {
    VideoPlayer player = players.get(msg.getPlayerId());
    player.dispose();
    // The entry is removed after dispose, then the PiP params are rebuilt with no player. That
    // clears the actions and, on API 31+, turns auto-enter off.
    players.remove(msg.getPlayerId());
    updatePipParams(null);
  }

  @Override
  public void setMediaInfo(MediaInfoMessage msg) {
    VideoPlayer player = players.get(msg.getPlayerId());

    // Builds three data objects from the message and nests the first two inside the third before
    // handing it to the player. getVideoId and getVideoSeries must be non-null, because they are
    // converted with toString.
    s5.f_2 playerData = new s5.f_2();
    playerData.y(msg.getEnvironmentKey());
    playerData.z("Demo Media Client");
    playerData.A(msg.getViewerUserId());

    s5.g_2 videoData = new s5.g_2();
    videoData.C(msg.getVideoId().toString());
    videoData.E(msg.getVideoSeries().toString());
    videoData.D(msg.getVideoTitle());

    s5.e_2 customerData = new s5.e_2();
    customerData.t(playerData);
    customerData.u(videoData);
    player.setMediaInfo(
            flutterState.context,
            customerData);
  }

  @Override
  public void setMixWithOthers(MixWithOthersMessage msg) {
    options.mixWithOthers = msg.getMixWithOthers();
  }

  @Override
  public void seekTo(PositionMessage msg) {
    VideoPlayer player = players.get(msg.getPlayerId());
    // The position is narrowed with intValue, so values outside the int range wrap.
    player.seekTo(msg.getPosition().intValue());
  }

  @Override
  public void play(PlayerIdMessage msg) {
    VideoPlayer player = players.get(msg.getPlayerId());
    player.play();
    // Refreshes the PiP params so that the play/pause action icon and its request code match the
    // new state.
    updatePictureInPicture(player);
  }

  @Override
  public void pause(PlayerIdMessage msg) {
    VideoPlayer player = players.get(msg.getPlayerId());
    player.pause();
    updatePictureInPicture(player);
  }

  @Override
  public void setLooping(LoopingMessage msg) {
    VideoPlayer player = players.get(msg.getPlayerId());
    player.setLooping(msg.getIsLooping());
  }

  @Override
  public void stop(PlayerIdMessage msg) {
    VideoPlayer player = players.get(msg.getPlayerId());
    player.setPlaybackSpeed(null);
  }

  @Override
  public void setVideoTrack(VideoTrackMessage msg) {
    VideoPlayer player = players.get(msg.getPlayerId());
    player.setVideoTrack(msg.getTrack());
  }

  @Override
  public void release(PlayerIdMessage msg) {
    unregisterPipReceiver();
  }

  private static final String TAG = "VideoPlayerPlugin";

  private interface PipListener {
    void onPipChanged(boolean inPiP);
  }

  /**
   * Tracks PiP mode by polling the activity on the main looper every 500 ms. On a change it
   * updates the player and notifies the optional listener. One instance follows one player at a
   * time.
   */
  private class PipHandler {
    private VideoPlayer player;

    /** The current PiP listener for the player. */
    private PipListener listener;

    @Nullable private Handler handler;
    @Nullable private Runnable pollRunnable;

    private boolean inPipMode = false;

    PipHandler() {
    }

    /** Checks the Activity's current PiP state and emits a change event if it changed. */
    private void syncPipState() {
      boolean currentInPiP = activity.isInPictureInPictureMode();
      if (inPipMode != currentInPiP) {
        inPipMode = currentInPiP;
        player.setPipMode(currentInPiP);

        // The listener may stop this handler, as onPipStateChanged does on leaving PiP; the
        // handler field is read again below, so a stopped handler posts no further poll.
        final PipListener currentListener = listener;
        if (currentListener != null) {
          currentListener.onPipChanged(inPipMode);
        }
      }
      // Each check reschedules itself. After stop sets handler to null, this local is null on the
      // next run and the chain ends.
      Handler currentHandler = handler;
      if (currentHandler != null) {
        currentHandler.postDelayed(pollRunnable, 500);
      }
    }

    /** Schedules a recurring callback to track PiP state. */
    private void startPipPolling() {
      // Seeds the current mode, so the first poll reports only a change that happens after start.
      inPipMode = activity.isInPictureInPictureMode();
      handler = new Handler(Looper.getMainLooper());
      pollRunnable = this::syncPipState;
      handler.post(pollRunnable);
    }

    public boolean isActive() {
      // Becomes false after stop, which clears both the handler and the runnable, even though the
      // player field stays set.
      return player != null && pollRunnable != null && handler != null;
    }

    public void start(VideoPlayer player, PipListener listener) {
      // Calling start again with the current player returns at once and keeps the old listener. A
      // different player restarts polling from a freshly seeded state.
      if (player == this.player) {
        return;
      }
      this.player = player;
      this.listener = listener;
      // Stopping first removes any runnable still queued for the previous player before the new
      // poll is posted.
      stop();
      startPipPolling();
    }

    /** Stops scheduling state updates. */
    public void stop() {
      Handler currentHandler = handler;
      if (currentHandler != null) {
        // removeCallbacksAndMessages(null) drops every pending post on this handler, not just the
        // poll runnable.
        currentHandler.removeCallbacksAndMessages(null);
        handler = null;
      }
      pollRunnable = null;
    }
  }

  @Override
  public void enterPictureInPicture(EnterPipMessage msg) {
    // Below API 26 the request is silently ignored.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      VideoPlayer player = players.get(msg.getPlayerId());
      activity.enterPictureInPictureMode(buildPipParams(player));

      player.setPipMode(true);
      if (pipHandler == null) {
        pipHandler = new PipHandler();
      }
      // With auto-enter enabled, no listener is passed and polling continues across exits.
      // Otherwise onPipStateChanged stops and discards the handler on the first exit from PiP.
      pipHandler.start(
              player, Boolean.TRUE.equals(pipEnabled) ? null : this::onPipStateChanged);
      if (pipReceiver == null) {
        registerPipReceiver();
      }
      // The receiver routes PiP action broadcasts to this player, replacing whichever player it
      // held before.
      pipReceiver.setPlayer(player);
    }
  }

  private void onPipStateChanged(boolean inPip) {
    if (!inPip) {
      pipHandler.stop();
      pipHandler = null;
    }
  }

  /**
   * With a null player it returns empty actions and, on API 31+, auto-enter off and no source
   * hint; disposal and teardown rely on this to clear PiP.
   */
  private PictureInPictureParams buildPipParams(VideoPlayer player) {
    PictureInPictureParams.Builder builder =
            new PictureInPictureParams.Builder();

    if (player == null) {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        builder.setAutoEnterEnabled(false).setSourceRectHint(null);
      }
      builder.setActions(Collections.emptyList());
      return builder.build();
    }

    // isPlaying picks both the play/pause icon and its request code (11 while playing, 12 while
    // paused). Rewind uses 0 and forward 2, so each action keeps its own PendingIntent, because
    // intents that differ only in extras would otherwise be matched as one.
    boolean isPlaying = player.isPlaying();

    // Rewind, play/pause and forward actions, delivered back to this app as broadcasts.
    builder.setActions(List.of(
            new RemoteAction(
                    Icon.createWithResource(
                            activity,
                            android.R.drawable.ic_media_rew
                    ),
                    activity.getString(R.string.pip_rewind_title),
                    activity.getString(R.string.pip_rewind_description),
                    PendingIntent.getBroadcast(
                            flutterState.context,
                            0,
                            new Intent("com.example.videoapp.pip_media_control")
                                    .setPackage(activity.getPackageName())
                                    .putExtra("action_type", "rewind"),
                            PendingIntent.FLAG_IMMUTABLE
                    )
            ),
            new RemoteAction(
                    Icon.createWithResource(
                            activity,
                            isPlaying ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play
                    ),
                    activity.getString(R.string.pip_play_pause_title),
                    activity.getString(R.string.pip_play_pause_description),
                    PendingIntent.getBroadcast(
                            flutterState.context,
                            isPlaying ? 11 : 12,
                            new Intent("com.example.videoapp.pip_media_control")
                                    .setPackage(activity.getPackageName())
                                    .putExtra("action_type", "pause"),
                            PendingIntent.FLAG_IMMUTABLE
                    )
            ),
            new RemoteAction(
                    Icon.createWithResource(
                            activity,
                            android.R.drawable.ic_media_ff
                    ),
                    activity.getString(R.string.pip_forward_title),
                    activity.getString(R.string.pip_forward_description),
                    PendingIntent.getBroadcast(
                            flutterState.context,
                            2,
                            new Intent("com.example.videoapp.pip_media_control")
                                    .setPackage(activity.getPackageName())
                                    .putExtra("action_type", "forward"),
                            PendingIntent.FLAG_IMMUTABLE
                    )
            )
    ));

    // Auto-enter and the source hint are applied only on API 31+ and only after
    // setPictureInPictureParams has set pipEnabled; a still-null pipSourceRect leaves the hint
    // empty.
    if (pipEnabled != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      builder.setAutoEnterEnabled(pipEnabled).setSourceRectHint(pipSourceRect);
    }
    return builder.build();
  }

  private void registerPipReceiver() {
    // The receiver reports a player through this callback, and the PiP params are rebuilt for that
    // player so the play/pause icon follows its state.
    pipReceiver = new PipMediaControlReceiver(player -> {
      updatePictureInPicture(player);
    });
    ContextCompat.registerReceiver(activity, pipReceiver, new IntentFilter("com.example.videoapp.pip_media_control"), ContextCompat.RECEIVER_NOT_EXPORTED);
  }

  private void updatePictureInPicture(VideoPlayer player) {
    updatePipParams(player);
  }

  private void updatePipParams(VideoPlayer player) {
    // Does nothing without API 26, an attached activity or the PiP system feature. Any exception
    // from setPictureInPictureParams is printed and swallowed, so it does not reach the playback
    // call that triggered it.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
            activity != null &&
            activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE)) {
      try {
        activity.setPictureInPictureParams(buildPipParams(player));
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  public void unregisterPipReceiver() {
    if (pipReceiver != null) {
      // Clearing the field lets the next enterPictureInPicture or setPictureInPictureParams
      // register a fresh receiver.
      activity.unregisterReceiver(pipReceiver);
      pipReceiver = null;
    }
  }

  @Override
  public boolean a(int requestCode, int resultCode, Intent data) {
    switch (requestCode) {
      case 0:
        PipExitReason exitReason = PipExitReason.UNSPECIFIED;

        switch (resultCode) {
          case Activity.RESULT_OK:
            exitReason = PipExitReason.CLOSED;
            break;
          // Result code the player activity reports when playback ended.
          case PlayerActivity.RESULT_ENDED:
            exitReason = PipExitReason.ENDED;
            break;
        }

        PipExitRequest exitRequest = new PipExitRequest.Builder()
                .setReason(exitReason)
                .build();

        // The reply's success and error callbacks are both empty, so a failed delivery is dropped.
        messageApi.onPipExit(exitRequest, new Reply<Void>() {
          @Override
          public void error(Throwable error) {

          }

          @Override
          public void success(Void reply) {

          }
        });
        return true;
    }

    return false;
  }

  @Override
  public PipCapabilities getPipCapabilitiesForSdk31() {
    PipCapabilities capabilities = new PipCapabilities();

    // Uses the same check as getPipCapabilities but requires API 31, the level at which
    // buildPipParams applies auto-enter and the source hint.
    boolean supported = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
            activity != null &&
            activity.getPackageManager().hasSystemFeature(android.content.pm.PackageManager.FEATURE_PICTURE_IN_PICTURE);

    capabilities.setSupported(supported);
    return capabilities;
  }

  @Override
  public PipCapabilities getPipCapabilities(PlayerIdMessage playerId) {
    boolean supported = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
            activity != null &&
            activity.getPackageManager().hasSystemFeature(android.content.pm.PackageManager.FEATURE_PICTURE_IN_PICTURE);

    PipCapabilities capabilities = new PipCapabilities();
    capabilities.setSupported(supported);
    return capabilities;
  }

  @Override
  public void setPictureInPictureParams(PipSetupMessage msg) {
    // Below API 31 the whole call is ignored, including the enabled flag and rect.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      VideoPlayer player = players.get(msg.getPlayerId());

      // A null enabled flag counts as false.
      pipEnabled = Boolean.TRUE.equals(msg.getEnabled());
      // The rect is replaced only when all four bounds are present; otherwise the previous rect is
      // kept. Each edge is rounded separately, e.g. left 10.4 and width 100.4 give left 10 and
      // right round(110.8) = 111.
      if (msg.getLeft() != null &&
              msg.getTop() != null &&
              msg.getWidth() != null &&
              msg.getHeight() != null) {
        pipSourceRect = new Rect(
                (int) Math.round(msg.getLeft()),
                (int) Math.round(msg.getTop()),
                (int) Math.round(msg.getLeft() + msg.getWidth()),
                (int) Math.round(msg.getTop() + msg.getHeight())
        );
      }

      // The params are pushed first, so the activity already carries the new auto-enter flag
      // before the receiver and poller below are set up.
      updatePipParams(player);

      if (pipEnabled) {
        if (pipReceiver == null) {
          registerPipReceiver();
        }
        pipReceiver.setPlayer(player);

        if (pipHandler == null) {
          pipHandler = new PipHandler();
        }
        // No listener is passed, so polling keeps running across exits and re-entries while
        // auto-enter is on.
        pipHandler.start(player, null);

      } else if (pipHandler != null) {
        // Disabling stops and discards the poller, but the receiver stays registered.
        pipHandler.stop();
        pipHandler = null;
      }
    }
  }

  @Override
  public void setClipRanges(ClipRangesMessage message) {
    VideoPlayer player = players.get(message.getPlayerId());
    List<ClipRangeMessage> clipRanges = message.getClipRanges();

    ArrayList<ClipRange> clipRangeList = new ArrayList<>();
    for (ClipRangeMessage clip : clipRanges) {
      // Each start value is multiplied by 1000 before it goes into a ClipRange, e.g. a start of 12
      // becomes 12000.
      clipRangeList.add(new ClipRange(clip.getStart() * 1000, clip.getLabel()));
    }

    player.setClipRanges(clipRangeList);
  }

  @Override
  public void setOptions(SelectTrackMessage message) {
    VideoPlayer player = players.get(message.getPlayerId());

    // A null title means "hide the notification", and the other fields are not read in that case.
    if (message.getTitle() == null) {
      videoPlayerApiHelper.hideNotification();
      return;
    }

    VideoPlayerOptions options = new VideoPlayerOptions();
    options.artworkUrl = message.getArtworkUrl();
    options.description = message.getDescription();
    options.title = message.getTitle();
    options.subtitle = message.getSubtitle();

    videoPlayerApiHelper.setVideoData(options);
    videoPlayerApiHelper.setPlayer(player.getExoPlayer());
  }

  @Override
  public PlayerIdMessage create(CreateMessage createMessage) {
    // Each player gets its own surface texture entry. Its id becomes the player id, the map key
    // and the suffix of the event channel name, e.g. id 3 gives
    // "flutter.io/videoPlayer/videoEvents3".
    TextureRegistry.SurfaceTextureEntry handle =
        flutterState.textureRegistry.createSurfaceTexture();
    u6.d_2 eventChannel =
        new u6.d_2(
            flutterState.binaryMessenger, "flutter.io/videoPlayer/videoEvents" + handle.id());

    VideoPlayer player;
    // An asset takes priority over a URI. Its key comes from the package lookup when a package
    // name is given, and it is loaded with empty headers and no format hint, cache or DRM.
    if (createMessage.getAsset() != null) {
      String assetLookupKey;
      if (createMessage.getPackageName() != null) {
        assetLookupKey =
            flutterState.packageLookup.keyForAssetAndPackage(
                createMessage.getAsset(), createMessage.getPackageName());
      } else {
        assetLookupKey = flutterState.assetLookup.keyForAsset(createMessage.getAsset());
      }
      player =
          new VideoPlayer(
                  flutterState.context,
                  eventChannel,
                  handle,
                  "asset:///" + assetLookupKey,
                  null,
                  new HashMap<>(),
                  options,
                  null,
                  null);
    } else {
      // Without DRM the headers map must be non-null, because the X-Local check below reads it;
      // with DRM the short-circuit skips that read.
      Map<String, String> httpHeaders = createMessage.getHttpHeaders();
      // True only without DRM and with an "X-Local" header of any value. Only such players receive
      // the cache.
      boolean isLocal = createMessage.getDrmConfig() == null && httpHeaders.get("X-Local") != null;

      DefaultDrmSessionManager drmSessionManager = null;

      // Builds a Widevine session manager whose license requests go over HTTP to the config's
      // license URL and whose media DRM instances come from createWidevineMediaDrm.
      if (createMessage.getDrmConfig() != null) {
        DrmConfig drmConfig = createMessage.getDrmConfig();

        HttpMediaDrmCallback drmCallback = new HttpMediaDrmCallback(drmConfig.getLicenseUrl(), new DefaultHttpDataSource.Factory());

        ExoMediaDrm.Provider mediaDrmProvider = VideoPlayerPlugin::createWidevineMediaDrm;

        UUID drmSchemeUuid = Util.getDrmUuid("widevine");

        DefaultDrmSessionManager.Builder drmSessionManagerBuilder = new DefaultDrmSessionManager.Builder();
        // requireNonNull fails fast here if no UUID was resolved for the scheme name.
        drmSessionManager = drmSessionManagerBuilder.setUuidAndExoMediaDrmProvider(Objects.requireNonNull(drmSchemeUuid), mediaDrmProvider).build(drmCallback);
      }

      player = new VideoPlayer(flutterState.context,
              eventChannel,
              handle,
              createMessage.getUri(),
              createMessage.getFormatHint(),
              httpHeaders,
              options,
              isLocal ? cache : null,
              drmSessionManager);
    }
    // The player is stored only after its constructor returns, so a constructor that throws leaves
    // no map entry.
    players.put(handle.id(), player);

    // The new player takes over the existing PiP receiver and, if polling is active, the poller,
    // so PiP follows the most recently created player.
    if (pipReceiver != null) {
      pipReceiver.setPlayer(player);
    }
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N &&
            pipHandler != null && pipHandler.isActive()) {
      pipHandler.start(player, null);
    }
    return new PlayerIdMessage.Builder().setPlayerId(handle.id()).build();
  }

  /**
   * Disposes all players, releases the helper and clears the PiP params. The poller is stopped,
   * but the pipHandler field is not cleared.
   */
  public void onDisposeInternal() {
    disposeAllPlayers();
    videoPlayerApiHelper.release();
    updatePipParams(null);

    final PipHandler handler = pipHandler;
    if (handler != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
      handler.stop();
    }
  }

  /**
   * Shows a player through a SurfaceView chosen by the textureId creation parameter; that id must
   * already be in the map, so create has to run before the view is built.
   */
  class VideoPlayerPlatformView implements PlatformView {
    private final SurfaceView surfaceView;

    @SuppressLint("SetTextI18n")
    VideoPlayerPlatformView(@NonNull Context context, int id, Map<String, Object> args) {
      Integer textureId = (Integer) args.get("textureId");
      VideoPlayer player = players.get(textureId);

      surfaceView = new SurfaceView(context);
      // setSecure(true) keeps the surface content out of screenshots and off non-secure displays.
      surfaceView.setSecure(true);

      // Attaches the player's ExoPlayer video output to this surface.
      player.getExoPlayer().setVideoSurfaceView(surfaceView);
    }

    @Override
    public View getView() {
      return surfaceView;
    }

    @Override
    public void dispose() {
    }
  }

  class VideoPlayerViewFactory extends PlatformViewFactory {
    VideoPlayerViewFactory() {
      super(q_2.a);
    }

    @NonNull
    @Override
    public PlatformView create(@NonNull Context context, int id, @Nullable Object args) {
      // The cast to Map is unchecked, so args that are not a map fail here with
      // ClassCastException.
      Map<String, Object> params = (Map<String, Object>) args;
      return new VideoPlayerPlatformView(context, id, params);
    }
  }
}
