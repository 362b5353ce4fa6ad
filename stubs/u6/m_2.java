// Stand-in for the host engine's activity-result listener (the engine isn't served).
package u6;

import android.content.Intent;

public interface m_2 {
  /** Returns true when the result was consumed. */
  boolean a(int requestCode, int resultCode, Intent data);
}
