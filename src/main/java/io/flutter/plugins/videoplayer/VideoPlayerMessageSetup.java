/*
 * Connects each VideoPlayerApi method to its own channel on the messenger. setUp routes every
 * method through handle, and handleVoid adapts the methods without a result. handle unwraps the
 * argument list, runs the call, and wraps the result or the exception into the reply list. Calling
 * setUp again replaces the handlers, and calling it with a null api unregisters them all.
 */
package io.flutter.plugins.videoplayer;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import io.flutter.plugins.videoplayer.VideoPlayerMessages.ClipRangesMessage;
import io.flutter.plugins.videoplayer.VideoPlayerMessages.CreateMessage;
import io.flutter.plugins.videoplayer.VideoPlayerMessages.EnterPipMessage;
import io.flutter.plugins.videoplayer.VideoPlayerMessages.LoopingMessage;
import io.flutter.plugins.videoplayer.VideoPlayerMessages.MediaInfoMessage;
import io.flutter.plugins.videoplayer.VideoPlayerMessages.MixWithOthersMessage;
import io.flutter.plugins.videoplayer.VideoPlayerMessages.PipSetupMessage;
import io.flutter.plugins.videoplayer.VideoPlayerMessages.PlaybackSpeedMessage;
import io.flutter.plugins.videoplayer.VideoPlayerMessages.PlayerIdMessage;
import io.flutter.plugins.videoplayer.VideoPlayerMessages.PositionMessage;
import io.flutter.plugins.videoplayer.VideoPlayerMessages.SelectTrackMessage;
import io.flutter.plugins.videoplayer.VideoPlayerMessages.VideoPlayerApi;
import io.flutter.plugins.videoplayer.VideoPlayerMessages.VideoTrackMessage;
import io.flutter.plugins.videoplayer.VideoPlayerMessages.VolumeMessage;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Registers one handler per API method on "dev.flutter.pigeon.VideoPlayerApi.<method>". A message
 * is the list of the method's arguments; the reply is [result], or [exception class name, message,
 * null] when the call throws.
 */
final class VideoPlayerMessageSetup {
  /**
   * Receives the inner argument list, or null when the message carried none.
   */
  private interface Call {
    /** Decodes the argument from its list, calls the api and returns the result in wire form. */
    Object invoke(List<Object> arg);
  }

  /**
   * For methods without a result; handleVoid makes their reply [null].
   */
  private interface VoidCall {
    void invoke(List<Object> arg);
  }

  private VideoPlayerMessageSetup() {}

  /** A null api removes the handlers. */
  static void setUp(@NonNull u6.c_2 messenger, @Nullable VideoPlayerApi api) {
    // The reply is create's PlayerIdMessage in list form, so the engine side gets [[playerId]].
    handle(messenger, api, "create", a -> api.create(CreateMessage.fromList(a)).toList());
    // dispose takes no arguments, so its lambda ignores a, which may be null.
    handleVoid(messenger, api, "dispose", a -> api.dispose());
    // fromList indexes a, so a message without arguments throws NullPointerException here, and
    // handle turns that into an error reply.
    handleVoid(messenger, api, "disposePlayer", a -> api.disposePlayer(PlayerIdMessage.fromList(a)));
    handleVoid(messenger, api, "release", a -> api.release(PlayerIdMessage.fromList(a)));
    handleVoid(messenger, api, "setLooping", a -> api.setLooping(LoopingMessage.fromList(a)));
    handleVoid(messenger, api, "setVolume", a -> api.setVolume(VolumeMessage.fromList(a)));
    handleVoid(messenger, api, "setPlaybackSpeed",
        a -> api.setPlaybackSpeed(PlaybackSpeedMessage.fromList(a)));
    handleVoid(messenger, api, "play", a -> api.play(PlayerIdMessage.fromList(a)));
    handleVoid(messenger, api, "pause", a -> api.pause(PlayerIdMessage.fromList(a)));
    handleVoid(messenger, api, "stop", a -> api.stop(PlayerIdMessage.fromList(a)));
    // Replies [[playerId, position]].
    handle(messenger, api, "getPosition",
        a -> api.getPosition(PlayerIdMessage.fromList(a)).toList());
    handleVoid(messenger, api, "seekTo", a -> api.seekTo(PositionMessage.fromList(a)));
    handleVoid(messenger, api, "setMixWithOthers",
        a -> api.setMixWithOthers(MixWithOthersMessage.fromList(a)));
    handleVoid(messenger, api, "setVideoTrack",
        a -> api.setVideoTrack(VideoTrackMessage.fromList(a)));
    handleVoid(messenger, api, "setMediaInfo",
        a -> api.setMediaInfo(MediaInfoMessage.fromList(a)));
    handleVoid(messenger, api, "setOptions", a -> api.setOptions(SelectTrackMessage.fromList(a)));
    handleVoid(messenger, api, "setClipRanges",
        a -> api.setClipRanges(ClipRangesMessage.fromList(a)));
    handleVoid(messenger, api, "showPlayerActivity",
        a -> api.showPlayerActivity(PlayerIdMessage.fromList(a)));
    handleVoid(messenger, api, "closePlayerActivity",
        a -> api.closePlayerActivity(PlayerIdMessage.fromList(a)));
    handle(messenger, api, "getPipCapabilities",
        a -> api.getPipCapabilities(PlayerIdMessage.fromList(a)).toList());
    // Takes no arguments, like dispose.
    handle(messenger, api, "getPipCapabilitiesForSdk31",
        a -> api.getPipCapabilitiesForSdk31().toList());
    handleVoid(messenger, api, "setPictureInPictureParams",
        a -> api.setPictureInPictureParams(PipSetupMessage.fromList(a)));
    handleVoid(messenger, api, "enterPictureInPicture",
        a -> api.enterPictureInPicture(EnterPipMessage.fromList(a)));
  }

  private static void handleVoid(
      u6.c_2 messenger, @Nullable VideoPlayerApi api, String method, VoidCall call) {
    // Returning null makes the reply [null], since singletonList accepts a null element.
    handle(messenger, api, method, a -> {
      call.invoke(a);
      return null;
    });
  }

  @SuppressWarnings("unchecked")
  private static void handle(
      u6.c_2 messenger, @Nullable VideoPlayerApi api, String method, Call call) {
    String channel = "dev.flutter.pigeon.VideoPlayerApi." + method;
    // The lambdas capture the null api but are never registered, so nothing calls into it.
    if (api == null) {
      messenger.setMessageHandler(channel, null);
      return;
    }
    messenger.setMessageHandler(channel, message -> {
      // The message is a list holding the argument list: play for player 3 arrives as [[3]], and
      // the call receives [3].
      List<Object> args = (List<Object>) message;
      try {
        return Collections.singletonList(
            call.invoke(args == null || args.isEmpty() ? null : (List<Object>) args.get(0)));
      } catch (RuntimeException e) {
        // Only RuntimeExceptions reach here. A call throwing IllegalStateException("gone") replies
        // ["java.lang.IllegalStateException", "gone", null].
        return Arrays.asList(e.getClass().getName(), e.getMessage(), null);
      }
    });
  }
}
