import java.lang.reflect.Field;

import javax.microedition.midlet.MIDlet;

import org.junit.BeforeClass;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/** Starts the MIDlet in MicroEmulator, once per test class, and plays it with the phone's keys. */
public class Phone {
    /**
     * The negative codes are the emulator's game keys. STAR and HASH are '*' and '#', and digit
     * keys are sent as 48 + digit.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, STAR = 42, HASH = 35;
    // main menu actions, and the rows of the in-game menu
    static final int NEW_GAME = 7, INSTRUCTIONS = 5, HIGH_SCORES = 3, BOARD_SKINS = 4, ABOUT = 9, EXIT = 8, RESUME = 18;
    static final int CHEAT = 0, RESET = 1, SOLVE = 2, STATUS = 3, CONTINUE = 4, EXIT_TO_MENU = 5;
    static SudokuScreen screen;
    static MIDlet midlet;

    interface Check {
        boolean holds() throws Exception;
    }

    @BeforeClass
    public static void startPhone() throws Exception {
        // With the system class loader, the SudokuScreen statics read here are the ones the MIDlet
        // sets.
        Headless.main(new String[] {"--usesystemclassloader", "QuikFun2"});
        awaitStart();
    }

    /** Exit Game, then the phone starts the MIDlet again, with the record store it kept. */
    static void restart() throws Exception {
        choose(EXIT);
        await(() -> SudokuScreen.gameCanvas == null);
        ((Common) get(Common.class, "instance")).initMIDlet(true);
        awaitStart();
    }

    private static void awaitStart() throws Exception {
        await(() -> SudokuScreen.gameCanvas != null);
        midlet = MIDletBridge.getCurrentMIDlet();
        screen = (SudokuScreen) get(SudokuScreen.gameCanvas, "engine");
    }

    static Object get(Object target, String name) throws Exception {
        // A Class target reads a static field. Only fields declared on that exact class are found.
        Class<?> type = target instanceof Class ? (Class<?>) target : target.getClass();
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target instanceof Class ? null : target);
    }

    static void set(Object target, String name, Object value) throws Exception {
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }

    static int[] board(String name) throws Exception {
        return (int[]) get(SudokuScreen.board, name);
    }

    static Object boardField(String name) throws Exception {
        return get(SudokuScreen.board, name);
    }

    static void await(Check check) throws Exception {
        // Each wait gives up after 20 s, polling every 20 ms.
        long end = System.currentTimeMillis() + 20000;
        while (!check.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the game did not get there");
            }
            Thread.sleep(20);
        }
    }

    /** Key taps, each as short as the phone sends it: one frame sees it down, the next sees it up. */
    static void key(int... codes) throws Exception {
        for (int code : codes) {
            SudokuScreen.gameCanvas.keyPressed(code);
            SudokuScreen.gameCanvas.keyReleased(code);
            // A tap counts as done only after a frame is painted and no key is down, so taps never
            // merge.
            await(() -> screen.painted);
            await(() -> SudokuScreen.keysDown == 0);
        }
    }

    static int mode() throws Exception {
        return (Integer) get(screen, "mode");
    }

    static boolean settled() throws Exception {
        // The menu is idle: state 1, input unlocked, and no scroll running.
        return screen.state == 1 && !(Boolean) get(screen, "inputLocked") && get(screen, "scrollStart").equals(0L);
    }

    static int[] menu() throws Exception {
        return (int[]) get(screen, "menuItems");
    }

    /** From the title, a page or a table, to the main menu. */
    static void toMainMenu() throws Exception {
        // Keys are pressed only after mode 0 has passed.
        await(() -> settled() && mode() != 0);
        while (mode() != 1) {
            key(FIRE);
            await(() -> settled());
        }
    }

    /** Chooses the menu entry at the index, as the player scrolls to it. */
    static void pick(int index) throws Exception {
        while ((Integer) get(screen, "selectedIndex") != index) {
            key(DOWN);
            await(() -> settled());
        }
        key(FIRE);
    }

    static void choose(int action) throws Exception {
        toMainMenu();
        int index = 0;
        // Entries come in threes with the action in the middle. An action not in the menu runs off
        // the end and throws.
        while (menu()[index * 3 + 1] != action) {
            index++;
        }
        pick(index);
    }

    /** New Game, then the belt (0 Yellow to 4 Black); returns once the board is up. */
    static void newGame(int belt) throws Exception {
        choose(NEW_GAME);
        await(() -> settled() && mode() == 13);
        pick(belt);
        awaitBoard();
    }

    static void awaitBoard() throws Exception {
        await(() -> screen.state == 2 && SudokuScreen.board != null && get(SudokuScreen.board, "boardImage") != null);
        // Two full frames are painted, so the board is drawn before the test keys or reads it.
        for (int frame = 0; frame < 2; frame++) {
            screen.painted = false;
            await(() -> screen.painted);
        }
    }

    /** Moves the cursor the shortest way, round the edges where that is shorter. */
    static void moveTo(int col, int row) throws Exception {
        int steps;
        // The shortest signed step count is in -4..4, where +13 is 9 + 4 and keeps the sum
        // positive. From column 0 to 8: 21 % 9 - 4 = -1, one LEFT round the edge.
        while ((steps = (col - (Integer) boardField("cursorCol") + 13) % 9 - 4) != 0) {
            key(steps > 0 ? RIGHT : LEFT);
        }
        while ((steps = (row - (Integer) boardField("cursorRow") + 13) % 9 - 4) != 0) {
            key(steps > 0 ? DOWN : UP);
        }
    }

    static void enter(int col, int row, int digit) throws Exception {
        moveTo(col, row);
        key(48 + digit);
    }

    /** Enters the right digit in every empty cell but the ones given. */
    static void fillAllBut(int... left) throws Exception {
        int[] cells = board("cellValues");
        int[] solution = board("solution");
        // The labelled continue skips the cells left empty on purpose.
        next:
        for (int i = 0; i < 81; i++) {
            for (int skip : left) {
                if (skip == i) continue next;
            }
            if (cells[i] == 0) {
                enter(i % 9, i / 9, solution[i]);
            }
        }
    }

    static int firstEmpty() throws Exception {
        int[] cells = board("cellValues");
        int i = 0;
        while (cells[i] != 0) i++;
        return i;
    }

    /** Opens the in-game menu with # and fires the row. */
    static void gameMenu(int row) throws Exception {
        key(HASH);
        await(() -> screen.state == 17);
        int glyph = SudokuScreen.glyphHeight;
        // The popup scrolls one glyph height per row, so row n is at n * glyphHeight.
        while ((Integer) get(screen, "popupScroll") != row * glyph) {
            key(DOWN);
        }
        key(FIRE);
    }

    /** Milliseconds on the game clock, as its digits show it. */
    static long clock() throws Exception {
        long paused = (Long) boardField("pauseTime");
        // While paused, pauseTime holds the frozen time; otherwise the live elapsedTime is used.
        return (paused != 0 ? paused : SudokuScreen.elapsedTime) - (Long) boardField("elapsedStart");
    }
}
