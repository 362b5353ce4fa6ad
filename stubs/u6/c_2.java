// Stand-in for the host engine's binary messenger (the engine isn't served). Messages are plain
// Java objects (lists, maps, numbers, strings, booleans), handed over without serialising.
package u6;

import java.util.HashMap;
import java.util.Map;

public class c_2 {
  public interface MessageHandler {
    /** Returns the reply. */
    Object onMessage(Object message);
  }

  private final Map<String, MessageHandler> handlers = new HashMap<>();

  /** A null handler removes the channel's handler. */
  public void setMessageHandler(String channel, MessageHandler handler) {
    if (handler == null) {
      handlers.remove(channel);
    } else {
      handlers.put(channel, handler);
    }
  }

  /** Hands the message to the channel's handler and returns its reply; null when none listens. */
  public Object send(String channel, Object message) {
    MessageHandler handler = handlers.get(channel);
    // Replies return synchronously here; Flutter's messenger delivers them to a callback.
    return handler == null ? null : handler.onMessage(message);
  }
}
