/*
 * Plays games through the emulated phone's keys and reads the board's private fields by reflection
 * to check a new puzzle and its clock, cursor moves, pen and pencil entry, a solve that stores
 * initials in the score record, the in-game menu's actions, the pause while the canvas is hidden,
 * and the limits on pencil marks. Each test starts with newGame. Every test but the solving one
 * leaves through the in-game menu. The next test's choose or newGame walks back to the main menu
 * from wherever the last one stopped.
 */
import static org.junit.Assert.*;

import java.util.Arrays;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class GameIT extends Phone {
    @Test
    public void newGameOpensAShuffledPuzzleOfTheBeltWithARunningTimer() throws Exception {
        // Belt 2 gives difficulty 2 and colour code BLU, and the opening overlay is still up when
        // newGame returns.
        newGame(2);
        assertEquals(2, boardField("difficulty"));
        assertEquals("BLU", boardField("colorCode"));
        assertNotNull(boardField("overlayImage"));
        int[] cells = board("cellValues"), solution = board("solution");
        for (int i = 0; i < 81; i++) {
            assertTrue(cells[i] == 0 || cells[i] == solution[i]);
            // A cell and its mirror through the centre, i and 80 - i, are empty together, so the
            // givens are point-symmetric; i = 40 mirrors to itself.
            assertEquals(cells[i] == 0, cells[80 - i] == 0);
        }
        // A full grid has no empty cell, so solutions returns 1 only if no digit repeats in a row,
        // column or box; the clone keeps the solver away from the game's array.
        assertEquals(1, PuzzleBankIT.solutions(solution.clone(), 2));
        byte[][] bank = PuzzleBankIT.bank();
        boolean fromTheBelt = false;
        // Belt 2 owns bank puzzles 16 to 23 (belt times 8); only counts of empty cells are
        // compared, so the board need not match a mask cell for cell.
        for (int puzzle = 16; puzzle < 24; puzzle++) {
            fromTheBelt |= PuzzleBankIT.empty(PuzzleBankIT.puzzle(bank, puzzle)) == PuzzleBankIT.empty(cells);
        }
        assertTrue(fromTheBelt);
        await(() -> boardField("overlayImage") == null);
        long started = clock();
        Thread.sleep(1200);
        assertTrue(clock() - started >= 1000);
        gameMenu(EXIT_TO_MENU);
    }

    @Test
    public void playMovesTheCursorEntersErasesAndPencils() throws Exception {
        newGame(0);
        // The asserted result means the cursor starts at column 4, row 4, and each tap moves it
        // one cell.
        key(UP, LEFT, LEFT);
        assertEquals(2, boardField("cursorCol"));
        assertEquals(3, boardField("cursorRow"));
        int empty = firstEmpty(), given = 0;
        while (board("cellValues")[given] == 0) given++;
        int givenValue = board("cellValues")[given];
        // solution % 9 + 1 is always a different digit in 1..9: 9 gives 1, 4 gives 5.
        int wrong = board("solution")[empty] % 9 + 1;
        enter(empty % 9, empty / 9, wrong);
        // A player's digit is stored with bit 0x10000 set above the value; key code 48 is the 0
        // key, which erases it.
        assertEquals(wrong | 0x10000, board("cellValues")[empty]);
        key(48);
        assertEquals(0, board("cellValues")[empty]);
        // Typing over a given and then pressing 0 leaves the given's value as it was.
        enter(given % 9, given / 9, givenValue % 9 + 1);
        key(48);
        assertEquals(givenValue, board("cellValues")[given]);
        moveTo(empty % 9, empty / 9);
        // Star turns pencil mode on; a digit then lands in pencilMarks while the cell's value
        // stays 0.
        key(STAR, 48 + 7);
        assertEquals(true, boardField("pencilMode"));
        assertEquals(0, board("cellValues")[empty]);
        assertEquals(7, board("pencilMarks")[empty]);
        key(STAR);
        assertEquals(false, boardField("pencilMode"));
        gameMenu(EXIT_TO_MENU);
    }

    @Test
    public void solvingInGoodTimeAsksForInitialsAndStoresThem() throws Exception {
        newGame(0);
        int last = firstEmpty();
        // Every empty cell but one gets its solution digit, so the last entry is the one that
        // completes the grid.
        fillAllBut(last);
        assertEquals(true, boardField("unsolved"));
        enter(last % 9, last / 9, board("solution")[last]);
        assertEquals(false, boardField("unsolved"));
        // Solving first shows solvedImage as the overlay; FIRE is sent a second after the message
        // image replaces it.
        assertSame(boardField("solvedImage"), boardField("overlayImage"));
        await(() -> boardField("messageImage") != null && boardField("overlayImage") == null);
        Thread.sleep(1000);
        key(FIRE);
        // State 11 takes the initials; the taps below move cursorCol, and the last FIRE stores
        // them and opens the score table, mode 3.
        await(() -> screen.state == 11);
        key(FIRE, RIGHT);
        await(() -> get(screen, "cursorCol").equals(3));
        key(FIRE, LEFT);
        await(() -> get(screen, "cursorCol").equals(2));
        key(LEFT);
        await(() -> get(screen, "cursorCol").equals(1));
        key(FIRE);
        await(() -> settled() && mode() == 3);
        String scores = (String) get(screen, "highScores");
        // The new yellow time, under ten minutes, must follow the green entries and come just
        // before III, the table's last line.
        assertTrue(scores, scores.matches("(?s).*GGG 59:59 GRN\nHHH 59:59 GRN\n AB 0\\d:\\d\\d YEL\nIII 59:59 YEL\n?"));
        RecordStore store = RecordStore.openRecordStore("Sudoku2", false);
        byte[] record = store.getRecord(1);
        assertTrue(new String(record, "UTF-8").contains(" AB "));
        // the board skin is kept beside the scores
        assertArrayEquals(new byte[] {2, 2, 0}, Arrays.copyOfRange(record, record.length - 3, record.length));
        // Record 2 of the store holds a single byte.
        assertEquals(1, store.getRecordSize(2));
        store.closeRecordStore();
    }

    @Test
    public void inGameMenuCheatsResetsSolvesShowsStatusAndExits() throws Exception {
        newGame(1);
        int cheat = firstEmpty();
        moveTo(cheat % 9, cheat / 9);
        gameMenu(CHEAT);
        // Cheat writes the solution digit into the cursor's cell with the player bit set and marks
        // the game as helped.
        assertEquals(board("solution")[cheat] | 0x10000, board("cellValues")[cheat]);
        assertEquals(true, boardField("helpUsed"));
        int empty = 0;
        for (int value : board("cellValues")) {
            if (value == 0) empty++;
        }
        gameMenu(STATUS);
        await(() -> boardField("messageImage") != null);
        assertSame(screen.popupImage, boardField("overlayImage"));
        Image status = (Image) boardField("messageImage");
        // The status popup must match, pixel for pixel, the text image built straight from the
        // filled and empty counts wrapped to 128 by 128.
        Image expected = screen.buildTextImage(screen.wrapText("Filled: " + (81 - empty) + "\nEmpty: " + empty, 128, 128), 0, 1, SudokuBoard.paletteBytes);
        assertArrayEquals(pixels(expected), pixels(status));
        long shown = clock();
        Thread.sleep(1200);
        // The clock moves less than half a second across 1200 ms while the status message is up,
        // and dismissing it with RIGHT does not restart it.
        assertTrue(clock() - shown < 500);
        key(RIGHT);
        assertNull(boardField("messageImage"));
        assertTrue(clock() - shown < 500);
        int[] before = board("cellValues").clone();
        gameMenu(CONTINUE);
        assertEquals(2, screen.state);
        assertArrayEquals(before, board("cellValues"));
        Thread.sleep(1500);
        // Reset clears player digits, the cheat among them, clears helpUsed, and brings the clock
        // back under 500 ms despite the 1500 ms sleep.
        gameMenu(RESET);
        assertEquals(0, board("cellValues")[cheat]);
        assertEquals(false, boardField("helpUsed"));
        assertTrue(clock() < 500);
        gameMenu(SOLVE);
        for (int i = 0; i < 81; i++) {
            // Masking with 0xFFFF drops the player bit, so givens and solved cells compare alike.
            assertEquals(board("solution")[i], board("cellValues")[i] & 0xFFFF);
        }
        gameMenu(EXIT_TO_MENU);
        await(() -> settled() && mode() == 1);
        // menu() holds three ints per entry with the action in the middle, so index 1 is the first
        // entry's action, now Resume.
        assertEquals(RESUME, menu()[1]);
    }

    @Test
    public void hidingTheGameStopsTheClockAndShowsTheMenuOnReturn() throws Exception {
        newGame(0);
        await(() -> boardField("overlayImage") == null);
        Display display = Display.getDisplay(midlet);
        long hidden = clock();
        // Showing another Displayable hides the canvas; once it is shown again the game waits in
        // the in-game menu (state 17), its clock moved under 500 ms.
        display.setCurrent(new Form("Incoming call"));
        await(() -> !SudokuScreen.gameCanvas.isShown());
        Thread.sleep(1500);
        display.setCurrent(SudokuScreen.gameCanvas);
        await(() -> screen.state == 17);
        Thread.sleep(500);
        assertTrue(clock() - hidden < 500);
        // FIRE returns to play (state 2) and the clock runs again.
        key(FIRE);
        assertEquals(2, screen.state);
        Thread.sleep(1200);
        assertTrue(clock() - hidden >= 1000);
        gameMenu(EXIT_TO_MENU);
    }

    @Test
    public void pencilMarksStaySortedUpToFourAndOnlyInEmptyCells() throws Exception {
        newGame(4);
        int empty = firstEmpty();
        moveTo(empty % 9, empty / 9);
        // Marks 9, 4, 6 and 1 pack one digit per hex nibble, largest first, as 0x9641; the fifth
        // mark, 3, is not kept.
        key(STAR, 48 + 9, 48 + 4, 48 + 6, 48 + 1, 48 + 3);
        assertEquals(0x9641, board("pencilMarks")[empty]);
        // Entering a mark already present removes it, so 0x9641 becomes 0x961.
        key(48 + 4);
        assertEquals(0x961, board("pencilMarks")[empty]);
        // The 0 key leaves pencil marks unchanged.
        key(48);
        assertEquals(0x961, board("pencilMarks")[empty]);
        // Leaving pencil mode and entering 2 fills the cell and clears its marks; a pencil 5 on
        // the filled cell then adds nothing.
        key(STAR, 48 + 2, STAR, 48 + 5);
        assertEquals(2 | 0x10000, board("cellValues")[empty]);
        assertEquals(0, board("pencilMarks")[empty]);
        gameMenu(EXIT_TO_MENU);
    }

    private static int[] pixels(Image image) {
        // Reads every pixel as ARGB, row by row with the width as scan length, so two images
        // compare as int arrays.
        int[] argb = new int[image.getWidth() * image.getHeight()];
        image.getRGB(argb, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        return argb;
    }
}
