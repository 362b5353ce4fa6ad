/*
 * A bound service that owns a media session and a media-style playback notification for one player
 * at a time. Callers bind through LocalBinder, set the display texts with setVideoData and attach
 * a player with setPlayer; the notification reads the title, subtitle and artwork URL from that
 * data whenever it redraws. Artwork is downloaded on a background thread and cached in a bitmap
 * that each new data or player setting recycles. The notification listener moves the service into
 * the foreground while the notification is ongoing and stops the service once the notification is
 * cancelled.
 */
package io.flutter.plugins.videoplayer;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.util.Log;

import androidx.annotation.Nullable;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ext.mediasession.MediaSessionConnector;
import com.google.android.exoplayer2.ext.mediasession.TimelineQueueNavigator;
import com.google.android.exoplayer2.ui.PlayerNotificationManager;

public class VideoPlayerService extends Service {
   /**
    * Lets in-process clients get this instance directly from the IBinder returned by onBind.
    */
   public class LocalBinder extends Binder {
       VideoPlayerService getService() {
           return VideoPlayerService.this;
       }
   }

   private final IBinder binder = new LocalBinder();
   private MediaSessionCompat mediaSession;
   private PlayerNotificationManager notificationManager;
   private MediaSessionConnector mediaSessionConnector;
   private VideoPlayerOptions videoData;
   private Bitmap artworkBitmap;

   /**
    * Synchronized with the download thread. Dropping the cached bitmap forces the next large-icon
    * request to fetch artwork for the new data.
    */
   public synchronized void setVideoData(VideoPlayerOptions videoData) {
       this.videoData = videoData;
       if (artworkBitmap != null) {
           artworkBitmap.recycle();
           artworkBitmap = null;
       }
   }

   /**
    * Also recycles the cached artwork, so a new player's notification does not reuse it. onCreate
    * must have run first, because both managers are built there.
    */
   public synchronized void setPlayer(Player player) {
       if (artworkBitmap != null) {
           artworkBitmap.recycle();
           artworkBitmap = null;
       }
       notificationManager.setPlayer(player);
       mediaSessionConnector.setPlayer(player);
   }

   @Override
   public IBinder onBind(Intent intent) {
       return binder;
   }

   @Override
   public void onCreate() {
       mediaSession = new MediaSessionCompat(this, "video_session");
       mediaSession.setActive(true);

       mediaSessionConnector = new MediaSessionConnector(mediaSession);
       // The queue navigator returns an empty description for every window, so it publishes no
       // per-item metadata to the session.
       mediaSessionConnector.setQueueNavigator(
               new TimelineQueueNavigator(mediaSession) {
                   @Override
                   public MediaDescriptionCompat getMediaDescription(Player player, int windowIndex) {
                       return new MediaDescriptionCompat.Builder().build();
                   }
               });

       PlayerNotificationManager.MediaDescriptionAdapter mediaDescriptionAdapter =
               new PlayerNotificationManager.MediaDescriptionAdapter() {
                   @Nullable
                   @Override
                   public Bitmap getCurrentLargeIcon(Player player,
                           final PlayerNotificationManager.BitmapCallback callback) {
                       // videoData is read without a null check, so setVideoData must be called
                       // before a player is attached.
                       if (videoData.artworkUrl == null) {
                           return null;
                       }
                       // A cached bitmap is returned at once; otherwise this returns null now and
                       // delivers the bitmap later through the callback.
                       if (artworkBitmap != null) {
                           return artworkBitmap;
                       }

                       // Loads the artwork off the main thread and hands it to the notification when ready.
                       final VideoPlayerOptions data = videoData;
                       Thread thread = new Thread(
                               new Runnable() {
                                   public void run() {
                                       try {
                                           URL url = new URL(data.artworkUrl);
                                           try (InputStream in = url.openConnection().getInputStream()) {
                                               Bitmap bitmap = BitmapFactory.decodeStream(in);
                                               synchronized (VideoPlayerService.this) {
                                                   // Compares the data captured when the download began
                                                   // with the current data, under the service lock, so
                                                   // a download that finishes after setVideoData has
                                                   // switched data is discarded instead of showing
                                                   // stale artwork.
                                                   if (data == videoData) {
                                                       artworkBitmap = bitmap;
                                                       callback.onBitmap(bitmap);
                                                   }
                                               }
                                           }
                                       } catch (MalformedURLException e) {
                                           e.printStackTrace();
                                       } catch (IOException e) {
                                           e.printStackTrace();
                                       }
                                   }
                               }
                       );
                       thread.start();

                       return null;
                   }

                   @Override
                   public PendingIntent createCurrentContentIntent(Player player) {
                       String packageName = getPackageName();
                       // Tapping the notification opens the app's launch activity; when the
                       // package has no launch intent, the notification has no content intent.
                       Intent intent = getPackageManager().getLaunchIntentForPackage(packageName);
                       if (intent != null) {
                           return PendingIntent.getActivity(
                                   VideoPlayerService.this, 0, intent,
                                   PendingIntent.FLAG_IMMUTABLE);
                       }
                       return null;
                   }

                   @Override
                   public String getCurrentContentText(Player player) {
                       return videoData.subtitle;
                   }

                   @Override
                   public String getCurrentContentTitle(Player player) {
                       return videoData.title;
                   }
               };

       // Uses notification id 1 on channel "playback_channel", which is created with the name and
       // description resources set below.
       notificationManager =
               new PlayerNotificationManager.Builder(
                       VideoPlayerService.this,
                       1,
                       "playback_channel")
                       .setMediaDescriptionAdapter(mediaDescriptionAdapter)
                       .setNotificationListener(new PlayerNotificationManager.NotificationListener() {
                           @Override
                           public void onNotificationPosted(int notificationId, Notification notification,
                                         boolean ongoing) {
                               try {
                                   Log.d("VideoPlayerService", "Notification posted; ongoing: " + ongoing);
                                   // While the notification is ongoing, the service enters the
                                   // foreground, with the media-playback type on API 29+.
                                   // Otherwise it leaves the foreground but keeps the
                                   // notification. An IllegalStateException from either call is
                                   // swallowed.
                                   if (ongoing) {
                                       if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                                           startForeground(notificationId, notification, android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
                                       } else {
                                           startForeground(notificationId, notification);
                                       }
                                   } else {
                                       stopForeground(false);
                                   }
                               } catch (IllegalStateException ignore) {
                               }
                           }

                           @Override
                           public void onNotificationCancelled(int notificationId, boolean dismissedByUser) {
                               // Any cancellation, whether by the user or not, stops the service.
                               stopSelf();
                           }
                       })
                       .setChannelNameResourceId(R.string.playback_channel_name)
                       .setChannelDescriptionResourceId(R.string.playback_channel_description)
                       .build();
       notificationManager.setMediaSessionToken(mediaSession.getSessionToken());
       // Hides the next and previous buttons in the notification.
       notificationManager.setUseNextAction(false);
       notificationManager.setUsePreviousAction(false);
   }

   @Override
   public void onDestroy() {
       // Releases the session, detaches the player from both managers and recycles the cached
       // artwork before the superclass teardown.
       mediaSession.release();
       mediaSessionConnector.setPlayer(null);
       notificationManager.setPlayer(null);
       if (artworkBitmap != null) {
           artworkBitmap.recycle();
           artworkBitmap = null;
       }

       super.onDestroy();
   }

   @Override
   public int onStartCommand(Intent intent, int flags, int startId) {
       // START_REDELIVER_INTENT asks the system to restart the service with the last intent if the
       // process is killed; the intent itself is not read here.
       return Service.START_REDELIVER_INTENT;
   }
}
