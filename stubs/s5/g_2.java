// Stand-in for the analytics SDK's video data (the SDK isn't served).
package s5;

public final class g_2 {
  String videoId;
  String videoSeries;
  String videoTitle;

  public void C(String videoId) {
    this.videoId = videoId;
  }

  public void E(String videoSeries) {
    this.videoSeries = videoSeries;
  }

  public void D(String videoTitle) {
    this.videoTitle = videoTitle;
  }
}
