/*
 * Runs the application lifecycle. The first start restores a game from record 1 of the "state"
 * store if one was saved, or starts a new one, and attaches the menu commands; later starts resume
 * after a pause. destroyApp writes the screen's saved form over record 1, so startApp makes sure
 * that record exists. pauseApp and the menu commands act on the GameScreen, its timer and its
 * music player.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * MIDlet class for Jetris.
 */
public class Jetris 
extends MIDlet
implements CommandListener {

    private GameScreen canvas;
    
    private Display display = Display.getDisplay(this);
    
    private Command pauseCommand = new Command("Pause", Command.SCREEN, 1);
    private Command musicCommand = 
        new Command("Music", Command.SCREEN, 4);
    private Command dropModeCommand = 
        new Command("Drop Mode", Command.SCREEN, 4);
    private Command nextPieceCommand = 
        new Command("Next Piece", Command.SCREEN, 4);
    private Command highScoresCommand = 
        new Command("High Scores", Command.SCREEN, 4);
    private Command restartCommand = new Command("Restart", Command.SCREEN, 2);
    private Command exitCommand = new Command("Exit", Command.EXIT, 3);

    private boolean firstRun = true;
    
    public Jetris() {
    }

    public void startApp() {
        if(firstRun) {
            RecordStore rs = null;
            try {
                rs = RecordStore.openRecordStore("state", true);
                // Exactly one record means an earlier run left data; otherwise an empty record is
                // added for destroyApp to overwrite with setRecord.
                if(rs.getNumRecords() == 1) {
                    canvas = 
                        new GameScreen(new DataInputStream(
                                        new ByteArrayInputStream(
                                         rs.getRecord(1))));
                    rs.closeRecordStore();
                } else {
                    rs.addRecord(new byte[0], 0, 0);
                    rs.closeRecordStore();
                }
            } catch(Exception ex) {
                // Saved state is unreadable; close the store so that it can be discarded, and start
                // it again with the empty record that destroyApp overwrites
                try {
                    // An empty record left by a run that never saved makes the first readInt fail,
                    // which lands here.
                    rs.closeRecordStore();
                    RecordStore.deleteRecordStore("state");
                    rs = RecordStore.openRecordStore("state", true);
                    rs.addRecord(new byte[0], 0, 0);
                    rs.closeRecordStore();
                } catch(Exception exx) {}
            }
            
            // Reached after a failed load as well as on first use, so there is always a screen to
            // show.
            if(canvas == null)
                canvas = new GameScreen();
            display.setCurrent(canvas);
            canvas.addCommand(pauseCommand);
            canvas.addCommand(musicCommand);
            canvas.addCommand(dropModeCommand);
            canvas.addCommand(nextPieceCommand);
            canvas.addCommand(highScoresCommand);
            canvas.addCommand(restartCommand);
            canvas.addCommand(exitCommand);
            canvas.setCommandListener(this);
            
            firstRun = false;
        } else {
            // pauseApp stopped the music but left its flag set, so it is started again here.
            canvas.resume();
            if(canvas.music.playing)
                canvas.music.play();
        }
    }

    public void destroyApp(boolean unconditional) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        
        try {
            // Serialised into memory first, so a failure while saving leaves the stored record as
            // it was.
            canvas.save(new DataOutputStream(baos));
            
            byte[] data = baos.toByteArray();
            RecordStore rs = RecordStore.openRecordStore("state", true);
            rs.setRecord(1, data, 0, data.length);
            rs.closeRecordStore();
        } catch(Exception ex) {}
        
        display.setCurrent(null);
        canvas.stop();
    }

    public void pauseApp() {
        canvas.pause();
        if(canvas.music.playing) {
            canvas.music.stop();
            // stop clears playing; setting it back means the music returns in startApp and is
            // saved as on.
            canvas.music.playing = true;
        }
    }

    public void commandAction(Command c, Displayable d) {
        if(c == exitCommand) {
            // Saves the game before the application ends.
            destroyApp(false);
            notifyDestroyed();
        } else if(c == pauseCommand) {
            if(!canvas.paused) { 
                canvas.pause();
            } else {
                canvas.resume();
            }
        } else if(c == musicCommand) {
            if(canvas.music.playing) {
                // With the drop timer running, the game is paused around the change of player and
                // resumed after it.
                if(canvas.dropTimer.scheduled) {
                    canvas.pause();
                    canvas.music.stop();
                    canvas.resume();
                } else {
                    canvas.music.stop();
                }
            } else {
                if(canvas.dropTimer.scheduled) {
                    canvas.pause();
                    canvas.music.play();
                    canvas.resume();
                } else {
                    canvas.music.play();
                }
            }
        } else if(c == dropModeCommand) {
            canvas.toggleDropMode();
        } else if(c == nextPieceCommand) {
            canvas.togglePreview();
        } else if(c == highScoresCommand) {
            StringBuffer sb = new StringBuffer();
            // Each stored high score goes on its own indented line, in the order GameState keeps
            // them.
            for(int i = 0; i < canvas.game.highScores.length; ++i) {
                sb.append("   ").append(canvas.game.highScores[i]).append("\n");
            }
            Alert a = new Alert("Jetris High Scores", sb.toString(), null, null);
            // The alert stays until dismissed.
            a.setTimeout(Alert.FOREVER);
            display.setCurrent(a);
        } else if(c == restartCommand) {
            canvas.restart();
        }
    }
}

// vim:ts=4:sw=4:expandtab
