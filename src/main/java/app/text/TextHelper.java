package app.text;

public final class TextHelper
{
  /**
   * Inserts value into text before the first ch; text is returned unchanged when ch is absent.
   * mask and extra are the facade's default-argument marker and carry no meaning here.
   */
  public static String insertAt(String text, char ch, String value, int mask, Object extra)
  {
    int index = text.indexOf(ch);
    if (index < 0) {
      return text;
    }
    return text.substring(0, index) + value + text.substring(index);
  }
}
