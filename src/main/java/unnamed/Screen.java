package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Base class of the four games that MainCanvas shows as its overlay (displayMode 2).
 * The shell creates a game with (canvas, title), starts it, ticks it every frame
 * through tick() and hands the pause-menu and win choices to the methods below.
 */
public abstract class Screen {

    /** The canvas that shows this game. */
    protected MainCanvas owner;

    /** The game's title (GAME_n), drawn at the top. */
    protected String title;

    /** The game id: 0 Minesweeper, 1 FreeCell, 2 Spider, 3 Klondike. */
    public int index;

    /** Set when the frame must be drawn again. */
    protected boolean needsRedraw;

    /** Cleared by the shell when the program resumes. */
    public boolean visible;

    /**
     * Only stores its arguments; the shell calls start(mode) afterwards.
     */
    public Screen(MainCanvas owner, String title) {
        this.owner = owner;
        this.title = title;
    }

    /** New game (mode &gt; 0) or continue the saved one (mode 0). */
    public abstract void start(int mode);

    public abstract void paint(Graphics g);

    /** The per-frame tick: animation, input, win check. */
    public abstract void tick();

    /** Back from the pause menu or help: put the cursor back. */
    public abstract void continueGame();

    /** Restart the game's music. */
    public abstract void restartMusic();

    /** The game is left: save and release. */
    public abstract void leave();

    /** The game is won: delete the save. */
    public abstract void deleteSave();

    /** The program resumes after a pause. */
    public abstract void resume();

    /** Pause-menu choice: 0 new game, 1 restart the same deal. */
    public abstract void restart(int choice);

    /**
     * By default a press is not taken; games override this.
     */
    public boolean pointerPressed(int x, int y) {
        return false;
    }
}
