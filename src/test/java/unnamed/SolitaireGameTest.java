/*
 * Plays FreeCell on SolitaireGame with keys and taps and reads its piles, free cells and
 * foundations by reflection. position writes a save that resume continues with start(0); card ids
 * are kind*13+rank, so 10 is the jack of kind 0 and 25 the king of kind 1. Key 53 picks up or
 * drops at the cursor, 54 and 52 step it across piles, 50 and 56 move between the top row and the
 * piles, 42 undoes and 35 redoes.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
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

/** FreeCell (SolitaireGame): cards are kind*13+rank, kinds 0-1 one colour, 2-3 the other. */
public class SolitaireGameTest {

    /** Writes a "Solitaire" save: cells 0-3 and foundations 4-7 (-1 = empty), then the 8 piles. */
    private static void position(int cursorPile, int cursorColumn, int maxRunToEmpty, int maxRun, int[] cells, int[][] piles) throws Exception {
        out.writeBoolean(false);
        out.writeBoolean(false);
        // The resumed cursor starts where these put it, which is why the second scenario can lift
        // from pile 7 at once.
        out.writeByte(cursorPile);
        out.writeByte(cursorColumn);
        out.writeByte(-1);
        out.writeByte(0);
        out.writeInt(0);
        out.writeInt(maxRunToEmpty);
        out.writeInt(maxRun);
        out.writeInt(0);
        out.writeBoolean(false);
        for (int i = 0; i < 8; i++) {
            GameHarness.card(cells[i]);
        }
        for (int i = 0; i < 8; i++) {
            out.writeBoolean(true);
        }
        for (int i = 0; i < 8; i++) {
            GameHarness.cards(piles[i]);
        }
        out.writeInt(0);
        out.writeInt(0);
        GameHarness.save(SolitaireGame.recordStoreName);
    }

    private static SolitaireGame resume() throws Exception {
        SolitaireGame g = new SolitaireGame(GameHarness.canvas(), "FreeCell");
        g.start(0);
        ticks(g, 5);
        return g;
    }

    private static Vector pile(SolitaireGame g, int i) throws Exception {
        return ((Vector[]) get(g, "piles"))[i];
    }

    private static CardView cell(SolitaireGame g, int i) throws Exception {
        return ((CardView[]) get(g, "tableau"))[i];
    }

    /**
     * Carries the top card or run from one pile to another by keys; the assert stops the move
     * before the drop if the cursor is not on the target pile.
     */
    private static void move(SolitaireGame g, int from, int to) throws Exception {
        GameHarness.keyUntil(g, 54, "cursorPile", from);
        key(g, 53);
        GameHarness.keyUntil(g, 54, "cursorPile", to);
        assertEquals(to, num(g, "cursorPile"));
        key(g, 53);
    }

    @Test
    public void dealsPlaysUndoesRedoesResumesAndWins() throws Exception {
        MainCanvas c = GameHarness.canvas();
        int played = counter(13);
        int wins = counter(14);
        SolitaireGame g = new SolitaireGame(c, "FreeCell");
        // start(1) deals afresh; cards may already sit on the foundations, so a pile may hold one
        // fewer than the 7,7,7,7,6,6,6,6 deal, each card up must be at slot 0, and the ids over
        // piles and foundations must be 52 distinct.
        g.start(1);
        Hashtable ids = new Hashtable();
        int[] sizes = {7, 7, 7, 7, 6, 6, 6, 6};
        Vector up = (Vector) get(g, "foundationCards");
        for (int p = 0; p < 8; p++) {
            int n = pile(g, p).size();
            assertTrue(n == sizes[p] || n == sizes[p] - 1);
            for (int k = 0; k < n; k++) {
                ids.put(new Integer(((CardView) pile(g, p).elementAt(k)).id), "");
            }
        }
        for (int k = 0; k < up.size(); k++) {
            assertEquals(0, ((CardView) up.elementAt(k)).slot);
            ids.put(new Integer(((CardView) up.elementAt(k)).id), "");
        }
        assertEquals(52, ids.size());
        assertEquals(played + 1, counter(13));
        assertTrue(GameHarness.hasStore(SolitaireGame.recordStoreName));
        // The clone keeps the first deal of pile 0 to compare after restart(1), which deals the
        // same cards and counts another game.
        Vector first = (Vector) pile(g, 0).clone();
        ticks(g, 100);
        g.restart(1);
        assertEquals("restart deals the same cards", first, pile(g, 0));
        assertEquals(played + 2, counter(13));
        ticks(g, 100);

        // jacks on the foundations, each queen under a king
        position(0, 0, 20, 25, new int[]{-1, -1, -1, -1, 10, 23, 36, 49},
                new int[][]{{11, 25}, {24, 12}, {37, 51}, {50, 38}, {}, {}, {}, {}});
        g = resume();
        assertEquals(2, pile(g, 0).size());
        // The king is lifted; key 54 passes piles 1 to 3, whose tops are kings, and stops on the
        // empty pile 4.
        key(g, 53);
        GameHarness.paint(g);
        key(g, 54);
        assertEquals("a king does not go on a king", 4, num(g, "cursorPile"));
        // Dropping uncovers queen 11, which follows jack 10 onto foundation 4 with no key.
        key(g, 53);
        assertEquals(25, ((CardView) pile(g, 4).lastElement()).id);
        assertEquals("the uncovered queen goes up by itself", 11, cell(g, 4).id);
        assertEquals(0, pile(g, 0).size());
        // One undo takes back both the drop and the queen's automatic move, so jack 10 is on top
        // of foundation 4 again.
        key(g, 42);
        assertEquals(2, pile(g, 0).size());
        assertEquals(0, pile(g, 4).size());
        assertEquals(10, cell(g, 4).id);
        // Key 35 redoes both and leave saves that state, so the resumed game has pile 0 empty and
        // queen 11 up.
        key(g, 35);
        g.leave();
        g = resume();
        assertEquals(0, pile(g, 0).size());
        assertEquals(25, ((CardView) pile(g, 4).lastElement()).id);
        assertEquals(11, cell(g, 4).id);
        // Each king goes to its own empty pile and frees a queen for its foundation; after the
        // third the deal is won, the wins counter rises and the save is gone.
        move(g, 1, 5);
        move(g, 2, 6);
        move(g, 3, 7);
        assertTrue(GameHarness.winShown());
        assertEquals(wins + 1, counter(14));
        assertFalse(GameHarness.hasStore(SolitaireGame.recordStoreName));
    }

    @Test
    public void foundationFreeCellAndRunLimitRules() throws Exception {
        // foundation 5 holds the 2 of kind 1; three free cells full; no empty pile
        position(7, 4, 0, 2, new int[]{11, 24, 10, -1, -1, 14, -1, -1},
                new int[][]{{34, 7}, {22}, {38}, {51}, {50}, {12}, {25, 2}, {36, 15}});
        // The cursor starts on pile 7 as saved, so key 53 lifts 15, the 3 of kind 1.
        SolitaireGame g = resume();
        key(g, 53);
        // Key 50 moves into the top row at column 3, the empty free cell; key 54 then skips the
        // empty foundation 4 for foundation 5, where the 3 follows the 2.
        key(g, 50);
        assertEquals("an empty foundation is no drop target", 3, num(g, "cursorColumn"));
        key(g, 54);
        assertEquals(5, num(g, "cursorColumn"));
        key(g, 53);
        assertEquals(15, cell(g, 5).id);
        assertEquals(1, pile(g, 7).size());

        // The 3 of kind 0 (card 2) from pile 6 cannot go on foundation 5, now topped by the 3 of
        // kind 1, so it drops into free cell 3; all four free cells are then full and foundation 4
        // stays null.
        key(g, 56);
        GameHarness.keyUntil(g, 52, "cursorPile", 6);
        key(g, 53);
        key(g, 50);
        key(g, 54);
        assertEquals("the 3 of kind 0 does not go on the 3 of kind 1", 3, num(g, "cursorColumn"));
        key(g, 53);
        assertEquals(2, cell(g, 3).id);
        assertNull(cell(g, 4));

        // all cells full, no empty pile: a run of two may not move
        key(g, 56);
        GameHarness.keyUntil(g, 52, "cursorPile", 0);
        // Pile 0 ends in 34 and 7, a 9 of kind 2 under an 8 of kind 0, so both are lifted as one
        // run; with no free cell and no empty pile no pile takes it and the top row is refused.
        key(g, 53);
        assertEquals(2, num(g, "selectionSize"));
        key(g, 54);
        assertEquals(0, num(g, "cursorPile"));
        key(g, 50);
        assertFalse("free cells are closed to a run", ((Boolean) get(g, "focusFreeCells")).booleanValue());
        key(g, 53);

        // with one free cell again the run goes onto the 10
        key(g, 42);
        assertNull(cell(g, 3));
        GameHarness.keyUntil(g, 52, "cursorPile", 0);
        key(g, 53);
        key(g, 54);
        assertEquals(1, num(g, "cursorPile"));
        key(g, 53);
        assertEquals(3, pile(g, 1).size());
        assertEquals(0, pile(g, 0).size());

        // by the pointer: tap the black queen, then the red king
        GameHarness.canvas().tsEnabled = true;
        CardView queen = (CardView) pile(g, 4).lastElement();
        GameHarness.tap(g, queen.x + 17, queen.y + 25);
        CardView king = (CardView) pile(g, 5).lastElement();
        GameHarness.tap(g, king.x + 17, king.y + 25);
        ticks(g, 100);
        assertEquals(queen, pile(g, 5).lastElement());
        assertEquals(0, pile(g, 4).size());
    }
}
