/*
 * Plays one- and two-suit Spider on SpiderGame with keys and reads its columns, deal rows and
 * counters by reflection. position writes a save with five rows dealt and one left to deal, and
 * resume continues it with start(0). In one suit a card's rank is id % 13, so 92 is a 2 and 103 a
 * king; key 53 picks up or drops, 54 steps between columns and with a selection skips those that
 * cannot take it, 48 deals a row, 42 undoes and 35 redoes.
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

/** Spider, one suit: card i has rank i % 13 (0 = ace, 12 = king). */
public class SpiderGameTest {

    /** Writes a "Spider" save (suits 1, 2 or 4), 5 rows dealt; a negative id ~n is card n face down. */
    private static void position(int suits, int completed, int[] stockRow, int[][] columns) throws Exception {
        out.writeInt(suits == 4 ? 3 : suits);
        // The score starts at 500; one move brings it to 499.
        out.writeInt(500);
        out.writeInt(0);
        out.writeInt(5);
        out.writeInt(completed);
        out.writeByte(0);
        out.writeByte(-1);
        out.writeByte(2);
        out.writeByte(0);
        // The first completed slots get 0, 1, ... and the rest -1, so completed 7 leaves one suit
        // to finish.
        for (int i = 0; i < 8; i++) {
            out.writeByte(i < completed ? i : -1);
        }
        // Sixty deal-row bytes, six rows of ten: the five dealt rows are zeros and only the sixth,
        // the one key 48 deals, takes the ids from stockRow.
        for (int i = 0; i < 60; i++) {
            out.writeByte(i < 50 ? 0 : stockRow[i - 50]);
        }
        for (int i = 0; i < 10; i++) {
            out.writeByte(columns[i].length);
            for (int k = 0; k < columns[i].length; k++) {
                int id = columns[i][k];
                // A face-down card ~n is written as id n with faceUp false, so ~50 gives id 50
                // face down.
                out.writeByte(id < 0 ? ~id : id);
                out.writeBoolean(id >= 0);
                out.writeBoolean(false);
                out.writeBoolean(false);
            }
        }
        out.writeInt(0);
        out.writeInt(0);
        GameHarness.save(SpiderGame.recordStoreName);
    }

    private static SpiderGame resume() throws Exception {
        SpiderGame g = new SpiderGame(GameHarness.canvas(), "Spider");
        g.start(0);
        ticks(g, 5);
        return g;
    }

    private static Vector column(SpiderGame g, int i) throws Exception {
        return ((Vector[]) get(g, "columns"))[i];
    }

    private static int[] sizes(SpiderGame g) throws Exception {
        int[] s = new int[10];
        for (int i = 0; i < 10; i++) {
            s[i] = column(g, i).size();
        }
        return s;
    }

    @Test
    public void dealsPlaysUndoesRedoesResumesAndWins() throws Exception {
        MainCanvas c = GameHarness.canvas();
        int played = counter(15);
        int wins = counter(18);
        int best = counter(21);
        SpiderGame g = new SpiderGame(c, "Spider");
        // start(1) deals afresh; after 400 ticks one row is dealt and phase reads 2, with 54 cards
        // in the columns and 50 in rows 1 to 5 of dealRows, 104 distinct in all.
        g.start(1);
        ticks(g, 400);
        assertEquals(played + 1, counter(15));
        assertEquals(1, num(g, "dealtRows"));
        assertEquals(2, num(g, "phase"));
        Hashtable ids = new Hashtable();
        for (int i = 0; i < 10; i++) {
            Vector col = column(g, i);
            assertEquals(i < 4 ? 6 : 5, col.size());
            for (int k = 0; k < col.size(); k++) {
                CardView card = (CardView) col.elementAt(k);
                assertEquals("only the top card is face up", k == col.size() - 1, card.faceUp);
                ids.put(card, "");
            }
        }
        CardView[][] rows = (CardView[][]) get(g, "dealRows");
        for (int r = 1; r < 6; r++) {
            for (int k = 0; k < 10; k++) {
                ids.put(rows[r][k], "");
            }
        }
        assertEquals(104, ids.size());

        // seven suits done; K..2 in column 0, the ace in column 1
        int[] stock = {39, 40, 41, 42, 43, 44, 45, 46, 47, 48};
        // Column 0 runs from the king 103 down to the 2 (92) and column 1 holds the ace 91; column
        // 8 is a 6 (id 5) and column 9 a 5 (17) on a 9 (8).
        position(1, 7, stock, new int[][]{{103, 102, 101, 100, 99, 98, 97, 96, 95, 94, 93, 92}, {91}, {29}, {30}, {32}, {33}, {35}, {36}, {5}, {8, 17}});
        g = resume();
        int[] before = sizes(g);
        // Dealing adds a card to every column, seen on column 3, and undo takes the whole row
        // back.
        key(g, 48);
        assertEquals(6, num(g, "dealtRows"));
        assertEquals(before[3] + 1, column(g, 3).size());
        key(g, 42);
        assertEquals(5, num(g, "dealtRows"));
        assertEquals(before[3], column(g, 3).size());

        // Column 9's 5 can go only onto the 6 in column 8; the move costs one point and undo
        // returns it.
        GameHarness.keyUntil(g, 54, "selectedColumn", 9);
        key(g, 53);
        GameHarness.paint(g);
        key(g, 54);
        assertEquals("the 5 only goes on the 6", 8, num(g, "selectedColumn"));
        key(g, 53);
        assertEquals(2, column(g, 8).size());
        assertEquals(499, num(g, "score"));
        key(g, 42);
        assertEquals(1, column(g, 8).size());
        assertEquals(2, column(g, 9).size());
        assertEquals(500, num(g, "score"));
        // Redo, then leave saves; the resumed game keeps the move and the score of 499.
        key(g, 35);
        g.leave();
        g = resume();
        assertEquals(2, column(g, 8).size());
        assertEquals(499, num(g, "score"));

        // The ace goes onto column 0's 2, completing king to ace, which leaves as the eighth suit
        // and wins; 598 is 499 less one for the move plus 100, the amount the best counter must
        // show for the finished suit.
        GameHarness.keyUntil(g, 54, "selectedColumn", 1);
        key(g, 53);
        key(g, 54);
        assertEquals(0, num(g, "selectedColumn"));
        key(g, 53);
        ticks(g, 100);
        assertEquals(8, num(g, "completedCount"));
        assertTrue(GameHarness.winShown());
        assertEquals(wins + 1, counter(18));
        assertEquals(Math.max(best, 598), counter(21));
        assertFalse(GameHarness.hasStore(SpiderGame.recordStoreName));
    }

    @Test
    public void runsAndTheDealRefusedWhileAColumnIsEmpty() throws Exception {
        int[] stock = {60, 61, 62, 63, 64, 65, 66, 67, 68, 69};
        // Column 9 is empty, so key 48 is refused; column 0 is a face-down 50 under a face-up run
        // 5, 4, 3 (ids 4, 3, 2).
        position(1, 0, stock, new int[][]{{~50, 4, 3, 2}, {7}, {8}, {9}, {10}, {11}, {12}, {33}, {34}, {}});
        SpiderGame g = resume();
        key(g, 48);
        assertEquals(5, num(g, "dealtRows"));
        assertEquals(4, column(g, 0).size());

        // The selection starts with the longest run, at index 1; 56 shortens it to index 2 and 50
        // lengthens it back.
        key(g, 53);
        assertEquals(1, num(g, "splitIndex"));
        key(g, 56);
        assertEquals(2, num(g, "splitIndex"));
        key(g, 50);
        assertEquals(1, num(g, "splitIndex"));
        // No column is topped by a 6, so only empty column 9 takes the run; moving it uncovers 50,
        // which turns face up, and with no column empty the deal now goes through.
        key(g, 54);
        assertEquals("the run goes into the empty column only", 9, num(g, "selectedColumn"));
        key(g, 53);
        assertEquals(3, column(g, 9).size());
        assertTrue("the uncovered card turns face up", ((CardView) column(g, 0).lastElement()).faceUp);
        key(g, 48);
        assertEquals(6, num(g, "dealtRows"));
    }

    @Test
    public void aRunOfTwoSuitsIsNotPickedUpAsOne() throws Exception {
        // two suits: cards 0-12 spades, 13-25 hearts; the 5 of spades under the 4 of hearts
        int[] stock = {60, 61, 62, 63, 64, 65, 66, 67, 68, 69};
        // Card 16 is the 4 of hearts (16 - 13 = 3) on the 5 of spades (id 4): ranks fall by one
        // but the suits differ, so only the 4 is lifted and 50 cannot add the 5.
        position(2, 0, stock, new int[][]{{~50, 4, 16}, {7}, {8}, {9}, {10}, {11}, {12}, {33}, {34}, {5}});
        SpiderGame g = resume();
        key(g, 53);
        assertEquals("only the 4 is taken", 2, num(g, "splitIndex"));
        key(g, 50);
        assertEquals("and the 5 is not added", 2, num(g, "splitIndex"));
    }
}
