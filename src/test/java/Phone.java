import java.lang.reflect.Field;

import javax.microedition.midlet.MIDlet;

import org.junit.BeforeClass;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Starts the MIDlet in MicroEmulator, once per test class, and plays it with the phone's keys. */
public class Phone {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, RIGHT_SOFT = -7, STAR = 42, HASH = 35;
    static SudokuScreen screen;
    static MIDlet midlet;

    interface Check {
        boolean holds() throws Exception;
    }

    @BeforeClass
    public static void startPhone() throws Exception {
        Headless.main(new String[] {"--usesystemclassloader", "QuikFun2"});
        await(() -> SudokuScreen.gameCanvas != null);
        midlet = MIDletBridge.getCurrentMIDlet();
        screen = (SudokuScreen) get(SudokuScreen.gameCanvas, "engine");
    }

    static Object get(Object target, String name) throws Exception {
        Class<?> type = target instanceof Class ? (Class<?>) target : target.getClass();
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target instanceof Class ? null : target);
    }

    static void await(Check check) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!check.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the game did not get there");
            }
            Thread.sleep(20);
        }
    }

    /** One key tap, as short as the phone sends it, then two frames. */
    static void key(int code) throws Exception {
        SudokuScreen.gameCanvas.keyPressed(code);
        SudokuScreen.gameCanvas.keyReleased(code);
        Thread.sleep(150);
    }

    static int mode() throws Exception {
        return (Integer) get(screen, "mode");
    }

    static boolean settled() throws Exception {
        return screen.state == 1 && !(Boolean) get(screen, "inputLocked");
    }

    /** From the title (or any menu page) to the main menu, with the first item chosen. */
    static void toMainMenu() throws Exception {
        await(() -> settled() && (mode() == 6 || mode() == 1));
        if (mode() != 1) {
            key(FIRE);
            await(() -> settled() && mode() == 1);
        }
    }

    /** Chooses the main menu item that shows the given action. */
    static void choose(int action) throws Exception {
        int[] items = (int[]) get(screen, "menuItems");
        while (items[(Integer) get(screen, "selectedIndex") * 3 + 1] != action) {
            key(DOWN);
            await(() -> get(screen, "scrollStart").equals(0L));
        }
        key(FIRE);
    }
}
