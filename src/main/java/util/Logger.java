package util;

import android.util.Log;

/**
 * Debug log under one tag.
 */
public class Logger
{
  private final String tag;

  public Logger(String tag)
  {
    this.tag = tag;
  }

  public void debug(String message)
  {
    Log.d(this.tag, message);
  }
}
