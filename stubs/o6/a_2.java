// Stand-in for the host engine's activity-aware plugin interface (the engine isn't served).
package o6;

public interface a_2 {
  void onAttachedToActivity(c_2 binding);

  void onDetachedFromActivityForConfigChanges();

  void onReattachedToActivityForConfigChanges(c_2 binding);

  void onDetachedFromActivity();
}
