package io.flutter.plugins.videoplayer;

/** Audio settings for the players created after they are set. */
final class AudioOptions {
  /** When false, a player takes audio focus. */
  boolean mixWithOthers;
}
