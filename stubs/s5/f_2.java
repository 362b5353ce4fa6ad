// Stand-in for the analytics SDK's player data (the SDK isn't served).
package s5;

public final class f_2 {
  String environmentKey;
  String playerName;
  String viewerUserId;

  public void y(String environmentKey) {
    this.environmentKey = environmentKey;
  }

  public void z(String playerName) {
    this.playerName = playerName;
  }

  public void A(String viewerUserId) {
    this.viewerUserId = viewerUserId;
  }
}
