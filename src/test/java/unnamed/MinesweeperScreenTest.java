/*
 * Drives MinesweeperScreen with keys and taps and reads its fields by reflection: a new game's
 * mines and play counter, a saved game resumed, marked and won by one flood, a loss by the
 * pointer, and a Lucky restart loop that must end. Each scenario writes a save with position, then
 * resume builds a fresh screen that continues it with start(0). Cell states seen here: 0 closed, 1
 * open, 2 a mark that leaves minesLeft alone, 3 a mark that lowers it, 4 a wrong mark after a
 * loss, 5 a mine shown after a loss.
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
import static unnamed.GameHarness.tap;
import static unnamed.GameHarness.ticks;

import org.junit.Test;

public class MinesweeperScreenTest {

    /** Writes a "MineSweeper" save: an n x n board of the mode, nothing opened, mines at the given {row, col}. */
    private static void position(int mode, int n, int[][] mines) throws Exception {
        // Mines are flattened row-major, so {9, 8} on a 10-wide board sets index 98.
        boolean[] mine = new boolean[n * n];
        for (int i = 0; i < mines.length; i++) {
            mine[mines[i][0] * n + mines[i][1]] = true;
        }
        out.writeInt(mode);
        out.writeInt(mines.length);
        out.writeInt(n);
        out.writeInt(n);
        // Three n x n grids follow, each led by its size; only the first carries the mines, and
        // the other two are all zero, so no cell starts opened or marked.
        for (int grid = 0; grid < 3; grid++) {
            out.writeInt(n);
            out.writeInt(n);
            for (int i = 0; i < n * n; i++) {
                if (grid == 0) {
                    out.writeBoolean(mine[i]);
                } else {
                    out.writeByte(0);
                }
            }
        }
        // This comes back as minesLeft, 2 for two mines, which one counting mark lowers to 1.
        out.writeInt(mines.length);
        for (int i = 0; i < 5; i++) {
            out.writeInt(0);
        }
        out.writeLong(0);
        out.writeLong(0);
        // This comes back as cellsLeft: 100 on a 10 x 10 board, 99 once a single cell is opened.
        out.writeInt(n * n);
        out.writeBoolean(false);
        GameHarness.save(MinesweeperScreen.recordName);
    }

    /**
     * Continuing with start(0) reads the save and, as the first scenario checks, does not raise
     * the played counter.
     */
    private static MinesweeperScreen resume(boolean touch) throws Exception {
        MainCanvas c = GameHarness.canvas();
        c.tsEnabled = touch;
        MinesweeperScreen g = new MinesweeperScreen(c, "Minesweeper");
        g.start(0);
        ticks(g, 5);
        return g;
    }

    private static byte state(MinesweeperScreen g, int row, int col) throws Exception {
        return ((byte[][]) get(g, "cellStates"))[row][col];
    }

    private static String mines(MinesweeperScreen g) throws Exception {
        boolean[][] m = (boolean[][]) get(g, "mined");
        StringBuffer sb = new StringBuffer();
        for (int r = 0; r < m.length; r++) {
            for (int k = 0; k < m[r].length; k++) {
                sb.append(m[r][k] ? '1' : '0');
            }
        }
        return sb.toString();
    }

    /**
     * Cells are 44 pixels square from boardX, boardY, and adding 22 hits a cell's centre, so cell
     * (0, 1) is tapped at boardX + 66, boardY + 22.
     */
    private static void tapCell(MinesweeperScreen g, int row, int col) throws Exception {
        tap(g, num(g, "boardX") + col * 44 + 22, num(g, "boardY") + row * 44 + 22);
    }

    @Test
    public void startsResumesMarksOpensAndWins() throws Exception {
        MainCanvas c = GameHarness.canvas();
        int played = counter(4);
        int wins = counter(7);
        MinesweeperScreen g = new MinesweeperScreen(c, "Minesweeper");
        g.start(1);
        String mines = mines(g);
        assertEquals(100, mines.length());
        assertEquals(12, mines.replace("0", "").length());
        assertEquals(played + 1, counter(4));
        // restart(1) keeps the same mine layout but still counts another game.
        g.restart(1);
        assertEquals("restart keeps the mines", mines, mines(g));
        assertEquals(played + 2, counter(4));

        // Both mines sit in the bottom-right corner, so opening (0, 0) floods every other cell.
        position(1, 10, new int[][]{{9, 8}, {9, 9}});
        g = resume(false);
        assertEquals("continuing is no new game", played + 2, counter(4));
        // Key 42 cycles the mark on the cursor cell (0, 0): first state 3, which leave saves, so
        // the resumed screen shows it with minesLeft 1; then state 2, which gives the mine back;
        // then no mark.
        key(g, 42);
        g.leave();
        g = resume(false);
        assertEquals(3, state(g, 0, 0));
        assertEquals(1, num(g, "minesLeft"));
        key(g, 42);
        assertEquals(2, state(g, 0, 0));
        assertEquals(2, num(g, "minesLeft"));
        key(g, 42);
        assertEquals(0, state(g, 0, 0));
        // Key 53 opens (0, 0), which touches no mine, so the flood reaches (5, 5) and every safe
        // cell, and that is a win.
        key(g, 53);
        assertEquals(1, state(g, 5, 5));
        // (8, 8) borders both mines, so after a paint its count reads 2.
        GameHarness.paint(g);
        assertEquals(2, ((byte[][]) get(g, "counts"))[8][8]);
        assertEquals(0, state(g, 9, 9));
        assertTrue(GameHarness.winShown());
        assertEquals(wins + 1, counter(7));
        // Leaving a won game removes the save instead of writing one.
        g.leave();
        assertFalse(GameHarness.hasStore(MinesweeperScreen.recordName));
    }

    @Test
    public void floodStopsAtNumbersTouchMarksKeepTheCountAndAMineLoses() throws Exception {
        MainCanvas c = GameHarness.canvas();
        // Mine (0, 1) borders (0, 0), so opening (0, 0) shows a number and stops: (1, 0) stays
        // closed and only one cell is counted off.
        position(1, 10, new int[][]{{0, 1}, {3, 3}});
        MinesweeperScreen g = resume(true);
        key(g, 53);
        assertEquals(1, state(g, 0, 0));
        assertEquals(0, state(g, 1, 0));
        assertEquals(99, num(g, "cellsLeft"));

        int arrowX = c.arrowEdgeX();
        // Minus binds tighter than the shift, so this is arrowX plus half of (tickCount - arrowX),
        // then 88 left and 22 right; tools are tapped at offsets 0, 66 and 132 from it, on a row
        // half a tile above GameCanvas.counter.
        int toolX = arrowX + (GameCanvas.tickCount - arrowX >> 1) - 88 + 22;
        int toolY = GameCanvas.counter - (c.getTileH() >> 1);
        // The tool at +66 sets activeTool 2; its taps put mark 2 on a cell without opening it, so
        // cellsLeft stays 99.
        tap(g, toolX + 66, toolY);
        assertEquals(2, num(g, "activeTool"));
        GameHarness.paint(g);
        tapCell(g, 0, 1);
        assertEquals(2, state(g, 0, 1));
        assertEquals(99, num(g, "cellsLeft"));
        // With the tool at +132 a tap sets mark 3 and lowers minesLeft, and a second tap clears it
        // and gives the count back.
        tap(g, toolX + 132, toolY);
        tapCell(g, 0, 1);
        assertEquals(3, state(g, 0, 1));
        assertEquals(1, num(g, "minesLeft"));
        tapCell(g, 0, 1);
        assertEquals(0, state(g, 0, 1));
        assertEquals(2, num(g, "minesLeft"));
        assertEquals(99, num(g, "cellsLeft"));

        // (1, 1) holds no mine, so this mark is the wrong one that the loss shows as 4.
        tapCell(g, 1, 1);
        assertEquals(3, state(g, 1, 1));
        // The tool at offset 0 opens what is tapped; (0, 1) is a mine, so the game is lost and the
        // other mine (3, 3) is shown as 5.
        tap(g, toolX, toolY);
        tapCell(g, 0, 1);
        assertEquals(5, state(g, 3, 3));
        assertEquals("a wrong flag is shown", 4, state(g, 1, 1));
        // After the loss neither a tap nor key 53 opens (2, 0).
        tapCell(g, 2, 0);
        key(g, 53);
        assertEquals(0, state(g, 2, 0));
    }

    @Test
    public void luckyNeverWantsMoreMinesThanCells() throws Exception {
        // Mode 4 on a 9 x 9 board, so each restart(0) must pick a mine total that fits in 81
        // cells.
        position(4, 9, new int[][]{{0, 0}});
        final MinesweeperScreen g = resume(false);
        // The restarts run on their own thread so a loop that never ends fails the ten-second join
        // instead of hanging the run.
        Thread newGames = new Thread() {
            public void run() {
                for (int i = 0; i < 30; i++) {
                    g.restart(0);
                }
            }
        };
        newGames.start();
        newGames.join(10000);
        assertFalse("a new Lucky game on a 9x9 board hangs", newGames.isAlive());
        assertTrue(num(g, "mineTotal") < 81);
    }
}
