/*
 * Leaves a game holding a cheat, pencil marks and a wrong digit, then resumes it from the main
 * menu. It checks that cells, marks, solution, colour, whole clock seconds and the help flag all
 * come back. It then finishes the game to show that a helped solve leaves no Resume entry.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class ResumeIT extends Phone {
    @Test
    public void resumeRestoresTheSavedGameAndASolvedGameLeavesNothingToResume() throws Exception {
        toMainMenu();
        assertEquals(NEW_GAME, menu()[1]);
        newGame(3);
        int cheat = firstEmpty();
        moveTo(cheat % 9, cheat / 9);
        gameMenu(CHEAT);
        int pencil = firstEmpty();
        moveTo(pencil % 9, pencil / 9);
        key(STAR, 48 + 8, 48 + 3, STAR);
        int pen = firstEmpty();
        enter(pen % 9, pen / 9, board("solution")[pen] % 9 + 1);
        Thread.sleep(2000);
        int[] cells = board("cellValues").clone(), marks = board("pencilMarks").clone(), solution = board("solution").clone();
        long seconds = clock() / 1000;
        gameMenu(EXIT_TO_MENU);
        await(() -> settled() && mode() == 1);
        assertNull(SudokuScreen.board);
        // With a saved game the first menu entry is Resume, which pick(0) chooses.
        assertEquals(RESUME, menu()[1]);
        pick(0);
        awaitBoard();
        assertArrayEquals(cells, board("cellValues"));
        assertArrayEquals(marks, board("pencilMarks"));
        assertArrayEquals(solution, board("solution"));
        assertEquals("BRW", boardField("colorCode"));
        assertEquals(seconds, clock() / 1000);
        assertEquals(true, boardField("helpUsed"));
        // solved with help: no initials, the game-over screen, and nothing left to resume
        enter(pen % 9, pen / 9, 0);
        fillAllBut();
        await(() -> boardField("messageImage") != null && boardField("overlayImage") == null);
        Thread.sleep(1000);
        key(FIRE);
        // A helped solve leads from the message to mode 10 without the initials entry.
        await(() -> settled() && mode() == 10);
        toMainMenu();
        assertEquals(NEW_GAME, menu()[1]);
    }
}
