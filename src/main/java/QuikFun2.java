/*
 * Builds one SudokuScreen on first start, shows its canvas and runs it on its own thread; later
 * starts and pauses only toggle its paused flag, and shutdown clears running, then notifies one
 * thread waiting on lock.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class QuikFun2 extends MIDlet {
    public final Object lock = new Object();
    private SudokuScreen screen = null;

    public final void startApp() {
        // A restart after pauseApp resumes the existing screen rather than starting a second
        // thread.
        if (this.screen != null) {
            this.screen.setPaused(false);
            return;
        }
        this.screen = new SudokuScreen(this);
        Display.getDisplay(this).setCurrent(SudokuScreen.gameCanvas);
        new Thread(this.screen).start();
    }

    public final void pauseApp() {
        this.screen.setPaused(true);
    }

    public final void destroyApp(boolean unconditional) {
        this.screen.running = false;
        // The flag is cleared before notify, so a thread woken from lock.wait() already sees
        // running false.
        synchronized (this.lock) {
            this.lock.notify();
        }
    }

    public final void EndApp() {
        this.destroyApp(true);
        this.notifyDestroyed();
    }
}
