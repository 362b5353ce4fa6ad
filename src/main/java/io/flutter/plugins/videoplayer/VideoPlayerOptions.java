/*
 * Plain holder of four notification strings, each null until assigned.
 */
package io.flutter.plugins.videoplayer;

/** What the playback notification shows. */
final class VideoPlayerOptions {
  String artworkUrl;
  String description;
  String title;
  String subtitle;
}
