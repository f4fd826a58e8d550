/*
 * Runs a free-cell patience game on a MIDP canvas. The 52 cards are dealt into eight piles, and
 * the four free cells and four foundations share the eight-slot tableau array. Key presses and
 * polled pointer state drive a select-then-drop model. Each tick advances card animations; when
 * they end, it commits foundation arrivals, auto-collects the next rank and re-marks which targets
 * can take the selection. Every user move is pushed as a TreeNode on an undo list, and automatic
 * foundation moves hang beneath it as children, so undo and redo replay the same move routines.
 * The full state, including both history lists, is written to a record store and read back in the
 * same field order.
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

/**
 * The fields needsRedraw, owner, title and index are used here but not declared here, so they come
 * from Screen or its supertypes.
 */
public final class SolitaireGame extends Screen {

    // Card table
    private CardView[] allCards;
    /**
     * Top-row slots. Indices 0–3 are free cells and 4–7 are foundations, one per card kind at 4 +
     * kind; null means empty. A foundation slot holds only the highest card placed so far.
     */
    private CardView[] tableau;
    /**
     * Left x of each top-row slot. Slots 0–3 are laid out from the left pile column and slots 4–7
     * from the right one.
     */
    private int[] columnX;
    /**
     * For an empty top-row slot, whether the slot may take the current selection. markSelection
     * sets it false while a run of more than one card is selected.
     */
    private boolean[] columnOpen;
    /**
     * True while the selection holds more than one card. It keeps the cursor and taps out of the
     * top row, and paint then draws empty free cells with their closed frame.
     */
    private boolean runSelected;
    /**
     * The eight playing piles. Element 0 is the bottom card and lastElement is the card on top.
     */
    private Vector[] piles;

    // Cursor state
    private boolean focusFreeCells;
    /**
     * The cursor is on pile cursorPile when focusFreeCells is false, and on top-row slot
     * cursorColumn when it is true.
     */
    private byte cursorPile;
    private byte cursorColumn;
    /**
     * Index of the pile or top-row slot holding the selection, or -1 for none. selectionFromPile
     * says which of the two arrays it indexes.
     */
    private byte selectedColumn = -1;
    /**
     * True when the selection comes from piles, false when it is a card in a top-row slot.
     */
    private boolean selectionFromPile;
    /**
     * First pile index of the selected run; the selection runs from here to the pile's top.
     */
    private byte selectedIndex;
    /**
     * Number of selected cards, set by markSelection; it is 1 for any top-row selection.
     */
    private int selectionSize;

    // Layout
    private int tableauX;
    private int tableauY;
    /**
     * Horizontal distance between pile columns: the card width of 34 plus that column's share of
     * the spare width.
     */
    private int columnWidth;
    /**
     * Vertical step between cards in a pile. layoutPiles recomputes it and keeps it between 8 and
     * 25.
     */
    private int stepY;
    /**
     * Top y of the free-cell and foundation row.
     */
    private int columnBaseY;

    // Persistence
    public static String recordStoreName = "Solitaire";
    /**
     * Second store, written only when a deal is made, so the same deal can be restarted later.
     */
    private static String savedRecordStoreName = "Solitaire0";

    // Sprites
    private Image freeCellImage;
    /**
     * Drawn at the pointer while a press that started on a card is dragged.
     */
    private Image cardMarkerImage;

    // Rules
    private int maxRunToEmpty;
    /**
     * Largest run that may move onto a non-empty pile; maxRunToEmpty is the limit for an empty
     * pile. Both are set by updateCounters.
     */
    private int maxRun;
    /**
     * Rank that collectNextRank sends to the foundations: 0 while any foundation is empty,
     * otherwise one above the lowest foundation.
     */
    private int nextRank;

    // Move history
    private TreeNode undoStack = null;
    /**
     * Undone moves waiting for redo; it is cleared whenever a new top-level move is recorded.
     */
    private TreeNode redoStack = null;

    // Flags
    private boolean animating = false;
    /**
     * Set once collectNextRank finds no card left in the free cells or piles.
     */
    private boolean won = false;

    // Foundation
    private Vector foundationCards = new Vector();

    // Input gate
    private boolean pressLatched = false;
    /**
     * Set when a press that steps the selection lands in the bottom-bar band over a long pile, so
     * the matching release is swallowed instead of acting as a bottom-bar button.
     */
    private boolean ignoreScroll = false;
    /**
     * Set when a press has already selected the pile it hit, so the release of the same tap does
     * not toggle the selection off again.
     */
    private boolean suppressTap = false;
    /**
     * Same role as suppressTap, for cards in the top row.
     */
    private boolean suppressFreeTap = false;
    /**
     * Position of the card under the last press. paint draws the drag marker only while both dragX
     * and dragY are above zero.
     */
    private int dragX = 0;
    private int dragY = 0;

    /**
     * Stores one move in a TreeNode: the kind goes in id, the destination in typeId, the source in
     * subType and the count in depth (for foundation moves depth carries the card kind instead). A
     * top-level move becomes the new undo head and discards all redo entries. With asChild the
     * node is added under the current undo head, which is how collectNextRank ties automatic
     * foundation moves to the move that caused them.
     */
    private void recordMove(int kind, byte to, byte from, byte count,
            boolean asChild) {
        TreeNode node;
        if (!asChild) {
            node = TreeNode.createLinked(undoStack);
        } else {
            node = TreeNode.addChild(undoStack);
        }
        node.typeId = to;
        node.subType = from;
        node.depth = count;
        node.id = kind;
        if (!asChild) {
            undoStack = node;
            redoStack = null;
        }
    }

    /**
     * Returns the card to show on a foundation after its top card is taken off. Because allCards
     * is ordered suit-major, id - 1 is the same kind one slot lower. For example, removing id 17
     * (kind 1, slot 4) reveals allCards[16], which is kind 1, slot 3.
     */
    private CardView cardBelow(CardView source) {
        // Slot 0 is the lowest card of a kind, so taking it off leaves the foundation empty.
        if (source.slot == 0) {
            return null;
        }
        CardView below = allCards[source.id - 1];
        // The revealed card takes the removed card's position at once, without animation.
        below.faceUp = true;
        below.x = source.x;
        below.y = source.y;
        return below;
    }

    /**
     * Reverses the head of the undo list and moves that node to the redo list. Child foundation
     * moves are undone first and the main move afterwards. To reverse the main move, the code sets
     * a selection and cursor so that moveToPile or moveSelectedCard carries the cards back; replay
     * is true, so nothing new is recorded.
     */
    private void undoMove() {
        if (undoStack == null) {
            return;
        }
        TreeNode current = undoStack;
        undoStack = undoStack.transferToSecond(redoStack);
        redoStack = current;

        // Children are undone from last to first because they were applied in that order after the
        // main move.
        if (current.children.length > 0) {
            int i = current.children.length - 1;
            while (i >= 0) {
                TreeNode ch = current.children[i];
                switch (ch.id) {
                case 4:
                    // depth holds the card kind, so 4 + depth is the foundation the card went to.
                    CardView replaced = tableau[4 + ch.depth];
                    tableau[4 + ch.depth] = cardBelow(replaced);
                    byte dest2 = ch.subType;
                    int y2 = tableauY;
                    int x2 = tableauX + columnWidth * dest2;
                    // The card goes back 25 px below the pile's current top, or to tableauY on an
                    // empty pile; layoutPiles re-spaces it after the animation.
                    if (piles[dest2].size() > 0) {
                        CardView top = (CardView) piles[dest2].lastElement();
                        y2 = top.y + 25;
                    }
                    replaced.moveTo(x2, y2);
                    piles[dest2].addElement(replaced);
                    break;
                case 5:
                    CardView revert = tableau[4 + ch.depth];
                    tableau[4 + ch.depth] = cardBelow(revert);
                    // A free-cell card that went home returns to free cell subType.
                    byte openCol = ch.subType;
                    revert.moveTo(columnX[openCol], columnBaseY);
                    tableau[openCol] = revert;
                    break;
                }
                i--;
            }
        }

        switch (current.id) {
        // The destination pile (typeId) becomes the selection and the source (subType) becomes the
        // cursor. selectedIndex is set so that exactly depth cards go back. For example, if the
        // destination holds 9 cards after a 3-card move, selectedIndex is 6.
        case 0: // pile -> pile
            selectionFromPile = true;
            cursorPile = current.subType;
            selectedColumn = current.typeId;
            // Clears the highlight on the destination pile before its cards are moved back.
            for (int i = 0; i < piles[selectedColumn].size(); i++) {
                ((CardView) piles[selectedColumn].elementAt(i)).compact = false;
            }
            selectedIndex = (byte) (piles[selectedColumn].size() - current.depth);
            moveToPile(true);
            break;
        // The card now sits in slot typeId, so that slot is selected and the old slot, subType, is
        // the empty target.
        case 1: // free cell -> free cell
            selectionFromPile = false;
            cursorColumn = current.subType;
            selectedColumn = current.typeId;
            moveSelectedCard(true);
            break;
        // Kind 2 was recorded when a free-cell card was dropped on a pile, so the card is now that
        // pile's top. Selecting the pile and aiming at the empty free cell makes
        // moveSelectedCard's first branch lift it back.
        case 2: // free cell -> pile
            selectionFromPile = true;
            cursorColumn = current.subType;
            selectedColumn = current.typeId;
            for (int i = 0; i < piles[selectedColumn].size(); i++) {
                ((CardView) piles[selectedColumn].elementAt(i)).compact = false;
            }
            moveSelectedCard(true);
            break;
        // Kind 3 recorded a pile top going into a free cell. Here the free cell is selected and
        // the pile is the target, so moveToPile's top-row branch returns the card.
        case 3: // pile -> free cell
            selectionFromPile = false;
            cursorPile = current.subType;
            selectedColumn = current.typeId;
            moveToPile(true);
            break;
        // Same as the child case above: the foundation card goes back on its pile and the card
        // below it shows on the foundation.
        case 4: { // pile -> foundation
            CardView card4 = tableau[4 + current.depth];
            tableau[4 + current.depth] = cardBelow(card4);
            byte c = current.subType;
            int destY = tableauY;
            int destX = tableauX + columnWidth * c;
            if (piles[c].size() > 0) {
                CardView top4 = (CardView) piles[c].lastElement();
                destY = top4.y + 25;
            }
            card4.moveTo(destX, destY);
            piles[c].addElement(card4);
        }
            break;
        case 5: { // free cell -> foundation
            CardView card5 = tableau[4 + current.depth];
            tableau[4 + current.depth] = cardBelow(card5);
            byte openNum = current.subType;
            card5.moveTo(columnX[openNum], columnBaseY);
            tableau[openNum] = card5;
        }
            break;
        }
    }

    /**
     * Reapplies the head of the redo list and moves it back onto the undo list. The main move runs
     * first, then its children in recorded order, which mirrors undoMove.
     */
    private void redoMove() {
        if (redoStack == null) {
            return;
        }
        TreeNode next = redoStack;
        redoStack = redoStack.transferToFirst(undoStack);
        undoStack = next;
        switch (next.id) {
        // Selects the recorded source and aims at the destination. selectedIndex = size - depth
        // picks the same number of cards that moved originally.
        case 0: // pile -> pile
            selectionFromPile = true;
            selectedColumn = next.subType;
            cursorPile = next.typeId;
            selectedIndex = (byte) (piles[selectedColumn].size() - next.depth);
            moveToPile(true);
            break;
        case 1: // free cell -> free cell
            selectionFromPile = false;
            selectedColumn = next.subType;
            cursorColumn = next.typeId;
            moveSelectedCard(true);
            break;
        case 2: // free cell -> pile
            selectionFromPile = false;
            selectedColumn = next.subType;
            cursorPile = next.typeId;
            moveToPile(true);
            break;
        case 3: // pile -> free cell
            selectionFromPile = true;
            selectedColumn = next.subType;
            cursorColumn = next.typeId;
            moveSelectedCard(true);
            break;
        case 4: { // pile -> foundation
            // The card only starts flying here; tick stores it in tableau[4 + kind] once every
            // animation has ended.
            CardView c4 = (CardView) piles[next.subType].lastElement();
            piles[next.subType].removeElement(c4);
            c4.moveTo(columnX[4 + c4.kind], columnBaseY);
            foundationCards.addElement(c4);
        }
            break;
        case 5: { // free cell -> foundation
            CardView c5 = tableau[next.subType];
            c5.moveTo(columnX[4 + c5.kind], columnBaseY);
            foundationCards.addElement(c5);
            tableau[next.subType] = null;
        }
            break;
        }

        // Children are replayed first to last, the order in which collectNextRank produced them.
        if (next.children.length > 0) {
            int k = 0;
            while (k < next.children.length) {
                TreeNode ch = next.children[k];
                switch (ch.id) {
                case 4: { // pile -> foundation
                    CardView c4 = (CardView) piles[ch.subType].lastElement();
                    piles[ch.subType].removeElement(c4);
                    c4.moveTo(columnX[4 + c4.kind], columnBaseY);
                    foundationCards.addElement(c4);
                }
                    break;
                case 5: { // free cell -> foundation
                    CardView c5 = tableau[ch.subType];
                    c5.moveTo(columnX[4 + c5.kind], columnBaseY);
                    foundationCards.addElement(c5);
                    tableau[ch.subType] = null;
                }
                    break;
                }
                k++;
            }
        }
    }

    /**
     * Loads the sprites, creates all 52 cards and computes the table geometry from
     * MainCanvas.layoutRects.
     */
    public SolitaireGame(MainCanvas canvas, String title) {
        super(canvas, title);
        CardView.loadImages();
        freeCellImage = MainCanvas.loadImage("free_cell");
        cardMarkerImage = MainCanvas.loadImage("card_marker");
        int suit = 0;
        int rank = 0;
        // index is handed to owner.showHelp by the bottom-bar help button.
        index = 1;
        allCards = new CardView[52];
        // Builds the cards suit-major: rank runs 0–12 and then the suit steps, so card n has suit
        // n / 13 and rank n % 13.
        for (int n = 0; n < 52; n++) {
            allCards[n] = new CardView();
            allCards[n].place(suit, rank, n);
            rank++;
            if (rank > 12) {
                suit++;
                rank = 0;
            }
        }
        tableau = new CardView[8];
        piles = new Vector[8];
        for (int n = 0; n < 8; n++) {
            piles[n] = new Vector();
        }
        // For example, with layoutRects[2] = 320 the spare width is 320 - 8 * 34 = 48, which gives
        // 6 px per column after CardView.divRound. tableauX is then layoutRects[0] + 3 and
        // columnWidth becomes 40.
        columnWidth = MainCanvas.layoutRects[2] - 8 * 34;
        columnWidth = CardView.divRound(columnWidth, 8);
        tableauX = MainCanvas.layoutRects[0] + (columnWidth >> 1);
        columnWidth += 34;
        // Piles start below the top row: a 4 px margin, the 50 px card height and an 8 px gap.
        tableauY = MainCanvas.layoutRects[1] + 50 + 8 + 4;
        columnBaseY = MainCanvas.layoutRects[1] + 4;
        columnX = new int[8];
        columnOpen = new boolean[8];
        int col = tableauX;
        // Free cells are spaced 36 px apart from the first pile column. In the example they sit at
        // left + 3, 39, 75 and 111.
        for (int c = 0; c < 4; c++) {
            columnX[c] = col;
            col += 34 + 2;
        }
        // Foundations are placed leftward from the last pile column. In the example that gives
        // columnX[7] = left + 283 and columnX[4] = left + 175.
        col = tableauX + columnWidth * 7;
        for (int c = 7; c > 3; c--) {
            columnX[c] = col;
            col -= 34 + 2;
        }
        if (!MainCanvas.musicOnly) {
            MainCanvas.music.stopCurrent();
        }
    }

    /**
     * Mode 0 resumes the saved game and mode 1 deals a new one, in both cases from the main store.
     */
    public final void start(int mode) {
        loadOrNewGame(mode, false);
    }

    /**
     * In mode 0 the state is restored from record 1 of the main store or, with restartCopy, of the
     * deal-time copy. Mode 1 deals fresh cards and writes both stores. Both modes finish by
     * flagging a redraw and collecting any cards that can go home.
     */
    private void loadOrNewGame(int mode, boolean restartCopy) {
        if (!MainCanvas.musicOnly) {
            MainCanvas.music.stopSilently();
        }
        // Piles are emptied first because reading appends cards to them.
        if (mode == 0) {
            for (byte p = 0; p < 8; p++) {
                piles[p].removeAllElements();
            }
            SolitaireGame self = this;

            RecordStore store = null;
            ByteArrayInputStream buffer = null;
            DataInputStream in = null;
            try {
                String storeName;
                if (!restartCopy) {
                    storeName = recordStoreName;
                } else {
                    storeName = savedRecordStoreName;
                }
                // The store is opened without being created, so a missing store throws. The catch
                // then leaves the piles empty and keeps whatever fields were read before the
                // failure.
                store = RecordStore.openRecordStore(storeName, false);
                buffer = new ByteArrayInputStream(store.getRecord(1));
                in = new DataInputStream(buffer);
                // The read order must match saveGame exactly; a change in one needs the same
                // change in the other.
                self.runSelected = in.readBoolean();
                self.focusFreeCells = in.readBoolean();
                self.cursorPile = in.readByte();
                self.cursorColumn = in.readByte();
                self.selectedColumn = in.readByte();
                self.selectedIndex = in.readByte();
                self.selectionSize = in.readInt();
                self.maxRunToEmpty = in.readInt();
                self.maxRun = in.readInt();
                self.nextRank = in.readInt();
                self.selectionFromPile = in.readBoolean();
                for (int n = 0; n < 8; n++) {
                    // -1 marks an empty slot; any other value indexes allCards.
                    byte id = in.readByte();
                    if (id == -1) {
                        self.tableau[n] = null;
                    } else {
                        self.tableau[n] = self.allCards[id];
                        self.tableau[n].setPosition(self.columnX[n],
                                self.columnBaseY);
                        self.tableau[n].faceUp = in.readBoolean();
                        self.tableau[n].selected = in.readBoolean();
                        self.tableau[n].compact = in.readBoolean();
                    }
                }
                for (int n = 0; n < 8; n++) {
                    self.columnOpen[n] = in.readBoolean();
                }
                // For each pile: a card count, then each card's id and its three flags.
                for (int n = 0; n < 8; n++) {
                    Vector stack = self.piles[n];
                    byte count = in.readByte();
                    for (int k = 0; k < count; k++) {
                        byte id = in.readByte();
                        stack.addElement(self.allCards[id]);
                        self.allCards[id].faceUp = in.readBoolean();
                        self.allCards[id].selected = in.readBoolean();
                        self.allCards[id].compact = in.readBoolean();
                    }
                }
                // Element 0 of the result is the undo list and element 1 the redo list.
                TreeNode[] stacks = TreeNode.readLists(in);
                self.undoStack = stacks[0];
                self.redoStack = stacks[1];
            } catch (Exception ex) {
            } finally {
                if (store != null) {
                    try {
                        store.closeRecordStore();
                        if (in != null)
                            in.close();
                        if (buffer != null)
                            buffer.close();
                    } catch (Exception ignored) {
                    }
                }
                System.gc();
            }
            // Pile positions follow from card order; only top-row cards get coordinates while
            // reading.
            layoutPiles();
            // switchRow acts only when the row actually changes. So focusFreeCells is first set to
            // the other row; switchRow then switches back and places the cursor on a usable slot.
            if (focusFreeCells) {
                focusFreeCells = false;
                switchRow(0);
            } else {
                focusFreeCells = true;
                switchRow(1);
            }
        } else if (mode == 1) { // Start
            // A new deal drops both histories and empties every slot and pile.
            undoStack = null;
            redoStack = null;
            TreeNode.resetCounts();
            for (byte i = 0; i < 8; i++) {
                tableau[i] = null;
                columnOpen[i] = true;
            }
            runSelected = false;
            for (byte p = 0; p < 8; p++) {
                piles[p].removeAllElements();
            }
            // The selected flag is reused below as a "dealt" mark and cleared again once all cards
            // are placed.
            for (byte z = 0; z < 52; z++) {
                allCards[z].reset();
                allCards[z].compact = false;
            }
            System.gc();
            byte next = 0;
            // Each pile gets six random cards, 48 in all. If the drawn card is already dealt, the
            // code probes upward to the next undealt card and restarts from 0 past 51. For
            // example, with 50 and 51 dealt, drawing 50 reaches 52 and the scan continues from 0.
            for (byte p = 0; p < 8; p++) {
                for (byte z = 0; z < 6; z++) {
                    next = (byte) MM.randomInRange(0, 51);
                    if (allCards[next].selected) {
                        for (; next < 52 && allCards[next].selected == true; next++)
                            ;
                        if (next == 52) {
                            for (next = 0; next < 52
                                    && allCards[next].selected == true; next++)
                                ;
                        }
                    }
                    piles[p].addElement(allCards[next]);
                    allCards[next].selected = true;
                }
            }
            // The four undealt cards go round-robin from pile 0, so piles 0–3 end with seven cards
            // and piles 4–7 with six. The dealt marks are cleared for every card on the way.
            next = 0;
            for (byte z = 0; z < 52; z++) {
                if (allCards[z].selected == false) {
                    piles[next].addElement(allCards[z]);
                    next++;
                    if (next > 7) {
                        next = 0;
                    }
                }
                allCards[z].selected = false;
            }
            cursorPile = 0;
            cursorColumn = 0;
            selectedColumn = -1;
            layoutPiles();
            updateCounters();
            focusFreeCells = true;
            switchRow(1);
            // The deal-time copy is written first, then the main save.
            saveGame(true);
            saveGame(false);
            MainCanvas.incrementCounter(13);
        }
        needsRedraw = true;
        // With any foundation empty, nextRank is 0, so exposed lowest cards move home straight
        // after loading or dealing.
        collectNextRank();
    }

    /**
     * Rebuilds screenBuffer from backBuffer only when needsRedraw is set or a drag is in progress;
     * otherwise the last frame is reused. The buffer is then copied to the screen and the key or
     * touch overlay is drawn.
     */
    public final void paint(Graphics graph) {
        if (needsRedraw || GestureTracker.isDragging()) {
            needsRedraw = false;
            Graphics g = MainCanvas.screenBuffer.getGraphics();
            g.drawImage(MainCanvas.backBuffer, 0, 0, Graphics.TOP
                    | Graphics.LEFT);
            // The title is centred at half of GameCanvas.tickCount. From 480 upward it is also
            // centred vertically in the header; below that it is drawn at y 0.
            if (GameCanvas.tickCount >= 480) {
                MainCanvas.font.drawString(g, title,
                        GameCanvas.tickCount >> 1,
                        (MainCanvas.headerH >> 1)
                                - (MainCanvas.font
                                        .lineHeight() >> 1),
                        Graphics.TOP | Graphics.HCENTER);
            } else {
                MainCanvas.font.drawString(g, title,
                        GameCanvas.tickCount >> 1, 0,
                        Graphics.TOP | Graphics.HCENTER);
            }

            // Draw tableau and empty free cells.
            int y = columnBaseY;
            for (int col = 0; col < 8; col++) {
                // A slot is drawn empty while its card is still moving, so the background shows
                // until the card lands.
                if (tableau[col] == null
                        || (tableau[col] != null && tableau[col].isMoving())) {
                    // freeCellImage is a strip of 34 × 50 frames. The clip exposes one frame,
                    // chosen by shifting the image left.
                    g.setClip(columnX[col], y, 34, 50);
                    if (col < 4) {
                        int offX = 0;
                        // Free cells use frame 0 while closed to a run and frame 1 otherwise.
                        if (!runSelected || columnOpen[col]) {
                            offX = 34;
                        }
                        g.drawImage(freeCellImage, columnX[col] - offX, y,
                                Graphics.TOP | Graphics.LEFT);
                    } else {
                        // Foundation slot col uses frame col - 2, so slots 4–7 show frames 2–5.
                        g.drawImage(freeCellImage,
                                columnX[col] - 34 * (col + 2 - 4), y,
                                Graphics.TOP | Graphics.LEFT);
                    }
                    // Restores a clip GameCanvas.tickCount wide and GameCanvas.counter high.
                    g.setClip(0, 0, GameCanvas.tickCount,
                            GameCanvas.counter);
                } else {
                    tableau[col].paint(g);
                }
            }

            // Draw cards in piles.
            for (int i = 0; i < 8; i++) {
                int sz = piles[i].size();
                if (sz == 0) {
                    continue;
                }
                Vector cards = piles[i];
                // Cards are drawn bottom to top so each overlaps the one beneath; moving cards are
                // skipped here.
                for (int idx = 0; idx < sz; idx++) {
                    CardView card = (CardView) cards.elementAt(idx);
                    if (!card.isMoving()) {
                        card.paint(g);
                    }
                }
            }
            // CardView.paintAll runs after the stationary cards, so whatever it draws lies on top
            // of them.
            CardView.paintAll(g);

            // Draw move marker while dragging.
            if (GestureTracker.isDragging()) {
                // needsRedraw is kept set so the marker follows the pointer on the next frame.
                if (dragX > 0 && dragY > 0) {
                    g.drawImage(cardMarkerImage, GestureTracker.currentX,
                            GestureTracker.currentY, Graphics.HCENTER
                                    | Graphics.VCENTER);
                    needsRedraw = true;
                }
            }
        }
        graph.drawImage(MainCanvas.screenBuffer, 0, 0, Graphics.TOP
                | Graphics.LEFT);
        // Without touch, the key cursor and the MENU soft key are drawn. With touch, the bottom
        // bar is drawn, and on large touch screens the cursor too once a key has been used.
        if (!owner.tsEnabled) {
            MainCanvas.drawCursor(graph);
            owner.drawSoftKeyLeft(graph, Strings.getString("MENU"), null);
            return;
        }
        owner.drawBottomBar(graph);
        if (MainCanvas.touchLarge && MainCanvas.pointerConsumed) {
            MainCanvas.drawCursor(graph);
        }
    }

    /**
     * Saves the game, then drops cards, piles and images. Because the save is written before the
     * won check, a finished game is written and then its main store deleted; the deal-time copy
     * stays.
     */
    public final void leave() {
        saveGame(false);
        for (int i = 0; i < 8; i++) {
            piles[i].removeAllElements();
            piles[i] = null;
        }
        piles = null;
        tableau = null;
        columnOpen = null;
        allCards = null;
        CardView.releaseImages();
        freeCellImage = null;
        if (won) {
            deleteSave();
        }
        System.gc();
        MM.refreshIfIdle();
    }

    /**
     * Spreads each pile down from tableauY so that the longest pile fits, with a step between 8
     * and 25 px.
     */
    private void layoutPiles() {
        int longest = 0;
        for (int i = 0; i < 8; i++) {
            if (longest < piles[i].size()) {
                longest = piles[i].size();
            }
        }
        int cards = longest;
        if (cards > 0) {
            // For example, with 230 px between tableauY and layoutRects[3], a 13-card pile gives a
            // step of 17. Seven cards would give 32, capped to 25, and 40 cards would give 5,
            // raised to 8.
            stepY = (MainCanvas.layoutRects[3] - tableauY) / cards;
        } else {
            stepY = 25;
        }
        if (stepY > 25) {
            stepY = 25;
        }
        if (stepY < 8) {
            stepY = 8;
        }
        int baseX = tableauX;
        for (int i = 0; i < 8; i++) {
            int sz = piles[i].size();
            if (sz == 0) {
                baseX += columnWidth;
                continue;
            }
            Vector pileCards = piles[i];
            int baseY = tableauY;
            for (int j = 0; j < sz; j++) {
                CardView card = (CardView) pileCards.elementAt(j);
                card.setPosition(baseX, baseY);
                // Every pile card is shown face up whenever the piles are laid out.
                card.faceUp = true;
                baseY += stepY;
            }
            baseX += columnWidth;
        }
    }

    // Switches the cursor between the free cell row (0) and the piles (1).
    private void switchRow(int row) {
        int pileOpen = 0;
        switch (row) {
        case 0:
            // The cursor can only go up from the pile row, and only while no run is selected,
            // because free cells take single cards.
            if (!focusFreeCells && !runSelected) {
                focusFreeCells = true;
                // The current slot cannot be used if it is empty and closed, if it is an empty
                // foundation, or if its card is marked selected. In that case the code searches
                // rightward from -1 for a usable slot.
                if (tableau[cursorColumn] == null && (!columnOpen[cursorColumn] || cursorColumn >= 4)
                        || tableau[cursorColumn] != null
                                && tableau[cursorColumn].selected) {
                    int tmpX = MainCanvas.cursorX;
                    int tmpY = MainCanvas.cursorY;
                    byte prev = cursorColumn;
                    cursorColumn = -1;
                    moveCursor(3, true);
                    // The cursor did not move, so no slot is usable; focus stays in the piles.
                    if (tmpX == MainCanvas.cursorX && tmpY == MainCanvas.cursorY) {
                        cursorColumn = prev;
                        focusFreeCells = false;
                        return;
                    }
                    break;
                }
                MainCanvas.setCursorPos(columnX[cursorColumn] + 17,
                        columnBaseY + 25);
                return;
            }
            break;
        case 1:
            // Going down: the current pile is kept if it is empty and can take the selection, or
            // if its top card is not marked selected.
            if (focusFreeCells) {
                focusFreeCells = false;
                if (piles[cursorPile].size() == 0) {
                    if (selectedColumn == -1 || selectionSize <= maxRunToEmpty) {
                        pileOpen = 1;
                    }
                } else {
                    CardView top = (CardView) piles[cursorPile].lastElement();
                    if (!top.selected) {
                        pileOpen = 1;
                    }
                }
                if (pileOpen != 0) {
                    moveCursorToSelection();
                    return;
                }
                int tmpX = MainCanvas.cursorX;
                int tmpY = MainCanvas.cursorY;
                byte prev = cursorPile;
                // Otherwise the code searches from the left; if the cursor stays put, the old pile
                // and top-row focus are restored.
                cursorPile = -1;
                moveCursor(3, true);
                if (tmpX != MainCanvas.cursorX || tmpY != MainCanvas.cursorY) {
                    return;
                }
                cursorPile = prev;
                focusFreeCells = true;
            }
            break;
        }
        return;
    }

    /**
     * Moves the cursor to the nearest usable slot or pile in the current row: direction 2 goes
     * left and 3 goes right. If nothing is found and noWrap is false, the search restarts once
     * from past the opposite end. For example, going left from cursorColumn 0 sets it to 8 and
     * searches 7 down to 0.
     */
    private void moveCursor(int direction, boolean noWrap) {
        for (;;) {
            boolean moved = false;
            CardView card;
            switch (direction) {
            case 2:
                if (focusFreeCells) {
                    for (int i = cursorColumn - 1; i >= 0; i--) {
                        // This test passes for an open empty free cell (index below 4) or for any
                        // occupied slot whose card is not marked selected; an empty foundation
                        // slot never passes.
                        if ((i < 4 || (i >= 4 && tableau[i] != null))
                                && tableau[i] == null && columnOpen[i]
                                || (tableau[i] != null
                                        && !tableau[i].selected)) {
                            cursorColumn = (byte) i;
                            MainCanvas.setCursorPos(columnX[i] + 17,
                                    columnBaseY + 25);
                            moved = true;
                            break;
                        }
                    }
                } else if (cursorPile > 0) {
                    for (int i = cursorPile - 1; i >= 0; i--) {
                        // An empty pile is usable while nothing is selected or while the selection
                        // fits within maxRunToEmpty.
                        if (piles[i].size() == 0) {
                            if (selectedColumn == -1
                                    || selectionSize <= maxRunToEmpty) {
                                cursorPile = (byte) i;
                                moveCursorToSelection();
                                moved = true;
                                break;
                            }
                        } else {
                            card = (CardView) piles[i].lastElement();
                            if (!card.selected) {
                                cursorPile = (byte) i;
                                moveCursorToSelection();
                                moved = true;
                                break;
                            }
                        }
                    }
                }
                // Index 8 starts the leftward retry just past the last slot; it is tried only once
                // because noWrap becomes true.
                if (moved == false && noWrap == false) {
                    if (focusFreeCells) {
                        cursorColumn = 8;
                    } else {
                        cursorPile = 8;
                    }
                    direction = 2;
                    noWrap = true;
                    continue;
                }
                return;
            case 3:
                if (focusFreeCells) {
                    for (int i = cursorColumn + 1; i < 8; i++) {
                        if ((i < 4 || (i >= 4 && tableau[i] != null))
                                && tableau[i] == null && columnOpen[i]
                                || (tableau[i] != null
                                        && !tableau[i].selected)) {
                            cursorColumn = (byte) i;
                            MainCanvas.setCursorPos(columnX[i] + 17,
                                    columnBaseY + 25);
                            moved = true;
                            break;
                        }
                    }
                } else if (cursorPile < 7) {
                    for (int i = cursorPile + 1; i < 8; i++) {
                        if (piles[i].size() == 0) {
                            if (selectedColumn == -1
                                    || selectionSize <= maxRunToEmpty) {
                                cursorPile = (byte) i;
                                moveCursorToSelection();
                                moved = true;
                                break;
                            }
                        } else {
                            card = (CardView) piles[i].lastElement();
                            if (!card.selected) {
                                cursorPile = (byte) i;
                                moveCursorToSelection();
                                moved = true;
                                break;
                            }
                        }
                    }
                }
                // Index -1 starts the rightward retry before the first slot.
                if (moved == false && noWrap == false) {
                    if (focusFreeCells) {
                        cursorColumn = -1;
                    } else {
                        cursorPile = -1;
                    }
                    direction = 3;
                    noWrap = true;
                    continue;
                }
            }
            return;
        }
    }

    private void moveCursorToSelection() {
        if (focusFreeCells) {
            return;
        }
        if (piles[cursorPile].size() == 0) {
            // 17 and 25 are half the 34 × 50 card, so the cursor lands on the centre of the top
            // card, or of the empty pile's first place.
            MainCanvas.setCursorPos(tableauX + columnWidth * cursorPile + 17,
                    tableauY + 25);
        } else {
            CardView card = (CardView) piles[cursorPile].lastElement();
            MainCanvas.setCursorPos(card.x + 17, card.y + 25);
        }
    }

    private void moveCursorToCursorColumn() {
        if (focusFreeCells) {
            MainCanvas.setCursorPos(columnX[cursorColumn] + 17,
                    columnBaseY + 25);
        }
    }

    public final void tick() {
        if (SoundPlayer.appPaused) {
            return;
        }
        // A true result is treated as "cards still in flight", which holds off input and the
        // end-of-move work below.
        if (CardView.updateAll()) {
            animating = true;
            needsRedraw = true;
        } else if (animating) {
            // Foundation arrivals are committed only now, so the old foundation card stays drawn
            // until the new one lands.
            if (foundationCards.size() > 0) {
                for (int i = 0; i < foundationCards.size(); i++) {
                    CardView card = (CardView) foundationCards.elementAt(i);
                    tableau[4 + card.kind] = card;
                }
                foundationCards.removeAllElements();
            }
            // collectNextRank may start new flights, so automatic moves proceed one round per
            // animation. It returns true when nothing was left in the free cells or piles when it
            // was called, which is taken as the win.
            if (collectNextRank()) {
                deleteSave();
                won = true;
                needsRedraw = true;
                animating = false;
                return;
            }
            // Clears the selection. focusFreeCells is forced to true because in the pile row
            // markSelection returns early when selectedColumn is -1; its top-row branch clears
            // every mark.
            selectedColumn = -1;
            boolean wasFreeCells = focusFreeCells;
            focusFreeCells = true;
            markSelection(false, null);
            focusFreeCells = wasFreeCells;
            layoutPiles();
            updateCounters();
            moveCursorToSelection();
            // animating stays true if collectNextRank set new cards moving, and this block runs
            // again when they land.
            if (!CardView.updateAll()) {
                animating = false;
            }
            needsRedraw = true;
        }
        // After a win both history lists are cleared on every tick.
        if (won) {
            undoStack = null;
            redoStack = null;
            TreeNode.resetCounts();
        }
        if (won && !animating) {
            if (!MainCanvas.musicOnly) {
                MainCanvas.music.play(13, 1);
            }
            owner.showListMenuKeep(8, null, MainCanvas.font.wrap(
                    Strings.getString("WIN_MSG"), MainCanvas.layoutRects[4]),
                    new String[] { Strings.getString("OK") });
            MainCanvas.incrementCounter(14);
            return;
        }
        // firstKey means the pointer had not yet been marked consumed before this tick's key.
        boolean firstKey = !MainCanvas.pointerConsumed;
        // 999999 marks "no pending key"
        if (GameCanvas.lastKey != 999999) {
            MainCanvas.pointerConsumed = true;
        }
        // On touch devices the pointer state is polled on every tick through pointerPressed.
        if (owner.tsEnabled) {
            pointerPressed(GestureTracker.currentX, GestureTracker.currentY);
        }
        // Game keys: 0 undo, 1 redo, 2 to the top row, 3 to the piles, 4 and 5 cursor left and
        // right, 6–7 grow the pile selection upward, 8–9 shrink it, 10 select or drop, 12–13 pause
        // menu. Every key except pause is ignored while cards are moving.
        switch (owner.toGameKey(GameCanvas.lastKey)) {
        case 0:
            if (!animating) {
                clearCompactFlags();
                undoMove();
            }
            break;
        case 1:
            if (!animating) {
                clearCompactFlags();
                redoMove();
            }
            break;
        case 2:
            if (!animating) {
                // On large touch screens, the first key after pointer use only brings the cursor
                // back to the current pile or slot; later keys act normally.
                if (MainCanvas.touchLarge && owner.tsEnabled
                        && MainCanvas.pointerConsumed) {
                    moveCursorToSelection();
                    moveCursorToCursorColumn();
                    if (firstKey) {
                        break;
                    }
                }
                switchRow(0);
            }
            break;
        case 3:
            if (!animating) {
                if (MainCanvas.touchLarge && owner.tsEnabled
                        && MainCanvas.pointerConsumed) {
                    moveCursorToSelection();
                    moveCursorToCursorColumn();
                    if (firstKey) {
                        break;
                    }
                }
                switchRow(1);
            }
            break;
        case 4:
            if (!animating) {
                if (MainCanvas.touchLarge && owner.tsEnabled
                        && MainCanvas.pointerConsumed) {
                    moveCursorToSelection();
                    moveCursorToCursorColumn();
                    if (firstKey) {
                        break;
                    }
                }
                moveCursor(2, false);
            }
            break;
        case 5:
            if (!animating) {
                if (MainCanvas.touchLarge && owner.tsEnabled
                        && MainCanvas.pointerConsumed) {
                    moveCursorToSelection();
                    moveCursorToCursorColumn();
                    if (firstKey) {
                        break;
                    }
                }
                moveCursor(3, false);
            }
            break;
        case 6:
        case 7:
            if (!animating) {
                if (MainCanvas.touchLarge && owner.tsEnabled
                        && MainCanvas.pointerConsumed) {
                    moveCursorToSelection();
                    moveCursorToCursorColumn();
                    if (firstKey) {
                        break;
                    }
                }
                // Only a pile selection can grow or shrink, and only while the cursor is in the
                // pile row.
                if (!focusFreeCells && selectedColumn >= 0) {
                    stepSelectedCard(0);
                }
            }
            break;
        case 8:
        case 9:
            if (!animating) {
                if (MainCanvas.touchLarge && owner.tsEnabled
                        && MainCanvas.pointerConsumed) {
                    moveCursorToSelection();
                    moveCursorToCursorColumn();
                    if (firstKey) {
                        break;
                    }
                }
                if (!focusFreeCells && selectedColumn >= 0) {
                    stepSelectedCard(1);
                }
            }
            break;
        case 10:
            if (!animating) {
                if (MainCanvas.touchLarge && owner.tsEnabled
                        && MainCanvas.pointerConsumed) {
                    moveCursorToSelection();
                    moveCursorToCursorColumn();
                    if (firstKey) {
                        break;
                    }
                }
                // The action key picks up or drops in whichever row the cursor is in.
                if (focusFreeCells) {
                    moveSelectedCard(false);
                    break;
                }
                moveToPile(false);
            }
            break;
        case 12:
        case 13:
            if (!animating) {
                owner.showPauseMenu();
            }
            break;
        default:
            break;
        }
        // The key is consumed whether or not it did anything.
        GameCanvas.lastKey = 999999;
    }

    /**
     * Clears the in-selection marks on pile cards and free cells before an undo or redo, so the
     * replayed move starts from an unmarked table; foundation slots are left as they are.
     */
    private void clearCompactFlags() {
        for (int i = 0; i < piles.length; i++) {
            if (piles[i].size() > 0) {
                for (int j = 0; j < piles[i].size(); j++) {
                    CardView card = (CardView) piles[i].elementAt(j);
                    if (card.compact) {
                        card.compact = false;
                    }
                }
            }
        }
        for (int i = 0; i < 4; i++) {
            CardView card = tableau[i];
            if (card != null && card.compact) {
                card.compact = false;
            }
        }
    }

    public final void resume() {
    }

    /**
     * Starts track 9 only when sound is enabled and nothing is playing.
     */
    public final void restartMusic() {
        if (SoundPlayer.enabled && !MainCanvas.music.isPlaying()) {
            MainCanvas.music.play(9, -1);
        }
    }

    /**
     * Writes the whole state as a single record, in the same order loadOrNewGame reads it. When
     * AppGuard.isEmulator reports true, it writes to the store "svgm" instead of either named
     * store. Any exception is ignored, which leaves the previous record in place.
     */
    private void saveGame(boolean restartCopy) {
        RecordStore store = null;
        ByteArrayOutputStream buffer = null;
        DataOutputStream out = null;
        try {
            String storeName;
            if (AppGuard.isEmulator()) {
                storeName = "svgm";
            } else if (!restartCopy) {
                storeName = recordStoreName;
            } else {
                storeName = savedRecordStoreName;
            }
            store = RecordStore.openRecordStore(storeName, true);
            buffer = new ByteArrayOutputStream();
            out = new DataOutputStream(buffer);
            out.writeBoolean(runSelected);
            out.writeBoolean(focusFreeCells);
            out.writeByte(cursorPile);
            out.writeByte(cursorColumn);
            out.writeByte(selectedColumn);
            out.writeByte(selectedIndex);
            out.writeInt(selectionSize);
            out.writeInt(maxRunToEmpty);
            out.writeInt(maxRun);
            out.writeInt(nextRank);
            out.writeBoolean(selectionFromPile);
            for (int i = 0; i < 8; i++) {
                if (tableau[i] == null) {
                    // -1 marks an empty top-row slot, matching the read side.
                    out.writeByte(-1);
                    continue;
                }
                out.writeByte(tableau[i].id);
                out.writeBoolean(tableau[i].faceUp);
                out.writeBoolean(tableau[i].selected);
                out.writeBoolean(tableau[i].compact);
            }
            for (int i = 0; i < 8; i++) {
                out.writeBoolean(columnOpen[i]);
            }
            for (int i = 0; i < 8; i++) {
                Vector cards = piles[i];
                int count = cards.size();
                // The count fits in one byte because a pile holds at most 52 cards.
                out.writeByte(count);
                for (int idx = 0; idx < count; idx++) {
                    CardView card = (CardView) cards.elementAt(idx);
                    out.writeByte((byte) card.id);
                    out.writeBoolean(card.faceUp);
                    out.writeBoolean(card.selected);
                    out.writeBoolean(card.compact);
                }
            }
            TreeNode.writeLists(out, undoStack, redoStack);
            byte[] buf = buffer.toByteArray();
            // Under RMS the first record added to a new store gets ID 1, so later saves overwrite
            // that same record.
            if (store.getNumRecords() == 0) {
                store.addRecord(buf, 0, buf.length);
            } else {
                store.setRecord(1, buf, 0, buf.length);
            }
        } catch (Exception ignored) {
        } finally {
            if (store != null) {
                try {
                    store.closeRecordStore();
                    if (out != null)
                        out.close();
                    if (buffer != null)
                        buffer.close();
                } catch (Exception ignored) {
                }
            }
            System.gc();
        }
    }

    /**
     * Removes only the main store; the deal-time restart copy is kept.
     */
    public final void deleteSave() {
        try {
            RecordStore.deleteRecordStore(recordStoreName);
        } catch (Exception ignored) {
        }
    }

    /**
     * Puts the cursor back on the current pile or slot; only the call that matches focusFreeCells
     * has any effect.
     */
    public final void continueGame() {
        moveCursorToSelection();
        moveCursorToCursorColumn();
    }

    /**
     * Choice 0 deals a new game. Any other choice reloads the deal-time copy, replaying the same
     * deal, and counts it like a new game.
     */
    public final void restart(int choice) {
        if (choice == 0) {
            loadOrNewGame(1, false);
        } else {
            loadOrNewGame(0, true);
            MainCanvas.incrementCounter(13);
        }
    }

    /**
     * Handles the action key in the top row. On an empty slot it drops the selection there. On an
     * occupied free cell with nothing selected it picks that card up. On the selected slot it
     * deselects. On a foundation it sends the selected card home. With replay false, each move is
     * recorded.
     */
    private void moveSelectedCard(boolean replay) {
        if (tableau[cursorColumn] == null) {
            if (selectedColumn == -1) {
                return;
            }
            // From a pile only the top card is moved, since a run closes the top row.
            if (selectionFromPile == true) {
                CardView card = (CardView) piles[selectedColumn].lastElement();
                piles[selectedColumn]
                        .removeElementAt(piles[selectedColumn].size() - 1);
                tableau[cursorColumn] = card;
                card.moveTo(columnX[cursorColumn], columnBaseY);
                card.compact = false;
                if (!replay) {
                    recordMove(3, cursorColumn, selectedColumn, (byte) 1,
                            false);
                }
            } else {
                tableau[selectedColumn].compact = false;
                tableau[selectedColumn].moveTo(columnX[cursorColumn],
                        columnBaseY);
                tableau[cursorColumn] = tableau[selectedColumn];
                tableau[selectedColumn] = null;
                if (!replay) {
                    recordMove(1, cursorColumn, selectedColumn, (byte) 1,
                            false);
                }
            }
            needsRedraw = true;
            selectedColumn = -1;
            return;
        }
        // Foundation cards (index above 3) cannot be picked up.
        if (selectedColumn == -1) {
            if (cursorColumn > 3) {
                return;
            }
            selectedColumn = cursorColumn;
            tableau[cursorColumn].compact = true;
            selectionFromPile = false;
            markSelection(true, tableau[cursorColumn]);
        } else {
            if (cursorColumn == selectedColumn && selectionFromPile == false) {
                tableau[cursorColumn].compact = false;
                markSelection(false, null);
                selectedColumn = -1;
            } else if (cursorColumn > 3) {
                if (selectionFromPile == true) {
                    CardView card = (CardView) piles[selectedColumn]
                            .lastElement();
                    // The move is recorded before the card leaves, because the card kind is stored
                    // as its count.
                    if (!replay) {
                        recordMove(4, (byte) -1, selectedColumn,
                                (byte) card.kind, false);
                    }
                    piles[selectedColumn].removeElementAt(
                            piles[selectedColumn].size() - 1);
                    card.moveTo(columnX[cursorColumn], columnBaseY);
                    card.compact = false;
                    foundationCards.addElement(card);
                    selectedColumn = -1;
                } else {
                    if (!replay) {
                        recordMove(5, (byte) -1, selectedColumn,
                                (byte) tableau[selectedColumn].kind, false);
                    }
                    tableau[selectedColumn].compact = false;
                    tableau[selectedColumn].moveTo(columnX[cursorColumn],
                            columnBaseY);
                    foundationCards.addElement(tableau[selectedColumn]);
                    tableau[selectedColumn] = null;
                    selectedColumn = -1;
                }
            }
        }
        needsRedraw = true;
    }

    /**
     * Handles the action key in the pile row. With no selection it picks up the top run of the
     * cursor pile. On the pile that holds the selection it deselects. Otherwise it moves the
     * selected pile cards or the selected free-cell card onto the cursor pile.
     */
    private void moveToPile(boolean replay) {
        Vector source = piles[cursorPile];
        if (selectedColumn == -1) {
            int sz = source.size();
            if (sz == 0) {
                return;
            }
            CardView card = (CardView) source.lastElement();
            // A single card is always picked up alone.
            if (sz == 1) {
                card.compact = true;
                selectedIndex = 0;
            } else {
                boolean stop = false;
                // If the card just below the top card in rank is already on its foundation (id one
                // less), only the top card is taken, so it can go home. On small touch screens the
                // full run is still scanned.
                if (tableau[4 + card.kind] != null && tableau[4
                        + card.kind].id == card.id - 1) {
                    sz = source.size() - 2;
                    stop = true;
                }
                if (stop == false || MainCanvas.touchSmall) {
                    sz = source.size() - 2;
                    CardView next = null;
                    // The selection grows upward while each card above can hold the one below it.
                    // For example, slots 9, 8, 7 with kinds 0, 2, 1 from bottom to top form a run
                    // of three.
                    while (sz >= 0) {
                        next = (CardView) source.elementAt(sz);
                        if (!canStack(next, card)) {
                            break;
                        }
                        card = next;
                        sz--;
                    }
                }
                // sz stops on the first card that breaks the run, or -1, so sz + 1 is the first
                // card of the run.
                selectedIndex = (byte) (sz + 1);
            }
            selectedColumn = cursorPile;
            selectionFromPile = true;
            markSelection(true, card);
            // On small touch screens the selection is then shrunk to the touched card. The loop
            // walks adjacent card pairs until the touch y falls between them, dropping one card
            // from the selection at each step while it is still marked.
            if (MainCanvas.touchSmall && source.size() > 1) {
                int nextCard = 2;
                CardView prev = (CardView) source.elementAt(0);
                CardView next = (CardView) source.elementAt(1);
                while (GestureTracker.currentY < prev.y
                        || GestureTracker.currentY > next.y) {
                    if (prev.compact) {
                        stepSelectedCard(1);
                    }
                    prev = next;
                    if (nextCard < source.size()) {
                        next = (CardView) source.elementAt(nextCard++);
                        continue;
                    }
                    break;
                }
            }
            needsRedraw = true;
            return;
        }
        if (selectionFromPile == true) {
            // Acting on the pile that holds the selection just deselects it.
            if (cursorPile == selectedColumn) {
                markSelection(false, null);
                selectedColumn = -1;
            } else {
                Vector from = piles[selectedColumn];
                int baseY = tableauY;
                int baseX = tableauX + columnWidth * cursorPile;
                // Moved cards are stacked 25 px apart below the current top; layoutPiles tightens
                // them after the animation.
                if (source.size() > 0) {
                    CardView top = (CardView) source.lastElement();
                    baseY = top.y + 25;
                }
                int delay = 0;
                // The move is recorded before any card moves, because the count is taken from the
                // source pile's size.
                if (!replay) {
                    recordMove(0, cursorPile, selectedColumn,
                            (byte) (piles[selectedColumn].size()
                                    - selectedIndex),
                            false);
                }
                int start = selectedIndex;
                while (start < from.size()) {
                    CardView card = (CardView) from.elementAt(start);
                    card.compact = false;
                    // The start delay grows by 3 per card, so a run leaves one card after another.
                    card.moveTo(baseX, baseY, delay);
                    piles[cursorPile].addElement(card);
                    baseY += 25;
                    start++;
                    delay += 3;
                }
                // setSize cuts the moved cards off the source pile.
                piles[selectedColumn].setSize(selectedIndex);
            }
            needsRedraw = true;
        } else {
            // A free-cell card goes onto the cursor pile as a single-card move of kind 2.
            if (!replay) {
                recordMove(2, cursorPile, selectedColumn, (byte) 1, false);
            }
            int baseY = tableauY;
            int baseX = tableauX + columnWidth * cursorPile;
            if (source.size() > 0) {
                CardView top = (CardView) source.lastElement();
                baseY = top.y + 25;
            }
            CardView card = tableau[selectedColumn];
            card.compact = false;
            tableau[selectedColumn] = null;
            source.addElement(card);
            card.moveTo(baseX, baseY, 0);
            needsRedraw = true;
        }
    }

    /**
     * Records the selection size and marks targets. compact means a card is in the selection, and
     * selected means a slot or pile cannot take it; anchor is the first selected card. With
     * selected false, all marks are cleared.
     */
    private void markSelection(boolean selected, CardView anchor) {
        if (focusFreeCells) {
            // A top-row selection is always a single card.
            selectionSize = 1;
        } else {
            if (selectedColumn < 0) {
                return;
            }
            Vector src = piles[selectedColumn];
            int sz = src.size();
            selectionSize = sz - selectedIndex;
            int from = selectedIndex;
            while (from < sz) {
                CardView d = (CardView) src.elementAt(from);
                d.compact = selected;
                from++;
            }
        }
        boolean isRun = false;
        if (selected) {
            if (selectionSize > 1) {
                isRun = true;
            }
            // runSelected is set only while selecting a run of two or more cards.
            runSelected = selectionSize > 1;
        } else {
            runSelected = false;
        }
        for (int col = 0; col < 8; col++) {
            if (tableau[col] == null) {
                // Empty top-row slots are open to single cards and closed while a run is selected.
                columnOpen[col] = !isRun;
                continue;
            }
            // When clearing, every occupied slot outside the selection is unmarked. When
            // selecting, every occupied free cell is marked, since it cannot take another card.
            if (selected == false || (selected == true && col < 4)) {
                if (tableau[col].compact) {
                    continue;
                }
                if (selected) {
                    tableau[col].selected = true;
                } else {
                    tableau[col].selected = isRun;
                }
                continue;
            }
            // A foundation takes only a single card of its own kind, one slot higher. For example,
            // a foundation showing kind 2 slot 3 with a single anchor of kind 2 slot 4 gives
            // false, so the foundation stays usable.
            tableau[col].selected = selectionSize > 1 || anchor.kind != tableau[col].kind || anchor.slot != tableau[col].slot + 1;
        }
        for (int col = 0; col < 8; col++) {
            Vector source = piles[col];
            // The source pile is skipped only for pile selections; for a top-row selection,
            // selectedColumn indexes the top row, so every pile is checked.
            if (source.size() == 0
                    || (col == selectedColumn && !focusFreeCells)) {
                continue;
            }
            CardView top = (CardView) source.lastElement();
            boolean flag = false;
            if (selected) {
                // A pile is closed if its top cannot hold the anchor or if the selection is larger
                // than maxRun.
                flag = (!canStack(top, anchor) || selectionSize > maxRun);
            }
            int c = source.size() - 1;
            // The mark goes on every face-up card from the top down, so a tap anywhere on the
            // exposed column sees the same state.
            while (c >= 0) {
                CardView card = (CardView) source.elementAt(c);
                if (!card.faceUp) {
                    break;
                }
                card.selected = flag;
                c--;
            }
        }
    }

    /**
     * Recomputes the run limits from the number of empty free cells and empty piles.
     */
    private void updateCounters() {
        int freeCells = 0;
        int emptyPiles = 0;
        for (int i = 0; i < 4; i++) {
            if (tableau[i] == null) {
                freeCells++;
            }
        }
        for (int i = 0; i < 8; i++) {
            if (piles[i].size() == 0) {
                emptyPiles++;
            }
        }
        // For example, 2 empty free cells and 1 empty pile give maxRunToEmpty 3 and maxRun 6. With
        // no empty pile, maxRunToEmpty is 0.
        maxRunToEmpty = (freeCells + 1) * emptyPiles;
        maxRun = (freeCells + 1) * (emptyPiles + 1);
    }

    // Sends every card of the next needed rank to its foundation; true when
    // no cards are left in the free cells and piles.
    private boolean collectNextRank() {
        boolean empty = true;
        // nextRank becomes one above the lowest foundation, so a card goes home only once every
        // kind has reached the rank below it. For example, foundation slots 2, 3, 2, 4 give 3. If
        // all four stand at 12, no rank matches and nextRank keeps its previous value.
        if (tableau[4] != null && tableau[5] != null && tableau[6] != null
                && tableau[7] != null) {
            for (int rank = 1; rank <= 12; rank++) {
                if (tableau[4].slot < rank || tableau[5].slot < rank
                        || tableau[6].slot < rank || tableau[7].slot < rank) {
                    nextRank = rank;
                    break;
                }
            }
        } else {
            nextRank = 0;
        }
        // empty is cleared as soon as any card is seen, before moving it. So the call that sends
        // the last cards home returns false, and the win is detected on the next round.
        for (int i = 0; i < 4; i++) {
            if (tableau[i] != null) {
                empty = false;
                // Only the top card of each pile is checked per call; cards beneath it wait for
                // the next round after the animation.
                if (tableau[i].slot == nextRank) {
                    tableau[i].moveTo(columnX[4 + tableau[i].kind], columnBaseY);
                    foundationCards.addElement(tableau[i]);
                    // Automatic moves are stored as children of the current undo head, so undo
                    // reverses them together with the user move.
                    recordMove(5, (byte) -1, (byte) i, (byte) tableau[i].kind,
                            true);
                    tableau[i] = null;
                }
            }
        }
        for (int i = 0; i < 8; i++) {
            if (piles[i].size() > 0) {
                empty = false;
                CardView card = (CardView) piles[i].lastElement();
                if (card.slot == nextRank) {
                    card.moveTo(columnX[4 + card.kind], columnBaseY);
                    foundationCards.addElement(card);
                    piles[i].removeElementAt(piles[i].size() - 1);
                    recordMove(4, (byte) -1, (byte) i, (byte) card.kind, true);
                }
            }
        }
        return empty;
    }

    /**
     * Direction 0 grows the pile selection by one card upward and 1 shrinks it by one from the
     * bottom. Both keep the cursor on the selected pile.
     */
    private void stepSelectedCard(int direction) {
        Vector source = piles[selectedColumn];
        switch (direction) {
        case 0: // up
            if (selectedIndex != 0) {
                CardView anchor = (CardView) source.elementAt(selectedIndex);
                CardView next;
                selectedIndex--;
                next = (CardView) source.elementAt(selectedIndex);
                // The selection grows only if the card above can hold the current first card;
                // otherwise the index is restored.
                if (canStack(next, anchor)) {
                    markSelection(true, next);
                    needsRedraw = true;
                    cursorPile = selectedColumn;
                    moveCursorToSelection();
                } else {
                    selectedIndex++;
                }
            }
            break;
        case 1: // down
            // At least the top card of the pile always stays selected.
            if (selectedIndex != source.size() - 1) {
                CardView card = (CardView) source.elementAt(selectedIndex);
                card.compact = false;
                selectedIndex++;
                markSelection(true, (CardView) source.elementAt(selectedIndex));
                needsRedraw = true;
                cursorPile = selectedColumn;
                moveCursorToSelection();
            }
            break;
        }
    }

    /**
     * True when upper can hold lower: upper is face up, the kinds fall in opposite groups (0–1
     * against 2–3), and upper is exactly one slot higher. For example, kind 0 slot 5 over kind 3
     * slot 4 is true, and kind 0 over kind 1 is false.
     */
    private static boolean canStack(CardView upper, CardView lower) {
        if (!upper.faceUp) {
            return false;
        }
        if ((upper.kind < 2 && lower.kind >= 2)
                || (upper.kind >= 2 && lower.kind < 2)) {
            if (upper.slot - lower.slot == 1) {
                return true;
            }
        }
        return false;
    }

    private boolean moveToEmptyPile(int col) {
        // Starts beside col and searches toward it without wrapping. Since moveCursor stops at the
        // nearest usable pile, the cursor lands on col exactly when col can take the current
        // selection. Otherwise it may end on another pile or stay on the neighbour.
        if (col < 3) {
            cursorPile = (byte) (col + 1);
            moveCursor(2, true);
        } else {
            cursorPile = (byte) (col - 1);
            moveCursor(3, true);
        }
        if (cursorPile == col) {
            return true;
        }
        return false;
    }

    /**
     * Handles polled pointer state in two phases. On release (justStopped) it serves the
     * bottom-bar buttons or completes a tap on a pile or slot. On the first tick of a press it
     * selects, records the drag origin or steps the selection. Actions set the row and cursor,
     * then go through owner.keyPressed with KEY_NUM5, sharing the key path.
     */
    public final boolean pointerPressed(int px, int py) {
        // slack widens pile hit boxes by half the gap on each side; with columnWidth 40 it is 3.
        int slack = (columnWidth - 34) / 2;
        if (super.pointerPressed(px, py)) {
            return true;
        } else {
            if (GestureTracker.justStopped()) {
                // The release that follows a selection step over the bottom bar is swallowed once.
                if (ignoreScroll) {
                    ignoreScroll = false;
                    pressLatched = false;
                } else {
                    // The bottom band, owner.getTileH() high, is split into quarters: pause, help,
                    // undo and redo.
                    if (GestureTracker.currentY >= GameCanvas.counter
                            - owner.getTileH()) {
                        int quarter = GameCanvas.tickCount >> 2;
                        int half = GameCanvas.tickCount >> 1;
                        pressLatched = false;
                        if (GestureTracker.currentX <= quarter) {
                            if (animating) {
                                return false;
                            }
                            owner.showPauseMenu();
                            return true;
                        }
                        if (GestureTracker.currentX <= half) {
                            if (animating) {
                                return false;
                            }
                            owner.showHelp(index);
                            return true;
                        }
                        if (GestureTracker.currentX <= half + quarter) {
                            if (animating) {
                                return false;
                            }
                            clearCompactFlags();
                            undoMove();
                            return true;
                        }
                        if (animating) {
                            return false;
                        }
                        clearCompactFlags();
                        redoMove();
                        return true;
                    }
                    dragX = 0;
                    dragY = 0;
                    pressLatched = false;
                    if (animating) {
                        return false;
                    }
                    for (byte col = 0; col < 8; col++) {
                        Vector src = piles[col];
                        int sz = src.size();
                        if (sz == 0) {
                            // An empty pile is hit anywhere below tableauY within its widened
                            // column.
                            if (px < tableauX + columnWidth * col - slack
                                    || px > tableauX + columnWidth * col + 34
                                            + slack
                                    || py < tableauY) {
                                continue;
                            }
                            // If the cursor cannot reach the pile while focus is in the piles, the
                            // tap is ignored; from the top row it goes on.
                            if (!moveToEmptyPile(col)) {
                                if (!focusFreeCells) {
                                    return false;
                                }
                            }
                            // The release drops when a selection exists elsewhere, or when the
                            // selection sits in the top row at the same index.
                            if ((selectedColumn >= 0 && col != selectedColumn)
                                    || col == selectedColumn && focusFreeCells) {
                                focusFreeCells = false;
                                cursorPile = col;
                                owner.keyPressed(GameCanvas.KEY_NUM5);
                            }
                            return true;
                        }
                        CardView top = (CardView) src.lastElement();
                        if (px < top.x - slack || px >= top.x + 34 + slack) {
                            continue;
                        }
                        int y = tableauY;
                        // The hit band runs from 25 px above the top card to 75 px below its top
                        // edge. On small touch screens it reaches up to tableauY, so the whole
                        // column counts.
                        if (!MainCanvas.touchSmall) {
                            y = top.y - 25;
                        }
                        if (py < y || py > top.y + 50 + 25) {
                            continue;
                        }
                        // Releasing on a usable top drops onto another pile, deselects the same
                        // pile unless this tap's press just selected it, or drops from the top
                        // row.
                        if (!top.selected) {
                            if ((selectedColumn >= 0 && col != selectedColumn)
                                    || (col == selectedColumn && top.compact
                                            && !suppressTap)
                                    || (col == selectedColumn && focusFreeCells)) {
                                focusFreeCells = false;
                                cursorPile = col;
                                owner.keyPressed(GameCanvas.KEY_NUM5);
                            }
                            suppressTap = false;
                            return true;
                        }
                        // A release on a closed pile does nothing.
                        suppressTap = false;
                        return false;
                    }
                    int y = columnBaseY;
                    // The top row reacts only while no run is selected.
                    if (!runSelected) {
                        for (byte col = 0; col < 8; col++) {
                            if (tableau[col] == null) {
                                if (px < columnX[col]
                                        || px > columnX[col] + 34) {
                                    continue;
                                }
                                if (py >= y && py <= y + 50) {
                                    // Empty foundation slots absorb the tap without acting.
                                    if (col >= 4) {
                                        return true;
                                    }
                                    if ((selectedColumn >= 0
                                            && col != selectedColumn)
                                            || (col == selectedColumn
                                                    && !focusFreeCells)) {
                                        focusFreeCells = true;
                                        cursorColumn = col;
                                        owner.keyPressed(
                                                GameCanvas.KEY_NUM5);
                                    }
                                    return true;
                                }
                                continue;
                            }
                            CardView card = tableau[col];
                            if (px < card.x || px > card.x + 34) {
                                continue;
                            }
                            if (py >= card.y && py <= card.y + 50) {
                                if (!card.selected) {
                                    if ((selectedColumn >= 0
                                            && col != selectedColumn)
                                            || (col == selectedColumn
                                                    && card.compact
                                                    && !suppressFreeTap) || (col == selectedColumn
                                                            && !focusFreeCells)) {
                                        focusFreeCells = true;
                                        cursorColumn = col;
                                        owner.keyPressed(
                                                GameCanvas.KEY_NUM5);
                                    }
                                    suppressFreeTap = false;
                                    return true;
                                }
                                suppressFreeTap = false;
                                return false;
                            }
                            // A release in the selected slot's column but outside the card still
                            // clears suppressFreeTap.
                            if (col == selectedColumn) {
                                suppressFreeTap = false;
                            }
                        }
                    }
                    return false;
                }
            } else if (!GestureTracker.isDragging()
                    && GestureTracker.isPressed()) {
                // Only the first tick of a held press acts; pressLatched is cleared on release.
                if (pressLatched) {
                    return false;
                }
                pressLatched = true;
                suppressTap = false;
                suppressFreeTap = false;
                if (animating) {
                    return false;
                }
                for (byte col = 0; col < 8; col++) {
                    Vector src = piles[col];
                    int sz = src.size();
                    if (sz == 0) {
                        if (px < tableauX + columnWidth * col - slack
                                || px > tableauX + columnWidth * col + 34
                                        + slack
                                || py < tableauY) {
                            continue;
                        }
                        if (!moveToEmptyPile(col)) {
                            if (!focusFreeCells) {
                                return false;
                            }
                        }
                        // On press, an empty pile acts only when nothing is selected or its index
                        // equals selectedColumn.
                        if (selectedColumn == -1 || col == selectedColumn) {
                            focusFreeCells = false;
                            cursorPile = col;
                            owner.keyPressed(GameCanvas.KEY_NUM5);
                        }
                        return true;
                    }
                    CardView top = (CardView) src.lastElement();
                    if (px < top.x - slack || px >= top.x + 34 + slack) {
                        continue;
                    }
                    int y = tableauY;
                    if (!MainCanvas.touchSmall) {
                        y = top.y - 25;
                    }
                    // The band starts just below its upper limit here, while the release test
                    // includes that limit.
                    if (py > y && py <= top.y + 50 + 25) {
                        if (!top.selected) {
                            // Pressing an unselected pile top picks it up at once, and suppressTap
                            // stops the release from toggling it off.
                            if (((selectedColumn == -1 || col == selectedColumn))) {
                                if (!top.compact) {
                                    focusFreeCells = false;
                                    cursorPile = col;
                                    owner.keyPressed(GameCanvas.KEY_NUM5);
                                    suppressTap = true;
                                }
                            }
                            dragX = top.x;
                            dragY = top.y;
                            return true;
                        }
                        // A closed top that is part of the selection still starts a drag marker.
                        if (top.compact) {
                            dragX = top.x;
                            dragY = top.y;
                        }
                        return false;
                    }
                    // A press elsewhere in a column whose top is selected steps the selection:
                    // above the band it grows and below the band it shrinks. Presses at top-row
                    // height are skipped.
                    if (top.compact && !MainCanvas.touchSmall) {
                        y = columnBaseY;
                        if (py >= y && py <= y + 50) {
                            continue;
                        }
                        // Above the hit band, the press grows the selection by one card; below it,
                        // the press shrinks it.
                        if (py <= top.y - 25) {
                            stepSelectedCard(0);
                        } else {
                            stepSelectedCard(1);
                        }
                        // If the press is in the bottom-bar band and the pile reaches that band
                        // (its top card plus 100 px), ignoreScroll makes the release skip the bar
                        // buttons.
                        if (GestureTracker.currentY >= GameCanvas.counter
                                - owner.getTileH()) {
                            int lastTop = top.y + 25 * 4;
                            if (lastTop >= GameCanvas.counter
                                    - owner.getTileH()) {
                                ignoreScroll = true;
                            }
                        }
                    }
                }
                int y = columnBaseY;
                if (!runSelected) {
                    for (byte col = 0; col < 8; col++) {
                        if (tableau[col] == null) {
                            if (px < columnX[col] || px > columnX[col] + 34) {
                                continue;
                            }
                            if (py < y || py > y + 50) {
                                continue;
                            }
                            if (col >= 4) {
                                return true;
                            }
                            // On press, an empty free cell acts only with no selection or when it
                            // holds the selection's index.
                            if (selectedColumn == -1 || col == selectedColumn) {
                                focusFreeCells = true;
                                cursorColumn = col;
                                owner.keyPressed(GameCanvas.KEY_NUM5);
                            }
                            return true;
                        }
                        CardView card = tableau[col];
                        if (px < card.x || px > card.x + 34) {
                            continue;
                        }
                        if (py >= card.y && py <= card.y + 50) {
                            if (!card.selected) {
                                if (((selectedColumn == -1
                                        || col == selectedColumn))) {
                                    // Pressing an unselected free-cell card picks it up at once,
                                    // and suppressFreeTap stops the release from toggling it off.
                                    if (!card.compact) {
                                        focusFreeCells = true;
                                        cursorColumn = col;
                                        owner.keyPressed(
                                                GameCanvas.KEY_NUM5);
                                        suppressFreeTap = true;
                                    }
                                }
                                dragX = card.x;
                                dragY = card.y;
                                return true;
                            }
                            dragX = card.x;
                            dragY = card.y;
                            return false;
                        }
                    }
                }
            }
            return false;
        }
    }

}
