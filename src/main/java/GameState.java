import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

/**
 * The rules' state of one game: the well, the falling and the next piece, the score, lines and
 * level, and the high scores that outlive each game.
 */
final class GameState {

    static final int WIDTH = 10;

    /**
     * Rows 0 to 2 are hidden above the 18 visible rows.
     */
    static final int HEIGHT = 21;

    static final Random random = new Random();

    /**
     * Locked cells by row, then column: 0 for empty, else the tile 1 to 7.
     */
    int[][] well;

    /**
     * The tile each cell last showed through tileAt, or -1 while it must be drawn again.
     */
    int[][] shown;

    Piece currentPiece;
    Piece nextPiece;

    int score;
    int lines;
    int level;

    /**
     * Highest first.
     */
    int[] highScores = new int[5];

    public GameState() {
        reset();
    }

    /**
     * Reads back exactly what save() writes.
     */
    public GameState(DataInputStream dis)
    throws IOException {
        well = new int[HEIGHT][WIDTH];
        for(int y = 0; y < HEIGHT; ++y) {
            for(int x = 0; x < WIDTH; ++x) {
                well[y][x] = dis.readByte();
            }
        }
        currentPiece = new Piece(this, dis);
        nextPiece = new Piece(this, dis);
        score = dis.readInt();
        lines = dis.readInt();
        level = dis.readInt();
        for(int i = 0; i < highScores.length; ++i) {
            highScores[i] = dis.readInt();
        }
        invalidate();
    }

    public final void save(DataOutputStream dos)
    throws IOException {
        for(int y = 0; y < HEIGHT; ++y) {
            for(int x = 0; x < WIDTH; ++x) {
                dos.writeByte(well[y][x]);
            }
        }
        currentPiece.save(dos);
        nextPiece.save(dos);
        dos.writeInt(score);
        dos.writeInt(lines);
        dos.writeInt(level);
        for(int i = 0; i < highScores.length; ++i) {
            dos.writeInt(highScores[i]);
        }
    }

    /**
     * A new game; the high scores are kept.
     */
    public final void reset() {
        well = new int[HEIGHT][WIDTH];
        currentPiece = new Piece(this);
        nextPiece = new Piece(this);
        score = 0;
        lines = 0;
        level = 1;
        invalidate();
    }

    /**
     * Every cell is drawn again on the next drawBoard.
     */
    public final void invalidate() {
        shown = new int[HEIGHT][WIDTH];
        for(int y = 0; y < HEIGHT; ++y) {
            for(int x = 0; x < WIDTH; ++x) {
                shown[y][x] = -1;
            }
        }
    }

    /**
     * True while cell (x, y) still shows what tileAt last gave for it.
     */
    public final boolean isClean(int x, int y) {
        return shown[y][x] == cellAt(x, y);
    }

    /**
     * The tile 0 to 7 to show at (x, y): the locked cell, or the current piece's where it covers.
     */
    public final int tileAt(int x, int y) {
        shown[y][x] = cellAt(x, y);
        return shown[y][x];
    }

    private int cellAt(int x, int y) {
        if(well[y][x] != 0)
            return well[y][x];
        int px = x - currentPiece.x;
        int py = y - currentPiece.y;
        if(px < 0 || px > 3 || py < 0 || py > 3)
            return 0;
        return currentPiece.tileAt(px, py);
    }

    /**
     * Enters a finished game's score if it beats the lowest, keeping the table highest first.
     */
    final void enterHighScore() {
        int i = highScores.length - 1;
        if(score <= highScores[i])
            return;
        for(; i > 0 && highScores[i - 1] < score; --i) {
            highScores[i] = highScores[i - 1];
        }
        highScores[i] = score;
    }
}

// vim:ts=4:sw=4:expandtab
