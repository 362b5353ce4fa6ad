/*
 * Defines the data classes carried on the channels and the two interfaces around them. Incoming
 * messages are decoded by static fromList methods that read fixed positions, and replies are
 * encoded by toList in the same order. VideoPlayerApi is the set of incoming calls the plugin
 * implements, and PlayerMessageApi sends outgoing ones. Decoding checks nothing, so a short list
 * or a wrong element type throws inside fromList, where VideoPlayerMessageSetup turns it into an
 * error reply.
 */
package io.flutter.plugins.videoplayer;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * The messages between the engine's side and the plugin. On the wire each message is the list of
 * its fields, in the order they are declared here; numbers may arrive as any Number.
 */
public class VideoPlayerMessages {
  /**
   * Casts through Number, so Integer 5 and Long 5 both give 5L; null stays null, and a non-number
   * throws ClassCastException.
   */
  @Nullable
  static Long toLong(@Nullable Object value) {
    return value == null ? null : ((Number) value).longValue();
  }

  /**
   * Lets a whole number sent for a double field, such as Integer 1, decode as 1.0.
   */
  @Nullable
  static Double toDouble(@Nullable Object value) {
    return value == null ? null : ((Number) value).doubleValue();
  }

  /** A message that names one player. */
  abstract static class PlayerMessage {
    /**
     * Filled from element 0 by each subclass's fromList; it is null when that element was null.
     */
    Long playerId;

    public Long getPlayerId() {
      return playerId;
    }
  }

  /**
   * Wire form [playerId]; it serves as the argument of many calls and as the reply of create.
   */
  public static final class PlayerIdMessage extends PlayerMessage {
    static PlayerIdMessage fromList(List<Object> list) {
      return new Builder().setPlayerId(toLong(list.get(0))).build();
    }

    List<Object> toList() {
      return Collections.singletonList(playerId);
    }

    /**
     * All setters write into one instance and build returns that same instance, so a setter called
     * after build changes the message already built.
     */
    public static final class Builder {
      private final PlayerIdMessage message = new PlayerIdMessage();

      public Builder setPlayerId(Long playerId) {
        message.playerId = playerId;
        return this;
      }

      public PlayerIdMessage build() {
        return message;
      }
    }
  }

  /**
   * Wire form [playerId, volume].
   */
  public static final class VolumeMessage extends PlayerMessage {
    private Double volume;

    public Double getVolume() {
      return volume;
    }

    static VolumeMessage fromList(List<Object> list) {
      VolumeMessage message = new VolumeMessage();
      message.playerId = toLong(list.get(0));
      message.volume = toDouble(list.get(1));
      return message;
    }
  }

  /**
   * Wire form [playerId, speed]; a null speed stays null, which VideoPlayer.setPlaybackSpeed
   * treats as stop.
   */
  public static final class PlaybackSpeedMessage extends PlayerMessage {
    private Double speed;

    public Double getSpeed() {
      return speed;
    }

    static PlaybackSpeedMessage fromList(List<Object> list) {
      PlaybackSpeedMessage message = new PlaybackSpeedMessage();
      message.playerId = toLong(list.get(0));
      message.speed = toDouble(list.get(1));
      return message;
    }
  }

  /**
   * Wire form [playerId, position] in both directions: decoded for seekTo and encoded for the
   * getPosition reply.
   */
  public static final class PositionMessage extends PlayerMessage {
    private Long position;

    public Long getPosition() {
      return position;
    }

    static PositionMessage fromList(List<Object> list) {
      return new Builder().setPlayerId(toLong(list.get(0))).setPosition(toLong(list.get(1))).build();
    }

    List<Object> toList() {
      return Arrays.asList(playerId, position);
    }

    public static final class Builder {
      private final PositionMessage message = new PositionMessage();

      public Builder setPlayerId(Long playerId) {
        message.playerId = playerId;
        return this;
      }

      public Builder setPosition(Long position) {
        message.position = position;
        return this;
      }

      public PositionMessage build() {
        return message;
      }
    }
  }

  public static final class LoopingMessage extends PlayerMessage {
    private Boolean isLooping;

    public Boolean getIsLooping() {
      return isLooping;
    }

    static LoopingMessage fromList(List<Object> list) {
      LoopingMessage message = new LoopingMessage();
      message.playerId = toLong(list.get(0));
      // Cast directly, so only a Boolean or null is accepted here, unlike the number fields.
      message.isLooping = (Boolean) list.get(1);
      return message;
    }
  }

  /**
   * Carries no player id; wire form [mixWithOthers].
   */
  public static final class MixWithOthersMessage {
    private Boolean mixWithOthers;

    public Boolean getMixWithOthers() {
      return mixWithOthers;
    }

    static MixWithOthersMessage fromList(List<Object> list) {
      MixWithOthersMessage message = new MixWithOthersMessage();
      message.mixWithOthers = (Boolean) list.get(0);
      return message;
    }
  }

  /**
   * Wire form [playerId, track]; a null track stays null.
   */
  public static final class VideoTrackMessage extends PlayerMessage {
    private Long track;

    public Long getTrack() {
      return track;
    }

    static VideoTrackMessage fromList(List<Object> list) {
      VideoTrackMessage message = new VideoTrackMessage();
      message.playerId = toLong(list.get(0));
      message.track = toLong(list.get(1));
      return message;
    }
  }

  /**
   * Nested list [licenseUrl] inside CreateMessage.
   */
  public static final class DrmConfig {
    private String licenseUrl;

    public String getLicenseUrl() {
      return licenseUrl;
    }

    @Nullable
    static DrmConfig fromList(@Nullable List<Object> list) {
      // A null nested list means the create call carries no DRM settings.
      if (list == null) {
        return null;
      }
      DrmConfig config = new DrmConfig();
      config.licenseUrl = (String) list.get(0);
      return config;
    }
  }

  /**
   * Wire form [asset, uri, packageName, formatHint, httpHeaders, drmConfig], with no player id.
   */
  public static final class CreateMessage {
    private String asset;
    private String uri;
    private String packageName;
    private String formatHint;
    private Map<String, String> httpHeaders;
    private DrmConfig drmConfig;

    public String getAsset() {
      return asset;
    }

    public String getUri() {
      return uri;
    }

    public String getPackageName() {
      return packageName;
    }

    public String getFormatHint() {
      return formatHint;
    }

    public Map<String, String> getHttpHeaders() {
      return httpHeaders;
    }

    public DrmConfig getDrmConfig() {
      return drmConfig;
    }

    @SuppressWarnings("unchecked")
    static CreateMessage fromList(List<Object> list) {
      CreateMessage message = new CreateMessage();
      message.asset = (String) list.get(0);
      message.uri = (String) list.get(1);
      message.packageName = (String) list.get(2);
      message.formatHint = (String) list.get(3);
      // Unchecked: the map's key and value types are not verified here, only when entries are
      // later read as Strings.
      message.httpHeaders = (Map<String, String>) list.get(4);
      message.drmConfig = DrmConfig.fromList((List<Object>) list.get(5));
      return message;
    }
  }

  /**
   * Wire form [playerId, environmentKey, viewerUserId, videoId, videoSeries, videoTitle].
   */
  public static final class MediaInfoMessage extends PlayerMessage {
    private String environmentKey;
    private String viewerUserId;
    private Long videoId;
    private Long videoSeries;
    private String videoTitle;

    public String getEnvironmentKey() {
      return environmentKey;
    }

    public String getViewerUserId() {
      return viewerUserId;
    }

    public Long getVideoId() {
      return videoId;
    }

    public Long getVideoSeries() {
      return videoSeries;
    }

    public String getVideoTitle() {
      return videoTitle;
    }

    static MediaInfoMessage fromList(List<Object> list) {
      MediaInfoMessage message = new MediaInfoMessage();
      message.playerId = toLong(list.get(0));
      message.environmentKey = (String) list.get(1);
      message.viewerUserId = (String) list.get(2);
      message.videoId = toLong(list.get(3));
      message.videoSeries = toLong(list.get(4));
      message.videoTitle = (String) list.get(5);
      return message;
    }
  }

  /**
   * Wire form [playerId, title, subtitle, description, artworkUrl].
   */
  public static final class SelectTrackMessage extends PlayerMessage {
    private String title;
    private String subtitle;
    private String description;
    private String artworkUrl;

    public String getTitle() {
      return title;
    }

    public String getSubtitle() {
      return subtitle;
    }

    public String getDescription() {
      return description;
    }

    public String getArtworkUrl() {
      return artworkUrl;
    }

    static SelectTrackMessage fromList(List<Object> list) {
      SelectTrackMessage message = new SelectTrackMessage();
      message.playerId = toLong(list.get(0));
      message.title = (String) list.get(1);
      message.subtitle = (String) list.get(2);
      message.description = (String) list.get(3);
      message.artworkUrl = (String) list.get(4);
      return message;
    }
  }

  /**
   * Wire form [start, label]; it has no player id because it only appears inside
   * ClipRangesMessage.
   */
  public static final class ClipRangeMessage {
    private Long start;
    private String label;

    public Long getStart() {
      return start;
    }

    public String getLabel() {
      return label;
    }

    static ClipRangeMessage fromList(List<Object> list) {
      ClipRangeMessage message = new ClipRangeMessage();
      message.start = toLong(list.get(0));
      message.label = (String) list.get(1);
      return message;
    }
  }

  public static final class ClipRangesMessage extends PlayerMessage {
    private List<ClipRangeMessage> clipRanges;

    public List<ClipRangeMessage> getClipRanges() {
      return clipRanges;
    }

    @SuppressWarnings("unchecked")
    static ClipRangesMessage fromList(List<Object> list) {
      ClipRangesMessage message = new ClipRangesMessage();
      message.playerId = toLong(list.get(0));
      message.clipRanges = new ArrayList<>();
      // Element 1 is the list of nested clips. [2, [[0, "intro"], [90000, "main"]]] decodes to
      // player 2 with two clips, and an empty list gives none.
      for (Object clip : (List<Object>) list.get(1)) {
        message.clipRanges.add(ClipRangeMessage.fromList((List<Object>) clip));
      }
      return message;
    }
  }

  /**
   * Wire form [playerId] only.
   */
  public static final class EnterPipMessage extends PlayerMessage {
    static EnterPipMessage fromList(List<Object> list) {
      EnterPipMessage message = new EnterPipMessage();
      message.playerId = toLong(list.get(0));
      return message;
    }
  }

  /**
   * Wire form [playerId, enabled, left, top, width, height].
   */
  public static final class PipSetupMessage extends PlayerMessage {
    private Boolean enabled;
    private Double left;
    private Double top;
    private Double width;
    private Double height;

    public Boolean getEnabled() {
      return enabled;
    }

    public Double getLeft() {
      return left;
    }

    public Double getTop() {
      return top;
    }

    public Double getWidth() {
      return width;
    }

    public Double getHeight() {
      return height;
    }

    static PipSetupMessage fromList(List<Object> list) {
      PipSetupMessage message = new PipSetupMessage();
      message.playerId = toLong(list.get(0));
      message.enabled = (Boolean) list.get(1);
      message.left = toDouble(list.get(2));
      message.top = toDouble(list.get(3));
      message.width = toDouble(list.get(4));
      message.height = toDouble(list.get(5));
      return message;
    }
  }

  /**
   * Reply only; encodes [supported], which is null until setSupported is called.
   */
  public static final class PipCapabilities {
    private Boolean supported;

    public void setSupported(Boolean supported) {
      this.supported = supported;
    }

    List<Object> toList() {
      return Collections.singletonList(supported);
    }
  }

  /**
   * Sent by ordinal, so UNSPECIFIED is 0, CLOSED 1 and ENDED 2; reordering or inserting constants
   * changes the numbers the engine side receives.
   */
  public enum PipExitReason {
    UNSPECIFIED,
    CLOSED,
    ENDED
  }

  public static final class PipExitRequest {
    private PipExitReason reason;

    List<Object> toList() {
      // The reason must be set through the Builder first, or ordinal() throws
      // NullPointerException.
      return Collections.singletonList(reason.ordinal());
    }

    public static final class Builder {
      private final PipExitRequest request = new PipExitRequest();

      public Builder setReason(PipExitReason reason) {
        request.reason = reason;
        return this;
      }

      public PipExitRequest build() {
        return request;
      }
    }
  }

  /**
   * Completion callback for the calls of PlayerMessageApi.
   */
  public interface Reply<T> {
    void success(T reply);

    void error(Throwable error);
  }

  /** The calls of the engine's side that the plugin serves, set up by VideoPlayerMessageSetup. */
  public interface VideoPlayerApi {
    @NonNull
    PlayerIdMessage create(@NonNull CreateMessage msg);

    /**
     * The only method without a message; its argument list is ignored.
     */
    void dispose();

    void disposePlayer(@NonNull PlayerIdMessage msg);

    void release(@NonNull PlayerIdMessage msg);

    void setLooping(@NonNull LoopingMessage msg);

    void setVolume(@NonNull VolumeMessage msg);

    void setPlaybackSpeed(@NonNull PlaybackSpeedMessage msg);

    void play(@NonNull PlayerIdMessage msg);

    void pause(@NonNull PlayerIdMessage msg);

    void stop(@NonNull PlayerIdMessage msg);

    @NonNull
    PositionMessage getPosition(@NonNull PlayerIdMessage msg);

    void seekTo(@NonNull PositionMessage msg);

    void setMixWithOthers(@NonNull MixWithOthersMessage msg);

    void setVideoTrack(@NonNull VideoTrackMessage msg);

    void setMediaInfo(@NonNull MediaInfoMessage msg);

    void setOptions(@NonNull SelectTrackMessage msg);

    void setClipRanges(@NonNull ClipRangesMessage msg);

    void showPlayerActivity(@NonNull PlayerIdMessage msg);

    void closePlayerActivity(@NonNull PlayerIdMessage msg);

    @NonNull
    PipCapabilities getPipCapabilities(@NonNull PlayerIdMessage msg);

    @NonNull
    PipCapabilities getPipCapabilitiesForSdk31();

    void setPictureInPictureParams(@NonNull PipSetupMessage msg);

    void enterPictureInPicture(@NonNull EnterPipMessage msg);
  }

  /** Calls from the plugin to the engine's side. */
  public static final class PlayerMessageApi {
    /**
     * Used only for outgoing sends; incoming handlers are set up by VideoPlayerMessageSetup.
     */
    private final u6.c_2 binaryMessenger;

    public PlayerMessageApi(@NonNull u6.c_2 binaryMessenger) {
      this.binaryMessenger = binaryMessenger;
    }

    /** Sends [[reason index]]; the engine's side replies synchronously. */
    public void onPipExit(@NonNull PipExitRequest request, @NonNull Reply<Void> callback) {
      // Wraps the reason list once more, so a CLOSED exit goes out as [[1]].
      binaryMessenger.send(
          "dev.flutter.pigeon.PlayerMessageApi.onPipExit",
          Collections.singletonList(request.toList()));
      // success runs as soon as send returns, whether or not the engine side answers.
      callback.success(null);
    }
  }
}
