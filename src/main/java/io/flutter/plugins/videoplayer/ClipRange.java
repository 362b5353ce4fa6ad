/*
 * Immutable clip marker that VideoPlayer.setClipRanges turns into a clipChanged event sent when
 * playback reaches that position.
 */
package io.flutter.plugins.videoplayer;

/** A labelled point of a video, its start in milliseconds. */
final class ClipRange {
  final long start;
  final String label;

  ClipRange(long start, String label) {
    this.start = start;
    this.label = label;
  }
}
