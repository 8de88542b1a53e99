package util;

public final class Checks
{
  /**
   * Throws NullPointerException with the message when the value is null.
   */
  public static void notNull(Object value, String message)
  {
    if (value == null) {
      throw new NullPointerException(message);
    }
  }
}
