// Stand-in for the host engine's plugin interface (the engine isn't served): the engine attaches a
// plugin with a binding and detaches it with the same binding.
package n6;

import android.content.Context;
import io.flutter.plugin.platform.PlatformViewRegistry;
import io.flutter.view.TextureRegistry;

public interface a_2 {
  void onAttachedToEngine(b_2 binding);

  void onDetachedFromEngine(b_2 binding);

  /** What the engine hands a plugin. */
  final class b_2 {
    private final Context context;
    private final u6.c_2 messenger;
    private final PlatformViewRegistry platformViewRegistry;
    private final TextureRegistry textureRegistry;

    public b_2(Context context, u6.c_2 messenger, PlatformViewRegistry platformViewRegistry,
        TextureRegistry textureRegistry) {
      this.context = context;
      this.messenger = messenger;
      this.platformViewRegistry = platformViewRegistry;
      this.textureRegistry = textureRegistry;
    }

    /** The application context. */
    public Context a() {
      return context;
    }

    public u6.c_2 b() {
      return messenger;
    }

    public PlatformViewRegistry c() {
      return platformViewRegistry;
    }

    public TextureRegistry d() {
      return textureRegistry;
    }
  }
}
