/*
 * Follows start-up from the splash frames through the title (mode 6) to the main menu, then lets
 * the menu idle to check that it cycles through title, instructions and scores.
 */
import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class StartIT extends Phone {
    @Test
    public void splashesTitleAndMenuWhichCyclesTitleInstructionsAndScoresWhenIdle() throws Exception {
        assertEquals(0, screen.state);
        assertSame(SudokuBoard.splashPaths, get(screen, "introFrames"));
        await(() -> settled() && mode() == 6);
        toMainMenu();
        // New Game, Instructions, High Scores, Board Skins, About, Exit Game: no saved game to resume
        assertArrayEquals(new int[] {4, 7, -1, 0, 5, 5, 2, 3, 5, 3, 4, 10, 8, 9, 5, 7, 8, -1}, menu());
        List<Integer> modes = new ArrayList<>();
        // Zeroing timeoutAt makes the idle timeout fire at once; each instructions page settles in
        // mode 5, but mode 5 is recorded only once.
        do {
            set(screen, "timeoutAt", 0L);
            await(() -> !settled());
            await(() -> settled());
            if (mode() != 5 || !modes.contains(5)) modes.add(mode());
        } while (mode() != 1);
        assertEquals(Arrays.asList(6, 5, 3, 1), modes);
    }
}
