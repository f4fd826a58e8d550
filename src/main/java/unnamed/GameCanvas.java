/*
 * Full-screen base canvas that turns raw key codes into a small set of game key numbers and
 * records the most recent key press. Subclasses draw through render, which paint forwards to. The
 * key codes, the swap flag and lastKey are static, so every canvas instance shares them. Commands
 * of type OK or SCREEN are replayed as keyPressed calls with the left or right soft key code.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public abstract class GameCanvas extends Canvas implements CommandListener {
    // Left soft key code
    static int leftSoftKey = -6;
    // Right soft key code
    static int rightSoftKey = -7;
    // Alternative left soft key code
    static int altLeftKey = 0;
    // Alternative right soft key code
    static int altRightKey = 0;
    // Last pressed key code
    static int lastKey = 999999;
    // Flag to track whether soft key labels are swapped
    static boolean softKeysSwapped = false;
    // "OK" command
    static Command okCommand = new Command(" ", Command.OK, 1);
    // generic screen command
    static Command screenCommand = new Command(" ", Command.SCREEN, 2);

    public static int tickCount;
    protected int menuId;
    protected int menuKind;
    int selection;
    int offsetY;
    int pressedState;
    boolean dirty;
    public static int displayMode;

    protected Screen overlay;

    /**
     * Set by MM.startApp; MM uses it as the Runnable for its fetch thread, as the dialog's command
     * listener and to look up the Display.
     */
    static MM midlet;

    static {
        tickCount = 0;
        // displayMode starts at -1 and tickCount at 0, once per class load rather than per canvas.
        displayMode = -1;
    }

    public static int counter;

    public GameCanvas() {
        menuId = -1;
        overlay = null;
        dirty = false;
        // Set at construction so every subclass draws over the whole display.
        setFullScreenMode(true);
    }

    public void paint(Graphics g) {
        render(g);
    }

    public final void repaintNow() {
        repaint();
        // serviceRepaints blocks until the queued paint has run, so render has finished when this
        // returns; MM.tick relies on that.
        serviceRepaints();
    }

    public abstract void render(Graphics g);

    public void commandAction(Command cmd, Displayable d) {
        // OK maps to the left soft key and SCREEN to the right one, each swapped while
        // softKeysSwapped is true; other command types are ignored.
        if (cmd.getCommandType() == Command.OK) {
            if (!softKeysSwapped) {
                keyPressed(leftSoftKey);
            } else {
                keyPressed(rightSoftKey);
            }
        } else if (cmd.getCommandType() == Command.SCREEN) {
            if (!softKeysSwapped) {
                keyPressed(rightSoftKey);
            } else {
                keyPressed(leftSoftKey);
            }
        }
    }

    public final int toGameKey(int keyCode) {
        // Soft keys are checked first and return 12 (left) or 13 (right) before any digit or
        // action mapping.
        if (keyCode == leftSoftKey || keyCode == altLeftKey) {
            return 12;
        }
        if (keyCode == rightSoftKey || keyCode == altRightKey) {
            return 13;
        }
        int gameKey = 999999;
        int nativeAction = 0;
        // getGameAction can throw for a code with no game action; nativeAction then stays 0, which
        // equals none of UP, LEFT, FIRE, RIGHT or DOWN, so the key falls through to 999999.
        try {
            nativeAction = getGameAction(keyCode);
        } catch (Exception e) {
            // ignore
        }

        // Digit keys are tested before game actions, and both paths share values: KEY_NUM2 and UP
        // give 2, KEY_NUM8 and DOWN 3, KEY_NUM4 and LEFT 4, KEY_NUM6 and RIGHT 5, KEY_NUM5 and
        // FIRE 10.
        if (keyCode == KEY_STAR) {
            gameKey = 0;
        } else if (keyCode == KEY_POUND) {
            gameKey = 1;
        } else if (keyCode == KEY_NUM0) {
            gameKey = 11;
        } else if (keyCode == KEY_NUM1) {
            gameKey = 6;
        } else if (keyCode == KEY_NUM2) {
            gameKey = 2;
        } else if (keyCode == KEY_NUM3) {
            gameKey = 7;
        } else if (keyCode == KEY_NUM4) {
            gameKey = 4;
        } else if (keyCode == KEY_NUM5) {
            gameKey = 10;
        } else if (keyCode == KEY_NUM6) {
            gameKey = 5;
        } else if (keyCode == KEY_NUM7) {
            gameKey = 8;
        } else if (keyCode == KEY_NUM8) {
            gameKey = 3;
        } else if (keyCode == KEY_NUM9) {
            gameKey = 9;
        } else if (nativeAction == UP) {
            gameKey = 2;
        } else if (nativeAction == LEFT) {
            gameKey = 4;
        } else if (nativeAction == FIRE) {
            gameKey = 10;
        } else if (nativeAction == RIGHT) {
            gameKey = 5;
        } else if (nativeAction == DOWN) {
            gameKey = 3;
        }
        return gameKey;
    }

    protected void keyPressed(int keyCode) {
        lastKey = keyCode;
    }

    protected void keyReleased(int keyCode) {
        // Any release clears lastKey to the 999999 "no key" value, even if another key is still
        // held.
        lastKey = 999999;
    }
}
