/*
 * Draws the game on a canvas and turns key presses into moves of the current piece: a board of
 * tiles on the left, and on the right a panel with lines, level, score and an optional
 * four-by-four preview of the next piece. Key handling on the UI thread and tick on the timer
 * thread both lock game before touching it. The saved form is a 300 marker, the game state, the
 * drop-mode and preview flags, the music flag, then the timer's fields, read back in that order by
 * the second constructor. Drawing goes to the off-screen buffer and reaches the display only on
 * flushGraphics, which drawBoard and drawStatic call.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;

/**
 * Handles all of the display for the game.
 */
final class GameScreen
extends GameCanvas {

    Graphics g;
    
    Font font;

    /**
     * Side of one square tile in pixels, set by initLayout from the canvas size.
     */
    int cellSize;
    
    int panelX;
    /**
     * Right edge at which the panel's numbers are right-aligned, one cell in from the canvas edge.
     */
    int valueX;

    /**
     * Vertical room left for gaps in the panel after its text and preview; drawPanel shares it
     * out.
     */
    int panelHeight;

    int levelY;
    int scoreY;
    int linesY;

    int previewX;
    int previewY;

    /**
     * Background patches cut from behind each value row, drawn over the old number before a new
     * one is written.
     */
    Image levelImage;
    Image scoreImage;
    Image linesImage;
    
    /**
     * Index 0 is a plain black cell for empty squares, and 1 to 7 are the bevelled piece colours,
     * all built by buildTiles.
     */
    Image[] tiles = new Image[8];

    Image background;

    GameState game;

    MusicPlayer music;

    DropTimer dropTimer;

    boolean dropMode = true;
    boolean showPreview = true;
    boolean paused = false;
    /**
     * Set during restart and the game-over sequence, while keyPressed ignores every key.
     */
    boolean busy = false;

    public GameScreen() {
        super(false);

        game = new GameState();
        music = new MusicPlayer();
        initLayout();
        dropTimer = new DropTimer(this);
    }

    public GameScreen(DataInputStream dis) throws IOException {
        super(false);

        // Checked before anything else is read, so data in another layout fails here with an
        // IOException rather than being misread.
        if(dis.readInt() != 300) {
            throw new IOException("Saved date from invalid version");
        }
        
        game = new GameState(dis);
        dropMode = dis.readBoolean();
        showPreview = dis.readBoolean();
        music = new MusicPlayer(dis);
        // Needs game and music set first, as it draws the board and starts the level's music; the
        // timer is built last.
        initLayout();
        dropTimer = new DropTimer(this, dis);
    }

    public final void restart() {
        busy = true;
        // Pausing swaps in a new unscheduled timer, so the reset below has nothing to cancel; it
        // installs a timer at the default speed and starts it.
        dropTimer.pause();
        game.reset();
        music.playLevel(1);
        drawPanel();
        drawInfo();
        drawBoard();
        dropTimer.reset();
        busy = false;
    }

    public final void showGameOverStatic() {
         // The rectangle covers the board: from half a cell in, WIDTH cells wide and 18 cells
         // high.
         drawStatic(cellSize / 2, 0, (cellSize / 2) + (GameState.WIDTH * cellSize),
             18 * cellSize);
    }

    /**
     * Plots 5·w·h random black points, e.g. 90,000 for 100×180. The clock is checked every 10
     * points and the screen flushed at most every 40 ms, and once at the end. This blocks the
     * calling thread.
     */
    private void drawStatic(int x1, int y1, int x2, int y2) {
        Random rand = new Random();
        int w = x2 - x1;
        int h = y2 - y1;
        long time = System.currentTimeMillis();
        g.setColor(0x000000);
        for(int i = 0; i < (5 * w * h); ++i) {
            int x = x1 + rand.nextInt(w);
            int y = y1 + rand.nextInt(h);
            g.drawLine(x, y, x, y);
            if(i % 10 == 0) {
                long t2 = System.currentTimeMillis();
                if(t2 - time > 40) {
                    time = t2;
                    flushGraphics();
                }
            }
        }
        flushGraphics();
    }

    private void initLayout() {
        // Not full screen: the host then hands the soft keys to the screen as keys, and no command
        // could be chosen.
        
        g = getGraphics();

        font = Font.getFont(
                Font.FACE_PROPORTIONAL,
                Font.STYLE_PLAIN,
                Font.SIZE_SMALL);
        
        g.setFont(font);
        
        int fontWidth = font.stringWidth("Score:");
        
        // The smallest of three limits: 19 cells of height, 11 cells beside the widest label, and
        // the board plus 5.5 cells across the width, rounded. A 176 by 180 canvas with a 30-pixel
        // label gives 9 and 13 for the first two.
        cellSize = Math.min(
                g.getClipHeight() / 19,
                Math.min(
                    (g.getClipWidth() - fontWidth) / 11,
                    (int)(g.getClipWidth() / (GameState.WIDTH + 
                        5.5) + 0.5)));
                    
        // The board spans from half a cell to WIDTH plus half a cell, so the panel begins one cell
        // to its right.
        panelX = (int)(cellSize * (GameState.WIDTH + 1.5));
        valueX = g.getClipWidth() - cellSize;

        // Centres the four-cell-wide preview between panelX and valueX.
        previewX = panelX + ((valueX - panelX) - (cellSize * 4)) / 2;
        
        // What remains of 18 cells of height after three labels, three values and the preview;
        // 9-pixel cells and a 12-pixel font give 162 - 72 - 36 = 54.
        panelHeight = (cellSize * 18) - 
            ((font.getHeight() * 6) + (cellSize * 4));
    
        try {
            background = Image.createImage("/backgrnd.png");
        } catch(IOException ioe) {}

        // Tiles depend on cellSize, and the drawing below needs the tiles, so this order must
        // hold.
        buildTiles();
        
        drawPanel();
        drawInfo();
        drawBoard();
        music.playLevel(game.level);
    }

    public final void save(DataOutputStream dos)
    throws IOException {
        dos.writeInt(300);

        game.save(dos);
        dos.writeBoolean(dropMode);
        dos.writeBoolean(showPreview);
        // Read back by MusicPlayer's stream constructor as its playing flag.
        dos.writeBoolean(music.playing);
        dropTimer.save(dos);
    }

    public final void stop() {
        music.stop();
        // Cancels the timer without swapping in a new one, as DropTimer.pause would.
        dropTimer.cancel();
    }

    public final void hideNotify() {
        dropTimer.pause();
    }

    public final void showNotify() {
        // Restarts the fall only if the player had not paused the game before the canvas was
        // hidden.
        if(!paused)
            dropTimer.start();
    }

    public final void toggleDropMode() {
        dropMode = !dropMode;
    }

    public final void togglePreview() {
        showPreview = !showPreview;
        drawPanel();
        drawInfo();
        game.invalidate();
        drawBoard();
    }

    protected final void keyRepeated(int keyCode) {
        // A held key acts as repeated presses, so a piece keeps moving.
        keyPressed(keyCode);
    }

    protected final void keyPressed(int keyCode) {
        if(busy)
            return;
        
        synchronized(game) {
            // While paused, any key only resumes the game and is not acted on.
            if(paused) {
                resume();
                return;
            }
            int action = getGameAction(keyCode);

            switch(action) {
                case UP:
                case FIRE:
                case GAME_A:
                case GAME_B:
                    // rotate
                    game.currentPiece.rotate();
                    drawBoard();
                    break;
                case LEFT:
                    game.currentPiece.moveLeft();
                    drawBoard();
                    break;
                case RIGHT:
                    game.currentPiece.moveRight();
                    drawBoard();
                    break;
                case DOWN:
                case GAME_C:
                case GAME_D:
                    // A piece still in the air drops at once, and the timer restarts so the next
                    // automatic fall comes a full interval later; pause installs a new timer, so
                    // the start acts on that one.
                    if(dropMode) {
                        if(!game.currentPiece.isLanded()) {
                            dropTimer.pause();
                            game.currentPiece.drop();
                            dropTimer.start();
                        } else {
                            game.currentPiece.drop();
                        }
                    } else {
                        // Without drop mode the key moves the piece one row.
                        game.currentPiece.moveDown();
                    }
                    drawBoard();
                    break;
                default:
                    // Any key with no game action pauses the game.
                    pause();
                    break;
            }
        }
    }

    public final void pause() {
        paused = true;
        dropTimer.pause();
    }

    public final void resume() {
        paused = false;
        dropTimer.start();
    }

    /**
     * Runs on the timer thread, and both exceptions pass through to DropTimer.run. When fall
     * returns false, the panel is redrawn as well.
     */
    public final void tick()
    throws LevelUpException, GameOverException {
        synchronized(game) {
            if(!game.currentPiece.fall()) {
                drawInfo();
            }
        }
        // drawInfo does not flush, so this call also puts its changes on screen.
        drawBoard();
    }

    private void drawPanel() {
        // Tiles the background image over a canvas-sized buffer and copies it to the screen,
        // covering the board as well as the panel.
        Image buffer = Image.createImage(
                g.getClipWidth(), g.getClipHeight());
        
        for(int x = 0; x < g.getClipWidth(); x += background.getWidth()) {
            for(int y = 0; y < g.getClipHeight(); y += background.getHeight()) {
                buffer.getGraphics().drawImage(
                        background, x, y, Graphics.TOP | Graphics.LEFT);
            }
        }
        g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
        
        synchronized(game) {
            // One gap comes before each section and one after the last: five with the preview,
            // four without. With 54 pixels each gap is 10 or 13.
            int spacing = (panelHeight / (4 + (showPreview ? 1 : 0)));
            // gap between the panel sections
            int extra = spacing;
            
            if(showPreview) {
                previewY = spacing;
                spacing += (cellSize * 4) + extra;
            }

            g.setColor(200, 200, 0);
            // Labels go on the screen, not the buffer, so the patches cut below hold only
            // background.
            g.drawString("Lines:", panelX, spacing, 
                    Graphics.TOP | Graphics.LEFT);
            spacing += font.getHeight();
            linesImage = Image.createImage(buffer, panelX, spacing, 
                    valueX - panelX, font.getHeight(),
                    Sprite.TRANS_NONE);
            linesY = spacing;
            
            spacing += font.getHeight() + extra;
            g.drawString("Level:", panelX, spacing, 
                    Graphics.TOP | Graphics.LEFT);
            spacing += font.getHeight();
            levelImage = Image.createImage(buffer, panelX, spacing, 
                    valueX - panelX, font.getHeight(),
                    Sprite.TRANS_NONE);
            levelY = spacing;
            
            spacing += font.getHeight() + extra;
            g.drawString("Score:", panelX, spacing, 
                    Graphics.TOP | Graphics.LEFT);
            spacing += font.getHeight();
            scoreImage = Image.createImage(buffer, panelX, spacing, 
                    valueX - panelX, font.getHeight(),
                    Sprite.TRANS_NONE);
            scoreY = spacing;
            
            spacing += font.getHeight() + extra;
        }
    }

    public final void drawInfo() {
        synchronized(game) {
            g.setColor(200, 200, 0);

            // The saved patches erase the previous numbers before the new ones are written
            // right-aligned at valueX.
            g.drawImage(scoreImage, panelX, scoreY, Graphics.TOP | Graphics.LEFT);
            g.drawImage(linesImage, panelX, linesY, Graphics.TOP | Graphics.LEFT);
            g.drawImage(levelImage, panelX, levelY, Graphics.TOP | Graphics.LEFT);

            g.drawString("" + game.score, valueX, scoreY, 
                Graphics.TOP | Graphics.RIGHT);
            g.drawString("" + game.lines, valueX, linesY, 
                Graphics.TOP | Graphics.RIGHT);
            g.drawString("" + game.level, valueX, levelY,
                Graphics.TOP | Graphics.RIGHT);
            
            if(showPreview) {
                for(int x = 0; x < 4; ++x) {
                    for(int y = 0; y < 4; ++y) {
                        // All 16 preview cells are drawn, black ones included, so nothing of the
                        // last preview is left.
                        g.drawImage(
                                tiles[game.nextPiece.tileAt(x, y)],
                                previewX + (x * cellSize),
                                previewY + (y * cellSize),
                                Graphics.TOP | Graphics.LEFT);
                    }
                }
            }
        }
    }

    public final void drawBoard() {
        synchronized(game) {
            for(int x = 0; x < GameState.WIDTH; ++x) {
                // Rows 0 to 2 are never shown; row 3 is drawn at the top of the screen.
                for(int y = 3; y < GameState.HEIGHT; ++y) {
                    if(!game.isClean(x, y))
                        g.drawImage(tiles[game.tileAt(x, y)], 
                                (cellSize / 2) + (x * cellSize), 
                                ((y - 3) * cellSize), 
                                Graphics.TOP | Graphics.LEFT);
                }
            }
        }
        flushGraphics();
    }

    private void buildTiles() {
        for(int i = 0; i < tiles.length; ++i) {
            tiles[i] = Image.createImage(cellSize, cellSize);
            Graphics gg = tiles[i].getGraphics();

            int col = 0x000000;
            int dark = 0x000000;
            int light = 0x000000;

            // Index 0 keeps black for all three colours.
            switch(i) {
                case 1:
                    col = 0xff0000;
                    light = 0xffaaaa;
                    dark = 0xaf0000;
                    break;
                case 2:
                    col = 0xffff00;
                    light = 0xffffaa;
                    dark = 0xafaf00;
                    break;
                case 3:
                    col = 0x00ff00;
                    light = 0xaaffaa;
                    dark = 0x00af00;
                    break;
                case 4:
                    col = 0x00ffff;
                    light = 0xaaffff;
                    dark = 0x00afaf;
                    break;
                case 5:
                    col = 0xff00ff;
                    light = 0xffaaff;
                    dark = 0xaf00af;
                    break;
                case 6:
                    col = 0x0000ff;
                    light = 0xaaaaff;
                    dark = 0x0000af;
                    break;
                case 7:
                    col = 0xc0c0c0;
                    light = 0xffffff;
                    dark = 0x707070;
                    break;                
            }

            gg.setColor(col);
            gg.fillRect(0, 0, cellSize, cellSize);

            // Dark lines on the bottom and right edges and light ones on the top and left give
            // each coloured tile a raised look; the empty tile stays flat.
            if(i != 0) {
                int x2 = cellSize - 1;
                int y2 = cellSize - 1;
                gg.setStrokeStyle(Graphics.SOLID);
                gg.setColor(dark);
                gg.drawLine(1, y2, x2, y2);
                gg.drawLine(x2, 1, x2, y2 - 1);

                gg.setColor(light);
                gg.drawLine(0, 0, x2 - 1, 0);
                gg.drawLine(0, 1, 0, y2 - 1);
            }
        }
    }
}

// vim:ts=4:sw=4:expandtab
