/*
 * Static shortcut that passes all five arguments unchanged to TextHelper.insertAt.
 */
package app.text;

public final class TextUtilsKt
  extends TextBase
{
  public static String insertAt(String text, char ch, String value, int mask, Object extra)
  {
    return TextHelper.insertAt(text, ch, value, mask, extra);
  }
}
