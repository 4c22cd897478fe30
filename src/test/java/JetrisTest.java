/*
 * Runs the Jetris MIDlet under headless MicroEmulator with an in-memory record store and checks
 * the player's jobs: keys, menu commands, ticks, game over, host pauses and saving on exit. setUp
 * waits until the game screen is current with its drop timer scheduled. Tests needing ticks under
 * their own control hide the screen to stop the timer, then call the timer's run on the test
 * thread.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordStore;

import junit.framework.TestCase;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;

/**
 * The player's jobs, through the MIDlet as MicroEmulator runs it.
 */
public class JetrisTest
extends TestCase {

    private Jetris midlet;

    private GameScreen screen;

    protected void setUp()
    throws Exception {
        // The arguments choose the in-memory record store, the system class loader and the MIDlet
        // class to start.
        Headless.main(new String[] {
            "--rms", "memory", "--appclassloader", "system", "Jetris" });
        midlet = (Jetris)MIDletBridge.getCurrentMIDlet();
        screen = shownScreen(midlet);
    }

    protected void tearDown() {
        screen.stop();
    }

    /**
     * The game screen once the host has shown it and its drop timer runs.
     */
    private static GameScreen shownScreen(Jetris m)
    throws Exception {
        // Polls up to 200 times at 10 ms, about two seconds; fail throws, so the final return is
        // never reached.
        for(int i = 0; i < 200; ++i) {
            Object current = Display.getDisplay(m).getCurrent();
            if(current instanceof GameScreen && ((GameScreen)current).dropTimer.scheduled)
                return (GameScreen)current;
            Thread.sleep(10);
        }
        fail("the game screen was not shown");
        return null;
    }

    private void command(String name)
    throws Exception {
        // The command fields are private, so each is read by name with setAccessible and passed to
        // commandAction with the game screen as its source.
        Field f = Jetris.class.getDeclaredField(name);
        f.setAccessible(true);
        midlet.commandAction((Command)f.get(midlet), screen);
    }

    private void key(int gameAction) {
        // The key code is asked of the screen for each game action, so the test does not depend on
        // the emulated keypad's layout.
        screen.keyPressed(screen.getKeyCode(gameAction));
    }

    /**
     * Stops the drop timer as hiding the screen does, so that the test ticks alone.
     */
    private Piece stopTimer() {
        screen.hideNotify();
        return screen.game.currentPiece;
    }

    private void fillRowBesideI(int row) {
        Piece p = stopTimer();
        p.kind = 0;
        p.turn = 0;
        p.x = 0;
        p.y = 5;
        for(int x = 4; x < 10; ++x) {
            screen.game.well[row][x] = 2;
        }
    }

    public void testStartShowsNewGame() {
        assertEquals(0, screen.game.lines);
        assertEquals(1, screen.game.level);
        assertEquals(0, screen.game.score);
        assertNotNull(screen.game.currentPiece);
        assertNotNull(screen.game.nextPiece);
        assertTrue(screen.showPreview);
        assertTrue(screen.music.playing);
        assertEquals("tetris1.mid", screen.music.trackName);
        // In full screen the host hands the soft keys to the game as keys, not to the commands.
        assertFalse(DeviceFactory.getDevice().getDeviceDisplay().isFullScreenMode());
    }

    public void testTickFallsThenLocks()
    throws Exception {
        fillRowBesideI(20);
        Piece next = screen.game.nextPiece;
        screen.dropTimer.run();
        assertEquals(6, screen.game.currentPiece.y);
        screen.game.currentPiece.drop();
        screen.dropTimer.run();
        assertEquals(1, screen.game.lines);
        assertEquals(40, screen.game.score);
        assertSame(next, screen.game.currentPiece);
        assertEquals(0, screen.game.well[20][5]);
    }

    public void testRotateKeys() {
        Piece p = stopTimer();
        p.kind = 5;
        p.y = 8;
        // UP, FIRE and GAME_A each add a quarter turn from 0, and GAME_B then takes the T from 3
        // back to 0.
        key(Canvas.UP);
        key(Canvas.FIRE);
        key(Canvas.GAME_A);
        assertEquals(3, p.turn);
        key(Canvas.GAME_B);
        assertEquals(0, p.turn);
    }

    public void testMoveKeys() {
        Piece p = stopTimer();
        int x = p.x;
        key(Canvas.LEFT);
        assertEquals(x - 1, p.x);
        key(Canvas.RIGHT);
        key(Canvas.RIGHT);
        assertEquals(x + 1, p.x);
    }

    public void testDownDropsAndRestartsTimer() {
        DropTimer timer = screen.dropTimer;
        // Drop mode starts on, so DOWN drops the piece until it lands and the timer is replaced by
        // a newly scheduled one.
        key(Canvas.DOWN);
        assertTrue(screen.game.currentPiece.isLanded());
        assertNotSame(timer, screen.dropTimer);
        assertTrue(screen.dropTimer.scheduled);
    }

    public void testUnmappedKeyPausesAndAnyKeyResumes() {
        Piece p = screen.game.currentPiece;
        // A key with no game action pauses and unschedules the timer; the next key only resumes
        // and leaves the piece where it was.
        screen.keyPressed(Canvas.KEY_POUND);
        assertTrue(screen.paused);
        assertFalse(screen.dropTimer.scheduled);
        int x = p.x;
        key(Canvas.LEFT);
        assertEquals(x, p.x);
        assertFalse(screen.paused);
        assertTrue(screen.dropTimer.scheduled);
    }

    public void testLevelUpSpeedsTimerAndChangesTrack()
    throws Exception {
        // With 9 lines, clearing row 20 makes 10 and raises the level to 2, which changes the
        // track and keeps the timer scheduled.
        screen.game.lines = 9;
        fillRowBesideI(20);
        screen.game.currentPiece.drop();
        screen.dropTimer.run();
        assertEquals(2, screen.game.level);
        assertEquals("tetris2.mid", screen.music.trackName);
        assertTrue(screen.dropTimer.scheduled);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        screen.dropTimer.save(new DataOutputStream(baos));
        assertEquals(400, new DataInputStream(
                new ByteArrayInputStream(baos.toByteArray())).readInt());
    }

    public void testGameOverEntersScoreAndRestarts()
    throws Exception {
        Piece p = stopTimer();
        // Dropped first, the piece lies at the bottom, so the cells filled next block only the
        // place where the next piece appears.
        p.drop();
        screen.game.score = 700;
        for(int x = 3; x < 7; ++x) {
            for(int y = 0; y < 3; ++y) {
                screen.game.well[y][x] = 7;
            }
        }
        long start = System.currentTimeMillis();
        // The game-over tick runs on its own thread because it lasts at least 12 seconds; after
        // 500 ms the screen is busy, the death track plays and 700 heads the table.
        Thread ticker = new Thread(screen.dropTimer);
        ticker.start();
        Thread.sleep(500);
        assertTrue(screen.busy);
        assertEquals("death.mid", screen.music.trackName);
        assertEquals(700, screen.game.highScores[0]);
        // Once the tick returns, a new game has begun with the first track and a scheduled timer.
        ticker.join();
        assertTrue(System.currentTimeMillis() - start >= 12000);
        assertFalse(screen.busy);
        assertEquals(0, screen.game.score);
        assertEquals(1, screen.game.level);
        assertEquals(0, screen.game.well[0][3]);
        assertEquals("tetris1.mid", screen.music.trackName);
        assertTrue(screen.dropTimer.scheduled);
    }

    public void testPauseCommand()
    throws Exception {
        command("pauseCommand");
        assertTrue(screen.paused);
        assertFalse(screen.dropTimer.scheduled);
        command("pauseCommand");
        assertFalse(screen.paused);
        assertTrue(screen.dropTimer.scheduled);
    }

    public void testMusicCommand()
    throws Exception {
        // Turning music off does not pause the game; the timer stays scheduled.
        command("musicCommand");
        assertFalse(screen.music.playing);
        assertTrue(screen.dropTimer.scheduled);
        command("musicCommand");
        assertTrue(screen.music.playing);
    }

    public void testDropModeCommand()
    throws Exception {
        Piece p = stopTimer();
        // The first command turns drop mode off, so DOWN then moves a single row.
        command("dropModeCommand");
        int y = p.y;
        key(Canvas.DOWN);
        assertEquals(y + 1, p.y);
        assertFalse(p.isLanded());
        command("dropModeCommand");
        assertTrue(screen.dropMode);
    }

    public void testNextPieceCommand()
    throws Exception {
        command("nextPieceCommand");
        assertFalse(screen.showPreview);
        command("nextPieceCommand");
        assertTrue(screen.showPreview);
    }

    public void testHighScoresAlertAndBack()
    throws Exception {
        screen.game.highScores = new int[] { 900, 50, 0, 0, 0 };
        // Showing the alert hides the game screen, which stops its timer; the loop waits up to
        // about two seconds for that.
        command("highScoresCommand");
        Display display = Display.getDisplay(midlet);
        for(int i = 0; i < 200 && screen.dropTimer.scheduled; ++i) {
            Thread.sleep(10);
        }
        assertFalse(screen.dropTimer.scheduled);
        Alert alert = (Alert)display.getCurrent();
        // Each score follows three spaces and ends with a newline, zeros included.
        assertEquals("   900\n   50\n   0\n   0\n   0\n", alert.getString());
        // Dismissing the alert through the display's command handling brings back the same screen
        // with its timer running.
        MIDletBridge.getMIDletAccess(midlet).getDisplayAccess()
            .commandAction(Alert.DISMISS_COMMAND, alert);
        assertSame(screen, shownScreen(midlet));
    }

    public void testRestartCommand()
    throws Exception {
        screen.game.score = 300;
        screen.game.level = 4;
        screen.game.highScores[0] = 800;
        command("restartCommand");
        assertEquals(0, screen.game.score);
        assertEquals(1, screen.game.level);
        assertEquals(800, screen.game.highScores[0]);
        assertTrue(screen.dropTimer.scheduled);
    }

    public void testExitSavesAndNextStartResumes()
    throws Exception {
        screen.game.score = 1234;
        screen.game.well[20][2] = 5;
        screen.game.highScores[0] = 4000;
        // Drop mode is turned off so that the resumed game can be seen to keep it off.
        screen.toggleDropMode();
        command("exitCommand");
        assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());

        // A new MIDlet resumes the saved game: score, well cell, high score, drop mode and the
        // current piece's column.
        Jetris next = new Jetris();
        next.startApp();
        GameScreen resumed = shownScreen(next);
        assertNotSame(screen, resumed);
        assertEquals(1234, resumed.game.score);
        assertEquals(5, resumed.game.well[20][2]);
        assertEquals(4000, resumed.game.highScores[0]);
        assertFalse(resumed.dropMode);
        assertEquals(screen.game.currentPiece.x, resumed.game.currentPiece.x);
        resumed.stop();

        RecordStore rs = RecordStore.openRecordStore("state", true);
        // With record 1 of the store replaced by five bytes, the next start still shows a game
        // screen, now a new game with zeroed high scores.
        rs.setRecord(1, new byte[] { 0, 0, 1, 43, 1 }, 0, 5);
        rs.closeRecordStore();
        next = new Jetris();
        next.startApp();
        resumed = shownScreen(next);
        assertEquals(0, resumed.game.score);
        assertEquals(0, resumed.game.highScores[0]);
        resumed.stop();
    }

    public void testHostPauseAndResume() {
        // A host pause stops the timer but leaves the music playing, and startApp resumes play.
        midlet.pauseApp();
        assertTrue(screen.paused);
        assertFalse(screen.dropTimer.scheduled);
        assertTrue(screen.music.playing);
        midlet.startApp();
        assertFalse(screen.paused);
        assertTrue(screen.dropTimer.scheduled);
        assertTrue(screen.music.playing);
    }
}

// vim:ts=4:sw=4:expandtab
