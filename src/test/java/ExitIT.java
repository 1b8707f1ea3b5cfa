/*
 * Checks that Exit Game from the main menu plays the closing splash frames, then clears the game
 * canvas and running flag and ends the MIDlet.
 */
import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitIT extends Phone {
    @Test
    public void exitGameShowsTheClosingSplashAndEndsTheMIDlet() throws Exception {
        choose(EXIT);
        await(() -> screen.state == 0);
        assertSame(SudokuBoard.exitSplashPaths, get(screen, "introFrames"));
        await(() -> SudokuScreen.gameCanvas == null);
        assertFalse(screen.running);
        assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
    }
}
