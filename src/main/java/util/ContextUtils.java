package util;

import android.content.Context;

public final class ContextUtils
{
  /**
   * The application context, or the context itself when it has none (as in some tests).
   */
  public static Context getApplicationContext(Context context)
  {
    Context application = context.getApplicationContext();
    return application != null ? application : context;
  }
}
