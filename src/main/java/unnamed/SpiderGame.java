/*
 * Runs a Spider solitaire game on a Java ME screen: 104 cards are spread over ten tableau columns,
 * six stock rows of ten cards and eight foundation slots for finished runs. tick() drives play
 * once per frame. It waits for CardView animations to end and then tidies up after a move: it
 * respaces columns, turns up uncovered cards and looks for complete runs. It also steps the
 * multi-frame phases (dealing a stock row, sending a run to a foundation, undoing either) and
 * finally maps the last key to cursor, selection, deal, undo, redo or menu actions; pointerPressed
 * turns taps into the same key presses. Moves are kept in two linked TreeNode lists for undo and
 * redo, and the whole state is written to a RecordStore by saveGame and read back in the same
 * order by loadOrNewGame.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class SpiderGame extends Screen {
    /**
     * Name of the store for the running game; autoSaveName holds the game as it stood right after
     * a new deal, which restart reloads to replay that deal.
     */
    public static String recordStoreName = "Spider";
    private static String autoSaveName    = "Spider0";

    /**
     * Values of the phase byte: 0 deals a stock row, 1 moves a completed run to a foundation, 2
     * waits for player input, 3 undoes a deal and 4 undoes a completion.
     */
    private static final byte PHASE_DEAL = 0;
    private static final byte PHASE_CURSOR = 2;

    /**
     * Move kinds stored in TreeNode.id; an ordinary move of cards between columns uses 0.
     */
    private static final byte MOVE_DEAL = 6;
    private static final byte MOVE_COMPLETE = 8;

    /**
     * Card size in pixels; ROW_STEP widens touch hit boxes above and below a top card.
     */
    private static final int CELL_W = 34;
    private static final int CELL_H = 50;
    private static final int ROW_STEP = 25;
    /**
     * Subtracted from the layout width before it is split into nine column gaps. For example, a
     * width of 400 gives (400 - 340) / 9 = 6, plus CELL_W, for a column spacing of 40.
     */
    private static final int SPACING_BASE = 340;

    // All 104 cards
    private CardView[] cards;
    // 10 tableau columns
    private Vector[] columns;
    // Stock piles
    private CardView[][] dealRows;
    // Completed foundation stacks
    private CardView[] foundations;
    // Number of stock rows already dealt to tableau
    private int dealtRows;
    // Number of completed foundation stacks
    private int completedCount;
    // Horizontal distance between tableau columns
    private int columnSpacing;
    /**
     * Vertical step between stacked cards when columns are first laid out, and the top margin
     * above the tableau.
     */
    private int rowSpacing = 6;

    /**
     * Horizontal offset between neighbouring stock piles and between neighbouring foundation
     * piles.
     */
    private int pileStep = 8;
    /**
     * Left edge of tableau column 0; column c starts at originX + c * columnSpacing.
     */
    private int originX;
    /**
     * This works because rowSpacing is declared and set above; loadOrNewGame later adds the layout
     * top to it.
     */
    private int originY = rowSpacing;
    /**
     * Position of the rightmost stock pile (row 5); row r is drawn pileStep * (5 - r) to its left.
     */
    private int stackX;
    private int stackY;

    /**
     * Suit mode 1 to 3, passed to createCards, saved with the game and used to pick per-level
     * profile counters.
     */
    private int level;

    /** Set when the game is won; the save is deleted on dispose. */
    private boolean won = false;
    /** Animation in progress — blocks input until done. */
    private boolean animating = false;

    /**
     * Drawn at the touch point while a drag is in progress.
     */
    private Image cardMarker;
    /**
     * Starts at 500, drops by 1 per card move, rises by 100 per completed run, and each undo
     * reverses the change.
     */
    private int score;
    private int moves;
    // Undo and redo history
    private TreeNode currentMove = null;
    /**
     * Head of the redo list; currentMove is the head of the undo list. pushMove clears this list
     * because a new move starts a new branch of history.
     */
    private TreeNode redoMove = null;
    /**
     * Set by redo of a deal so that the first card dealt does not overwrite the stored stock
     * position in currentMove.
     */
    private boolean skipRecord = false;

    /**
     * Score label prefix, read from the localized strings.
     */
    private String scoreLabel;
    private String movesLabel;
    private Image scoreImage;
    /**
     * Horizontal centre for the score image and labels, taken as half of GameCanvas.tickCount.
     */
    private int labelX;
    /**
     * Top of the score area. adjustColumnSpacing also uses it as the lower limit that columns
     * spread down to.
     */
    private int bottomY;
    private int scoreTextY;

    /**
     * Current phase, one of the values listed at PHASE_DEAL.
     */
    private byte phase;
    /**
     * Column under the cursor, 0 to 9. While dealing it is instead the column that receives the
     * next card.
     */
    private byte selectedColumn;
    /**
     * Column holding the picked-up run, or -1 when nothing is held.
     */
    private byte sourceColumn;
    /**
     * Reused by phase: the saved cursor column while dealing, the index of the next card to move
     * during a completion, and a countdown from 12 to 0 while a completion is undone.
     */
    private byte selectedIndex;
    /**
     * Index in sourceColumn of the first card of the picked-up run; every card from here to the
     * top moves together.
     */
    private byte splitIndex;

    /**
     * A phase step runs only when this is a multiple of four. The phases reset it to 0 when they
     * end.
     */
    private int frameCounter = 0;
    /**
     * Set once a press in the play area has been handled, so later polls of the same press are
     * ignored until the release path clears it.
     */
    private boolean touchDragged = false;
    /**
     * Position of the top card last touched. The drag marker is drawn only while both values are
     * above zero.
     */
    private int touchX = 0;
    private int touchY = 0;
    /**
     * Set when a press picks up a run, so the release over the same column does not drop it
     * straight back.
     */
    private boolean pickedUp = false;

    /**
     * Frames left to flash the outline of flashColumn, the empty column that blocked a deal; keys
     * are ignored until it reaches zero.
     */
    private int flashTimer;
    private int flashColumn;

    /**
     * Set while a card move is redone. If that move finishes a run, tick calls redo() to take the
     * completion node from the redo list instead of recording a new one.
     */
    private boolean redoing = false;

    /**
     * Loads card and score images and sets up empty columns, six stock rows of ten and eight
     * foundation slots. It then derives the score area position from the layout rectangles.
     */
    public SpiderGame(MainCanvas app, String name) {
        super(app, name);
        CardView.loadImages();
        // Passed to owner.showHelp when the help zone of the touch bar is tapped.
        index = 2;
        cardMarker = MainCanvas.loadImage("card_marker");

        cards = new CardView[104];
        columns = new Vector[10];
        for (int i = 0; i < 10; i++) {
            columns[i] = new Vector();
        }
        dealRows = new CardView[6][10];
        foundations = new CardView[8];
        scoreLabel = Strings.getString("LBL_SCORE") + ": ";
        movesLabel = Strings.getString("LBL_MOVES") + ": ";
        scoreImage = MainCanvas.loadImage("score");

        labelX = GameCanvas.tickCount >> 1;
        // With touch enabled, 50 extra pixels are kept clear at the bottom for the touch bar, and
        // paint adds the same 50 back when it draws the score.
        if (app.tsEnabled) {
            bottomY = MainCanvas.layoutRects[1] + MainCanvas.layoutRects[3] - this.scoreImage.getHeight() - 50;
        } else {
            bottomY = MainCanvas.layoutRects[1] + MainCanvas.layoutRects[3] - this.scoreImage.getHeight() - 1;
        }
        // In this layout mode the score text sits one font line down; otherwise it is centred on
        // the score image.
        if (DeviceInfo.layoutFlag) {
            scoreTextY = MainCanvas.font.lineHeight() + 1;
            return;
        }
        scoreTextY = this.scoreImage.getHeight() >> 1;
    }

    /**
     * Deletes only the main save. Any exception, such as the store not existing, is ignored.
     */
    public final void deleteSave() {
        try {
            RecordStore.deleteRecordStore(recordStoreName);
        } catch (Exception e) {
        }
    }

    /**
     * Creates the 104 cards for the given suit mode.
     * Mode 1: one suit; mode 2: two suits (0 and 3); mode 3: four suits.
     */
    private void createCards(int mode) {
        // Builds ranks 0 to 12 in order, so card i has rank i % 13 and its id equals its array
        // index, which is what the save format stores. compact is cleared on each card.
        int suit = 0;
        int rank = 0;
        switch (mode) {
            // One suit: eight full runs of suit 0.
            case 1:
                for (int i = 0; i < 104; i++) {
                    cards[i] = new CardView();
                    cards[i].place(0, rank, i);
                    if (++rank > 12) {
                        rank = 0;
                    }
                    cards[i].compact = false;
                }
                break;
            // Two suits: the suit switches between 0 and 3 after every 13 cards. For example, card
            // 13 is suit 3, rank 0, and card 26 is suit 0 again.
            case 2:
                for (int i = 0; i < 104; i++) {
                    cards[i] = new CardView();
                    cards[i].place(suit, rank, i);
                    if (++rank > 12) {
                        rank = 0;
                        suit = suit == 0 ? 3 : 0;
                    }
                    cards[i].compact = false;
                }
                break;
            // Four suits: suits 0 to 3 repeat twice, so card 52 starts suit 0 again.
            case 3:
                for (int i = 0; i < 104; i++) {
                    cards[i] = new CardView();
                    cards[i].place(suit, rank, i);
                    if (++rank > 12) {
                        rank = 0;
                        if (++suit > 3) {
                            suit = 0;
                        }
                    }
                    cards[i].compact = false;
                }
                break;
            // Any other mode leaves the existing cards untouched.
            default:
                break;
        }
    }

    /**
     * keyCode is used directly as the mode: 0 resumes the saved game and 1 to 3 start a new game
     * with that suit mode.
     */
    public final void start(int keyCode) {
        loadOrNewGame(keyCode, false);
    }

    /**
     * Mode 0 loads a saved game (from the autosave when loadAutosave is set), modes 1 to 3 deal a
     * new game with fresh cards, and mode 4 reshuffles the existing cards. Afterwards every mode
     * lays out the stock, foundations and tableau.
     */
    private void loadOrNewGame(int mode, boolean loadAutosave) {
        this.won = false;
        if (!MainCanvas.musicOnly) {
            MainCanvas.music.stopSilently();
        }
        // Fields are read in exactly the order saveGame writes them; any change to one side must
        // be matched on the other.
        if (mode == 0) {
            RecordStore rs = null;
            ByteArrayInputStream byteIn = null;
            DataInputStream dataIn = null;
            try {
                // Opening with create set to false throws when the store is missing. The catch
                // then leaves the fields read so far in place.
                rs = RecordStore.openRecordStore(!loadAutosave ? recordStoreName : autoSaveName, false);
                byteIn = new ByteArrayInputStream(rs.getRecord(1));
                dataIn = new DataInputStream(byteIn);
                level = dataIn.readInt();
                // Cards must exist before any id below is turned into a card.
                createCards(level);
                score = dataIn.readInt();
                moves = dataIn.readInt();
                dealtRows = dataIn.readInt();
                completedCount = dataIn.readInt();
                selectedColumn = dataIn.readByte();
                sourceColumn = dataIn.readByte();
                phase = dataIn.readByte();
                splitIndex = dataIn.readByte();
                // Each of the eight foundation slots holds a card id, or -1 when the slot is
                // empty.
                int count = foundations.length;
                for (int i = 0; i < count; i++) {
                    byte cardId;
                    if ((cardId = dataIn.readByte()) != -1) {
                        for (int col = 0; col < this.foundations.length; col++) {
                            foundations[i] = this.cards[cardId];
                            foundations[i].faceUp = true;
                        }
                    } else {
                        foundations[i] = null;
                    }
                }
                // The 60 stock cards, row by row.
                for (int i = 0; i < 6; i++) {
                    for (int col = 0; col < 10; col++) {
                        int cardIdx = dataIn.readByte();
                        dealRows[i][col] = cards[cardIdx];
                    }
                }
                // Each column stores its card count, then for each card its id and its faceUp,
                // selected and compact flags.
                for (int i = 0; i < 10; i++) {
                    Vector column = columns[i];
                    int cardCount = dataIn.readByte();
                    for (int j = 0; j < cardCount; j++) {
                        int cardIdx = dataIn.readByte();
                        column.addElement(cards[cardIdx]);
                        cards[cardIdx].faceUp = dataIn.readBoolean();
                        cards[cardIdx].selected = dataIn.readBoolean();
                        cards[cardIdx].compact = dataIn.readBoolean();
                    }
                }
                // The undo and redo lists are stored last, as writeLists wrote them.
                TreeNode[] nodes = TreeNode.readLists(dataIn);
                currentMove = nodes[0];
                redoMove = nodes[1];
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                // Streams are closed only when the store was opened.
                if (rs != null) {
                    try {
                        rs.closeRecordStore();
                        if (dataIn != null) {
                            dataIn.close();
                        }
                        if (byteIn != null) {
                            byteIn.close();
                        }
                    } catch (Exception ignore) {
                    }
                }
                System.gc();
            }
        } else {
            // A new game or a reshuffle drops all undo and redo history.
            currentMove = null;
            redoMove = null;
            TreeNode.resetCounts();
            // For example, level 2 bumps profile counter 16.
            if (mode < 4) {
                level = mode;
                createCards(level);
                MainCanvas.incrementCounter(15 + level - 1);
            } else {
                // Mode 4 keeps the current cards, and so the current suit mode, and only clears
                // their run marks.
                for (int i = 0; i < cards.length; i++) {
                    cards[i].compact = false;
                }
            }
        }
        // New deal: selected serves as a "taken" mark while the stock is filled from row 5 down to
        // row 0 with random cards. The 44 cards left over are then dealt round-robin in id order,
        // so columns 0 to 3 get five cards and columns 4 to 9 get four.
        if (mode > 0) {
            moves = 0;
            score = 500;
            int row = 5;
            while (row >= 0) {
                int col;
                col = 0;
                while (col < 10) {
                    int cardIdx;
                    // The byte cast keeps the value unchanged because 103 fits in a byte.
                    cardIdx = (byte) MM.randomInRange(0, 103);
                    // On a collision the code probes forward for the next untaken card, and wraps
                    // to 0 if it runs off the end.
                    if (cards[cardIdx].selected) {
                        while (cardIdx < 104) {
                            if (!cards[cardIdx].selected) {
                                break;
                            }
                            cardIdx++;
                        }
                        if (cardIdx == 104) {
                            cardIdx = 0;
                            while (cardIdx < 104) {
                                if (!cards[cardIdx].selected) {
                                    break;
                                }
                                cardIdx++;
                            }
                        }
                    }
                    dealRows[row][col] = cards[cardIdx];
                    cards[cardIdx].selected = true;
                    cards[cardIdx].faceUp = false;
                    col++;
                }
                row--;
            }
            int col = 0;
            // A card not taken by the stock goes to the next column, face down.
            for (int i = 0; i < 104; i++) {
                if (!cards[i].selected) {
                    columns[col].addElement(cards[i]);
                    cards[i].faceUp = false;
                    if (++col > 9) {
                        col = 0;
                    }
                }
                // Every card's selected flag is cleared here so the flag can be reused for
                // highlighting columns.
                cards[i].selected = false;
            }
            for (int i = 0; i < 8; i++) {
                foundations[i] = null;
            }
            dealtRows = 0;
            completedCount = 0;
            selectedColumn = 0;
            sourceColumn = -1;
            // selectedColumn is 0 at this point, so the cursor returns to column 0 after the first
            // row is dealt.
            selectedIndex = selectedColumn;
            // Starting in the deal phase makes the next ticks deal stock row 0 face up, which
            // gives the opening tableau its face-up top cards.
            phase = PHASE_DEAL;
        }

        // Stock pile position at the bottom right
        int x = MainCanvas.layoutRects[0] + MainCanvas.layoutRects[2] - pileStep - CELL_W + 4;
        // stackTopY sits rowSpacing above this bottom-right position.
        int y = MainCanvas.layoutRects[1] + MainCanvas.layoutRects[3] - rowSpacing - CELL_H + 2;
        int stackTopY = y - rowSpacing;
        if (GameCanvas.tickCount == 320) {
            x += 10;
        }
        stackX = x;
        stackY = stackTopY;
        int row = 5;
        // Only rows not yet dealt are placed back on their piles, each pile pileStep to the left
        // of the one before it.
        while (row >= dealtRows) {
            for (int j = 0; j < 10; j++) {
                dealRows[row][j].faceUp = false;
                dealRows[row][j].setPosition(x, stackTopY);
            }
            row--;
            x -= pileStep;
        }
        // Only a loaded game can have foundations; their x follows the same formula phase 1 uses
        // when it sends cards there.
        if (mode == 0) {
            // Completed stacks at the bottom left
            for (int i = 0; i < completedCount; i++) {
                x = MainCanvas.layoutRects[0] + pileStep * (i + 1);
                if (GameCanvas.tickCount == 320) {
                    x -= 10;
                } else if (GameCanvas.tickCount <= 200) {
                    x -= 6;
                } else if (GameCanvas.tickCount > 220 && GameCanvas.tickCount < 320) {
                    x -= 4;
                }
                foundations[i].setPosition(x, stackTopY);
            }
        }
        // For example, a width of 240 gives (240 - 340) / 9 = -11 with integer division, so the
        // spacing ends at 23, less than CELL_W.
        columnSpacing = MainCanvas.layoutRects[2] - SPACING_BASE;
        columnSpacing /= 9;
        originX = MainCanvas.layoutRects[0];
        if (GameCanvas.tickCount < 128) {
            originX = 0;
        }
        columnSpacing += CELL_W;
        originY = this.rowSpacing + MainCanvas.layoutRects[1];
        x = originX;
        // Cards are first stacked rowSpacing apart. Loaded and reshuffled columns are spread at
        // once, while a new deal is spread by tick after the first row has been dealt.
        for (int col = 0; col < 10; col++) {
            y = originY;
            Vector column = columns[col];
            int cardCount = column.size();
            if (cardCount != 0) {
                for (int j = 0; j < cardCount; j++) {
                    CardView card = (CardView) column.elementAt(j);
                    card.setPosition(x, y);
                    y += rowSpacing;
                }
                if (mode == 0 || mode == 4) {
                    adjustColumnSpacing(col);
                }
            }
            x += columnSpacing;
        }
        // New games and reshuffles write the autosave snapshot first and then the main save.
        if (mode > 0) {
            saveGame(true);
            saveGame(false);
        }
        // A game loaded in the input phase gets its cursor at once; the deal phase sets the cursor
        // when it ends.
        if (phase == PHASE_CURSOR) {
            updateCursor();
        }
        needsRedraw = true;
        if (mode > 0 && !MainCanvas.musicOnly) {
            MainCanvas.music.play(0, 3);
        }
    }

    public final void tick() {
        // While the app is paused the whole frame is skipped, input included.
        if (SoundPlayer.appPaused) {
            return;
        } else if (!CardView.updateAll()) {
            if (animating) {
                // sourceColumn is still set after a card move and after a completion (phase 1 sets
                // it), so the columns involved are respaced and the source gets its new top card
                // turned up.
                if (sourceColumn >= 0) {
                    // On a win the save is deleted and the rest of the frame is skipped.
                    if (checkWin()) {
                        won = true;
                        deleteSave();
                        return;
                    }
                    adjustColumnSpacing(sourceColumn);
                    adjustColumnSpacing(selectedColumn);
                    highlightRun(false, null);
                    revealTop();
                    sourceColumn = -1;
                    // The lowest-numbered column that ends in a complete run is handled first; any
                    // other is found on a later pass.
                    boolean found = false;
                    for (byte col = 0; col < 10; col++) {
                        if (found = hasCompleteRun(col)) {
                            selectedColumn = col;
                            break;
                        }
                    }
                    if (found) {
                        try {
                            // Blocks the frame thread for half a second before the run starts
                            // moving.
                            Thread.sleep(500L);
                        } catch (Exception e) {
                        }
                        if (!MainCanvas.musicOnly) {
                            MainCanvas.music.play(0, 3);
                        }
                        // Phase 1 starts at the top card (the ace) and works down the column
                        // toward the king.
                        phase = 1;
                        selectedIndex = (byte) (columns[selectedColumn].size() - 1);
                        frameCounter = 0;
                        // In normal play a completion node is recorded. During a redo the
                        // completion is already next in the redo list, so redo() moves it back
                        // onto the undo list.
                        if (!redoing) {
                            pushMove(MOVE_COMPLETE, selectedColumn, (byte) -1, (byte) 0, false);
                        } else {
                            redoing = false;
                            redo();
                        }
                    }
                } else {
                    // After a deal or an undone deal, no column is marked as source, so every
                    // column is respaced.
                    for (int i = 0; i < 10; i++) {
                        adjustColumnSpacing(i);
                    }
                }
                updateCursor();
                animating = false;
                needsRedraw = true;
            }
            // redoing is cleared once animations stop, whether or not a completion followed.
            if (redoing) {
                redoing = false;
            }
        } else {
            animating = true;
            needsRedraw = true;
        }
        // Records whether the pointer was in charge before this frame. A key press, when lastKey
        // differs from the 999999 "no key" value, hands control to keys.
        boolean wasUnconsumed = !MainCanvas.pointerConsumed;
        if (GameCanvas.lastKey != 999999) {
            MainCanvas.pointerConsumed = true;
        }
        // Touch devices poll pointerPressed every frame with the tracker's current position.
        if (owner.tsEnabled) {
            pointerPressed(GestureTracker.currentX, GestureTracker.currentY);
        }
        switch (phase) {
            case PHASE_DEAL:
                // dealing a stock row
                if (!animating) {
                    // Each step deals one card from stock row dealtRows into selectedColumn, from
                    // left to right.
                    if (frameCounter % 4 != 0) {
                        frameCounter++;
                        return;
                    }
                    // An empty column receives the card at rowSpacing from the top of the screen;
                    // otherwise the card goes rowSpacing below the current top card.
                    CardView card = dealRows[dealtRows][selectedColumn];
                    int y;
                    if (columns[selectedColumn].size() == 0) {
                        y = rowSpacing;
                    } else {
                        y = ((CardView) columns[selectedColumn].lastElement()).y + rowSpacing;
                    }
                    // The deal node keeps the stock position of the dealt card (all cards of a row
                    // share one pile), which phase 3 uses as the target when the deal is undone.
                    if (!skipRecord) {
                        if (currentMove != null) {
                            currentMove.x = card.x;
                            currentMove.y = card.y;
                        }
                    } else {
                        skipRecord = false;
                    }
                    columns[selectedColumn].addElement(card);
                    card.moveTo(originX + selectedColumn * columnSpacing, y);
                    card.faceUp = true;
                    // After column 9 the cursor returns to the column saved in selectedIndex and
                    // the row counts as dealt.
                    if (++selectedColumn == 10) {
                        frameCounter = 0;
                        selectedColumn = selectedIndex;
                        phase = PHASE_CURSOR;
                        dealtRows++;
                    }
                    needsRedraw = true;
                    return;
                } else {
                    break;
                }

            case 1: {
                // moving a completed sequence to the foundations
                if (frameCounter % 4 != 0) {
                    frameCounter++;
                    return;
                }
                CardView card = (CardView) columns[selectedColumn].elementAt(selectedIndex);
                // values[] stores the ids from the ace at 0 to the king at 12. For example, with
                // 20 cards the ace at index 19 goes to values[0] and the king at index 7 goes to
                // values[12]. x and y end up holding the king's former position.
                if (currentMove != null) {
                    currentMove.x = card.x;
                    currentMove.y = card.y;
                    currentMove.subType = selectedColumn;
                    if (currentMove.values.length == 0) {
                        currentMove.values = new int[13];
                    }
                    currentMove.values[columns[selectedColumn].size() - selectedIndex - 1] = card.id;
                }
                int x = MainCanvas.layoutRects[0] + pileStep * (completedCount + 1);
                int y = MainCanvas.layoutRects[1] + MainCanvas.layoutRects[3] - rowSpacing - CELL_H;
                if (GameCanvas.tickCount <= 200) {
                    x -= 6;
                } else if (GameCanvas.tickCount > 220 && GameCanvas.tickCount < 320) {
                    x -= 4;
                } else if (GameCanvas.tickCount == 320) {
                    x -= 10;
                }
                card.moveTo(x, y, 0);
                // The king, sent last, is kept in the foundation slot. The column is cut back to
                // selectedIndex and tick's follow-up then turns up the newly exposed card.
                if (columns[selectedColumn].size() - selectedIndex == 13) {
                    frameCounter = 0;
                    foundations[completedCount] = card;
                    completedCount++;
                    sourceColumn = selectedColumn;
                    columns[selectedColumn].setSize(selectedIndex);
                    score = score + 100;
                    phase = PHASE_CURSOR;
                    // visible records whether the new top card is face down. An undo uses it to
                    // turn that card back down.
                    if (currentMove != null && columns[selectedColumn].size() > 0) {
                        CardView topCard = (CardView) columns[selectedColumn].lastElement();
                        if (topCard != null) {
                            currentMove.visible = !topCard.faceUp;
                        }
                    }
                } else {
                    selectedIndex--;
                }
                needsRedraw = true;
                return;
            }
            default:
                break;
            case 3:
                // undoing a deal: cards go back to the stock
                if (!animating) {
                    // Each step pulls one card back from columns 9 down to 0. selectedColumn
                    // starts at 10 from undo(), so dealtRows drops once, on the first step.
                    if (frameCounter % 4 != 0) {
                        frameCounter++;
                        return;
                    }
                    if (selectedColumn == 10) {
                        dealtRows--;
                    }
                    // Each card goes back to the stock pile of row dealtRows. For example, for row
                    // 0 that is stackX - 5 * pileStep.
                    currentMove.x = stackX - (5 - dealtRows) * pileStep;
                    selectedColumn--;
                    CardView card = dealRows[dealtRows][selectedColumn];
                    columns[selectedColumn].removeElement(columns[selectedColumn].lastElement());
                    card.moveTo(currentMove.x, currentMove.y);
                    card.faceUp = false;
                    // After column 0 the deal node moves onto the redo list and the cursor returns
                    // to the column saved in selectedIndex.
                    if (selectedColumn == 0) {
                        TreeNode temp = currentMove;
                        currentMove = currentMove.transferToSecond(redoMove);
                        redoMove = temp;
                        selectedColumn = selectedIndex;

                        phase = PHASE_CURSOR;
                        frameCounter = 0;
                    }
                    needsRedraw = true;
                    return;
                } else {
                    break;
                }
            case 4:
                // undoing a completion: cards go back to the tableau
                if (!animating) {
                    // Pushes the 13 cards back onto the recorded column, king first and ace last,
                    // all toward the position recorded when the run left.
                    if (frameCounter % 4 != 0) {
                        frameCounter++;
                        return;
                    }
                    // On the first step the foundation count drops. The card that was uncovered by
                    // the completion is turned face down again before the run covers it.
                    if (selectedIndex == 12) {
                        completedCount--;
                        if (currentMove.visible && columns[currentMove.subType].size() > 0) {
                            CardView topCard = (CardView) columns[currentMove.subType].lastElement();
                            if (topCard != null) {
                                topCard.faceUp = false;
                            }
                        }
                    }
                    CardView card = foundations[completedCount];
                    columns[currentMove.subType].addElement(card);
                    card.moveTo(currentMove.x, currentMove.y);
                    card.faceUp = true;
                    // A completion is always preceded by the card move that finished the run, so
                    // that move is undone right after, which adds back the point it cost.
                    if (selectedIndex == 0) {
                        TreeNode temp = currentMove;
                        currentMove = currentMove.transferToSecond(redoMove);
                        redoMove = temp;
                        if (currentMove != null) {
                            undo();
                        }
                        score = score - 100;
                        phase = PHASE_CURSOR;
                        frameCounter = 0;
                    } else {
                        // The next card is fetched from values[] and placed where the previous one
                        // was, so it becomes the next foundation card to push.
                        selectedIndex--;
                        foundations[completedCount] = positionCard(currentMove.values[selectedIndex], card.x, card.y);
                    }
                    needsRedraw = true;
                    return;
                } else {
                    break;
                }
        }
        // While a blocked deal is flashing, input is ignored.
        if (flashTimer > 0) {
            flashTimer--;
            return;
        }
        if (phase != PHASE_CURSOR) {
            return;
        }
        // Keys are handled only in the input phase and never while cards are moving.
        switch (owner.toGameKey(GameCanvas.lastKey)) {
        case 0: // undo
            if (!animating) {
                // Run and column marks are cleared before and after an undo or redo so no stale
                // highlight remains.
                clearMarks();
                undo();
                clearFlags();
            }
            break;
        case 1: // redo
            if (!animating) {
                clearMarks();
                redo();
                clearFlags();
            }
            break;
        case 2:
        // Adds the next card below the run's first card to the picked-up run, if it fits the run.
        case 7: // extend the selected run upward
            if (!animating) {
                // When a key arrives while the pointer had been in charge, this first press only
                // brings the cursor back into view.
                if (MainCanvas.touchLarge && owner.tsEnabled && MainCanvas.pointerConsumed) {
                    updateCursor();
                    if (wasUnconsumed) {
                        break;
                    }
                }
                if (sourceColumn >= 0) {
                    moveSplit(0);
                }
            }
            break;

        case 3:
        // Leaves the run's current first card behind, shrinking the picked-up run by one card.
        case 9: // shrink the selected run
            if (!animating) {
                if (MainCanvas.touchLarge && owner.tsEnabled && MainCanvas.pointerConsumed) {
                    updateCursor();
                    if (wasUnconsumed) {
                        break;
                    }
                }
                if (sourceColumn >= 0) {
                    moveSplit(1);
                }
            }
            break;
        case 4: // left
            if (!animating) {
                if (MainCanvas.touchLarge && owner.tsEnabled && MainCanvas.pointerConsumed) {
                    updateCursor();
                    if (wasUnconsumed) {
                        break;
                    }
                }
                // Moves the cursor to the next column on the left (2) or right (3), wrapping at
                // the edge.
                moveCursor(2);
            }
            break;

        case 5: // right
            if (!animating) {
                if (MainCanvas.touchLarge && owner.tsEnabled && MainCanvas.pointerConsumed) {
                    updateCursor();
                    if (wasUnconsumed) {
                        break;
                    }
                }
                moveCursor(3);
            }
            break;
        // Picks up the run under the cursor, or drops the held run on the cursor column.
        case 10: // fire: pick up or drop
            if (!animating) {
                if (MainCanvas.touchLarge && owner.tsEnabled && MainCanvas.pointerConsumed) {
                    updateCursor();
                    if (wasUnconsumed) {
                        break;
                    }
                }
                selectColumn();
            }
            break;
        // A deal is refused while any column is empty. The first empty column then flashes for
        // seven frames, alternating red and white.
        case 11: // deal cards
            if (!animating && dealtRows < 6) {
                boolean noEmpty = true;
                for (int i = 0; i < 10; i++) {
                    if (columns[i].size() == 0) {
                        flashTimer = 7;
                        flashColumn = i;
                        noEmpty = false;
                        break;
                    }
                }
                if (noEmpty) {
                    // Saves the cursor column and first drops any held run by selecting its own
                    // column.
                    selectedIndex = selectedColumn;
                    if (sourceColumn != -1) {
                        selectedColumn = sourceColumn;
                        selectColumn();
                    }
                    if (!MainCanvas.musicOnly) {
                        MainCanvas.music.play(0, 3);
                    }
                    // The cursor column is stored as typeId so a redo can restore it.
                    pushMove(MOVE_DEAL, selectedIndex, (byte) -1, (byte) 0, false);
                    selectedColumn = 0;
                    phase = PHASE_DEAL;
                    // The save is taken before any card moves, with phase 0 and dealtRows
                    // unchanged, so a reload deals this row again.
                    saveGame(false);
                }
            }
            break;
        case 12:
        case 13: // menu
            if (!animating) {
                owner.showPauseMenu();
            }
            break;
        default:
            break;
        }
        // Resetting to the "no key" value makes each key press act only once.
        GameCanvas.lastKey = 999999;
    }

    /**
     * Clears the run mark on every tableau card.
     */
    private void clearMarks() {
        for (int i = 0; i < columns.length; i++) {
            int n = columns[i].size();
            if (n > 0) {
                Vector column = columns[i];
                int j = 0;
                while (j < n) {
                    CardView card = (CardView) column.elementAt(j);
                    if (card.compact) {
                        card.compact = false;
                    }
                    j++;
                }
            }
        }
    }

    /**
     * Clears the "cannot accept" mark that highlightRun puts on column tails.
     */
    private void clearFlags() {
        for (int i = 0; i < columns.length; i++) {
            int n = columns[i].size();
            if (n > 0) {
                Vector column = columns[i];
                int j = 0;
                while (j < n) {
                    CardView card = (CardView) column.elementAt(j);
                    if (card.selected) {
                        card.selected = false;
                    }
                    j++;
                }
            }
        }
    }

    /**
     * Links a new node after currentMove. typeId is the target or cursor column, subType the
     * source column, depth the number of cards moved and visible whether a face-down card was
     * uncovered.
     */
    private void pushMove(int id, byte typeId, byte subType, byte depth, boolean visible) {
        TreeNode newNode;
        (newNode = TreeNode.createLinked(currentMove)).typeId = typeId;
        newNode.subType = subType;
        newNode.depth = depth;
        newNode.id = id;
        newNode.visible = visible;
        currentMove = newNode;

        // A new move makes the undone moves unreachable, so the redo list is dropped.
        redoMove = null;
    }

    /** Undo the current move stored. */
    private void undo() {
        // Deal and completion undos start an animated phase and move their node to the redo list
        // only when that phase ends. A card move is reversed at once.
        if (this.currentMove == null) {
            return;
        }
        TreeNode rev = this.currentMove;
        switch (this.currentMove.id) {
            case MOVE_DEAL:
                // selectedColumn 10 makes phase 3 start from column 9.
                selectedIndex = selectedColumn;
                selectedColumn = 10;

                phase = 3;
                frameCounter = 0;
                return;

            case MOVE_COMPLETE:
                // Phase 4 counts from 12 down to 0, one card per step.
                selectedIndex = 12;

                phase = 4;
                frameCounter = 0;
                break;
            default:
                break;

            case 0:
                // Source and target swap: cards go from the move's target (typeId) back to its
                // source (subType).
                this.currentMove = this.currentMove.transferToSecond(redoMove);
                redoMove = rev;
                selectedColumn = rev.subType;
                sourceColumn = rev.typeId;
                splitIndex = 0;
                if (sourceColumn >= 0 && sourceColumn < columns.length) {
                    for (int i = 0; i < columns[sourceColumn].size(); i++) {
                        ((CardView) columns[sourceColumn].elementAt(i)).compact = false;
                    }
                    // For example, if three cards went onto a column that now has eight, the run
                    // starts at index 5.
                    splitIndex = (byte) (columns[sourceColumn].size() - rev.depth);
                }
                // The card that this move had uncovered is now the top of the old source, and it
                // is turned face down again before the cards return.
                if (rev.visible && selectedColumn >= 0 && selectedColumn < columns.length) {
                    if (columns[selectedColumn].size() > 0) {
                        ((CardView) columns[selectedColumn].lastElement()).faceUp = false;
                    }
                }
                // fromHistory stops a new node being recorded; isUndo gives back the move and the
                // point.
                moveCards(true, true);
                return;
        }
    }

    /** Redo the last undone move. */
    private void redo() {
        if (this.redoMove == null) {
            return;
        }
        TreeNode goMove = this.redoMove;
        // The node returns to the undo list before it is replayed.
        this.redoMove = this.redoMove.transferToFirst(currentMove);
        currentMove = goMove;
        switch (goMove.id) {
            case MOVE_DEAL:
                // The deal runs again from column 0 with the cursor column stored in the node.
                selectedIndex = goMove.typeId;
                selectedColumn = 0;

                phase = PHASE_DEAL;
                skipRecord = true;
                break;
            default:
                break;

            case 0:
                // Lets tick hand a completion found after this move to redo() instead of recording
                // it again.
                redoing = true;
                sourceColumn = goMove.subType;
                selectedColumn = goMove.typeId;
                splitIndex = 0;
                if (sourceColumn >= 0 && sourceColumn < columns.length) {
                    // splitIndex is the source size minus the number of cards moved.
                    splitIndex = (byte) (columns[sourceColumn].size() - goMove.depth);
                }

                if (goMove.visible && selectedColumn >= 0 && selectedColumn < columns.length) {
                    if (columns[selectedColumn].size() > 0) {
                        ((CardView) columns[selectedColumn].lastElement()).faceUp = true;
                    }
                }
                moveCards(true, false);

                if (sourceColumn >= 0 && sourceColumn < columns.length) {
                    for (int i = splitIndex; i < columns[sourceColumn].size(); i++) {
                        ((CardView) columns[selectedColumn].elementAt(i)).faceUp = true;
                    }
                    return;
                }
                break;
        }
    }

    /**
     * Places the card instantly, face up, without animation.
     */
    private CardView positionCard(int cardId, int x, int y) {
        CardView card = cards[cardId];
        card.faceUp = true;
        card.x = x;
        card.y = y;
        return card;
    }

    public final void paint(Graphics g) {
        // The screen buffer is rebuilt only when something changed or a drag is in progress;
        // otherwise the last frame is copied again.
        if (needsRedraw || GestureTracker.isDragging()) {
            needsRedraw = false;
            Graphics sg = MainCanvas.screenBuffer.getGraphics();
            sg.drawImage(MainCanvas.backBuffer, 0, 0, Graphics.LEFT | Graphics.TOP);
            if (GameCanvas.tickCount >= 480) {
                MainCanvas.font.drawString(sg, title, GameCanvas.tickCount >> 1, (MainCanvas.headerH >> 1) - (MainCanvas.font.lineHeight() >> 1), Graphics.TOP | Graphics.HCENTER);
            } else {
                MainCanvas.font.drawString(sg, title, GameCanvas.tickCount >> 1, 0, Graphics.TOP | Graphics.HCENTER);
            }
            // In this layout mode only the score text is drawn, without the score image.
            if (!DeviceInfo.layoutFlag) {
                sg.drawImage(this.scoreImage, labelX, bottomY + (this.owner.tsEnabled ? 50 : 0), Graphics.TOP | Graphics.HCENTER);
            }
            // Fine vertical offset for the score line, picked by ranges of GameCanvas.tickCount.
            int dy = 0;
            if (GameCanvas.tickCount >= 176 && GameCanvas.tickCount <= 220) {
                dy = 5;
            } else if (GameCanvas.tickCount >= 240 && GameCanvas.tickCount < 320) {
                dy = 2;
            } else if (GameCanvas.tickCount >= 320 && GameCanvas.tickCount < 360) {
                dy = 4;
            } else if (GameCanvas.tickCount >= 360 && GameCanvas.tickCount <= 470) {
                dy = 5;
            } else if (GameCanvas.tickCount >= 600 && GameCanvas.tickCount < 800) {
                dy = 4;
            } else if (GameCanvas.tickCount >= 800) {
                dy = 5;
            }
            MainCanvas.smallFont.drawString(sg, this.scoreLabel + String.valueOf(this.score), labelX, bottomY + this.scoreTextY + dy + (this.owner.tsEnabled ? 50 : 0), Graphics.BOTTOM | Graphics.HCENTER);
            MainCanvas.smallFont.drawString(sg, this.movesLabel + String.valueOf(this.moves), labelX, bottomY + this.scoreTextY + 2 + (this.owner.tsEnabled ? 50 : 0), Graphics.TOP | Graphics.HCENTER);
            // Each undealt stock row is drawn as one card back. That row's last card is also kept
            // at the pile position unless it is moving.
            int row = 5;
            while (row >= dealtRows) {
                if (!this.dealRows[row][this.dealRows[row].length - 1].isMoving()) {
                    this.dealRows[row][this.dealRows[row].length - 1].setPosition(this.stackX - (5 - row) * pileStep, this.stackY);
                }
                CardView.drawBack(sg, stackX - (5 - row) * pileStep, stackY);
                --row;
            }

            // Foundations are drawn in slot order up to the first empty slot.
            for (int i = 0; i < this.foundations.length && this.foundations[i] != null; i++) {
                if (!this.foundations[i].isMoving()) {
                    this.foundations[i].paint(sg);
                }
            }

            for (int j = 0; j < 10; j++) {
                int cardCount = this.columns[j].size();
                if (cardCount != 0) {
                    Vector column = this.columns[j];
                    for (int l = 0; l < cardCount; l++) {
                        final CardView card = (CardView) column.elementAt(l);
                        // Cards in motion are skipped in these loops; CardView.paintAll runs
                        // afterwards.
                        if (!card.isMoving()) {
                            card.paint(sg);
                        }
                    }
                }
            }

            CardView.paintAll(sg);
            // The marker keeps needsRedraw set so the drag is redrawn every frame.
            if (GestureTracker.isDragging() && touchX > 0 && touchY > 0) {
                sg.drawImage(cardMarker, GestureTracker.currentX, GestureTracker.currentY, Graphics.HCENTER | Graphics.VCENTER);
                needsRedraw = true;
            }
        }
        g.drawImage(MainCanvas.screenBuffer, 0, 0, Graphics.LEFT | Graphics.TOP);
        // The flash outline is drawn over the copied buffer: red on odd counts, white on even.
        if (flashTimer > 0) {
            int color = 0xffffff;
            if (flashTimer % 2 == 1) {
                color = 0xff0000;
            }
            g.setColor(color);
            g.drawRect(originX + columnSpacing * flashColumn, originY, CELL_W, CELL_H);
        }
        // Without touch a cursor and a Menu soft key are drawn. With touch the bottom bar is
        // drawn, plus the cursor once keys have taken over on large screens.
        if (!owner.tsEnabled) {
            MainCanvas.drawCursor(g);
            owner.drawSoftKeyLeft(g, Strings.getString("MENU"), null);
            return;
        }

        owner.drawBottomBar(g);
        if (MainCanvas.touchLarge && MainCanvas.pointerConsumed) {
            MainCanvas.drawCursor(g);
        }
    }

    /**
     * Puts the cursor back on its column's top card.
     */
    public final void continueGame() {
        updateCursor();
    }

    /**
     * id 0 reshuffles the current cards into a new deal. Any other id reloads the autosave, which
     * replays this game from its opening deal.
     */
    public final void restart(int id) {
        won = false;
        for (int i = 5; i >= 0; i--) {
            for (int j = 0; j < 10; j++) {
                dealRows[i][j] = null;
            }
        }
        for (int i = 0; i < 10; i++) {
            columns[i].removeAllElements();
        }
        for (int i = 0; i < 8; i++) {
            foundations[i] = null;
        }
        if (id == 0) {
            // The reshuffle uses selected as its "taken" mark, so every card must start unmarked.
            for (int i = 0; i < 104; i++) {
                cards[i].selected = false;
            }
            System.gc();
            loadOrNewGame(4, false);
        } else {
            // Cards are dropped because loading rebuilds them with createCards.
            for (int i = 0; i < 104; i++) {
                cards[i] = null;
            }
            System.gc();
            loadOrNewGame(0, true);
        }
        MainCanvas.incrementCounter(15 + level - 1);
    }

    public final void leave() {
        // A game left mid-deal is not saved again; the deal key already saved it.
        if (phase != PHASE_DEAL) {
            saveGame(false);
        }
        for (int i = 0; i < 104; i++) {
            cards[i] = null;
        }
        cards = null;
        for (int i = 0; i < 10; i++) {
            columns[i].removeAllElements();
            columns[i] = null;
        }
        columns = null;
        dealRows = null;
        foundations = null;
        scoreImage = null;
        CardView.releaseImages();
        // A won game loses its save so it cannot be resumed.
        if (won) {
            deleteSave();
        }
        System.gc();
        MM.refreshIfIdle();
    }

    /**
     * Writes one record in the order loadOrNewGame reads it. The record is added when the store is
     * empty and overwritten as record 1 after that; errors are dropped.
     */
    private void saveGame(boolean isAutoSave) {
        RecordStore rs = null;
        ByteArrayOutputStream byteOut = null;
        DataOutputStream dataOut = null;
        try {
            // An emulator writes to the "svgm" store instead of either game store.
            rs = RecordStore.openRecordStore(AppGuard.isEmulator() ? "svgm" : !isAutoSave ? recordStoreName : autoSaveName, true);
            byteOut = new ByteArrayOutputStream();
            dataOut = new DataOutputStream(byteOut);
            dataOut.writeInt(level);
            dataOut.writeInt(score);
            dataOut.writeInt(moves);
            dataOut.writeInt(dealtRows);
            dataOut.writeInt(completedCount);
            dataOut.writeByte(selectedColumn);
            dataOut.writeByte(sourceColumn);
            dataOut.writeByte(phase);
            dataOut.writeByte(splitIndex);
            // Card ids 0 to 103 fit in one byte, and -1 marks an empty foundation.
            int count = foundations.length;
            for (int i = 0; i < count; i++) {
                if (foundations[i] == null) {
                    dataOut.writeByte(-1);
                } else {
                    dataOut.writeByte((byte) foundations[i].id);
                }
            }
            // Every stock entry must hold a card here, dealt rows included.
            for (int i = 0; i < 6; i++) {
                for (int j = 0; j < 10; j++) {
                    dataOut.writeByte((byte) dealRows[i][j].id);
                }
            }
            for (int i = 0; i < 10; i++) {
                Vector tableauColumn = columns[i];
                int cardCount = tableauColumn.size();
                dataOut.writeByte(cardCount);
                for (int j = 0; j < cardCount; j++) {
                    final CardView card = (CardView) tableauColumn.elementAt(j);
                    dataOut.writeByte((byte) card.id);
                    dataOut.writeBoolean(card.faceUp);
                    dataOut.writeBoolean(card.selected);
                    dataOut.writeBoolean(card.compact);
                }
            }
            // History is written last, after the tableau.
            TreeNode.writeLists(dataOut, currentMove, redoMove);
            byte[] recBytes = byteOut.toByteArray();
            if (rs.getNumRecords() == 0) {
                rs.addRecord(recBytes, 0, recBytes.length);
            } else {
                rs.setRecord(1, recBytes, 0, recBytes.length);
            }
        } catch (Exception ignore) {
        } finally {
            if (rs != null) {
                try {
                    rs.closeRecordStore();
                    if (dataOut != null) {
                        dataOut.close();
                    }
                    if (byteOut != null) {
                        byteOut.close();
                    }
                } catch (Exception ignore) {
                }
            }
            System.gc();
        }
    }

    /**
     * Spreads the face-up cards of a column so that they fit above the score area,
     * keeping the gap between 8 and 25 pixels.
     *
     * @param colIdx tableau column to recalculate
     */
    private void adjustColumnSpacing(int colIdx) {
        // Sets card positions directly, without animation. Face-down cards keep their place and
        // the face-up tail restarts rowSpacing below the last face-down card.
        Vector column = columns[colIdx];
        if (column.size() == 0) {
            return;
        }
        int colTopY = originY;
        int startRow = 0;
        // colTopY ends at the y of the last face-down card, or at originY when the first card is
        // face up.
        while (startRow < column.size()) {
            CardView card = (CardView) column.elementAt(startRow);
            if (!card.faceUp) {
                colTopY = card.y;
                startRow++;
                continue;
            }
            if (startRow > 0) {
                colTopY += rowSpacing;
            }
            break;
        }
        // Nothing is spread when every card is face down.
        int distance = column.size() - startRow;
        if (distance <= 0) {
            return;
        }
        // For example, with bottomY 300 and originY 6 there are 294 pixels. Ten face-up cards give
        // 29, clamped to 25; forty give 7, raised to 8.
        int gap = (bottomY - originY) / distance;
        if (gap > 25) {
            gap = 25;
        }
        if (gap < 8) {
            gap = 8;
        }
        for (int i = startRow; i < column.size(); i++) {
            CardView card = (CardView) column.elementAt(i);
            card.y = colTopY;
            colTopY += gap;
        }
    }

    /**
     * Scans away from the cursor for a column it may land on. If none is found, it puts the cursor
     * just past the far edge and loops so the scan restarts from the other side.
     */
    private void moveCursor(int direction) {
        while (true) {
            boolean moved = false;
            switch (direction) {
                case 2:
                    if (selectedColumn > 0) {
                        int i = selectedColumn - 1;
                        while (i >= 0) {
                            // An empty column can be reached only while a run is held.
                            if (columns[i].size() == 0) {
                                if (sourceColumn != -1) {
                                    selectedColumn = (byte) i;
                                    updateCursor();
                                    moved = true;
                                    break;
                                }
                            } else {
                                final CardView card = (CardView) columns[i].lastElement();
                                // A face-up top card qualifies unless highlightRun marked it as
                                // unable to accept the run; a face-down top qualifies only when
                                // nothing is held.
                                if (!card.selected && card.faceUp || sourceColumn == -1 && !card.faceUp) {
                                    selectedColumn = (byte) i;
                                    updateCursor();
                                    moved = true;
                                    break;
                                }
                            }
                            i--;
                        }
                    }
                    if (!moved) {
                        // wrap around to the rightmost column
                        selectedColumn = 10;
                        direction = 2;
                        break;
                    }
                    return;

                case 3:
                    if (selectedColumn < 9) {
                        int i = selectedColumn + 1;
                        while (i < 10) {
                            if (columns[i].size() == 0) {
                                if (sourceColumn != -1) {
                                    selectedColumn = (byte) i;
                                    updateCursor();
                                    moved = true;
                                    break;
                                }
                            } else {
                                final CardView card = (CardView) columns[i].lastElement();
                                if (!card.selected && card.faceUp || sourceColumn == -1 && !card.faceUp) {
                                    selectedColumn = (byte) i;
                                    updateCursor();
                                    moved = true;
                                    break;
                                }
                            }
                            i++;
                        }
                    }
                    if (!moved) {
                        // wrap around to the leftmost column
                        selectedColumn = -1;
                        direction = 3;
                        break;
                    }
                    return;

                default:
                    return;
            }
        }
    }

    /**
     * Puts the cursor at the centre of the top card, or of the empty slot. selectedColumn must be
     * 0 to 9.
     */
    private void updateCursor() {
        if (columns[selectedColumn].size() == 0) {
            MainCanvas.setCursorPos(originX + columnSpacing * selectedColumn + (CELL_W >> 1), originY + (CELL_H >> 1));
            return;
        }
        final CardView card = (CardView) columns[selectedColumn].lastElement();
        MainCanvas.setCursorPos(card.x + (CELL_W >> 1), card.y + (CELL_H >> 1));
    }

    private void selectColumn() {
        // A move made by the player is recorded in history and counts as a normal move.
        moveCards(false, false);
    }

    /**
     * With no run held, this picks up the run at the top of selectedColumn. Otherwise it drops the
     * held run there, or cancels the pick when the column is the source itself.
     */
    private void moveCards(boolean fromHistory, boolean isUndo) {
        Vector target = columns[selectedColumn];
        if (sourceColumn == -1) {
            int count = target.size();
            if (count == 0) {
                return;
            }
            CardView card = (CardView) target.lastElement();
            if (count == 1) {
                card.compact = true;
                splitIndex = 0;
            } else {
                // walk up the descending face-up run
                int idx = target.size() - 2;
                CardView prev;
                // Walks down the column while the card below is face up, of the same suit and one
                // rank higher. For example, face-up cards 9♠ 8♠ 7♥ 6♥ stop at 7♥ because 8♠ is a
                // different suit.
                while (idx >= 0 && (prev = (CardView) target.elementAt(idx)).slot - card.slot == 1 && prev.kind == card.kind && prev.faceUp) {
                    card = prev;
                    idx--;
                }
                splitIndex = (byte) (idx + 1);
            }
            sourceColumn = selectedColumn;
            highlightRun(true, card);
            // On small touch screens, adjacent card pairs are stepped through from the bottom,
            // shrinking the marked run by one card for each marked card passed, until the touch y
            // falls between a pair.
            if (MainCanvas.touchSmall && target.size() > 1) {
                int i = 2;
                CardView prev = (CardView) target.elementAt(0);
                CardView next = (CardView) target.elementAt(1);
                while (GestureTracker.currentY < prev.y || GestureTracker.currentY > next.y) {
                    if (prev.compact) {
                        moveSplit(1);
                    }
                    prev = next;
                    if (i >= target.size()) {
                        break;
                    }
                    next = (CardView) target.elementAt(i);
                    i++;
                }
            }
            needsRedraw = true;
        } else {
            // Selecting the source column again puts the run down without moving it.
            if (selectedColumn == sourceColumn) {
                highlightRun(false, null);
                sourceColumn = -1;
                needsRedraw = true;
                return;
            }
            final Vector source = columns[sourceColumn];
            // Cards stack half a card apart below the target's top card, or start at originY on an
            // empty column.
            int y = originY;
            final int x = originX + columnSpacing * selectedColumn;
            if (target.size() > 0) {
                y = ((CardView) target.lastElement()).y + CELL_H / 2;
            }
            int firstDelay = 0;
            if (!fromHistory) {
                // visible is true when the card under the run is face down, meaning this move will
                // uncover it.
                boolean face = this.splitIndex != 0 && !((CardView) source.elementAt(this.splitIndex - 1)).faceUp;
                this.pushMove(0, this.selectedColumn, this.sourceColumn, (byte) (this.columns[this.sourceColumn].size() - this.splitIndex), face);
            }
            CardView anotherCard;
            // Each following card starts 3 later than the one before, so the run moves as a
            // cascade.
            for (int i = this.splitIndex; i < source.size(); i++) {
                anotherCard = (CardView) source.elementAt(i);
                anotherCard.compact = false;
                anotherCard.moveTo(x, y, firstDelay);
                this.columns[this.selectedColumn].addElement(anotherCard);
                y += CELL_H / 2;
                firstDelay += 3;
            }
            // The rank rule is not checked here: highlightRun marks columns that cannot accept,
            // and the cursor and taps skip those.
            this.columns[this.sourceColumn].setSize(this.splitIndex);
            // Each move costs one point and an undo gives it back.
            if (!isUndo) {
                this.moves++;
                this.score--;
            } else {
                this.moves--;
                this.score++;
            }
        }
    }

    private void highlightRun(boolean enabled, CardView startCard) {
        // Does nothing when no run is held.
        if (sourceColumn < 0) {
            return;
        }
        Vector pile = columns[sourceColumn];
        int count = pile.size();
        // compact marks the cards of the held run.
        for (int i = splitIndex; i < count; i++) {
            final CardView card = (CardView) pile.elementAt(i);
            card.compact = enabled;
        }
        // Each other column's face-up tail is marked when its top card is not exactly one rank
        // above the run's first card. For example, a run starting at 7 leaves a column topped by 8
        // unmarked. Disabling clears every mark; columns with a face-down top are left alone.
        for (int col = 0; col < 10; col++) {
            pile = columns[col];
            if (pile.size() != 0 && col != sourceColumn) {
                final CardView topCard = (CardView) pile.lastElement();
                CardView card;
                if (topCard.faceUp) {
                    // mark face-up runs that cannot take the selected cards
                    boolean selected = false;
                    if (enabled) {
                        selected = topCard.slot - startCard.slot != 1;
                    }
                    for (int i = pile.size() - 1; i >= 0 && (card = (CardView) pile.elementAt(i)).faceUp; i--) {
                        card.selected = selected;
                    }
                }
            }
        }
    }

    private void moveSplit(int direction) {
        final Vector column = columns[sourceColumn];
        switch (direction) {
            // Extends the run by one card only when that card is face up, of the same suit and one
            // rank higher; otherwise splitIndex is restored.
            case 0:
                if (splitIndex != 0) {
                    final CardView comparison = (CardView) column.elementAt(splitIndex);
                    splitIndex--;
                    final CardView prev = (CardView) column.elementAt(splitIndex);
                    if (prev.faceUp && prev.slot - comparison.slot == 1 && prev.kind == comparison.kind) {
                        highlightRun(true, prev);
                        needsRedraw = true;
                        selectedColumn = sourceColumn;
                        updateCursor();
                        return;
                    }
                    splitIndex++;
                    return;
                }
                break;

            // Shrinks the run by one card, but the top card always stays picked up.
            case 1:
                if (splitIndex != column.size() - 1) {
                    ((CardView) column.elementAt(splitIndex)).compact = false;
                    splitIndex++;
                    highlightRun(true, (CardView) column.elementAt(splitIndex));
                    needsRedraw = true;
                    selectedColumn = sourceColumn;
                    updateCursor();
                }
                break;
            default:
                break;
        }
    }

    /**
     * The game is won when all eight foundation slots are filled; the win also clears history and
     * updates the profile.
     */
    private boolean checkWin() {
        boolean gameOver = true;
        for (int i = 0; i < 8; i++) {
            if (foundations[i] == null) {
                gameOver = false;
                break;
            }
        }
        if (gameOver) {
            currentMove = null;
            redoMove = null;
            TreeNode.resetCounts();

            // Update per-difficulty best score and win counter in the shared profile
            int[] counters = o.current.getCounters();
            // Field layout: indices 18–20 = win counts per level, 21–23 = best score per level
            final int bestIndex = 21 + level - 1;
            // For example, level 2 keeps its best score at counter 22 and its win count at counter
            // 19. A stored 0 means no best yet, so any score replaces it.
            final int previousBest = counters[bestIndex];
            if (previousBest == 0 || previousBest < score) {
                counters[bestIndex] = score;
            }
            final int winsIndex = 18 + level - 1;
            counters[winsIndex]++;

            o.current.save();

            // The record message is shown only when an earlier best existed and was beaten.
            final boolean newRecord = previousBest != 0 && previousBest < score;
            String msgKey = newRecord ? "WIN_MSG_MS" : "WIN_MSG";

            if (!MainCanvas.musicOnly) {
                MainCanvas.music.play(13, 1);
            }
            // The message is wrapped to the width in layoutRects[4].
            owner.showListMenuKeep(8, null, MainCanvas.font.wrap(Strings.getString(msgKey), MainCanvas.layoutRects[4]), new String[]{Strings.getString("OK")});
        }
        return gameOver;
    }

    private boolean hasCompleteRun(int colIdx) {
        final Vector tableauColumn = columns[colIdx];
        boolean complete = false;
        int count = tableauColumn.size();
        // A complete run needs at least 13 cards, with an ace (slot 0) on top.
        if (count == 0 || count < 13) {
            return false;
        }
        final CardView topCard = (CardView) tableauColumn.lastElement();
        if (topCard.slot != 0) {
            return false;
        }
        final int suit = topCard.kind;
        int expected = topCard.slot;
        int idx = count - 2;
        CardView card;
        while (idx >= 0) {
            // Walks down through face-up cards of the ace's suit, each one rank higher, and
            // succeeds on reaching the king (slot 12).
            if ((card = (CardView) tableauColumn.elementAt(idx)).faceUp && card.kind == suit && card.slot - expected == 1) {
                if (card.slot == 12) {
                    complete = true;
                    break;
                }
                expected = card.slot;
                idx--;
                continue;
            }
            break;
        }
        return complete;
    }

    private void revealTop() {
        final Vector column = columns[sourceColumn];
        if (column.size() == 0) {
            return;
        }
        final CardView card = (CardView) column.lastElement();
        // Only a face-down top card is turned up, and it is then snapped into place.
        if (card.faceUp) {
            return;
        }
        card.faceUp = true;
        card.snap();
    }

    public final boolean pointerPressed(int pressX, int pressY) {
        // Widens each column's hit box by half the gap between columns. For example, a spacing of
        // 40 gives 3 pixels on each side.
        int tolerance = (columnSpacing - CELL_W) / 2;
        // The base screen gets the press first; this returns true when the base screen handled it.
        if (!super.pointerPressed(pressX, pressY)) {
            if (phase != PHASE_CURSOR) {
                return false;
            }
            // While the finger is down, a press in the play area is handled once. It picks up a
            // run, adjusts a held run, or deals.
            if (!GestureTracker.justStopped()) {
                if (!GestureTracker.isPressed()) {
                    return false;
                }
                if (touchDragged) {
                    return false;
                }
                // GameCanvas.counter minus the tile height is the top of the bottom bar.
                if (GestureTracker.currentY < GameCanvas.counter - owner.getTileH()) {
                    touchDragged = true;
                    if (animating) {
                        return false;
                    }
                    int ci = 0;
                    Vector column;
                    int colTopY;
                    while (ci < 10) {
                        if ((column = columns[ci]).size() == 0) {
                            // An empty column reacts only in the upper half of the area above the
                            // score, and only when nothing is held or it is the source.
                            if (pressX >= originX + columnSpacing * ci - tolerance && pressX <= originX + columnSpacing * ci + CELL_W + tolerance && pressY >= originY && pressY <= bottomY / 2) {
                                if (sourceColumn == -1 || ci == sourceColumn) {
                                    selectedColumn = (byte) ci;
                                    owner.keyPressed(GameCanvas.KEY_NUM5);
                                }
                                return true;
                            }
                        } else {
                            final CardView topCard = (CardView) column.lastElement();
                            // On large screens the vertical hit range runs ROW_STEP above the top
                            // card to ROW_STEP below its bottom edge; on small screens it starts
                            // at originY.
                            if (pressX >= topCard.x - tolerance && pressX <= topCard.x + CELL_W + tolerance) {
                                colTopY = originY;
                                if (!MainCanvas.touchSmall) {
                                    colTopY = topCard.y - ROW_STEP;
                                }
                                if (pressY >= colTopY && pressY <= topCard.y + CELL_H + ROW_STEP) {
                                    if (!topCard.selected) {
                                        // The press simulates the fire key to pick up a run;
                                        // pickedUp stops the release from dropping it again.
                                        if ((sourceColumn == -1 || ci == sourceColumn) && !topCard.compact) {
                                            selectedColumn = (byte) ci;
                                            owner.keyPressed(GameCanvas.KEY_NUM5);
                                            pickedUp = true;
                                        }
                                        touchX = topCard.x;
                                        touchY = topCard.y;
                                        return true;
                                    }
                                    if (topCard.compact) {
                                        touchX = topCard.x;
                                        touchY = topCard.y;
                                    }
                                    return false;
                                }
                                // A press on the held column outside the hit range adjusts the
                                // run: above the top card it extends the run, otherwise it shrinks
                                // it.
                                if (topCard.compact) {
                                    if (pressY <= topCard.y - ROW_STEP) {
                                        moveSplit(0);
                                    } else {
                                        moveSplit(1);
                                    }
                                }
                            }
                        }
                        ci++;
                    }
                    if (dealtRows >= 6) {
                        return false;
                    }
                    // tap on the stock deals a new row
                    final int dealLeft = dealRows[dealtRows][0].x;
                    // The stock area spans from the next row's pile to the bottom-right corner of
                    // row 5's pile.
                    int dealTop = dealRows[dealtRows][0].y;
                    int dealRight = dealRows[dealRows.length - 1][0].x + CELL_W;
                    int dealBottom = dealRows[dealRows.length - 1][0].y + CELL_H;
                    if (pressX <= dealLeft || pressX >= dealRight || pressY <= dealTop || pressY >= dealBottom) {
                        return false;
                    }
                    // A tap on the stock deals through the deal key, but only when no run is held.
                    boolean colSplit = false;
                    for (int i = 0; i < columns.length; i++) {
                        if (columns[i].size() > 0) {
                            for (int j = 0; j < columns[i].size(); j++) {
                                if (((CardView) columns[i].elementAt(j)).compact) {
                                    colSplit = true;
                                    break;
                                }
                            }
                        }
                    }
                    if (!colSplit) {
                        owner.keyPressed(GameCanvas.KEY_NUM0);
                    }
                    return true;
                }
                return false;
            }
            // A release on the bottom bar is split into four zones by screen width: menu, help,
            // undo and redo.
            if (GestureTracker.currentY >= GameCanvas.counter - owner.getTileH()) {
                // bottom bar: menu, help, undo, redo
                int cw = GameCanvas.tickCount >> 2;
                int cp = GameCanvas.tickCount >> 1;
                touchDragged = false;
                if (GestureTracker.currentX <= cw) {
                    if (animating) {
                        return false;
                    }
                    owner.showPauseMenu();
                    return true;
                } else {
                    if (GestureTracker.currentX <= cp) {
                        if (animating) {
                            return false;
                        }
                        owner.showHelp(index);
                        return true;
                    }
                    // The rightmost quarter is redo; the zone between half and three quarters
                    // falls through to undo.
                    if (GestureTracker.currentX > cp + cw) {
                        if (animating) {
                            return false;
                        }
                        clearMarks();
                        redo();
                        clearFlags();
                        return true;
                    }
                }
                if (animating) {
                    return false;
                }
                clearMarks();
                undo();
                clearFlags();
                return true;
            }
            // Any other release resets the drag state and may drop the held run on the column
            // under it.
            touchX = 0;
            touchY = 0;
            touchDragged = false;
            if (animating) {
                return false;
            }
            Vector column;
            for (byte ci = 0; ci < 10; ci++) {
                if ((column = columns[ci]).size() == 0) {
                    if (pressX >= originX + columnSpacing * ci - tolerance && pressX <= originX + columnSpacing * ci + CELL_W + tolerance && pressY >= originY && pressY <= bottomY / 2) {
                        // Dropping on an empty column works only with a run held from another
                        // column.
                        if (sourceColumn >= 0 && ci != sourceColumn) {
                            selectedColumn = ci;
                            owner.keyPressed(GameCanvas.KEY_NUM5);
                        }
                        return true;
                    }
                } else {
                    final CardView topCard = (CardView) column.lastElement();
                    if (pressX >= topCard.x - tolerance && pressX <= topCard.x + CELL_W + tolerance) {
                        int topY = originY;
                        if (!MainCanvas.touchSmall) {
                            topY = topCard.y - ROW_STEP;
                        }
                        if (pressY >= topY && pressY <= topCard.y + CELL_H + ROW_STEP) {
                            if (!topCard.selected) {
                                // A release on a held column with its run still marked, when this
                                // press did not just pick it up, toggles the pick off.
                                if ((sourceColumn >= 0 && ci != sourceColumn) || (ci == sourceColumn && topCard.compact && !pickedUp)) {
                                    selectedColumn = ci;
                                    owner.keyPressed(GameCanvas.KEY_NUM5);
                                }
                                pickedUp = false;
                                return true;
                            }
                            pickedUp = false;
                            return false;
                        }
                        // Leaving the held column clears pickedUp, so a later release there can
                        // cancel the pick.
                        if (ci == sourceColumn) {
                            pickedUp = false;
                        }
                    } else {
                        if (ci == sourceColumn) {
                            pickedUp = false;
                        }
                    }
                }
            }
            return false;
        }
        return true;
    }

    public final void resume() {
    }

    public final void restartMusic() {
        // Starts the looping track only when sound is enabled and nothing is playing.
        if (SoundPlayer.enabled && !MainCanvas.music.isPlaying()) {
            MainCanvas.music.play(10, -1);
        }
    }
}
