/*
 * Callback for code that draws itself through a supplied GraphicsState.
 */
package unnamed;

public interface Painter
{
    public abstract void paint(GraphicsState graphicsstate);
}
