/*
 * Labeled widget holding a clipped text block; it ignores taps.
 */
package unnamed;

public final class ScrollView extends LabeledWidget
{
    public final void onTap(int x, int y)
    {
    }

    public ScrollView(int width, int height, TextBlock paramClippedText)
    {
        super(width, height, paramClippedText);
    }
}
