package app.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * The receiver a ReceiverListenerRegistry registers: hands each intent to the registry's onReceive.
 * The second constructor argument is the facade's marker and carries no meaning here.
 */
final class ForwardingReceiver
  extends BroadcastReceiver
{
  private final ReceiverListenerRegistry registry;

  ForwardingReceiver(ReceiverListenerRegistry registry, Object unused)
  {
    this.registry = registry;
  }

  public void onReceive(Context context, Intent intent)
  {
    this.registry.onReceive(context, intent);
  }
}
