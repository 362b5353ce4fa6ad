// Stand-in for the host engine's injector and its loader (the engine isn't served): the loader
// turns an app asset into its key in the APK's assets.
package i6;

public final class a_2 {
  private static final a_2 instance = new a_2();
  private final Loader loader = new Loader();

  public static a_2 e() {
    return instance;
  }

  public Loader c() {
    return loader;
  }

  public static final class Loader {
    /** The key of an asset of the app. */
    public String i(String asset) {
      return "flutter_assets/" + asset;
    }

    /** The key of an asset of the given package. */
    public String j(String asset, String packageName) {
      return "flutter_assets/packages/" + packageName + "/" + asset;
    }
  }
}
