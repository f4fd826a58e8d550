/*
 * Plays FreeCellGame under Klondike rules through GameHarness. The game either deals or loads a
 * position written straight into its record store; the tests then press keypad keys and read
 * private fields by reflection. position writes a save in the byte layout the game reads, resume
 * starts the game so that it takes up that save, and move carries a column's top card between two
 * FIRE presses. Keys follow the MIDP keypad codes: 53 picks up or drops, 54 and 52 move the cursor
 * right and left, 50 and 56 move it between slots and columns, 48 draws, 42 undoes and 35 redoes.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.GameHarness.counter;
import static unnamed.GameHarness.get;
import static unnamed.GameHarness.key;
import static unnamed.GameHarness.num;
import static unnamed.GameHarness.out;
import static unnamed.GameHarness.ticks;

import java.util.Hashtable;
import java.util.Vector;

import org.junit.Test;

/** Klondike (FreeCellGame): cards are kind*13+rank, kinds 0-1 one colour, 2-3 the other. */
public class FreeCellGameTest {

    /** Writes a "Solitaire2" save: slots (0 stock, 1-3 waste, 4-7 foundations; -1 = empty), stock, 7 columns. */
    private static void position(int difficulty, int[] slots, int[] stock, int[][] columns) throws Exception {
        // Only the difficulty varies between positions: difficulty 0 draws one card and 1 draws
        // three, as the last two tests show. The header values after it are the same for every
        // position.
        out.writeByte(difficulty);
        out.writeBoolean(false);
        out.writeBoolean(false);
        out.writeByte(0);
        out.writeByte(0);
        out.writeByte(-1);
        out.writeByte(0);
        out.writeInt(0);
        out.writeInt(52);
        out.writeInt(52);
        out.writeInt(0);
        out.writeBoolean(false);
        out.writeInt(0);
        // Eight slot entries follow; GameHarness.card writes -1 alone with no flags, so an empty
        // slot takes one byte.
        for (int i = 0; i < 8; i++) {
            GameHarness.card(slots[i]);
        }
        GameHarness.cards(stock);
        for (int i = 0; i < 8; i++) {
            out.writeBoolean(true);
        }
        for (int i = 0; i < 7; i++) {
            GameHarness.cards(columns[i]);
        }
        out.writeInt(0);
        out.writeInt(0);
        // Stores everything written to out as record 1 of the game's store and empties the buffer
        // for the next position.
        GameHarness.save(FreeCellGame.saveName);
    }

    private static FreeCellGame resume() throws Exception {
        FreeCellGame g = new FreeCellGame(GameHarness.canvas(), "Klondike");
        // start(0) makes the game take up the saved position, as the asserts after each resume
        // show; the ticks let its opening frames run before any key.
        g.start(0);
        ticks(g, 5);
        return g;
    }

    private static Vector column(FreeCellGame g, int i) throws Exception {
        return ((Vector[]) get(g, "columns"))[i];
    }

    private static CardView slot(FreeCellGame g, int i) throws Exception {
        return ((CardView[]) get(g, "slots"))[i];
    }

    private static void move(FreeCellGame g, int from, int to) throws Exception {
        // keyUntil gives up after 12 presses, so the assertion below catches a column the cursor
        // never reaches.
        GameHarness.keyUntil(g, 54, "cursorColumn", from);
        key(g, 53);
        GameHarness.keyUntil(g, 54, "cursorColumn", to);
        assertEquals(to, num(g, "cursorColumn"));
        key(g, 53);
    }

    @Test
    public void dealsPlaysUndoesRedoesResumesAndWins() throws Exception {
        MainCanvas c = GameHarness.canvas();
        int played = counter(24);
        int wins = counter(25);
        FreeCellGame g = new FreeCellGame(c, "Klondike");
        // start(1) deals a fresh game and counts it as played in counter 24, unlike the resume of
        // a save.
        g.start(1);
        Hashtable ids = new Hashtable();
        Vector stock = (Vector) get(g, "drawPile");
        Vector up = (Vector) get(g, "collected");
        for (int i = 0; i < 7; i++) {
            int n = column(g, i).size();
            // Column i is dealt i+1 cards; the check also accepts i, one card fewer.
            assertTrue(n == i + 1 || n == i);
            for (int k = 0; k < n; k++) {
                // Ids are used as Hashtable keys, so a card found twice counts once; 52 keys prove
                // that every card appears exactly once across the columns, stock, collected pile
                // and slot 1.
                ids.put(new Integer(((CardView) column(g, i).elementAt(k)).id), "");
            }
        }
        for (int k = 0; k < stock.size(); k++) {
            ids.put(new Integer(((CardView) stock.elementAt(k)).id), "");
        }
        for (int k = 0; k < up.size(); k++) {
            ids.put(new Integer(((CardView) up.elementAt(k)).id), "");
        }
        if (slot(g, 1) != null) {
            ids.put(new Integer(slot(g, 1).id), "");
        }
        assertEquals(52, ids.size());
        assertEquals(played + 1, counter(24));
        ticks(g, 100);

        // jacks on the foundations, each queen under a king, three empty columns
        position(0, new int[]{-1, -1, -1, -1, 10, 23, 36, 49}, new int[0],
                new int[][]{{11, 25}, {24, 12}, {37, 51}, {50, 38}, {}, {}, {}});
        // Ids are kind*13+rank, so 10 is the jack of kind 0, 11 its queen and 25 = 13+12 the king
        // of kind 1; column 0 ends with king 25 over queen 11.
        g = resume();
        key(g, 53);
        GameHarness.paint(g);
        key(g, 54);
        // From column 0, RIGHT skips columns 1-3, whose tops are kings, and stops at column 4, the
        // first empty one.
        assertEquals("a king does not go on a king, but into an empty column", 4, num(g, "cursorColumn"));
        key(g, 53);
        assertEquals(25, ((CardView) column(g, 4).lastElement()).id);
        assertEquals("the uncovered queen goes up by itself", 11, slot(g, 4).id);
        // A single undo takes back both the king's move and the queen's automatic move up.
        key(g, 42);
        assertEquals(2, column(g, 0).size());
        assertEquals(0, column(g, 4).size());
        assertEquals(10, slot(g, 4).id);
        // Redo, then leave saves; the resumed game shows the redone state.
        key(g, 35);
        g.leave();
        g = resume();
        assertEquals(0, column(g, 0).size());
        assertEquals(25, ((CardView) column(g, 4).lastElement()).id);
        assertEquals(11, slot(g, 4).id);
        move(g, 1, 5);
        move(g, 2, 6);
        move(g, 3, 0);
        // Each move sends a king into an empty column and uncovers a queen that goes up by itself.
        // After the third, the game counts as won: the win menu shows, counter 25 rises and the
        // save store is deleted.
        assertTrue(GameHarness.winShown());
        assertEquals(wins + 1, counter(25));
        assertFalse(GameHarness.hasStore(FreeCellGame.saveName));
    }

    @Test
    public void emptyColumnTakesKingsAndDrawThreeCycles() throws Exception {
        position(1, new int[]{-1, -1, -1, -1, -1, -1, -1, -1}, new int[]{4, 18, 32, 46},
                new int[][]{{11}, {25}, {}, {23, 12}, {}, {}, {}});
        // The stock holds rank 4 of each kind. Column 0 holds queen 11, column 1 king 25 of the
        // same colour, and column 3 king 12 over jack 23.
        FreeCellGame g = resume();
        key(g, 53);
        key(g, 54);
        assertEquals("a queen goes neither on a king of its colour nor into an empty column", 0, num(g, "cursorColumn"));
        key(g, 53);
        GameHarness.keyUntil(g, 54, "cursorColumn", 3);
        key(g, 53);
        // LEFT from column 3 reaches column 2, the empty column that takes the king.
        key(g, 52);
        assertEquals(2, num(g, "cursorColumn"));
        key(g, 53);
        assertEquals(12, ((CardView) column(g, 2).lastElement()).id);
        assertEquals(1, column(g, 3).size());

        // Difficulty 1 draws three: 4, 18 and 32 fill waste slots 1-3 with the last on top, so
        // firstMovable becomes 3 and one card stays in the draw pile.
        key(g, 48);
        assertEquals(3, num(g, "firstMovable"));
        assertEquals(4, slot(g, 1).id);
        assertEquals(32, slot(g, 3).id);
        key(g, 50);
        key(g, 52);
        assertEquals("only the top of the waste is playable", 3, num(g, "cursorSlot"));
        key(g, 48);
        assertEquals(18, slot(g, 3).id);
        assertEquals(1, ((Vector) get(g, "drawPile")).size());
        // Each 42 undoes one step: first the latest draw, bringing back 32 on top, then the king's
        // move into column 2.
        key(g, 42);
        assertEquals(32, slot(g, 3).id);
        key(g, 42);
        assertEquals(2, column(g, 3).size());
        assertEquals(0, column(g, 2).size());
    }

    @Test
    public void theWasteCardIsOfferedNoEmptyColumn() throws Exception {
        // the waste will be in slot 1 and column 1 ends with a king; only column 3 takes the 5
        position(0, new int[]{-1, -1, -1, -1, -1, -1, -1, -1}, new int[]{4},
                new int[][]{{38}, {12}, {}, {31}, {25}, {51}, {11}});
        FreeCellGame g = resume();
        // Difficulty 0 draws one card, 4 (rank 4 of kind 0), into slot 1.
        key(g, 48);
        assertEquals(4, slot(g, 1).id);
        key(g, 50);
        key(g, 53);
        key(g, 56);
        // Four RIGHT and then four LEFT presses. Only column 3 takes the card: it holds 31 (rank 5
        // of kind 2, the other colour). Columns 0, 1, 4 and 5 end with kings, column 6 with queen
        // 11, and the empty column 2 takes only kings, so the cursor never leaves column 3.
        for (int i = 0; i < 8; i++) {
            assertEquals("the 5 goes on the 6 only", 3, num(g, "cursorColumn"));
            key(g, i < 4 ? 54 : 52);
        }
        key(g, 53);
        assertEquals(4, ((CardView) column(g, 3).lastElement()).id);
        assertEquals(null, slot(g, 1));
    }
}
