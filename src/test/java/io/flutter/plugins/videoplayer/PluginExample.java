/*
 * A runnable example rather than a check: it asserts nothing and prints each reply, so running it
 * shows what the plugin answers for a given video.
 */
package io.flutter.plugins.videoplayer;

import android.os.SystemClock;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Plays the engine's part under Robolectric: attaches the plugin, creates a player for the bundled
 * sample (or -Dvideo= a path or URI), plays, asks the position, pauses and disposes.
 */
@RunWith(RobolectricTestRunner.class)
public class PluginExample {
  @Test
  public void run() throws Exception {
    Host host = new Host();
    String video = System.getProperty("video");
    if (video != null && video.startsWith("/")) {
      video = "file://" + video;
    }
    long id = video == null
        ? host.create("videos/sample.mp4", null, null, null, null, null)
        : host.create(null, video, null, null, new java.util.HashMap<>(), null);
    // Also stops on any error event, so an unplayable video still runs through to dispose.
    Host.await(() -> host.hasEvent("initialized") || host.events.toString().contains("Error"));
    System.out.println("play: " + host.call("play", id));
    long start = SystemClock.uptimeMillis();
    // Waits one second of SystemClock time, which advances as await idles the main looper.
    Host.await(() -> SystemClock.uptimeMillis() - start >= 1000);
    System.out.println("getPosition: " + host.call("getPosition", id));
    System.out.println("pause: " + host.call("pause", id));
    System.out.println("disposePlayer: " + host.call("disposePlayer", id));
  }
}
