package app.text;

/**
 * The parent of the text facades.
 */
public class TextBase
{
}
