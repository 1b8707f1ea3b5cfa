/*
 * Turns the Board Skins reels to another theme and symbol style, then checks that FIRE saves them
 * in the last bytes of the score record and that the next board draws its grid from that theme's
 * image.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class SkinsIT extends Phone {
    @Test
    public void theChosenSkinIsSavedWithTheScoresAndTheNextBoardUsesIt() throws Exception {
        choose(BOARD_SKINS);
        await(() -> settled() && mode() == 4);
        assertEquals(2, get(SudokuBoard.class, "themeIndex"));
        for (int code : new int[] {LEFT, LEFT, DOWN}) {
            key(code);
            // Each key starts a spin, and the next key waits until it stops with both reels on
            // their targets.
            await(() -> get(SudokuBoard.class, "spinStart").equals(0L)
                    && get(SudokuBoard.class, "topReelPos").equals(get(SudokuBoard.class, "topReelTarget"))
                    && get(SudokuBoard.class, "bottomReelPos").equals(get(SudokuBoard.class, "bottomReelTarget")));
        }
        assertEquals(0, get(SudokuBoard.class, "themeIndex"));
        assertEquals(1, get(SudokuBoard.class, "symbolStyle"));
        key(FIRE);
        await(() -> settled() && mode() == 1);
        RecordStore store = RecordStore.openRecordStore("Sudoku2", false);
        byte[] record = store.getRecord(1);
        store.closeRecordStore();
        // The second byte holds themeIndex 0 and the third symbolStyle 1; the first stays 2.
        assertArrayEquals(new byte[] {2, 0, 1}, java.util.Arrays.copyOfRange(record, record.length - 3, record.length));
        newGame(0);
        int[] board = new int[1], wood = new int[1];
        ((Image) boardField("gridImage")).getRGB(board, 0, 1, 10, 10, 1, 1);
        Image.createImage("/Sudoku/w176/wood.png").getRGB(wood, 0, 1, 10, 10, 1, 1);
        assertEquals(wood[0], board[0]);
    }
}
