/*
 * Follows one player's notification through its life: options post it, play puts the service in
 * the foreground, pause takes it out, and null options remove it. Robolectric builds the service
 * and registers it as the answer to bindService, so the plugin's bind reaches this instance. Every
 * step waits with Host.await because the changes land on later looper passes.
 */
package io.flutter.plugins.videoplayer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class NotificationTest {
  @Test
  public void setOptionsPostsTheNotificationForegroundWhilePlayingAndANullTitleHidesIt() throws Exception {
    Host host = new Host();
    VideoPlayerService service = Robolectric.buildService(VideoPlayerService.class).create().get();
    shadowOf(host.app).setComponentNameAndServiceForBindService(
        new ComponentName(host.app, VideoPlayerService.class), service.onBind(null));
    ShadowNotificationManager notifications =
        shadowOf(host.app.getSystemService(NotificationManager.class));
    long id = host.create("videos/sample.mp4", null, null, null, null, null);
    Host.await(() -> host.hasEvent("initialized"));

    // The fields after the id are a title, a subtitle, a description and a null artwork URL; the
    // title and subtitle become the notification's title and text.
    host.call("setOptions", id, "Title", "Subtitle", "About", null);
    Host.await(() -> notifications.size() == 1);
    Notification notification = notifications.getAllNotifications().get(0);
    assertEquals("Title", notification.extras.getString(Notification.EXTRA_TITLE));
    assertEquals("Subtitle", notification.extras.getString(Notification.EXTRA_TEXT));

    host.call("play", id);
    Host.await(() -> shadowOf(service).getLastForegroundNotification() != null);
    host.call("pause", id);
    Host.await(() -> shadowOf(service).isForegroundStopped());

    // With a null title the posted notification is removed, leaving none.
    host.call("setOptions", id, null, null, null, null);
    Host.await(() -> notifications.size() == 0);
  }
}
