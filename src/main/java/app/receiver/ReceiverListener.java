package app.receiver;

/**
 * Receives the values a ReceiverListenerRegistry pushes through notifyListeners.
 */
public interface ReceiverListener
{
  void onUpdate(Object value);
}
