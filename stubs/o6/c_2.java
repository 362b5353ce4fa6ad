// Stand-in for the host engine's activity binding (the engine isn't served): it holds the activity
// and hands the activity's results to the listeners that plugins add.
package o6;

import android.app.Activity;
import android.content.Intent;
import java.util.ArrayList;
import java.util.List;

public final class c_2 {
  private final Activity activity;
  private final List<u6.m_2> resultListeners = new ArrayList<>();

  public c_2(Activity activity) {
    this.activity = activity;
  }

  public Activity k() {
    return activity;
  }

  /** Adds an activity-result listener. */
  public void b(u6.m_2 listener) {
    resultListeners.add(listener);
  }

  /** What the host calls when its activity gets a result; true when a listener consumed it. */
  public boolean deliverActivityResult(int requestCode, int resultCode, Intent data) {
    // Stops at the first consumer; Flutter's engine offers each result to every listener.
    for (u6.m_2 listener : resultListeners) {
      if (listener.a(requestCode, resultCode, data)) {
        return true;
      }
    }
    return false;
  }
}
