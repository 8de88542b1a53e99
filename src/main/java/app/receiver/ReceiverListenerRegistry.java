/*
 * Keeps a set of listeners and a broadcast receiver for the filter, registered on the application
 * context only while a listener exists or keep-alive is set. Subclasses implement onReceive and
 * pass results to every listener through notifyListeners. Each add, remove or keep-alive change
 * re-evaluates registration under the instance lock.
 */
package app.receiver;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import util.Checks;
import util.ContextUtils;
import util.Logger;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public abstract class ReceiverListenerRegistry
{
  protected final Set listeners = new HashSet();
  protected final Logger logger;
  private final Context context;
  private final IntentFilter filter;
  private ForwardingReceiver receiver = null;
  private volatile boolean keepAlive = false;
  
  protected ReceiverListenerRegistry(Logger logger, IntentFilter filter, Context context)
  {
    this.logger = logger;
    this.filter = filter;
    this.context = ContextUtils.getApplicationContext(context);
  }
  
  // The receiver stays registered while there are listeners or keep-alive is set.
  private final void syncReceiver()
  {
    // Callers must hold this object's monitor. Each caller in the class is synchronized, so
    // registration and the receiver field change together.
    if ((!this.keepAlive) && (this.listeners.isEmpty()))
    {
      if (this.receiver != null)
      {
        this.context.unregisterReceiver(this.receiver);
        this.receiver = null;
      }
    }
    else if (this.receiver == null)
    {
      // Creating the receiver only when it is null stops repeated adds from registering a second
      // one.
      this.receiver = new ForwardingReceiver(this, null);
      this.context.registerReceiver(this.receiver, this.filter);
    }
  }
  
  public final boolean isReceiverRegistered()
  {
    ForwardingReceiver current;
    // The read is synchronized so it sees a change made by another thread's add or remove.
    synchronized (this)
    {
      current = this.receiver;
    }
    return current != null;
  }
  
  public final synchronized void addListener(ReceiverListener listener)
  {
    this.logger.debug("registerListener");
    Checks.notNull(listener, "Registered Play Core listener should not be null.");
    this.listeners.add(listener);
    syncReceiver();
  }
  
  protected abstract void onReceive(Context context, Intent intent);
  
  public final synchronized void setKeepAlive(boolean keepAlive)
  {
    this.keepAlive = keepAlive;
    syncReceiver();
  }
  
  public final synchronized void removeListener(ReceiverListener listener)
  {
    this.logger.debug("unregisterListener");
    Checks.notNull(listener, "Unregistered Play Core listener should not be null.");
    this.listeners.remove(listener);
    syncReceiver();
  }
  
  public final synchronized void notifyListeners(Object value)
  {
    // Iterates a copy, so a listener may add or remove listeners during onUpdate without
    // disturbing the loop.
    Iterator iterator = new HashSet(this.listeners).iterator();
    while (iterator.hasNext()) {
      ((ReceiverListener)iterator.next()).onUpdate(value);
    }
  }
}
