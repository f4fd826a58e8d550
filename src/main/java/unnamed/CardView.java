package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Animated card widget with tweening movement and sprite-sheet rendering.
 * Supports face and back drawing, selection, and multiple graphical variants.
 */
public final class CardView {

    /** Suit type (0-3 for standard deck). */
    public int kind;

    /** Card rank, used as the column in the rank sheet. */
    public int slot;

    /** Unique identifier for this card. */
    public int id;

    /** When set the card face is drawn; otherwise the back. */
    public boolean faceUp;

    /** Whether card is selected. */
    public boolean selected;

    /** Whether the face is drawn shifted up and to the left. */
    public boolean compact;

    // Current world position
    /** X coordinate in world space. */
    int x;

    /** Y coordinate in world space. */
    int y;

    // Target position for movement interpolation
    private int targetX;
    private int targetY;

    // Per-tick movement vector
    private int stepX;
    private int stepY;

    /**
     * Ticks left to wait before updateAll starts moving the card.
     */
    private int delay;

    // Animation completion flags
    private boolean arrivedX;
    private boolean arrivedY;

    private int tick;

    private static Image[] images;

    private static String[] imageNames = {
            "card_back", "card", "card_d", "masti", "nominal", "rotation"
    };

    private static int variant = 0;
    /**
     * Set by setVariant so the next loadImages reloads the sheets even though images is already
     * filled.
     */
    private static boolean imagesStale = false;

    /**
     * Frame index into the rotation sheet; each frame is a column 34 pixels wide, so frame 3 draws
     * from x - 102.
     */
    private static int[] frameOffsets = { 0, 1, 2, 3, 4, 5, 6, 7 };
    private int frame;

    private static int stackStepX;
    private static int stackStepY;
    private static int faceWidth;
    private static int faceHeight;
        private static int stackRaise;
        private static int selectRaise;
        private static int rankOffset;
        private static int backOffset;

    /**
     * Cards that are moving, keyed by an Integer of their id; a second card with the same id
     * replaces the first entry.
     */
    private static Hashtable active = new Hashtable();
    public static MainCanvas game;

    public static boolean animated = true;

    /**
     * Time of the last movement sound, in System.currentTimeMillis units.
     */
    private static long lastNoticeTime;

    /**
     * Sets card artwork variant (0-6).
     * @param var variant index
     */
    public static void setVariant(int var) {
        // Values outside 0 to 6 are ignored and leave the loaded images unchanged.
        if (var >= 0 && var < 7) {
            variant = var;
            imagesStale = true;
        }
    }

    /**
     * Places card at a specific stack position.
     * @param kind suit type
     * @param slot rank slot
     * @param id unique identifier
     */
    public final void place(int kind, int slot, int id) {
        this.kind = kind;
        this.slot = slot;
        this.id = id;
        // A placed card shows its back and is not moving, whatever it did before.
        reset();
    }

    /**
     * Resets card state to default (back shown, not selected, arrived).
     */
    public final void reset() {
        faceUp = false;
        selected = false;
        arrivedX = true;
        arrivedY = true;
    }

    /**
     * Sets card position immediately.
     * @param x X coordinate
     * @param y Y coordinate
     */
    public final void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    /**
     * Paints the card at its current position.
     * Handles face, back, selected, compact modes, and animation frames.
     * @param g graphics context
     */
    public final void paint(Graphics g) {
        // A card that is still moving is drawn from the rotation sheet instead of its face or
        // back.
        if (arrivedX && arrivedY) {
            if (faceUp) {
                int dy;
                int dx;
                dx = x;
                dy = y;
                if (compact) {
                    dx -= 4;
                    dy -= 6;
                }
                int offset = 0;
                if (selected) offset = 1;

                // images[1] is the normal face and images[2] the selected one.
                g.drawImage(images[offset + 1], dx, dy, 20);
                dx += 2;
                dy += 4;

                // Clip to one rank cell; shifting the sheet left by faceWidth * slot puts column
                // slot inside the clip.
                g.setClip(dx, dy, faceWidth, faceHeight);
                offset = 0;
                if (selected) offset += selectRaise;
                // The rank sheet has 8 rows of faceHeight. Selection moves down 4 rows and suits 0
                // and 1 move down 2 more, so a selected suit 0 card reads row 6.
                if (kind == 0 || kind == 1) offset += rankOffset;

                g.drawImage(images[4], dx - faceWidth * slot, dy - offset, 20);

                offset = 0;
                if (selected) offset += stackRaise;

                dx += faceWidth;
                // The suit cell sits just right of the rank cell; the suit sheet has 4 columns,
                // one per kind.
                g.setClip(dx, dy, stackStepX, stackStepY);
                g.drawImage(images[3], dx - stackStepX * kind, dy - offset, 20);

                // The second corner is anchored 44 pixels below y, and its cells are drawn upward
                // from there.
                dx = x + 2;
                dy = y + 50 - 6;
                if (compact) {
                    dx -= 4;
                    dy -= 6;
                }
                g.setClip(dx, dy - stackStepY, stackStepX, stackStepY);
                // The lower corner reads one row further down each sheet than the upper corner.
                offset = stackStepY;
                if (selected) offset += stackRaise;
                g.drawImage(images[3], dx - stackStepX * kind, dy - offset - stackStepY, 20);

                dx += stackStepX;
                g.setClip(dx, dy - faceHeight, faceWidth, faceHeight);
                offset = faceHeight;
                if (selected) offset += selectRaise;
                if (kind == 0 || kind == 1) offset += rankOffset;
                g.drawImage(images[4], dx - faceWidth * slot, dy - offset - faceHeight, 20);

                // Restore the full clip, or later drawing stays clipped to the last cell.
                g.setClip(0, 0, GameCanvas.tickCount, GameCanvas.counter);

                return;
            } 
            g.drawImage(images[0], x, y, 20);
            return;
        }

        int spriteOffset;
        spriteOffset = 0;
        int drawX;
        drawX = x - frameOffsets[frame] * 34;
        // Suits 2 and 3 use the lower half of the rotation sheet.
        if (kind == 2 || kind == 3) {
            spriteOffset = backOffset;
        }
        int drawY = y - spriteOffset;

        g.setClip(x, y, 34, 64);
        g.drawImage(images[5], drawX, drawY, 20);
        g.setClip(0, 0, GameCanvas.tickCount, GameCanvas.counter);
    }

    /**
     * Draws the card back (used for empty stacks or previews).
     * @param g graphics context
     * @param x X coordinate
     * @param y Y coordinate
     */
    public static void drawBack(Graphics g, int x, int y) {
        g.drawImage(images[0], x, y, 20);
    }

    /**
     * Loads all card images for current variant.
     * Calculates sprite-sheet metrics for rendering.
     */
    public static void loadImages() {

        // Reloads only on first use or after setVariant.
        if (images == null || imagesStale) {
            imagesStale = false;

            images = new Image[imageNames.length];
            for (int i = 0, len = imageNames.length; i < len; i++) {
                String name = imageNames[i];

                // Only card_back and rotation take the variant suffix; variant 3 loads
                // "card_back3" and "rotation3".
                if (i == 5 || i == 0) {
                    name += variant;
                }

                images[i] = MainCanvas.loadImage(name);
            }

            // The suit sheet is a 4 x 4 grid and the rank sheet 13 x 8. A rank sheet 260 pixels
            // wide gives faceWidth 20.
            stackStepX = images[3].getWidth() / 4;
            faceWidth = images[4].getWidth() / 13;

            stackRaise = images[3].getHeight() / 2;
            selectRaise = images[4].getHeight() / 2;

            rankOffset = images[4].getHeight() / 4;

            stackStepY = images[3].getHeight() / 4;
            faceHeight = images[4].getHeight() / 8;

            backOffset = images[5].getHeight() >> 1;
        }
    }

    /**
     * Releases all loaded images and clears the cache.
     */
    public static void releaseImages() {
        if (images == null) {
            return;
        }

        int len = images.length;
        for (int i = 0; i < len; i++) {
            images[i] = null;
        }
        images = null;

        // paint and drawBack need loadImages to run again after this.
        System.gc();
    }

    /**
     * Starts animated movement to target position.
     * @param x target X
     * @param y target Y
     * @param delay ticks to wait before movement starts
     */
    public final void moveTo(int x, int y, int delay) {
        Integer currentID;

        targetX = x;
        targetY = y;
        this.delay = delay;

        // Without animation the card jumps to the target, but it is still registered so the next
        // updateAll reports activity.
        if (!animated) {
            this.x = targetX;
            this.y = targetY;
            arrivedX = true;
            arrivedY = true;
            currentID = new Integer(id);
            active.put(currentID, this);
            return;
        }

        tick = 0;
        arrivedX = false;
        arrivedY = false;

        // Play sound 6 at most once every 1.5 seconds
        if (MainCanvas.music.getCurrentIndex() != 0 && MainCanvas.music.getCurrentIndex() != 6
                && System.currentTimeMillis() - lastNoticeTime > 1500L) {
            // The timestamp is updated even when musicOnly stops the sound, so the 1.5 second gap
            // still applies.
            if (!MainCanvas.musicOnly) {
                MainCanvas.music.play(6, 1);
            }
            lastNoticeTime = System.currentTimeMillis();
        }

        // One eighth of the distance per tick, halved until at most 40: a 480 pixel move gives 60,
        // then 30.
        stepX = clampStep(x - this.x, 8, 40);
        // A distance too short to round to a step is covered at once.
        if (stepX == 0) {
            arrivedX = true;
            this.x = x;
        }

        if (stepX == 0) {
            stepY = clampStep(y - this.y, 8, 40);
        } else {
            // Y is scaled so both axes arrive on the same tick: dx 160 gives stepX 20 and 8 ticks,
            // so dy 80 gives stepY 10.
            stepY = divRound(y - this.y, divRound(x - this.x, stepX));
        }

        if (stepY == 0) {
            arrivedY = true;
            this.y = y;
        }

        frame = 0;
        currentID = new Integer(id);
        active.put(currentID, this);
    }

    /**
     * Starts animated movement to target position with no delay.
     * @param x target X
     * @param y target Y
     */
    public final void moveTo(int x, int y) {
        moveTo(x, y, 0);
    }

    /**
     * Restarts movement toward the current position with no delay.
     */
    public final void snap() {
        // Both steps come out 0, so the card arrives at once, but it is still registered and may
        // trigger the sound.
        moveTo(x, y, 0);
    }

    /**
     * Updates all active card animations.
     * Advances frame counters and linear interpolation.
     * @return true if any cards are still animating
     */
    public static boolean updateAll() {
        Enumeration keys = active.keys();
        boolean hasActive = false;

        while (keys.hasMoreElements()) {
            hasActive = true;
            Object currentID = keys.nextElement();
            CardView cardView = (CardView)active.get(currentID);
            boolean done;

            if (!animated) {
                done = true;
            } else {
                // Count down start delay
                if (cardView.delay > 0) {
                    cardView.delay--;
                    done = false;
                } else {
                    // done is read before moving, so a card that arrives this tick is painted once
                    // at its target before it is removed.
                    done = cardView.arrivedX && cardView.arrivedY;

                    // Move X coordinate
                    if (!cardView.arrivedX) {
                        // The last step lands exactly on the target instead of overshooting.
                        if (Math.abs(cardView.targetX - cardView.x) <= Math.abs(cardView.stepX)) {
                            cardView.x = cardView.targetX;
                            cardView.arrivedX = true;
                        } else {
                            cardView.x += cardView.stepX;
                        }
                    }

                    // Move Y coordinate
                    if (!cardView.arrivedY) {
                        if (Math.abs(cardView.targetY - cardView.y) <= Math.abs(cardView.stepY)) {
                            cardView.y = cardView.targetY;
                            cardView.arrivedY = true;
                        } else {
                            cardView.y += cardView.stepY;
                        }
                    }

                    // Advance animation frame
                    cardView.frame++;
                    // Frames cycle 0 to 7 while the card moves.
                    if (cardView.frame >= frameOffsets.length) {
                        cardView.frame = 0;
                    }
                }
            }

            if (done) {
                active.remove(currentID);
            }
        }

        // Without animation every entry is removed at once, yet true is returned once more when
        // any entry existed.
        return hasActive && !animated ? true : active.size() > 0;
    }

    /**
     * Paints all active cards.
     * @param g graphics context
     */
    public static void paintAll(Graphics g) {
        Enumeration keys = active.keys();

        while (keys.hasMoreElements()) {
            Object currentID = keys.nextElement();
            CardView cardView = (CardView)active.get(currentID);
            cardView.paint(g);
        }
    }

    // Picks one tick worth of movement; repeatedly halves till within limit
    private static int clampStep(int delta, int divisor, int limit) {
        // A delta of 0 gives step 0.
        int step = divRound(delta, divisor);
        while (Math.abs(step) > limit) {
            step = divRound(step, 2);
        }
        return step;
    }

    // Divides with rounding
    public static int divRound(int value, int divisor) {
        // With a positive divisor, positive halves round up: 12/8 gives 2 and 13/5 gives 3.
        // Negative values truncate toward zero, so -12/8 gives -1.
        int result = value / divisor;
        if (value % divisor > (divisor >> 1) - (divisor + 1) % 2) {
            result++;
        }
        return result;
    }

    /**
     * Checks if card is still moving.
     * @return true while the card has not arrived at its target
     */
    public final boolean isMoving() {
        return arrivedX && arrivedY ? false : true;
    }
}
