import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * One of the seven four-cell shapes, in a 4x4 box placed on the well of its game.
 */
final class Piece {

    /**
     * Each shape unturned, a bit for each cell of the 4x4 box, row by row, 0x8000 at the top
     * left: I, J, L, O, S, T, Z. Shape k shows tile k + 1.
     */
    private static final int[] SHAPES = {
        0x0F00, 0x44C0, 0x4460, 0xCC00, 0x06C0, 0x0E40, 0x0C60
    };

    /**
     * The side of the square at the box's top left that each shape turns in.
     */
    private static final int[] SIDES = { 4, 3, 3, 2, 3, 3, 3 };

    /**
     * Points for 1 to 4 rows cleared at once, times the level.
     */
    private static final int[] POINTS = { 40, 100, 300, 1200 };

    private GameState game;

    int kind;

    /**
     * Quarter turns clockwise, 0 to 3.
     */
    int turn;

    /**
     * The well cell under the box's top left.
     */
    int x;
    int y;

    /**
     * A random piece at the top of the well.
     */
    public Piece(GameState game) {
        this.game = game;
        kind = GameState.random.nextInt(SHAPES.length);
        x = 3;
    }

    public Piece(GameState game, DataInputStream dis)
    throws IOException {
        this.game = game;
        kind = dis.readByte();
        turn = dis.readByte();
        x = dis.readByte();
        y = dis.readByte();
    }

    public final void save(DataOutputStream dos)
    throws IOException {
        dos.writeByte(kind);
        dos.writeByte(turn);
        dos.writeByte(x);
        dos.writeByte(y);
    }

    /**
     * The tile where the shape covers cell (x, y) of its box, else 0.
     */
    public final int tileAt(int x, int y) {
        return covers(turn, x, y) ? kind + 1 : 0;
    }

    private boolean covers(int turn, int x, int y) {
        int side = SIDES[kind];
        // Each quarter turn is undone: the cell now at (x, y) came from (y, side - 1 - x).
        for(int t = 0; t < turn; ++t) {
            if(x >= side || y >= side)
                return false;
            int oldX = y;
            y = side - 1 - x;
            x = oldX;
        }
        return (SHAPES[kind] & (0x8000 >> (y * 4 + x))) != 0;
    }

    /**
     * True when the piece, turned and placed so, lies inside the well over no locked cell.
     */
    private boolean fits(int turn, int atX, int atY) {
        for(int bx = 0; bx < 4; ++bx) {
            for(int by = 0; by < 4; ++by) {
                if(covers(turn, bx, by)) {
                    int wx = atX + bx;
                    int wy = atY + by;
                    if(wx < 0 || wx >= GameState.WIDTH || wy < 0 || wy >= GameState.HEIGHT
                            || game.well[wy][wx] != 0)
                        return false;
                }
            }
        }
        return true;
    }

    private boolean moveTo(int newTurn, int newX, int newY) {
        if(!fits(newTurn, newX, newY))
            return false;
        turn = newTurn;
        x = newX;
        y = newY;
        return true;
    }

    public final void rotate() {
        moveTo((turn + 1) % 4, x, y);
    }

    public final void moveLeft() {
        moveTo(turn, x - 1, y);
    }

    public final void moveRight() {
        moveTo(turn, x + 1, y);
    }

    public final void moveDown() {
        moveTo(turn, x, y + 1);
    }

    public final boolean isLanded() {
        return !fits(turn, x, y + 1);
    }

    /**
     * Down as far as it fits; the next tick locks it.
     */
    public final void drop() {
        while(moveTo(turn, x, y + 1));
    }

    /**
     * One tick: one row down, or, landed, locked into the well with full rows cleared and the
     * next piece brought in.
     *
     * @return true when the piece moved down, false when it was locked
     */
    public final boolean fall()
    throws LevelUpException, GameOverException {
        if(moveTo(turn, x, y + 1))
            return true;

        for(int bx = 0; bx < 4; ++bx) {
            for(int by = 0; by < 4; ++by) {
                if(covers(turn, bx, by))
                    game.well[y + by][x + bx] = kind + 1;
            }
        }

        int cleared = 0;
        for(int row = GameState.HEIGHT - 1; row >= 0; --row) {
            boolean full = true;
            for(int col = 0; col < GameState.WIDTH; ++col) {
                if(game.well[row][col] == 0)
                    full = false;
            }
            if(full) {
                // The rows above move down one, and this row is looked at again.
                for(int r = row; r > 0; --r) {
                    game.well[r] = game.well[r - 1];
                }
                game.well[0] = new int[GameState.WIDTH];
                ++cleared;
                ++row;
            }
        }

        int oldLevel = game.level;
        if(cleared > 0) {
            game.score += POINTS[cleared - 1] * game.level;
            game.lines += cleared;
            game.level = 1 + game.lines / 10;
        }

        game.currentPiece = game.nextPiece;
        game.nextPiece = new Piece(game);

        if(!game.currentPiece.fits(game.currentPiece.turn, game.currentPiece.x,
                game.currentPiece.y)) {
            game.enterHighScore();
            throw new GameOverException();
        }
        if(game.level != oldLevel)
            throw new LevelUpException();
        return false;
    }
}

// vim:ts=4:sw=4:expandtab
