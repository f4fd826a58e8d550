package unnamed;

import java.util.Enumeration;
import java.util.Stack;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Manages a stack of panels (overlays, dialogs, etc.).
 * Handles panel lifecycle, event routing, and rendering.
 */
public final class PanelManager implements EventTarget {

    /** Singleton instance. */
    public static PanelManager instance = new PanelManager();

    /** Stack of active panels (last is topmost). */
    private Stack panels = new Stack();

    /** Last known mouse position. */
    private int mouseX;
    private int mouseY;

    /** Widget that last had focus. */
    private Widget focused;

    /** Cached shadow overlay for modal effect. */
    private Image shadow;

    /** Whether a drag operation is in progress. */
    private boolean dragging;

    /** Last event handled. */
    private Event pending;

    /** Display dimensions. */
    private int width;
    private int height;

    /** Panel reference reset by clearDrag. */
    private Panel dragTarget;

    /** Event object for drag (scroll) operations. */
    private final Event touchEvent;

    /** Event object for release operations. */
    private final Event releaseEvent;

    /** Event object for press operations. */
    private final Event pressEvent;

    /** Event object for cancel operations. */
    private final Event cancelEvent;

    /**
     * Creates a new panel manager.
     * Initializes event objects and widget skins.
     */
    public PanelManager() {
        this.focused = null;
        this.shadow = null;
        this.dragging = false;
        this.pending = null;
        this.dragTarget = null;

        // Event objects are reused and their fields rewritten before each dispatch, so a handler
        // that keeps one sees later values.
        touchEvent = new Event(null, false, 3, 0, 0, 0);
        // focused is still null here.
        releaseEvent = new Event(this, focused, 2, 0, 0, 0);
        pressEvent = new Event(this, null, 1, 0, 0, 0);
        cancelEvent = new Event(this, null, 13, -1, -1, -1);

        LayoutProvider.initialize();
    }

    /**
     * Sets display dimensions and notifies panels.
     *
     * @param w screen width
     * @param h screen height
     */
    public final void setSize(int w, int h) {
        this.width = w;
        this.height = h;

        // Every panel is resized, hidden ones included.
        Enumeration enumeration = panels.elements();
        while (enumeration.hasMoreElements()) {
            ((Panel) enumeration.nextElement()).onResize(w, h);
        }
        // Sends the top panel a one-step drag each way, which nets to zero after the resize.
        dispatchDrag(0, 1);
        dispatchDrag(0, -1);
    }

    /**
     * Dispatches a drag event to the top panel, for its scroll views.
     *
     * @param unused always 0
     * @param dy distance dragged upwards
     */
    public final void dispatchDrag(int unused, int dy) {
        Panel panel;
        if ((panel = top()) == null) {
            return;
        }
        touchEvent.x = Input.lastX;
        touchEvent.y = Input.lastY;
        touchEvent.param = dy;
        // pending is set only when the panel takes the drag; a later release then gets type 11
        // instead of a tap.
        if (panel.handleEvent(touchEvent) || panel.accepts(Input.lastY, dy)) {
            pending = touchEvent;
        }
    }

    /**
     * Returns the display width.
     *
     * @return width in pixels
     */
    public final int getWidth() {
        return width;
    }

    /**
     * Returns the display height.
     *
     * @return height in pixels
     */
    public final int getHeight() {
        return height;
    }

    /**
     * Pushes a panel onto the stack, showing it as a modal overlay.
     *
     * @param panel panel to push
     */
    public final void push(Panel panel) {
        panel.enable();
        // A CounterPanel goes to the bottom when other panels exist, so top() and shading reach
        // the others first.
        if (panels.size() > 0 && panel instanceof CounterPanel) {
            panels.insertElementAt(panel, 0);
        } else {
            panels.addElement(panel);
        }
    }

    /**
     * Pops a panel from the stack, hiding its modal overlay.
     *
     * @param panel panel to pop
     */
    public final void pop(Panel panel) {
        // disable runs before onExit, and removing a panel that is not on the stack changes
        // nothing.
        panel.disable();
        panel.onExit();
        panels.removeElement(panel);
    }

    /**
     * Renders all panels in the stack.
     * Layers panels bottom-to-top with shading between non-full-size panels.
     *
     * @param sg graphics sink
     * @param shade whether to apply shade overlay
     */
    public final void paint(GraphicsState sg, boolean shade) {
        Panel panel;
        boolean hasShade;
        hasShade = false;
        Enumeration enumeration = panels.elements();

        while (enumeration.hasMoreElements()) {
            panel = (Panel) enumeration.nextElement();

            // Shade is drawn once, just beneath the last panel, when that panel is not full-screen
            // and not a CounterPanel.
            if ((!isFullSize(panel) && !enumeration.hasMoreElements() && !hasShade) && !(panel instanceof CounterPanel)) {
                paintShade(sg.graphics);
                hasShade = true;
            }

            sg.drawItem(panel);
            if (panel == null) {
                break;
            }
        }
        // Shade that was asked for but not yet drawn goes over every panel.
        if (shade && !hasShade) {
            paintShade(sg.graphics);
        }
    }

    /**
     * Assigns maximum dimensions to the given panel.
     *
     * @param panel panel to size
     */
    protected final void sizeChild(Panel panel) {
        panel.onResize(width, height);
    }

    /**
     * Clears the drag target if the given panel is null.
     *
     * @param panel panel being removed
     */
    protected final void clearDrag(Panel panel) {
        // Only a null argument clears dragTarget; Panel.disable passes itself, so that call leaves
        // dragTarget unchanged.
        if (panel == null) {
            dragTarget = null;
        }
    }

    /**
     * Handles pointer press event.
     * Dispatches to top panel if within bounds.
     *
     * @param x pointer X coordinate
     * @param y pointer Y coordinate
     */
    public final void onPointerPress(int x, int y) {
        Panel panel;
        mouseX = x;
        mouseY = y;
        // A press outside the top panel's rectangle is not delivered and ends any drag.
        if ((panel = top()) != null && UiUtil.isInsideRect(x, y, panel.getX(), panel.getY(), panel.getWidth(), panel.getHeight())) {
            pressEvent.x = x;
            pressEvent.y = y;
            pending = pressEvent;
            panel.dispatch(pressEvent);
            panel.handleEvent(pressEvent);
            // Focus follows whatever target dispatch left in the press event.
            if (pressEvent.target instanceof Widget) {
                focused = (Widget) pressEvent.target;
            }
            dragging = true;
            return;
        }
        dragging = false;
    }

    /**
     * Gets the topmost visible panel in the stack.
     *
     * @return top panel or null if no panel is visible
     */
    public final Panel top() {
        Panel panel;
        Panel candidate;
        int i;
        panel = null;
        // Searches from the top down; hidden panels are skipped.
        for (i = panels.size() - 1; i >= 0; i--) {
            if ((candidate = (Panel) panels.elementAt(i)).location.visible) {
                panel = candidate;
                break;
            }
        }

        return panel;
    }

    /**
     * Handles pointer release event.
     * Dispatches to top panel with drag state tracking.
     *
     * @param x pointer X coordinate
     * @param y pointer Y coordinate
     */
    public final void onPointerRelease(int x, int y) {
        Panel panel;
        // A release is ignored unless a press or drag was recorded and some widget got focus.
        if (pending == null || focused == null) {
            return;
        }
        if ((panel = top()) != null && UiUtil.isInsideRect(x, y, panel.getX(), panel.getY(), panel.getWidth(), panel.getHeight()) && pending.type != 3) {

            // Type 9 for a held pointer, 2 for a plain release.
            releaseEvent.type = Input.isHolding() ? 9 : 2;
            releaseEvent.x = x;
            releaseEvent.y = y;
            panel.dispatch(releaseEvent);
            panel.handleEvent(releaseEvent);

            panel.onTap(x - panel.getX(), y - panel.getY());
            // Every tap ends with a cancel event using -1 coordinates.
            panel.handleEvent(cancelEvent);
            pending = releaseEvent;
            dragging = true;
            return;
        }
        // After a drag, the top panel gets type 11 at the press position, with no tap.
        if (panel != null && pending.type == 3) {
            releaseEvent.x = mouseX;
            releaseEvent.y = mouseY;
            releaseEvent.type = 11;
            panel.handleEvent(releaseEvent);
            panel.handleEvent(cancelEvent);
            return;
        }
        dragging = false;
    }

    /**
     * Checks if currently dragging.
     *
     * @return true if drag operation in progress
     */
    public final boolean isDragging() {
        return dragging;
    }

    /**
     * Checks if panel covers the whole screen.
     *
     * @param panel panel to check
     * @return true if panel width and height equal the screen's
     */
    public final boolean isFullSize(Panel panel) {
        if (panel.getWidth() == width && panel.getHeight() == height) {
            return true;
        }
        return false;
    }

    // Tiles a translucent black image over the screen
    private void paintShade(Graphics g) {
        // Any exception while building or tiling the shade is ignored, and the frame is drawn
        // without the shade.
        try {
            if (shadow == null) {
                int[] pixels;
                // 110 x 110 = 12100 pixels; alpha 0x70 is 112 of 255, about 44 percent black.
                pixels = new int[12100];
                for (int i = 0; i < pixels.length; i++) {
                    pixels[i] = 0x70000000;
                }
                shadow = Image.createRGBImage(pixels, 110, 110, true);
            }

            // Tiles run past the edge so the last, partial tile still covers it; a width of 240
            // draws at x 0, 110 and 220.
            for (int y = 0; y <= height + 1; y += shadow.getHeight()) {
                for (int x = 0; x <= width + 1; x += shadow.getWidth()) {
                    g.drawImage(shadow, x, y, 20);
                }
            }
            return;
        } catch (Exception exception) {
            // Ignore paint failures
        }
    }
}
