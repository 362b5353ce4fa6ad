// Stand-in for the host engine's platform view (the engine isn't served).
package io.flutter.plugin.platform;

import android.view.View;

public interface PlatformView {
  View getView();

  void dispose();
}
