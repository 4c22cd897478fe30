/*
 * Runs the game's automatic fall on a schedule: each run calls the screen's tick, speeds up after
 * a level-up and runs the game-over sequence. A TimerTask cannot be scheduled again once
 * cancelled, so pause, reset and level-up put a fresh instance into screen.dropTimer, and callers
 * must reach the live timer through that field.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Used to handle periodically dropping the current block.
 */
final class DropTimer
extends TimerTask {
    
    private GameScreen screen;
    
    private int interval;
    
    private double speedFactor;

    /**
     * Shared by all instances, so every tick runs on one background thread.
     */
    private static Timer timer = new Timer();

    public boolean scheduled;
    
    public DropTimer(GameScreen screen) {
        // The first fall comes after 600 ms, and each level-up multiplies the interval by the
        // factor, which starts at two thirds.
        this(screen, 600, 2.0 / 3);
    }
    
    public DropTimer(GameScreen screen, DataInputStream dis)
    throws IOException {
        this.screen = screen;
        
        // Read in the order save writes them; scheduled is not stored, so a loaded timer waits for
        // start.
        interval = dis.readInt();
        speedFactor = dis.readDouble();
        scheduled = false;
    }
    
    private DropTimer(GameScreen screen, int interval, double speedFactor) {
        this.screen = screen;
        this.interval = interval;
        this.speedFactor = speedFactor;
        scheduled = false;
    }
    
    public final void save(DataOutputStream dos)
    throws IOException {
        dos.writeInt(interval);
        dos.writeDouble(speedFactor);
    }
    
    public final void start() {
        if(!scheduled) {
            timer.scheduleAtFixedRate(this, interval, interval);
            scheduled = true;
        }
    }
    
    public final void reset() {
        // Goes back to the default 600 ms speed.
        if(scheduled)
            cancel();
        screen.dropTimer = new DropTimer(screen);
        screen.dropTimer.start();
    }
    
    /**
     * When not scheduled, returns false and leaves this instance in place, still startable.
     */
    public final boolean pause() {
        if(scheduled) {
            boolean res = cancel();
            screen.dropTimer = new DropTimer(screen, interval, speedFactor);
            return res;
        }
        return false;
    }

    public final void run() {
        try {
            screen.tick();
        } catch (LevelUpException ex) {
            pause();
            screen.music.nextTrack();
            // From the defaults, 600 ms becomes 400 ms and the factor moves a third of the way
            // toward 1, from 2/3 to 7/9, so the next level-up gives 311 ms.
            screen.dropTimer = 
                    new DropTimer(
                        screen, 
                        (int)(interval * speedFactor),
                        speedFactor + ((1.0 - speedFactor) * (1.0 / 3)));
            screen.drawInfo();
            screen.drawBoard();
            screen.dropTimer.start();
        } catch (GameOverException ex) {
            // Taken before the static effect, so the wait ends 12 seconds after the loss however
            // long the drawing took; busy keeps keys out until restart clears it.
            long start = System.currentTimeMillis();
            pause();
            screen.busy = true;
            screen.music.playDeath();
            
            screen.showGameOverStatic();
            while(start + 12000 > System.currentTimeMillis());

            
            screen.restart();
        }
    }
}

// vim:ts=4:sw=4:expandtab
