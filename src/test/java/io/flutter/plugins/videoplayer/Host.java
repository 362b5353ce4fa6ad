/*
 * Wires the plugin to an in-process messenger, view and texture registries and a Robolectric
 * activity. It then gives tests helpers to call plugin methods by channel name, create players
 * together with their event channels, reach a player by reflection and pump the main looper. The
 * constructor attaches the plugin to the engine and then to the activity, so every helper works on
 * a fully attached plugin. The events list is shared by all players created through one host, so
 * hasEvent matches an event from any of them.
 */
package io.flutter.plugins.videoplayer;

import static org.junit.Assert.fail;

import android.app.Activity;
import android.app.Application;
import android.app.PictureInPictureParams;
import io.flutter.plugin.platform.PlatformViewRegistry;
import io.flutter.view.TextureRegistry;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** Plays the engine's part: attaches the plugin to the stand-in engine and an activity. */
class Host {
  final Application app = RuntimeEnvironment.getApplication();
  final u6.c_2 messenger = new u6.c_2();
  final PlatformViewRegistry views = new PlatformViewRegistry();
  /**
   * Tests hand this same binding object back to onDetachedFromEngine, so it is kept in a field
   * rather than rebuilt.
   */
  final n6.a_2.b_2 binding = new n6.a_2.b_2(app, messenger, views, new TextureRegistry());
  /**
   * setup() drives the activity through create, start and resume, so it is a live activity by the
   * time the plugin attaches to it.
   */
  final HostActivity activity = Robolectric.buildActivity(HostActivity.class).setup().get();
  final o6.c_2 activityBinding = new o6.c_2(activity);
  final VideoPlayerPlugin plugin = new VideoPlayerPlugin();
  /** Events of every player, in order. */
  final List<Object> events = new ArrayList<>();
  /**
   * Counts create calls and so predicts each new player's texture id. This works only because the
   * texture registry also hands out ids from 0 upward, one per call: the first create listens on
   * videoEvents0, the second on videoEvents1.
   */
  private int created;

  /** The host's activity, whose picture-in-picture the test sets. */
  public static class HostActivity extends Activity {
    /**
     * Keeps the last params either method received, so tests can read the actions and source-rect
     * hint the plugin built.
     */
    PictureInPictureParams params;
    /**
     * This is what isInPictureInPictureMode reports; enterPictureInPictureMode sets it, and tests
     * clear it by hand to act as if picture-in-picture ended.
     */
    boolean inPip;

    @Override
    public void setPictureInPictureParams(PictureInPictureParams params) {
      this.params = params;
    }

    @Override
    public boolean enterPictureInPictureMode(PictureInPictureParams params) {
      this.params = params;
      // Assigns and then returns true, so entering always reports success.
      return inPip = true;
    }

    @Override
    public boolean isInPictureInPictureMode() {
      return inPip;
    }
  }

  Host() {
    plugin.onAttachedToEngine(binding);
    plugin.onAttachedToActivity(activityBinding);
  }

  /** Sends the method with one argument, given as its fields; returns the reply. */
  @SuppressWarnings("unchecked")
  List<Object> call(String method, Object... fields) {
    // The fields are wrapped as one list inside a one-element list, so call("play", 3) sends
    // [[3]]. The reply is whatever the channel's handler returns, or null when no handler is
    // registered.
    return (List<Object>) messenger.send("dev.flutter.pigeon.VideoPlayerApi." + method,
        Collections.singletonList(Arrays.asList(fields)));
  }

  /** Creates a player, listening to its events (texture ids count from 0); returns its id. */
  long create(Object... createFields) {
    // The event handler is registered before the create call, so events the player sends while
    // being created are not lost; each event is printed and appended to the shared list.
    messenger.setMessageHandler("flutter.io/videoPlayer/videoEvents" + created++, event -> {
      System.out.println("event: " + event);
      return events.add(event);
    });
    List<Object> reply = call("create", createFields);
    System.out.println("create: " + reply);
    // The reply is read as [[id, ...]]: its first element is the result list, whose first item is
    // the texture id.
    return (Long) ((List<Object>) reply.get(0)).get(0);
  }

  VideoPlayer player(long id) throws ReflectiveOperationException {
    // Reads the plugin's private players field by reflection; get returns null for an id with no
    // player.
    java.lang.reflect.Field players = VideoPlayerPlugin.class.getDeclaredField("players");
    players.setAccessible(true);
    return ((android.util.LongSparseArray<VideoPlayer>) players.get(plugin)).get(id);
  }

  /** Runs the main looper (and so the player) until the condition holds, 10 s at most. */
  static void await(BooleanSupplier condition) throws InterruptedException {
    // Each pass checks the condition, runs 10 ms of main-looper time, then sleeps 2 ms of wall
    // time, so the 10 s limit is real time, not looper time.
    for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); Thread.sleep(2)) {
      if (System.currentTimeMillis() > end) {
        fail("timed out");
      }
      ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
    }
  }

  boolean hasEvent(String name) {
    // Matches on the text of the whole list, so it is a prefix test across every player's events:
    // hasEvent("buffering") would also match event=bufferingUpdate.
    return events.toString().contains("event=" + name);
  }
}
