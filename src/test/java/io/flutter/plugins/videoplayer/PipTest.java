/*
 * Drives picture-in-picture through the plugin. It covers entering from the host activity, the
 * remote actions installed, the params a call sets, and a player activity that ends while in
 * picture-in-picture after the host activity was replaced. Setup declares the picture-in-picture
 * feature and waits for an initialized player, so each test starts with a ready sample video.
 */
package io.flutter.plugins.videoplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import com.google.android.exoplayer2.ExoPlayer;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class PipTest {
  private Host host;
  private long id;

  @Before
  public void setUp() throws Exception {
    host = new Host();
    // With the feature declared, getPipCapabilities answers [true].
    shadowOf(host.app.getPackageManager())
        .setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, true);
    id = host.create("videos/sample.mp4", null, null, null, null, null);
    Host.await(() -> host.hasEvent("initialized"));
  }

  @Test
  public void enterPictureInPictureGivesActionsThatReachThePlayerAndReportsPipChanges()
      throws Exception {
    host.call("enterPictureInPicture", id);
    // Three actions are installed on the activity's params.
    assertEquals(3, host.activity.params.getActions().size());
    assertTrue(host.events.toString().contains("isPip=true"));

    // Sending the third action's intent gets the position moving past 0; the second action's
    // intent then leaves playWhenReady true.
    host.activity.params.getActions().get(2).getActionIntent().send();
    ExoPlayer exoPlayer = host.player(id).getExoPlayer();
    Host.await(() -> exoPlayer.getCurrentPosition() > 0);
    host.activity.params.getActions().get(1).getActionIntent().send();
    Host.await(() -> exoPlayer.getPlayWhenReady());

    // Only the flag changes and no callback is fired, so the isPip=false event comes from the
    // plugin noticing the mode on a later looper pass.
    host.activity.inPip = false;
    Host.await(() -> host.events.toString().contains("isPip=false"));
  }

  @Test
  public void setPictureInPictureParamsKeepsTheRectWhenAValueIsMissing() {
    assertEquals(List.of(true), host.call("getPipCapabilities", id).get(0));
    // With 10.4, 20, 100.2 and 50 the hint is Rect(10, 20, 111, 70). The left edge drops the
    // fraction, the right edge 10.4 + 100.2 = 110.6 becomes 111, and the bottom is 20 + 50.
    host.call("setPictureInPictureParams", id, true, 10.4, 20, 100.2, 50);
    assertEquals(new Rect(10, 20, 111, 70), host.activity.params.getSourceRectHint());
    // One value is null, so the earlier rect is kept whole rather than partly updated.
    host.call("setPictureInPictureParams", id, true, 1, 2, null, 4);
    assertEquals(new Rect(10, 20, 111, 70), host.activity.params.getSourceRectHint());
    // Both calls pass true, so auto-enter stays on.
    assertTrue(host.activity.params.isAutoEnterEnabled());
  }

  @Test
  public void playerActivityEndingAfterARotationReachesTheEngineAsEnded() throws Exception {
    List<Object> exits = new ArrayList<>();
    host.messenger.setMessageHandler("dev.flutter.pigeon.PlayerMessageApi.onPipExit", exits::add);
    // Detaching for a config change and reattaching with a new binding checks that later calls use
    // the new activity: the player activity must be started from rotated.
    host.plugin.onDetachedFromActivityForConfigChanges();
    Activity rotated = Robolectric.buildActivity(Activity.class).setup().get();
    o6.c_2 rotatedBinding = new o6.c_2(rotated);
    host.plugin.onReattachedToActivityForConfigChanges(rotatedBinding);
    host.call("showPlayerActivity", id);
    ShadowActivity.IntentForResult started = shadowOf(rotated).getNextStartedActivityForResult();
    assertEquals(0, started.requestCode);
    ActivityController<PlayerActivity> controller =
        Robolectric.buildActivity(PlayerActivity.class, started.intent).setup().userLeaving();
    Activity playerActivity = controller.get();
    assertTrue(playerActivity.isInPictureInPictureMode());

    // Seeking to 2900 ms of the 3000 ms sample and playing reaches the end in about 100 ms, which
    // finishes the player activity.
    host.call("seekTo", id, 2900);
    host.call("play", id);
    Host.await(playerActivity::isFinishing);
    // The result goes through the binding the plugin got at reattach and arrives as onPipExit
    // reason 2.
    rotatedBinding.deliverActivityResult(
        started.requestCode, shadowOf(playerActivity).getResultCode(), null);
    assertEquals(List.of(List.of(List.of(2))), exits);
  }
}
