// Stand-in for the host engine's platform view factory (the engine isn't served).
package io.flutter.plugin.platform;

import android.content.Context;

public abstract class PlatformViewFactory {
  /**
   * Codec ignored, unlike Flutter's factory.
   */
  protected PlatformViewFactory(u6.q_2 createArgsCodec) {}

  public abstract PlatformView create(Context context, int viewId, Object args);
}
