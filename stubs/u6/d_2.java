// Stand-in for the host engine's event channel (the engine isn't served). A stream handler set on
// it is told to listen at once; its events go to the messenger under the channel's name, and an
// error goes as [code, message, details].
package u6;

import java.util.Arrays;

public final class d_2 {
  public interface EventSink {
    void success(Object event);

    void error(String code, String message, Object details);
  }

  public interface StreamHandler {
    void onListen(Object arguments, EventSink events);

    void onCancel(Object arguments);
  }

  private final c_2 messenger;
  private final String name;
  private StreamHandler handler;

  public d_2(c_2 messenger, String name) {
    this.messenger = messenger;
    this.name = name;
  }

  /** A null handler cancels the stream. */
  public void setStreamHandler(StreamHandler streamHandler) {
    // Cancels the old handler itself, which Flutter's event channel leaves to the Dart side.
    if (handler != null) {
      handler.onCancel(null);
    }
    handler = streamHandler;
    if (handler != null) {
      handler.onListen(null, new EventSink() {
        @Override
        public void success(Object event) {
          messenger.send(name, event);
        }

        @Override
        public void error(String code, String message, Object details) {
          messenger.send(name, Arrays.asList(code, message, details));
        }
      });
    }
  }
}
