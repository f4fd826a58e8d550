/*
 * Plays a scrollable minesweeper game on a MIDP canvas. The board lives in parallel per-cell
 * arrays (mines, state, neighbour count and animation frame), and every method indexes them as
 * [row][col]. start picks a board size or reloads the saved game; setupBoard sizes the visible
 * window and draws a framed minimap into an off-screen image; restart clears the cells and lays
 * mines. Each tick advances the timer and the queued cell animations, then acts on one key or
 * touch gesture, either revealing cells through floodFill or cycling marks, and holds any win or
 * loss message until the animation queue drains. paint rebuilds a cached screen image only when
 * needsRedraw is set and draws animations, timer and cursor over it every frame, while saveGame
 * writes the whole state to a record store and deletes that store once the game is won or lost.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class MinesweeperScreen extends Screen {
    /**
     * True where a mine lies; filled by restart when it lays mines, or read back from the saved
     * record.
     */
    private boolean[][] mined;
    // 100 marks a cell whose animation has finished
    private byte[][] animFrames;
    /**
     * Number of mined neighbours (0 to 8), stored by floodFill when the cell opens; paint draws
     * digit frame count - 1 from numImage for any value above 0.
     */
    private byte[][] counts;
    // cells queued for animation, packed as (row << 8) + col
    private Vector pendingCells = new Vector();
    /**
     * Cell state: 0 covered, 1 opened, 2 and 3 the two marks (3 is the one counted against
     * minesLeft), 4 a state-3 mark on a mine-free cell after a loss, 5 a mine shown after a loss.
     * paint takes tilesImage frame state × 44 for every state but 5.
     */
    private byte[][] cellStates;
    /**
     * Mines minus state-3 marks, shown in the left counter box; nothing bounds it below zero, so
     * extra marks drive it negative.
     */
    private int minesLeft;
    private int mineTotal;
    private int cursorRow;
    private int cursorCol;
    private int viewRow;
    private int viewCol;
    private int rows;
    private int cols;
    /**
     * Whole seconds shown by the timer; elapsedMs holds the milliseconds not yet turned into a
     * second, and lastTickMs the clock reading they were last measured from.
     */
    private int seconds;
    private long elapsedMs;
    private long lastTickMs;
    private Image textImage;
    private int textHalfWidth;
    private int textWidth;
    private Image tilesImage;
    private Image rotImage;
    /**
     * Size of one of the eight frames in rotImage, and the offsets that centre it inside a
     * 44-pixel cell.
     */
    private int rotCellWidth;
    private int rotHeight;
    private int rotOffsetY;
    private int rotOffsetX;
    private Image bombImage;
    private int pad;
    private Image numImage;
    private int numCellWidth;
    private int numHeight;
    private int numOffsetX;
    private int numOffsetY;
    private Image horizImage;
    private Image vertImage;
    /**
     * Screen position and pixel size of the visible window; visibleRows and visibleCols count the
     * whole 44-pixel cells inside it.
     */
    private int boardX;
    private int boardY;
    private int boardPixelW;
    private int boardPixelH;
    private int visibleRows;
    private int visibleCols;
    public static String recordName = "MineSweeper";
    private Image stripeImage;
    private Image highlightImage;
    /**
     * 0 while playing, 1 once a mined cell has been revealed; 1 blocks further reveals and marks.
     */
    private byte gameState;
    /**
     * Starts at rows × cols and drops by one for each opened cell and each state-3 mark on a mine;
     * tick declares a win when it equals minesLeft.
     */
    private int cellsLeft;
    /**
     * 1 to 3 pick fixed board sizes and 4 a random one; 0 asks start to load the save, and the
     * saved mode then replaces it.
     */
    private int mode;
    private Image coloringImage;
    /**
     * Column indexes into coloringImage, one per animation frame, for a cell entering state 3
     * (flagFrames) or state 2 (questionFrames); each array's length is also the frame count at
     * which tick ends that animation.
     */
    private static int[] flagFrames = new int[]{0, 1, 2, 3, 4, 5, 6};
    private static int[] questionFrames = new int[]{6, 5, 4, 3, 8, 9, 10, 11, 12};
    /**
     * Frame sequences for a cell going back to state 0; drawPendingCells uses unmarkFrames while
     * unmarking is set and unflagFrames otherwise. Both hold five frames, which matches the end
     * test in tick.
     */
    private final int[] unmarkFrames = new int[]{11, 10, 9, 8, 7};
    private final int[] unflagFrames = new int[]{5, 4, 3, 2, 1};
    /**
     * Minimap image: a tiled border around one pixel per cell, or a 2×2 block per cell when the
     * owner is at least 320 pixels wide.
     */
    private Image frameBuffer;
    private Graphics frameGraphics;
    private int borderX;
    private int borderY;
    /**
     * False until the first reveal key of a game, so the timer only starts counting from that
     * first reveal.
     */
    private boolean timerRunning;
    /**
     * Set while a save is loaded, so that the first tick resets lastTickMs and restart skips
     * incrementing the games-played counter.
     */
    private boolean firstTick;
    /**
     * Touch tool chosen in the bottom toolbar, 1 to 3; setupBoard resets it to 1.
     */
    private int activeTool;
    /**
     * Cells visited by the latest revealFrom, counted in floodFill.
     */
    private static int floodCount = 0;
    /**
     * animating stays true while pendingCells is non-empty and blocks input; solved is set once
     * the win condition is seen; unmarking picks the unmark frame sequence; dragging marks a swipe
     * so that lifting the finger is not treated as a tap.
     */
    private boolean animating = false;
    private boolean solved = false;
    private boolean unmarking = false;
    private boolean dragging = false;

    /**
     * Loads the images and works out frame sizes from them: ms_rot and ms_num each hold eight
     * frames side by side. The toolbar stripe and highlight images load only when touch is
     * enabled.
     */
    public MinesweeperScreen(MainCanvas owner, String title) {
        super(owner, title);
        this.index = 0;
        this.textImage = MainCanvas.loadImage("ms_text");
        this.textHalfWidth = this.textImage.getWidth() >> 1;
        this.textWidth = this.textImage.getWidth();
        this.tilesImage = MainCanvas.loadImage("ms_tiles");
        this.rotImage = MainCanvas.loadImage("ms_rot");
        this.rotCellWidth = this.rotImage.getWidth() / 8;
        this.rotHeight = this.rotImage.getHeight();
        // Subtraction binds tighter than a shift, so this is (44 - width) >> 1; a 20-pixel frame
        // gets offset 12, which centres it in the 44-pixel cell.
        this.rotOffsetX = 44 - this.rotCellWidth >> 1;
        this.rotOffsetY = 44 - this.rotHeight >> 1;
        this.bombImage = MainCanvas.loadImage("bomb");
        this.pad = 0;
        this.numImage = MainCanvas.loadImage("ms_num");
        this.numCellWidth = this.numImage.getWidth() >> 3;
        this.numHeight = this.numImage.getHeight();
        this.numOffsetX = 44 - this.numCellWidth >> 1;
        this.numOffsetY = 44 - this.numHeight >> 1;
        this.horizImage = MainCanvas.loadImage("horiz");
        this.horizImage.getHeight();
        this.vertImage = MainCanvas.loadImage("vert");
        this.vertImage.getWidth();
        this.coloringImage = MainCanvas.loadImage("coloring");
        if (owner.tsEnabled) {
            this.stripeImage = MainCanvas.loadImage("polosa_niz");
            this.highlightImage = MainCanvas.loadImage("vid");
        }
    }

    /**
     * Starts a new game with freshly laid mines by passing saved = false.
     */
    private void startGame(int rows, int cols, int mines) {
        this.setupBoard(rows, cols, mines, false);
    }

    /**
     * Stores the size, rebuilds the minimap frame and allocates new grids. It then fits the
     * visible window into the layout area and finally calls restart: restart(1) keeps the mine
     * grid for a load, and restart(0) lays new mines.
     */
    private void setupBoard(int rows, int cols, int mines, boolean saved) {
        this.rows = rows;
        this.cols = cols;
        this.minesLeft = mines;
        this.mineTotal = mines;
        this.activeTool = 1;
        Image cornerImg = MainCanvas.loadImage("fr_corn");
        Image topImg = MainCanvas.loadImage("fr_top");
        Image sideImg = MainCanvas.loadImage("fr_side");
        // The corner image holds all four corners, so each quarter of it (borderX × borderY) is
        // one corner of the frame.
        this.borderX = cornerImg.getWidth() >> 1;
        this.borderY = cornerImg.getHeight() >> 1;
        int frameW;
        int frameH;
        // Wide screens double the minimap: a 16 × 30 board gives a frame 60 + 2 × borderX pixels
        // wide instead of 30 + 2 × borderX.
        if (this.owner.getWidth() >= 320) {
            frameW = (this.cols << 1) + this.borderX + this.borderX;
            frameH = (rows << 1) + this.borderY + this.borderY;
        } else {
            frameW = this.cols + this.borderX + this.borderX;
            frameH = rows + this.borderY + this.borderY;
        }
        this.frameBuffer = Image.createImage(frameW, frameH);
        this.frameGraphics = this.frameBuffer.getGraphics();
        this.frameGraphics.setColor(7804160);
        if (this.owner.getWidth() >= 320) {
            this.frameGraphics.fillRect(this.borderX, this.borderY, this.cols << 1, rows << 1);
        } else {
            this.frameGraphics.fillRect(this.borderX, this.borderY, this.cols, rows);
        }
        int topW = topImg.getWidth();
        int topH = topImg.getHeight();
        int i = this.borderX;
        // The top and bottom edge tiles are laid from borderX onwards, and the right-anchored copy
        // after the loop (anchor 24, TOP|RIGHT) covers whatever width the tiling left short at the
        // right end.
        while (i < frameW - this.borderX - this.borderX) {
            this.frameGraphics.drawImage(topImg, i, 0, 20);
            this.frameGraphics.drawImage(topImg, i, frameH - topH, 20);
            i += topW;
        }
        this.frameGraphics.drawImage(topImg, frameW - this.borderX, 0, 24);
        this.frameGraphics.drawImage(topImg, frameW - this.borderX, frameH - topH, 24);
        int sideH = sideImg.getHeight();
        int sideW = sideImg.getWidth();
        i = this.borderY;
        while (i < frameH - this.borderY - this.borderY) {
            this.frameGraphics.drawImage(sideImg, 0, i, 20);
            this.frameGraphics.drawImage(sideImg, frameW - sideW, i, 20);
            i += sideH;
        }
        this.frameGraphics.drawImage(sideImg, 0, frameH - this.borderY, 36);
        this.frameGraphics.drawImage(sideImg, frameW - sideW, frameH - this.borderY, 36);
        // Each corner is drawn by clipping to one corner square and anchoring the whole corner
        // image to that corner of the frame (20 top-left, 36 bottom-left, 24 top-right, 40
        // bottom-right), so only the matching quarter lands inside the clip.
        this.frameGraphics.setClip(0, 0, this.borderX, this.borderY);
        this.frameGraphics.drawImage(cornerImg, 0, 0, 20);
        this.frameGraphics.setClip(0, frameH - this.borderY, this.borderX, this.borderY);
        this.frameGraphics.drawImage(cornerImg, 0, frameH, 36);
        this.frameGraphics.setClip(frameW - this.borderX, 0, this.borderX, this.borderY);
        this.frameGraphics.drawImage(cornerImg, frameW, 0, 24);
        this.frameGraphics.setClip(frameW - this.borderX, frameH - this.borderY, this.borderX, this.borderY);
        this.frameGraphics.drawImage(cornerImg, frameW, frameH, 40);
        // The clip is reset here because later fills of the minimap in paint and restart would
        // otherwise be confined to the last corner square.
        this.frameGraphics.setClip(0, 0, frameW, frameH);
        System.gc();
        this.cellsLeft = rows * cols;
        this.mined = new boolean[rows][cols];
        this.cellStates = new byte[rows][cols];
        this.animFrames = new byte[rows][cols];
        this.counts = new byte[rows][cols];
        // Columns are the area width (layoutRects[2]) divided by 44. The height left for cells
        // subtracts the frame borders and one pixel per row for the minimap above; for example,
        // height 400, borderY 6 and 16 rows leave 372 pixels, which is 8 rows.
        this.visibleCols = MainCanvas.layoutRects[2] / 44;
        int availH = MainCanvas.layoutRects[3] - this.borderY - this.borderY - rows;
        if (this.owner.tsEnabled) {
            availH -= 10;
        }
        this.visibleRows = availH / 44;
        // When the whole width fits, the view shows every column; otherwise some touch layouts,
        // chosen by GameCanvas.tickCount and the touch flags, get one more column.
        if (this.visibleCols >= cols) {
            this.visibleCols = cols;
        } else {
            if (this.owner.tsEnabled && GameCanvas.tickCount >= 600) {
                ++this.visibleCols;
            } else if (this.owner.tsEnabled && GameCanvas.tickCount == 240) {
                if (!MainCanvas.touchSmall) {
                    ++this.visibleCols;
                }
            }
        }
        // Centres the window horizontally: an area 240 wide with 5 visible columns (220 pixels)
        // puts boardX 10 pixels in from layoutRects[0].
        this.boardPixelW = this.visibleCols * 44;
        this.boardX = MainCanvas.layoutRects[0] + (MainCanvas.layoutRects[2] - this.boardPixelW >> 1);
        // When all rows fit they are all shown; otherwise one or two rows are dropped, depending
        // on the GameCanvas.tickCount ranges and touch flags tested below.
        if (this.visibleRows >= rows) {
            this.visibleRows = rows;
        } else {
            if (!this.owner.tsEnabled && GameCanvas.tickCount >= 240 && GameCanvas.tickCount <= 320) {
                this.visibleRows -= 2;
            } else if (this.owner.tsEnabled && GameCanvas.tickCount >= 240 && GameCanvas.tickCount < 320 && !MainCanvas.touchSmall) {
                --this.visibleRows;
                this.boardPixelW += 5;
                if (GameCanvas.counter > 320) {
                    --this.visibleRows;
                }
            } else if (this.owner.tsEnabled && GameCanvas.tickCount == 320) {
                this.visibleRows -= 2;
            } else if (this.owner.tsEnabled && GameCanvas.tickCount >= 480 && GameCanvas.tickCount < 540) {
                this.visibleRows -= 2;
            } else if (this.owner.tsEnabled && GameCanvas.tickCount >= 540 && GameCanvas.tickCount < 600) {
                this.visibleRows -= 2;
            } else if (this.owner.tsEnabled && GameCanvas.tickCount >= 600 && GameCanvas.tickCount < 700) {
                this.visibleRows -= 2;
            } else {
                --this.visibleRows;
            }
        }
        this.boardPixelH = this.visibleRows * 44;
        // The board starts below the minimap (both borders plus one pixel per row) and is centred
        // in the leftover height.
        this.boardY = MainCanvas.layoutRects[1] + this.borderY + this.borderY + rows + (availH - this.boardPixelH >> 1);
        if (this.owner.tsEnabled && GameCanvas.tickCount >= 240 && GameCanvas.tickCount < 320 && !MainCanvas.touchSmall && MainCanvas.isDemo()) {
            this.boardY += 16;
            this.boardPixelH += 6;
        }
        // restart also resets the cursor, timer and counters and saves, so a load has to read
        // those fields back only after this call.
        if (!saved) {
            this.restart(0);
        } else {
            this.restart(1);
        }
    }

    /**
     * Sets up a game for the chosen mode, either by reloading the saved state (0) or by starting a
     * board of fixed or random size (1 to 4); every new game is saved straight away.
     */
    public final void start(int i) {
        int i1;
        this.mode = i;
        switch (i) {
            case 0: {
                RecordStore rs = null;
                ByteArrayInputStream bais = null;
                DataInputStream dis = null;
                try {
                    // Fields are read in exactly the order saveGame writes them; any read failure
                    // is swallowed by the catch below.
                    rs = RecordStore.openRecordStore(MinesweeperScreen.recordName, false);
                    bais = new ByteArrayInputStream(rs.getRecord(1));
                    dis = new DataInputStream(bais);
                    this.mode = dis.readInt();
                    this.mineTotal = dis.readInt();
                    this.rows = dis.readInt();
                    this.cols = dis.readInt();
                    // Set before setupBoard, so that restart(1) inside it leaves the games-played
                    // counter alone and the first tick restarts the clock.
                    this.firstTick = true;
                    // setupBoard runs before the grids are read because it allocates fresh ones
                    // and restart clears them; the reads below then overwrite both the grids and
                    // the restored scalars.
                    this.setupBoard(this.rows, this.cols, this.mineTotal, true);
                    // Each grid is preceded by its two sizes. Java evaluates array dimensions left
                    // to right, so the first readInt is the row count.
                    this.mined = new boolean[dis.readInt()][dis.readInt()];
                    for (i1 = 0; i1 < this.mined.length; ++i1) {
                        int j1 = 0;
                        while (j1 < this.mined[i1].length) {
                            this.mined[i1][j1] = dis.readBoolean();
                            ++j1;
                        }
                    }
                    this.counts = new byte[dis.readInt()][dis.readInt()];
                    i1 = 0;
                    while (i1 < this.counts.length) {
                        int j1 = 0;
                        while (j1 < this.counts[i1].length) {
                            this.counts[i1][j1] = dis.readByte();
                            ++j1;
                        }
                        ++i1;
                    }
                    this.cellStates = new byte[dis.readInt()][dis.readInt()];
                    i1 = 0;
                    while (i1 < this.cellStates.length) {
                        int j1 = 0;
                        while (j1 < this.cellStates[i1].length) {
                            this.cellStates[i1][j1] = dis.readByte();
                            ++j1;
                        }
                        ++i1;
                    }
                    this.minesLeft = dis.readInt();
                    this.cursorRow = dis.readInt();
                    this.cursorCol = dis.readInt();
                    this.viewRow = dis.readInt();
                    this.viewCol = dis.readInt();
                    this.seconds = dis.readInt();
                    this.elapsedMs = dis.readLong();
                    this.lastTickMs = dis.readLong();
                    this.cellsLeft = dis.readInt();
                    this.timerRunning = dis.readBoolean();
                }
                catch (Exception exception) {
                    // a missing or damaged save is ignored
                }
                finally {
                    if (rs != null) {
                        try {
                            rs.closeRecordStore();
                            if (dis != null) {
                                dis.close();
                            }
                            if (bais != null) {
                                bais.close();
                            }
                        }
                        catch (Exception exception) {
                        }
                    }
                    System.gc();
                }
                // Places the on-screen cursor on the restored cursorRow and cursorCol, relative to
                // the restored view.
                this.focusCursor();
                return;
            }
            // Fixed boards: 10×10 with 12 mines, 16×16 with 40 mines and 16×30 with 99 mines.
            case 1: {
                this.startGame(10, 10, 12);
                this.focusCursor();
                break;
            }
            case 2: {
                this.startGame(16, 16, 40);
                this.focusCursor();
                break;
            }
            case 3: {
                this.startGame(16, 30, 99);
                this.focusCursor();
                break;
            }
            case 4: {
                // Random size; restart(0) then replaces the mine count with its own draw for mode
                // 4, so this third value only applies until then.
                this.startGame(MM.randomInRange(9, 20), MM.randomInRange(9, 30), MM.randomInRange(10, 100));
                this.focusCursor();
            }
        }
        // Only new games reach this save, because the load case returns above.
        this.saveGame();
    }

    /**
     * Resets floodCount and starts the fill at the given cell; every fill runs with delay 0.
     */
    private void revealFrom(int row, int col, byte delay, boolean alreadyOpen) {
        MinesweeperScreen.floodCount = 0;
        this.floodFill(row, col, (byte)0, alreadyOpen);
    }

    /**
     * Opens the cell, stores its mined-neighbour count and queues its animation if it is in the
     * visible window; a count of 0 then spreads the fill to all eight neighbours. A cell is
     * entered only while covered, or while opened when alreadyOpen is true, so a reveal on an
     * opened zero cell spreads into its covered neighbours without counting that cell again.
     * Setting state 1 before spreading is what stops the fill from revisiting a cell.
     */
    private void floodFill(int row, int col, byte delay, boolean alreadyOpen) {
        // The range test ends the call for neighbours off the board, so the recursive calls below
        // need no edge checks of their own.
        while (row >= 0 && row < this.rows && col >= 0 && col < this.cols && (this.cellStates[row][col] == 0 || this.cellStates[row][col] == 1 && alreadyOpen)) {
            byte count;
            int mc = col;
            int mr = row;
            // count mines among the eight neighbours
            byte count2 = 0;
            // Every neighbour test guards the edge before indexing: at cell (0,0) only the right,
            // down and down-right neighbours are looked at.
            if (mr > 0 && mc > 0 && this.mined[mr - 1][mc - 1]) {
                count2 = 1;
            }
            if (mr > 0 && this.mined[mr - 1][mc]) {
                count2++;
            }
            if (mr > 0 && mc < this.cols - 1 && this.mined[mr - 1][mc + 1]) {
                count2++;
            }
            if (mc > 0 && this.mined[mr][mc - 1]) {
                count2++;
            }
            if (mc < this.cols - 1 && this.mined[mr][mc + 1]) {
                count2++;
            }
            if (mr < this.rows - 1 && mc > 0 && this.mined[mr + 1][mc - 1]) {
                count2++;
            }
            if (mr < this.rows - 1 && this.mined[mr + 1][mc]) {
                count2++;
            }
            if (mr < this.rows - 1 && mc < this.cols - 1 && this.mined[mr + 1][mc + 1]) {
                count2++;
            }
            count = count2;
            this.cellStates[row][col] = 1;
            this.counts[row][col] = count;
            // Cells outside the view are not queued; their animFrames stays 100 from restart, so
            // paint shows them opened at once.
            if (row >= this.viewRow && row < this.viewRow + this.visibleRows && col >= this.viewCol && col < this.viewCol + this.visibleCols && !alreadyOpen) {
                this.animFrames[row][col] = delay;
                this.pendingCells.addElement(new Short((short)((row << 8) + col)));
            }
            // A cell entered with alreadyOpen was counted when it first opened.
            if (!alreadyOpen) {
                --this.cellsLeft;
            }
            ++MinesweeperScreen.floodCount;
            // A cell with mined neighbours stops the spread, so numbered cells form the edge of
            // each opened area.
            if (count != 0) break;
            this.floodFill(row - 1, col - 1, delay, false);
            this.floodFill(row - 1, col, delay, false);
            this.floodFill(row - 1, col + 1, delay, false);
            this.floodFill(row, col - 1, delay, false);
            this.floodFill(row, col + 1, delay, false);
            this.floodFill(row + 1, col - 1, delay, false);
            this.floodFill(row + 1, col, delay, false);
            // the last neighbour is handled by the next pass of the loop
            alreadyOpen = false;
            ++col;
            ++row;
        }
    }

    /**
     * Runs once per game tick, unless the app is paused. It advances the timer and every queued
     * animation, then reports a finished game once its animations end, then carries out at most
     * one pointer gesture and one key press.
     */
    public final void tick() {
        if (SoundPlayer.appPaused) {
            return;
        }
        // After a load, the first tick restarts the clock, so the time between saving and loading
        // is not counted.
        if (this.firstTick) {
            this.firstTick = false;
            this.lastTickMs = System.currentTimeMillis();
        }
        // Adds at most one second per tick and carries the rest: 950 ms plus a 120 ms tick gives
        // 1070, one more second, and 70 ms left over.
        if (this.gameState == 0 && this.timerRunning) {
            long now = System.currentTimeMillis();
            this.elapsedMs += now - this.lastTickMs;
            if (this.elapsedMs > 1000L) {
                ++this.seconds;
                this.elapsedMs -= 1000L;
            }
            this.lastTickMs = now;
        }
        // The walk goes backwards so that removeElementAt(i) only shifts entries that have already
        // been visited.
        int i = this.pendingCells.size() - 1;
        while (i >= 0) {
            // Unpacks the coordinate: 773 gives column 773 & 0xFF = 5 and row 773 >> 8 = 3.
            short shortCoord = (Short)this.pendingCells.elementAt(i);
            int col = shortCoord & 0xFF;
            int row = shortCoord >> 8;
            this.animFrames[row][col]++;
            // An animation ends after a number of frames that depends on the state: 8 for opened,
            // 7 for a mine, 9 for state 2, 7 for state 3 and 5 for state 0. Setting 100 hands the
            // cell over to paint's cached drawing.
            if (this.cellStates[row][col] == 1 && this.animFrames[row][col] >= 8 || this.cellStates[row][col] == 5 && this.animFrames[row][col] >= 7 || this.cellStates[row][col] == 2 && this.animFrames[row][col] >= MinesweeperScreen.questionFrames.length || this.cellStates[row][col] == 3 && this.animFrames[row][col] >= MinesweeperScreen.flagFrames.length || this.cellStates[row][col] == 0 && this.animFrames[row][col] >= this.unflagFrames.length && !this.unmarking || this.cellStates[row][col] == 0 && this.animFrames[row][col] >= this.unmarkFrames.length && this.unmarking) {
                this.animFrames[row][col] = 100;
                this.pendingCells.removeElementAt(i);
            }
            --i;
        }
        if (this.pendingCells.size() <= 0) {
            this.unmarking = false;
        }
        // End-of-game handling waits for the queue to drain, so the last reveal or mine animation
        // finishes first.
        if (this.pendingCells.size() > 0) {
            this.animating = true;
        } else if (this.animating) {
            this.needsRedraw = true;
            // Win test example: on a 10×10 board with 12 mines and no marks, opening all 88
            // mine-free cells leaves cellsLeft at 100 - 88 = 12, which equals minesLeft. The first
            // pass only sets solved and returns with animating still true, so the message below
            // appears on the next tick, after a redraw.
            if (this.cellsLeft == this.minesLeft && !this.solved) {
                this.solved = true;
                return;
            }
            this.animating = false;
            if (this.solved) {
                // Updates the saved records, plays the win sound and shows the win text, wrapped
                // to layoutRects[4], with a single OK choice.
                boolean newRecord = this.checkNewRecord();
                String winMsg = "WIN_MSG";
                if (newRecord) {
                    winMsg = "WIN_MSG_MS";
                }
                this.playSound(13, 1);
                DeviceInfo f = MainCanvas.font;
                String str = Strings.getString(winMsg);
                int maxW = MainCanvas.layoutRects[4];
                this.owner.showListMenuKeep(8, null, f.wrap(str, maxW), new String[]{Strings.getString("OK")});
            }
            // The loss sound plays once the mine reveal animation has finished.
            if (this.gameState == 1) {
                this.playSound(11, 1);
            }
        }
        // touchMode records whether the pointer was in use before this tick; any real key (999999
        // means no key) hands control back to the cursor.
        boolean touchMode = !MainCanvas.pointerConsumed;
        if (GameCanvas.lastKey != 999999) {
            MainCanvas.pointerConsumed = true;
        }
        // While touch is enabled and nothing is animating, the current gesture position is passed
        // on to pointerPressed on every tick.
        if (this.owner.tsEnabled && !this.animating) {
            this.pointerPressed(GestureTracker.currentX, GestureTracker.currentY);
        }
        // Game keys as handled below: 5 right, 4 left, 3 down, 2 up, 0 and 6 cycle a mark, 10
        // reveals, and 12 and 13 open the pause menu.
        switch (this.owner.toGameKey(GameCanvas.lastKey)) {
            case 5: {
                if (this.animating) break;
                // On large touch screens whose pointer was in use, a key first moves the drawn
                // cursor back onto cursorRow and cursorCol; if the pointer was active before this
                // key, that is all the key does.
                if (MainCanvas.touchLarge && this.owner.tsEnabled && MainCanvas.pointerConsumed) {
                    this.focusCursor();
                    if (touchMode) break;
                }
                // The cursor moves by one 44-pixel cell; if that would pass the board edge, the
                // view scrolls instead and the cursor stays put. For example, with boardX 10,
                // width 220 and cursorX 208, the move to 252 passes 230, so the view scrolls if
                // columns remain.
                i = MainCanvas.cursorX + 44;
                if (i > this.boardX + this.boardPixelW) {
                    if (this.viewCol + this.visibleCols < this.cols) {
                        ++this.viewCol;
                        ++this.cursorCol;
                        this.needsRedraw = true;
                    }
                    break;
                }
                MainCanvas.cursorX = i;
                ++this.cursorCol;
                break;
            }
            case 4: {
                if (this.animating) break;
                if (MainCanvas.touchLarge && this.owner.tsEnabled && MainCanvas.pointerConsumed) {
                    this.focusCursor();
                    if (touchMode) break;
                }
                i = MainCanvas.cursorX - 44;
                if (i < this.boardX) {
                    if (this.viewCol > 0) {
                        --this.viewCol;
                        --this.cursorCol;
                        this.needsRedraw = true;
                    }
                    break;
                }
                MainCanvas.cursorX = i;
                --this.cursorCol;
                break;
            }
            case 3: {
                if (this.animating) break;
                if (MainCanvas.touchLarge && this.owner.tsEnabled && MainCanvas.pointerConsumed) {
                    this.focusCursor();
                    if (touchMode) break;
                }
                i = MainCanvas.cursorY + 44;
                if (i > this.boardY + this.boardPixelH) {
                    if (this.viewRow + this.visibleRows < this.rows) {
                        ++this.viewRow;
                        ++this.cursorRow;
                        this.needsRedraw = true;
                    }
                    break;
                }
                MainCanvas.cursorY = i;
                ++this.cursorRow;
                break;
            }
            case 2: {
                if (this.animating) break;
                if (MainCanvas.touchLarge && this.owner.tsEnabled && MainCanvas.pointerConsumed) {
                    this.focusCursor();
                    if (touchMode) break;
                }
                i = MainCanvas.cursorY - 44;
                if (i < this.boardY) {
                    if (this.viewRow > 0) {
                        --this.viewRow;
                        --this.cursorRow;
                        this.needsRedraw = true;
                    }
                    break;
                }
                MainCanvas.cursorY = i;
                --this.cursorRow;
                break;
            }
            case 0: 
            case 6: {
                if (this.animating) break;
                if (MainCanvas.touchLarge && this.owner.tsEnabled && MainCanvas.pointerConsumed) {
                    this.focusCursor();
                    if (touchMode) break;
                }
                // Marks can only change while the game is in play.
                if (this.gameState == 1 || this.animating) break;
                if (this.cellStates[this.cursorRow][this.cursorCol] == 0 || this.cellStates[this.cursorRow][this.cursorCol] == 2 || this.cellStates[this.cursorRow][this.cursorCol] == 3) {
                    this.playSound(2, 1);
                }
                // Marks cycle 0 → 3 → 2 → 0, each change queued for animation. A state-3 mark on a
                // mine lowers both minesLeft and cellsLeft, so it leaves the win test unchanged,
                // while the same mark on a mine-free cell lowers only minesLeft.
                switch (this.cellStates[this.cursorRow][this.cursorCol]) {
                    case 3: {
                        this.cellStates[this.cursorRow][this.cursorCol] = 2;
                        this.animFrames[this.cursorRow][this.cursorCol] = 0;
                        this.pendingCells.addElement(new Short((short)((this.cursorRow << 8) + this.cursorCol)));
                        this.needsRedraw = true;
                        ++this.minesLeft;
                        if (this.mined[this.cursorRow][this.cursorCol]) {
                            ++this.cellsLeft;
                            break;
                        }
                        break;
                    }
                    case 2: {
                        this.cellStates[this.cursorRow][this.cursorCol] = 0;
                        this.animFrames[this.cursorRow][this.cursorCol] = 0;
                        this.pendingCells.addElement(new Short((short)((this.cursorRow << 8) + this.cursorCol)));
                        this.needsRedraw = true;
                        break;
                    }
                    case 0: {
                        this.cellStates[this.cursorRow][this.cursorCol] = 3;
                        this.animFrames[this.cursorRow][this.cursorCol] = 0;
                        this.pendingCells.addElement(new Short((short)((this.cursorRow << 8) + this.cursorCol)));
                        this.needsRedraw = true;
                        --this.minesLeft;
                        if (!this.mined[this.cursorRow][this.cursorCol]) break;
                        --this.cellsLeft;
                    }
                }
                break;
            }
            case 12: 
            case 13: {
                if (this.animating) break;
                this.owner.showPauseMenu();
                break;
            }
            case 10: {
                if (this.gameState == 1 || this.animating) break;
                if (MainCanvas.touchLarge && this.owner.tsEnabled && MainCanvas.pointerConsumed) {
                    this.focusCursor();
                    if (touchMode) break;
                }
                // The clock starts on the first reveal of a game rather than when the board
                // appears.
                if (!this.timerRunning) {
                    this.timerRunning = true;
                    this.lastTickMs = System.currentTimeMillis();
                }
                // Revealing an opened cell spreads only if its count is 0. The sound depends on
                // how many cells were queued: none is silent, one plays sound 3, and more play
                // sound 5.
                if (this.cellStates[this.cursorRow][this.cursorCol] == 1) {
                    this.revealFrom(this.cursorRow, this.cursorCol, (byte)0, true);
                    if (this.pendingCells.size() == 0) break;
                    if (this.pendingCells.size() == 1) {
                        this.playSound(3, 1);
                        break;
                    }
                    this.playSound(5, 1);
                    break;
                }
                // Only covered cells and state-2 cells can be revealed; a state-3 mark blocks the
                // reveal.
                if (this.cellStates[this.cursorRow][this.cursorCol] != 0 && this.cellStates[this.cursorRow][this.cursorCol] != 2) break;
                // A loss turns every mine into state 5 with an animation and every state-3 mark on
                // a mine-free cell into state 4; gameState 1 then blocks further reveals.
                if (this.mined[this.cursorRow][this.cursorCol]) {
                    this.playSound(4, 1);
                    this.gameState = 1;
                    i = 0;
                    while (i < this.rows) {
                        int j = 0;
                        while (j < this.cols) {
                            if (this.mined[i][j]) {
                                this.cellStates[i][j] = 5;
                                this.animFrames[i][j] = 0;
                                this.pendingCells.addElement(new Short((short)((i << 8) + j)));
                            } else if (this.cellStates[i][j] == 3) {
                                this.cellStates[i][j] = 4;
                            }
                            ++j;
                        }
                        ++i;
                    }
                } else {
                    // A state-2 cell is reset to covered first, because floodFill enters only
                    // covered cells when alreadyOpen is false.
                    this.cellStates[this.cursorRow][this.cursorCol] = 0;
                    this.revealFrom(this.cursorRow, this.cursorCol, (byte)0, false);
                    if (this.pendingCells.size() != 0) {
                        if (this.pendingCells.size() == 1) {
                            this.playSound(3, 1);
                        } else {
                            this.playSound(5, 1);
                        }
                    }
                }
                this.needsRedraw = true;
            }
        }
        // Clears the key so each press is handled on one tick only.
        GameCanvas.lastKey = 999999;
    }

    /**
     * When needsRedraw is set, rebuilds the cached screen image with the background, title,
     * counters, settled cells and minimap. Then, on every frame, it copies that image and draws
     * the toolbar or soft key, the cells still animating, the timer and the cursor on top.
     */
    public final void paint(Graphics g) {
        if (this.needsRedraw) {
            this.needsRedraw = false;
            Graphics buf = MainCanvas.screenBuffer.getGraphics();
            buf.drawImage(MainCanvas.backBuffer, 0, 0, 20);
            if (GameCanvas.tickCount >= 480) {
                MainCanvas.font.drawString(buf, this.title, GameCanvas.tickCount >> 1, (MainCanvas.headerH >> 1) - (MainCanvas.font.lineHeight() >> 1), 17);
            } else {
                MainCanvas.font.drawString(buf, this.title, GameCanvas.tickCount >> 1, 0, 17);
            }
            // Both counter boxes are drawn in either layout, but only the left box's value
            // (minesLeft) is cached here; the timer changes without needsRedraw, so it is drawn
            // every frame further down.
            if (DeviceInfo.layoutFlag) {
                buf.setColor(0);
                buf.fillRect(MainCanvas.layoutRects[0] + (MainCanvas.layoutRects[2] >> 2) - 6 - this.textHalfWidth, MainCanvas.layoutRects[1] - 8, this.textWidth, MainCanvas.font.lineHeight() + 2);
                buf.fillRect(MainCanvas.layoutRects[0] + MainCanvas.layoutRects[2] - (MainCanvas.layoutRects[2] >> 2) + 6 - this.textHalfWidth, MainCanvas.layoutRects[1] - 8, this.textWidth, MainCanvas.font.lineHeight() + 2);
                buf.setColor(15245902);
                buf.drawRect(MainCanvas.layoutRects[0] + (MainCanvas.layoutRects[2] >> 2) - 6 - this.textHalfWidth, MainCanvas.layoutRects[1] - 8, this.textWidth, MainCanvas.font.lineHeight() + 2);
                buf.drawRect(MainCanvas.layoutRects[0] + MainCanvas.layoutRects[2] - (MainCanvas.layoutRects[2] >> 2) + 6 - this.textHalfWidth, MainCanvas.layoutRects[1] - 8, this.textWidth, MainCanvas.font.lineHeight() + 2);
                MainCanvas.font.drawString(buf, "" + this.minesLeft, MainCanvas.layoutRects[0] + (MainCanvas.layoutRects[2] >> 2) - 6, MainCanvas.layoutRects[1] - 6, 17);
            } else {
                buf.drawImage(this.textImage, MainCanvas.layoutRects[0] + (MainCanvas.layoutRects[2] >> 2) - 6, MainCanvas.layoutRects[1], 17);
                buf.drawImage(this.textImage, MainCanvas.layoutRects[0] + MainCanvas.layoutRects[2] - (MainCanvas.layoutRects[2] >> 2) + 6, MainCanvas.layoutRects[1], 17);
                MainCanvas.font.drawString(buf, "" + this.minesLeft, MainCanvas.layoutRects[0] + (MainCanvas.layoutRects[2] >> 2) - 6, MainCanvas.layoutRects[1] + (this.textImage.getHeight() >> 1) - (MainCanvas.font.lineHeight() >> 1) - 1, 17);
            }
            // When the view is not at an edge, one extra row or column beyond it is drawn 44
            // pixels outside the board, and the clip, widened by 22 pixels, shows half of it. With
            // viewRow 2, for example, startRow is -1 and the first drawn board row is 1.
            int startRow = 0;
            int startCol = 0;
            int endRow = this.visibleRows;
            int endCol = this.visibleCols;
            boolean drawTop = false;
            boolean drawLeft = false;
            boolean drawBottom = false;
            boolean drawRight = false;
            int drawX = this.boardX;
            int drawY = this.boardY;
            if (this.viewRow > 0) {
                drawTop = true;
                drawY -= 44;
                startRow = -1;
            }
            if (this.viewCol > 0) {
                drawLeft = true;
                drawX -= 44;
                startCol = -1;
            }
            if (this.viewRow + this.visibleRows < this.rows) {
                drawBottom = true;
                ++endRow;
            }
            if (this.viewCol + this.visibleCols < this.cols) {
                drawRight = true;
                ++endCol;
            }
            buf.setClip(this.boardX - 22, this.boardY - 22, this.boardPixelW + 44, this.boardPixelH + 44);
            int y = drawY;
            int row = startRow;
            while (row < endRow) {
                int x = drawX;
                int col = startCol;
                while (col < endCol) {
                    // the corner cells of the partly visible border are skipped
                    if (!(drawTop && drawLeft && row == startRow && col == startCol || drawTop && drawRight && row == startRow && col == endCol - 1 || drawBottom && drawLeft && row == endRow - 1 && col == startCol || drawBottom && drawRight && row == endRow - 1 && col == endCol - 1) && this.animFrames[row + this.viewRow][col + this.viewCol] == 100) {
                        // Only settled cells (animFrames 100) are cached here; cells still
                        // animating are drawn by drawPendingCells each frame. count stays -1
                        // unless the cell is opened.
                        byte count = -1;
                        if (this.cellStates[row + this.viewRow][col + this.viewCol] == 1) {
                            count = this.counts[row + this.viewRow][col + this.viewCol];
                        }
                        if (this.cellStates[row + this.viewRow][col + this.viewCol] == 5) {
                            buf.clipRect(x, y, 44, 44);
                            // 264 is 6 × 44, so the cached mine shows frame 6, the last of the
                            // seven mine animation frames.
                            buf.drawImage(this.bombImage, x - 264, y, 20);
                        } else {
                            buf.clipRect(x, y, 44, 44);
                            buf.drawImage(this.tilesImage, x - this.cellStates[row + this.viewRow][col + this.viewCol] * 44, y, 20);
                            if (count > 0) {
                                buf.clipRect(x + this.numOffsetX, y + this.numOffsetY, this.numCellWidth, this.numHeight);
                                // The digit frames start at 1: a count of 3 shifts the strip left
                                // by 2 × numCellWidth.
                                buf.drawImage(this.numImage, x + this.numOffsetX - this.numCellWidth * (count - 1), y + this.numOffsetY, 20);
                            }
                        }
                        // clipRect only narrows the clip, so the board clip is set again before
                        // the next cell.
                        buf.setClip(this.boardX - 22, this.boardY - 22, this.boardPixelW + 44, this.boardPixelH + 44);
                    }
                    ++col;
                    x += 44;
                }
                ++row;
                y += 44;
            }
            buf.setClip(0, 0, GameCanvas.tickCount, GameCanvas.counter);
            buf.setClip(0, 0, GameCanvas.tickCount, GameCanvas.counter);
            // Redraws the minimap from scratch: covered cells are skipped, mines in state 5 get
            // one colour and every other uncovered or marked cell another, drawn as one pixel or
            // as a 2×2 block.
            this.frameGraphics.setColor(7804160);
            if (this.owner.getWidth() >= 320) {
                this.frameGraphics.fillRect(this.borderX, this.borderY, this.cols << 1, this.rows << 1);
            } else {
                this.frameGraphics.fillRect(this.borderX, this.borderY, this.cols, this.rows);
            }
            int r = 0;
            while (r < this.rows) {
                int c = 0;
                while (c < this.cols) {
                    int palColor;
                    if (this.cellStates[r][c] == 5) {
                        palColor = 0;
                    } else {
                        if (this.cellStates[r][c] == 0) {
                            ++c;
                            continue;
                        }
                        palColor = 13920768;
                    }
                    this.frameGraphics.setColor(palColor);
                    if (this.owner.getWidth() >= 320) {
                        this.frameGraphics.fillRect(this.borderX + (c << 1), this.borderY + (r << 1), 2, 2);
                    } else {
                        this.frameGraphics.drawLine(this.borderX + c, this.borderY + r, this.borderX + c, this.borderY + r);
                    }
                    ++c;
                }
                ++r;
            }
            // The black rectangle marks the visible window on the minimap, and only appears when
            // the board is larger than the view.
            if (this.visibleRows < this.rows || this.visibleCols < this.cols) {
                this.frameGraphics.setColor(0);
                if (this.owner.getWidth() >= 320) {
                    this.frameGraphics.drawRect(this.borderX + (this.viewCol << 1), this.borderY + (this.viewRow << 1), this.visibleCols << 1, this.visibleRows << 1);
                } else {
                    this.frameGraphics.drawRect(this.borderX + this.viewCol, this.borderY + this.viewRow, this.visibleCols, this.visibleRows);
                }
            }
            // Anchor 17 (TOP|HCENTER) centres the minimap at GameCanvas.tickCount >> 1.
            buf.drawImage(this.frameBuffer, GameCanvas.tickCount >> 1, MainCanvas.layoutRects[1], 17);
        }
        g.drawImage(MainCanvas.screenBuffer, 0, 0, 20);
        // Touch toolbar: the stripe is tiled across the bottom, and three 44-pixel slots, 66
        // pixels apart, show tilesImage frames 1 to 3. The first slot starts 88 pixels left of the
        // midpoint between the card bar and GameCanvas.tickCount: with arrowX 100 and tickCount
        // 360, the slots sit at 142, 208 and 274. pointerPressed hit-tests the same geometry.
        if (this.owner.tsEnabled) {
            int i = 0;
            while (i < GameCanvas.tickCount) {
                if (GameCanvas.tickCount > 320) {
                    g.drawImage(this.stripeImage, i, GameCanvas.counter, Graphics.BOTTOM | Graphics.LEFT);
                } else {
                    g.drawImage(this.stripeImage, i, GameCanvas.counter + (this.stripeImage.getHeight() >> 1), Graphics.BOTTOM | Graphics.LEFT);
                }
                i += this.stripeImage.getWidth();
            }
            int arrowX = this.owner.drawCardBar(g);
            int slotX = arrowX + (GameCanvas.tickCount - arrowX >> 1) - 88;
            int slotY = GameCanvas.counter - (this.owner.getTileH() >> 1);
            int i2 = 0;
            while (i2 < 3) {
                g.setClip(slotX, 0, 44, GameCanvas.counter);
                g.drawImage(this.tilesImage, slotX - (i2 + 1) * 44, slotY, Graphics.VCENTER | Graphics.LEFT);
                g.setClip(0, 0, GameCanvas.tickCount, GameCanvas.counter);
                if (i2 == this.activeTool - 1) {
                    g.drawImage(this.highlightImage, slotX, slotY - 1, Graphics.VCENTER | Graphics.LEFT);
                }
                slotX += 66;
                ++i2;
            }
        } else {
            this.owner.drawSoftKeyLeft(g, Strings.getString("MENU"), null);
        }
        // Animations are drawn over the cached image on every frame, so advancing a frame does not
        // force a rebuild.
        this.drawPendingCells(g);
        g.setClip(0, 0, GameCanvas.tickCount, GameCanvas.counter);
        if (DeviceInfo.layoutFlag) {
            DeviceInfo f = MainCanvas.font;
            String s = "" + this.seconds;
            int x = MainCanvas.layoutRects[0] + MainCanvas.layoutRects[2] - (MainCanvas.layoutRects[2] >> 2) + 6;
            int y = MainCanvas.layoutRects[1] - 6;
            f.drawString(g, s, x, y, 17);
        } else {
            DeviceInfo f = MainCanvas.font;
            String s = "" + this.seconds;
            int x = MainCanvas.layoutRects[0] + MainCanvas.layoutRects[2] - (MainCanvas.layoutRects[2] >> 2) + 6;
            int y = MainCanvas.layoutRects[1] + (this.textImage.getHeight() >> 1) - (MainCanvas.font.lineHeight() >> 1) - 1;
            f.drawString(g, s, x, y, 17);
        }
        // The cursor is shown on key-driven devices, or on large touch screens once a key has been
        // used.
        if (!this.owner.tsEnabled) {
            MainCanvas.drawCursor(g);
        } else if (MainCanvas.touchLarge && MainCanvas.pointerConsumed) {
            MainCanvas.drawCursor(g);
        }
    }

    /**
     * Saves the game, then drops the images and grids so the garbage collector can reclaim them.
     */
    public final void leave() {
        this.saveGame();
        this.textImage = null;
        this.tilesImage = null;
        this.rotImage = null;
        this.bombImage = null;
        this.numImage = null;
        this.horizImage = null;
        this.vertImage = null;
        this.coloringImage = null;
        this.mined = null;
        this.cellStates = null;
        this.animFrames = null;
        this.counts = null;
        System.gc();
        MM.refreshIfIdle();
    }

    /**
     * Clears every cell to covered and settled and blanks the minimap. With i == 0 it lays new
     * mines; any other value keeps the current mine grid. It then resets the cursor, view, timer
     * and counters and saves.
     */
    public final void restart(int i) {
        int i1;
        this.frameGraphics.setColor(7804160);
        if (!MainCanvas.musicOnly) {
            MainCanvas.music.stopSilently();
        }
        if (this.owner.getWidth() >= 320) {
            this.frameGraphics.fillRect(this.borderX, this.borderY, this.cols << 1, this.rows << 1);
        } else {
            this.frameGraphics.fillRect(this.borderX, this.borderY, this.cols, this.rows);
        }
        int r = 0;
        while (r < this.rows) {
            i1 = 0;
            while (i1 < this.cols) {
                this.cellStates[r][i1] = 0;
                this.animFrames[r][i1] = 100;
                this.counts[r][i1] = 0;
                ++i1;
            }
            ++r;
        }
        // Mode 4 draws its own mine count: on a 9×9 board the upper bound is min(100, 80) = 80.
        if (i == 0) {
            if (this.mode == 4) {
                this.mineTotal = MM.randomInRange(30, Math.min(100, this.rows * this.cols - 1));
            }
            r = 0;
            while (r < this.rows) {
                i1 = 0;
                while (i1 < this.cols) {
                    this.mined[r][i1] = false;
                    ++i1;
                }
                ++r;
            }
            i1 = 0;
            // Mines are placed by drawing random cells until mineTotal distinct ones are mined, so
            // mineTotal has to stay below rows × cols or this loop never ends.
            while (i1 < this.mineTotal) {
                int col = MM.randomInRange(0, this.cols - 1);
                int row = MM.randomInRange(0, this.rows - 1);
                if (!this.mined[row][col]) {
                    this.mined[row][col] = true;
                    ++i1;
                }
            }
        }
        this.cursorRow = 0;
        this.cursorCol = 0;
        this.viewRow = 0;
        this.viewCol = 0;
        this.focusCursor();
        this.seconds = 0;
        this.elapsedMs = 0L;
        this.minesLeft = this.mineTotal;
        this.cellsLeft = this.rows * this.cols;
        this.gameState = 0;
        this.needsRedraw = true;
        this.solved = false;
        // Counts a started game for the fixed modes 1 to 3 (counters 4 to 6), but not while a save
        // is being loaded.
        if (this.mode < 4 && !this.firstTick) {
            MainCanvas.incrementCounter(4 + (this.mode - 1));
        }
        this.timerRunning = false;
        this.saveGame();
    }

    /**
     * Restarts the clock reference so the time spent away is not added to elapsedMs.
     */
    public final void continueGame() {
        this.lastTickMs = System.currentTimeMillis();
        this.focusCursor();
    }

    public final void deleteSave() {
    }

    /**
     * Puts the cursor at the centre of the cell: with cursorCol 3 and viewCol 1, x is boardX + 2 ×
     * 44 + 22 = boardX + 110.
     */
    private void focusCursor() {
        MainCanvas.setCursorPos(this.boardX + (this.cursorCol - this.viewCol) * 44 + 22, this.boardY + (this.cursorRow - this.viewRow) * 44 + 22);
    }

    /**
     * Draws the current frame of each queued cell, reading animFrames and cellStates to pick the
     * image strip and column, with clipping to the board area plus a 22-pixel margin.
     */
    private void drawPendingCells(Graphics g) {
        g.setClip(this.boardX - 22, this.boardY - 22, this.boardPixelW + 44, this.boardPixelH + 44);
        int i = this.pendingCells.size() - 1;
        while (i >= 0) {
            short shortCoord = (Short)this.pendingCells.elementAt(i);
            int col = shortCoord & 0xFF;
            int row = shortCoord >> 8;
            if (this.animFrames[row][col] >= 0) {
                int x = this.boardX + (col - this.viewCol) * 44;
                int y = this.boardY + (row - this.viewRow) * 44;
                switch (this.cellStates[row][col]) {
                    case 0: {
                        g.clipRect(x, y, 44, 44);
                        if (!this.unmarking) {
                            g.drawImage(this.coloringImage, x - this.unflagFrames[this.animFrames[row][col]] * 44, y, Graphics.TOP | Graphics.LEFT);
                            break;
                        }
                        g.drawImage(this.coloringImage, x - this.unmarkFrames[this.animFrames[row][col]] * 44, y, Graphics.TOP | Graphics.LEFT);
                        break;
                    }
                    case 2: {
                        g.clipRect(x, y, 44, 44);
                        g.drawImage(this.coloringImage, x - MinesweeperScreen.questionFrames[this.animFrames[row][col]] * 44, y, Graphics.TOP | Graphics.LEFT);
                        break;
                    }
                    case 3: {
                        g.clipRect(x, y, 44, 44);
                        g.drawImage(this.coloringImage, x - MinesweeperScreen.flagFrames[this.animFrames[row][col]] * 44, y, Graphics.TOP | Graphics.LEFT);
                        break;
                    }
                    case 1: {
                        // The opening animation uses a smaller frame, clipped to its own box and
                        // centred in the cell by the offsets computed in the constructor.
                        int rx = x + this.rotOffsetX;
                        int ry = y + this.rotOffsetY;
                        g.clipRect(rx, ry, this.rotCellWidth, this.rotHeight);
                        g.drawImage(this.rotImage, rx - this.animFrames[row][col] * this.rotCellWidth, ry, Graphics.TOP | Graphics.LEFT);
                        break;
                    }
                    case 5: {
                        g.clipRect(x, y, 44, 44);
                        g.drawImage(this.bombImage, x - this.animFrames[row][col] * 44, y, Graphics.TOP | Graphics.LEFT);
                    }
                }
                g.setClip(this.boardX - 22, this.boardY - 22, this.boardPixelW + 44, this.boardPixelH + 44);
            }
            --i;
        }
    }

    /**
     * Only the fixed modes keep records: counter 10 + mode - 1 holds the best time (0 meaning none
     * yet) and counter 7 + mode - 1 the number of wins. It returns true only when an earlier best
     * time is beaten: a stored 120 against 95 seconds saves 95 and returns true, while a first win
     * saves its time and returns false, as does a tie.
     */
    private boolean checkNewRecord() {
        if (this.mode > 3) {
            return false;
        }
        int[] stats = o.current.getCounters();
        int existingScore = stats[10 + (this.mode - 1)];
        if (existingScore == 0 || existingScore > this.seconds) {
            stats[10 + (this.mode - 1)] = this.seconds;
        }
        stats[7 + (this.mode - 1)]++;
        o.current.save();
        return existingScore != 0 && existingScore > this.seconds;
    }

    /**
     * Handles three gesture phases from GestureTracker. On a release without a swipe, it pauses
     * from the card bar or acts on a board cell with the active tool. While dragging, it scrolls
     * the view one cell per axis. On a press, it selects a toolbar tool. It returns true when the
     * gesture was used.
     */
    public final boolean pointerPressed(int x, int y) {
        if (GestureTracker.justStopped()) {
            // A release in the bottom strip, left of where the card bar ends, opens the pause menu
            // unless an animation is running.
            if (GestureTracker.currentY >= GameCanvas.counter - this.owner.getTileH() && !this.dragging) {
                int sx = this.owner.drawCardBar(null);
                if (GestureTracker.currentX <= sx) {
                    if (this.animating) {
                        return false;
                    }
                    this.owner.showPauseMenu();
                    return true;
                }
            } else if (!this.dragging) {
                if (this.gameState == 1) {
                    return false;
                }
                // Converts the tap to a cell: x = boardX + 100 with viewCol 2 gives column 2 + 100
                // / 44 = 4.
                if (x > this.boardX && x < this.boardX + this.visibleCols * 44 && y > this.boardY && y < this.boardY + this.visibleRows * 44) {
                    int col = this.viewCol + (x - this.boardX) / 44;
                    int row = this.viewRow + (y - this.boardY) / 44;
                    this.cursorCol = col;
                    this.cursorRow = row;
                    switch (this.activeTool) {
                        // Tool 1 clears any mark, giving back a state-3 mark to minesLeft, then
                        // passes KEY_NUM5 on to the owner's key handler.
                        case 1: {
                            if (this.cellStates[this.cursorRow][this.cursorCol] == 3) {
                                ++this.minesLeft;
                            }
                            if (this.cellStates[this.cursorRow][this.cursorCol] != 1) {
                                this.cellStates[this.cursorRow][this.cursorCol] = 0;
                            }
                            this.owner.keyPressed(Canvas.KEY_NUM5);
                            break;
                        }
                        // Tool 2 leaves opened cells alone; on a covered cell it sets state 3 and
                        // adjusts minesLeft and cellsLeft as a key mark would, then passes
                        // KEY_STAR on.
                        case 2: {
                            if (this.cellStates[this.cursorRow][this.cursorCol] == 1) break;
                            if (this.cellStates[this.cursorRow][this.cursorCol] == 2) {
                                this.cellStates[this.cursorRow][this.cursorCol] = 2;
                                this.unmarking = true;
                            } else if (this.cellStates[this.cursorRow][this.cursorCol] == 0) {
                                this.cellStates[this.cursorRow][this.cursorCol] = 3;
                                --this.minesLeft;
                                if (this.mined[this.cursorRow][this.cursorCol]) --this.cellsLeft;
                            }
                            this.owner.keyPressed(Canvas.KEY_STAR);
                            break;
                        }
                        // Tool 3 steps a mark back: state 3 becomes 2, restoring the counts, and
                        // state 2 becomes covered.
                        case 3: {
                            if (this.cellStates[this.cursorRow][this.cursorCol] == 3) {
                                this.cellStates[this.cursorRow][this.cursorCol] = 2;
                                ++this.minesLeft;
                                if (this.mined[this.cursorRow][this.cursorCol]) ++this.cellsLeft;
                            } else if (this.cellStates[this.cursorRow][this.cursorCol] == 2) {
                                this.cellStates[this.cursorRow][this.cursorCol] = 0;
                            }
                            this.owner.keyPressed(Canvas.KEY_STAR);
                        }
                    }
                    return true;
                }
            } else if (this.dragging) {
                this.dragging = false;
            }
        } else if (GestureTracker.isDragging()) {
            // minimum swipe distance grows with the screen width
            int fl = 3;
            if (GameCanvas.tickCount >= 600) {
                fl = 30;
            } else if (GameCanvas.tickCount >= 480) {
                fl = 25;
            } else if (GameCanvas.tickCount >= 320) {
                fl = 10;
            }
            // Swipes count only above the bottom strip. Each axis past the threshold scrolls the
            // view and cursor by one cell; a left swipe that scrolls returns at once, while the
            // other directions can combine in one tick.
            if (GestureTracker.currentY < GameCanvas.counter - this.owner.getTileH()) {
                if (GestureTracker.deltaX < -fl) {
                    this.dragging = true;
                    if (this.viewCol > 0) {
                        --this.viewCol;
                        --this.cursorCol;
                        this.needsRedraw = true;
                        return true;
                    }
                }
                if (GestureTracker.deltaY < -fl) {
                    this.dragging = true;
                    if (this.viewRow > 0) {
                        --this.viewRow;
                        --this.cursorRow;
                        this.needsRedraw = true;
                    }
                }
                if (GestureTracker.deltaX > fl) {
                    this.dragging = true;
                    if (this.viewCol + this.visibleCols < this.cols) {
                        ++this.viewCol;
                        ++this.cursorCol;
                        this.needsRedraw = true;
                    }
                }
                if (GestureTracker.deltaY > fl) {
                    this.dragging = true;
                    if (this.viewRow + this.visibleRows < this.rows) {
                        ++this.viewRow;
                        ++this.cursorRow;
                        this.needsRedraw = true;
                    }
                }
            }
        } else if (GestureTracker.isPressed()) {
            // Hit-tests the same three toolbar slots that paint draws, with the target reaching 22
            // pixels above and below the slot image.
            int arrowX = this.owner.arrowEdgeX();
            int slotX = arrowX + (GameCanvas.tickCount - arrowX >> 1) - 88;
            int slotY = GameCanvas.counter - (this.owner.getTileH() >> 1);
            int s = 0;
            while (s < 3) {
                if (x >= slotX && x <= slotX + 44 && y >= slotY - 22 && y <= slotY + 44 + 22) {
                    this.activeTool = s + 1;
                    this.needsRedraw = true;
                    return true;
                }
                slotX += 66;
                ++s;
            }
        }
        return false;
    }

    public final void resume() {
        this.lastTickMs = System.currentTimeMillis();
    }

    /**
     * Stops whatever sound is playing and plays sound id once, unless only music is allowed.
     */
    private void playSound(int id, int loops) {
        if (!MainCanvas.musicOnly) {
            MainCanvas.music.stopCurrent();
            MainCanvas.music.play(id, 1);
        }
    }

    /**
     * Writes the game to record 1 in this order: mode, mine total, size, each grid preceded by its
     * two dimensions, then the cursor, view, timer, cellsLeft and timerRunning. start(0) must read
     * the fields back in the same order.
     */
    private void saveGame() {
        RecordStore rs = null;
        ByteArrayOutputStream baos = null;
        DataOutputStream dos = null;
        try {
            String storeName = MinesweeperScreen.recordName;
            // When AppGuard.isEmulator() is true, the save goes under a different store name.
            if (AppGuard.isEmulator()) {
                storeName = "svgm";
            }
            // A lost or won game deletes the store, so there is nothing left to resume.
            if (this.gameState != 0 || this.solved) {
                RecordStore.deleteRecordStore(storeName);
            } else {
                rs = RecordStore.openRecordStore(storeName, true);
                baos = new ByteArrayOutputStream();
                dos = new DataOutputStream(baos);
                dos.writeInt(this.mode);
                dos.writeInt(this.mineTotal);
                dos.writeInt(this.rows);
                dos.writeInt(this.cols);
                dos.writeInt(this.mined.length);
                dos.writeInt(this.mined[0].length);
                int i = 0;
                while (i < this.mined.length) {
                    int j = 0;
                    while (j < this.mined[i].length) {
                        dos.writeBoolean(this.mined[i][j]);
                        ++j;
                    }
                    ++i;
                }
                dos.writeInt(this.counts.length);
                dos.writeInt(this.counts[0].length);
                i = 0;
                while (i < this.counts.length) {
                    int j = 0;
                    while (j < this.counts[i].length) {
                        dos.writeByte(this.counts[i][j]);
                        ++j;
                    }
                    ++i;
                }
                dos.writeInt(this.cellStates.length);
                dos.writeInt(this.cellStates[0].length);
                i = 0;
                while (i < this.cellStates.length) {
                    int j = 0;
                    while (j < this.cellStates[i].length) {
                        dos.writeByte(this.cellStates[i][j]);
                        ++j;
                    }
                    ++i;
                }
                dos.writeInt(this.minesLeft);
                dos.writeInt(this.cursorRow);
                dos.writeInt(this.cursorCol);
                dos.writeInt(this.viewRow);
                dos.writeInt(this.viewCol);
                dos.writeInt(this.seconds);
                dos.writeLong(this.elapsedMs);
                dos.writeLong(this.lastTickMs);
                dos.writeInt(this.cellsLeft);
                dos.writeBoolean(this.timerRunning);
                byte[] data = baos.toByteArray();
                // The first save adds the record, which becomes record 1; later saves overwrite
                // record 1.
                if (rs.getNumRecords() == 0) {
                    rs.addRecord(data, 0, data.length);
                } else {
                    rs.setRecord(1, data, 0, data.length);
                }
            }
        }
        catch (Exception exception) {
        }
        finally {
            if (rs != null) {
                try {
                    rs.closeRecordStore();
                    dos.close();
                    baos.close();
                }
                catch (Exception exception) {
                }
            }
            System.gc();
        }
    }

    /**
     * True once a mine has been revealed or the win condition has been seen.
     */
    public final boolean isOver() {
        return this.gameState == 1 || this.solved;
    }

    public final int getMode() {
        return this.mode;
    }

    /**
     * Starts sound 8 looping (-1) when sound is enabled and nothing is playing.
     */
    public final void restartMusic() {
        if (SoundPlayer.enabled) {
            if (!MainCanvas.music.isPlaying()) {
                MainCanvas.music.play(8, -1);
            }
        }
    }
}
