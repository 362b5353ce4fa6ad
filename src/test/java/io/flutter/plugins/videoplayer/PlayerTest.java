/*
 * Exercises single players: an asset that initializes and plays, and a network URI served from a
 * local HTTP server to check headers. It also covers a license list, a wrong format hint, and the
 * playback, track, clip-range and analytics calls. createAsset waits for the initialized event, so
 * every later call reaches a ready player.
 */
package io.flutter.plugins.videoplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.Player;
import com.sun.net.httpserver.HttpServer;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
  private final Host host = new Host();

  private long createAsset() throws Exception {
    long id = host.create("videos/sample.mp4", null, null, null, null, null);
    Host.await(() -> host.hasEvent("initialized"));
    return id;
  }

  @Test
  public void assetPlayerInitializesAndPlays() throws Exception {
    long id = createAsset();
    // Duration is reported in milliseconds, 3000 for the sample.
    assertTrue(host.events.toString().contains("duration=3000"));
    host.call("play", id);
    // getPosition replies [[id, position]]; the wait ends once more than half a second has played.
    Host.await(() -> (Long) ((List<?>) host.call("getPosition", id).get(0)).get(1) > 500);
    // Buffering updates have been sent by the time playback has advanced.
    assertTrue(host.hasEvent("bufferingUpdate"));
  }

  @Test
  public void uriPlayerSendsHeadersAndFollowsTheFormatHint() throws Exception {
    byte[] video;
    try (InputStream in = host.app.getAssets().open("flutter_assets/videos/sample.mp4")) {
      video = in.readAllBytes();
    }
    StringBuilder tokens = new StringBuilder();
    // Port 0 lets the system pick a free port. The handler records each request's X-Token header
    // and serves the whole file with status 200.
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", exchange -> {
      tokens.append(exchange.getRequestHeaders().getFirst("X-Token"));
      exchange.sendResponseHeaders(200, video.length);
      exchange.getResponseBody().write(video);
      exchange.close();
    });
    server.start();
    try {
      String uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/v.mp4";
      host.create(null, uri, null, null, Map.of("X-Token", "secret"), null);
      Host.await(() -> host.hasEvent("initialized"));
      // The player may make several requests, each appending its token, so only the start is
      // checked.
      assertTrue(tokens.toString().startsWith("secret"));
      // The sixth field is a list holding one URL on port 9, where nothing serves; this player is
      // created but not waited on.
      host.create(null, uri, null, null, Map.of(), List.of("http://127.0.0.1:9/license"));
      // The fourth field, hls, does not match the mp4 being served. The wait only needs a
      // VideoError from either of the last two players.
      host.create(null, uri, null, "hls", Map.of(), null);
      Host.await(() -> host.events.toString().contains("VideoError"));
    } finally {
      // Stopped in finally, so a failed wait doesn't leave the port bound.
      server.stop(0);
    }
  }

  @Test
  public void playbackCallsChangeThePlayer() throws Exception {
    long id = createAsset();
    ExoPlayer exoPlayer = host.player(id).getExoPlayer();
    host.call("setVolume", id, 0.5);
    // Speed is sent as the int 2 and read back as 2f.
    host.call("setPlaybackSpeed", id, 2);
    host.call("setLooping", id, true);
    host.call("seekTo", id, 1500);
    assertEquals(0.5f, exoPlayer.getVolume(), 0);
    assertEquals(2f, exoPlayer.getPlaybackParameters().speed, 0);
    assertEquals(Player.REPEAT_MODE_ALL, exoPlayer.getRepeatMode());
    // The seek shows in the position at once, with no looper pass in between.
    assertEquals(1500, exoPlayer.getCurrentPosition());
    host.call("stop", id);
    // stop leaves the player idle rather than released.
    assertEquals(Player.STATE_IDLE, exoPlayer.getPlaybackState());
  }

  @Test
  public void setVideoTrackOverridesTheChosenTrackAndNullClearsIt() throws Exception {
    long id = createAsset();
    ExoPlayer exoPlayer = host.player(id).getExoPlayer();
    // Track index 0 adds one override to the selection parameters; null removes it.
    host.call("setVideoTrack", id, 0);
    assertEquals(1, exoPlayer.getTrackSelectionParameters().overrides.size());
    host.call("setVideoTrack", id, null);
    assertTrue(exoPlayer.getTrackSelectionParameters().overrides.isEmpty());
  }

  @Test
  public void clipRangeReachedSendsClipChanged() throws Exception {
    long id = createAsset();
    // One range [1, "intro"]; the event reports start=1000, so the 1 is turned into 1000 ms.
    host.call("setClipRanges", id, List.of(List.of(1, "intro")));
    host.call("play", id);
    Host.await(() -> host.hasEvent("clipChanged"));
    assertTrue(host.events.toString().contains("label=intro"));
    assertTrue(host.events.toString().contains("start=1000"));
  }

  @Test
  public void setMediaInfoMakesTheMonitorReportEvents() throws Exception {
    long id = createAsset();
    // The fields go into the analytics customer data: an environment, a viewer, two numbers and a
    // title. Play then makes the monitor log a play line that carries title=My title.
    host.call("setMediaInfo", id, "env", "viewer", 7, 8, "My title");
    host.call("play", id);
    assertTrue(ShadowLog.getLogsForTag("PlaybackMonitor").stream()
        .anyMatch(log -> log.msg.startsWith("play ") && log.msg.contains("title=My title")));
  }
}
