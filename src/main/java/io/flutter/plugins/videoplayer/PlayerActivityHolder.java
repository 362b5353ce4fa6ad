/*
 * Process-wide singleton passing one VideoPlayer reference; each setPlayer replaces the last, and
 * getPlayer returns null until one is set.
 */
package io.flutter.plugins.videoplayer;

/** Hands the player to show from the plugin to PlayerActivity. */
final class PlayerActivityHolder {
  private static final PlayerActivityHolder instance = new PlayerActivityHolder();
  private VideoPlayer player;

  static PlayerActivityHolder getInstance() {
    return instance;
  }

  void setPlayer(VideoPlayer player) {
    this.player = player;
  }

  VideoPlayer getPlayer() {
    return player;
  }
}
