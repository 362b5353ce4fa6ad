/*
 * Checks the message plumbing end to end: a create and getPosition round trip, the error reply for
 * an unknown player, activity results turned into onPipExit messages, the PlayerView platform
 * view, and engine detach releasing players and unregistering channels. Each test gets a fresh
 * Host because JUnit builds a new instance for every test method.
 */
package io.flutter.plugins.videoplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.SurfaceView;
import com.google.android.exoplayer2.Player;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MessagesTest {
  private final Host host = new Host();

  @Test
  public void callsReachThePluginAndReplyWithTheResultOrTheError() throws Exception {
    long id = host.create("videos/sample.mp4", null, null, null, null, null);
    // Before play, the position reply is [[id, 0]]; the id is sent as an int here.
    assertEquals(List.of(Arrays.asList(id, 0L)), host.call("getPosition", (int) id));
    List<Object> error = host.call("play", 99);
    // No player has id 99, so the reply is [class name, message, null]; the message is taken from
    // the reply itself since its text isn't fixed.
    assertEquals(Arrays.asList("java.lang.NullPointerException", error.get(1), null), error);
  }

  @Test
  public void activityResultsBecomeOnPipExitWithTheReason() {
    List<Object> exits = new ArrayList<>();
    host.messenger.setMessageHandler("dev.flutter.pigeon.PlayerMessageApi.onPipExit", exits::add);
    // Request code 0 is consumed: RESULT_OK arrives as reason 1 and RESULT_CANCELED as reason 0,
    // each wrapped as [[reason]]. Request code 1 is not consumed and sends nothing.
    assertTrue(host.activityBinding.deliverActivityResult(0, Activity.RESULT_OK, null));
    assertTrue(host.activityBinding.deliverActivityResult(0, Activity.RESULT_CANCELED, null));
    assertFalse(host.activityBinding.deliverActivityResult(1, Activity.RESULT_OK, null));
    assertEquals(List.of(List.of(List.of(1)), List.of(List.of(0))), exits);
  }

  @Test
  public void playerViewShowsThePlayerAndDetachDisposesAndUnregisters() throws Exception {
    long id = host.create("videos/sample.mp4", null, null, null, null, null);
    Player exoPlayer = host.player(id).getExoPlayer();
    // The factory registered under PlayerView finds the player by the textureId in its creation
    // map.
    assertTrue(host.views.getFactory("PlayerView")
        .create(host.app, 1, Map.of("textureId", (int) id)).getView() instanceof SurfaceView);

    host.plugin.onDetachedFromEngine(host.binding);
    // After detach the create channel has no handler, so the send yields null.
    assertNull(host.call("create", "videos/sample.mp4", null, null, null, null, null));
    // The player taken before detach is now idle, showing that detach stopped it.
    assertEquals(Player.STATE_IDLE, exoPlayer.getPlaybackState());
  }
}
