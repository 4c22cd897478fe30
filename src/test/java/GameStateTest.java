/*
 * Checks the rules by setting a fresh game's well and current piece directly, then calling the
 * Piece moves, tick and save and reading back the well, score and tiles. JUnit creates a new
 * instance for each test method, so every test starts from a new GameState.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import junit.framework.TestCase;

/**
 * The rules, through GameState and Piece as GameScreen uses them.
 */
public class GameStateTest
extends TestCase {

    private GameState game = new GameState();

    private Piece place(int kind, int turn, int x, int y) {
        Piece p = game.currentPiece;
        p.kind = kind;
        p.turn = turn;
        p.x = x;
        p.y = y;
        return p;
    }

    public void testMovesAndTurnsStopAtWallsAndLockedCells() {
        // An I lying in row 6, columns 0 to 3.
        Piece p = place(0, 0, 0, 5);
        p.moveLeft();
        assertEquals(0, p.x);
        // The locked cell just right of the I's end in row 6 makes moveRight fail, leaving x at 0.
        game.well[6][4] = 7;
        p.moveRight();
        assertEquals(0, p.x);
        // Turned upright it stands in column 2, rows 5 to 8.
        p.rotate();
        assertEquals(1, p.turn);
        for(int y = 5; y < 9; ++y) {
            assertEquals(1, game.tileAt(2, y));
        }
        assertEquals(0, game.tileAt(0, 6));
        // A locked cell just below the upright I's foot at row 8 keeps it at y 5 and makes it
        // landed.
        game.well[9][2] = 7;
        p.moveDown();
        assertEquals(5, p.y);
        assertTrue(p.isLanded());
        // Upright at the left wall, lying down would reach past it.
        place(0, 1, -2, 5);
        p.rotate();
        assertEquals(1, p.turn);
        p.moveRight();
        p.moveRight();
        p.moveRight();
        assertEquals(1, p.x);
        // drop() stops on a locked cell and does not lock.
        game.well[12][3] = 7;
        p.drop();
        assertEquals(8, p.y);
        assertEquals(0, game.well[11][3]);
    }

    public void testTickLocksAndClearsRows()
    throws Exception {
        game.lines = 10;
        game.level = 2;
        for(int x = 1; x < 10; ++x) {
            game.well[19][x] = 2;
            game.well[20][x] = 2;
        }
        game.well[18][5] = 5;
        Piece next = game.nextPiece;
        // An upright I in column 0, rows 17 to 20.
        Piece p = place(0, 1, -2, 17);
        assertFalse(p.fall());
        assertEquals(12, game.lines);
        assertEquals(200, game.score);
        assertEquals(2, game.level);
        // Rows 17 and 18 moved down to 19 and 20.
        assertEquals(5, game.well[20][5]);
        assertEquals(1, game.well[20][0]);
        assertEquals(1, game.well[19][0]);
        assertEquals(0, game.well[18][0]);
        assertSame(next, game.currentPiece);
        assertNotSame(next, game.nextPiece);
        // The new current piece starts at y 0 in a nearly empty well, so one tick moves it to y 1.
        assertTrue(game.currentPiece.fall());
        assertEquals(1, game.currentPiece.y);
    }

    public void testLevelUpAtTenLines()
    throws Exception {
        game.lines = 9;
        for(int x = 4; x < 10; ++x) {
            game.well[20][x] = 2;
        }
        place(0, 0, 0, 19);
        try {
            game.currentPiece.fall();
            fail();
        } catch(LevelUpException ex) {
        }
        assertEquals(10, game.lines);
        assertEquals(2, game.level);
        assertEquals(40, game.score);
    }

    public void testGameOverEntersHighScore()
    throws Exception {
        game.score = 500;
        game.highScores = new int[] { 1000, 400, 300, 200, 100 };
        // Every shape at x 3, y 0 has a cell in columns 3 to 6 of rows 0 to 2, so the next piece
        // cannot fit whichever kind was drawn.
        for(int x = 3; x < 7; ++x) {
            for(int y = 0; y < 3; ++y) {
                game.well[y][x] = 7;
            }
        }
        place(0, 0, 0, 19);
        try {
            game.currentPiece.fall();
            fail();
        } catch(GameOverException ex) {
        }
        // 500 beats the lowest 100; 200, 300 and 400 each move down a place and 500 lands below
        // 1000.
        assertEquals("1000 500 400 300 200", join(game.highScores));
        game.reset();
        assertEquals(0, game.score);
        assertEquals(1, game.level);
        assertEquals(0, game.well[20][0]);
        assertEquals("1000 500 400 300 200", join(game.highScores));
    }

    public void testSaveReadsBack()
    throws Exception {
        game.well[20][3] = 6;
        place(5, 3, 4, 10);
        game.score = 1234;
        game.lines = 21;
        game.level = 3;
        game.highScores[0] = 99;
        byte[] saved = save(game);
        GameState back = new GameState(
                new DataInputStream(new ByteArrayInputStream(saved)));
        assertEquals(6, back.well[20][3]);
        assertEquals(5, back.currentPiece.kind);
        assertEquals(4, back.currentPiece.x);
        assertEquals(1234, back.score);
        assertTrue(java.util.Arrays.equals(saved, save(back)));
        // Reading back ends with invalidate, and the -1 it leaves matches no tile 0 to 7.
        assertFalse(back.isClean(0, 20));
    }

    public void testIsCleanUntilCellChangesOrInvalidate() {
        // The O covers box cells (0,0) to (1,1), so well cell (0,5) shows tile 4 and (0,7) is
        // empty.
        Piece p = place(3, 0, 0, 5);
        assertFalse(game.isClean(0, 5));
        assertEquals(4, game.tileAt(0, 5));
        assertEquals(0, game.tileAt(0, 7));
        assertTrue(game.isClean(0, 5));
        p.moveDown();
        // One row lower, the O leaves (0,5) empty and covers (0,7), so both differ from what
        // tileAt recorded.
        assertFalse(game.isClean(0, 5));
        assertFalse(game.isClean(0, 7));
        game.tileAt(0, 7);
        game.invalidate();
        assertFalse(game.isClean(0, 7));
    }

    private static byte[] save(GameState g)
    throws Exception {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        g.save(new DataOutputStream(baos));
        return baos.toByteArray();
    }

    private static String join(int[] a) {
        StringBuffer sb = new StringBuffer();
        for(int i = 0; i < a.length; ++i) {
            sb.append(i == 0 ? "" : " ").append(a[i]);
        }
        return sb.toString();
    }
}

// vim:ts=4:sw=4:expandtab
