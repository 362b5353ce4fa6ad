// Stand-in for the analytics SDK's customer data (the SDK isn't served): the player and video data
// that its monitor reports with every event.
package s5;

public final class e_2 {
  f_2 playerData;
  g_2 videoData;

  public void t(f_2 playerData) {
    this.playerData = playerData;
  }

  public void u(g_2 videoData) {
    this.videoData = videoData;
  }
}
