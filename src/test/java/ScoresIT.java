/*
 * Checks the high-score table through the game and insertRecord on its own. The ten default lines
 * are kept in record 1 of Sudoku2. An edited record survives a restart along with its trailing
 * skin bytes. insertRecord places a time only among entries of its own belt.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class ScoresIT extends Phone {
    @Test
    public void highScoresShowTenDefaultsFirstAndTheStoredTableAfterARestart() throws Exception {
        choose(HIGH_SCORES);
        await(() -> settled() && mode() == 3);
        String defaults = SudokuBoard.defaultScores();
        assertEquals(defaults, get(screen, "highScores"));
        assertEquals(10, defaults.split("\n").length);
        RecordStore store = RecordStore.openRecordStore("Sudoku2", false);
        // Record 1 begins with the table written by writeUTF, so readUTF returns it whole.
        assertEquals(defaults, new DataInputStream(new ByteArrayInputStream(store.getRecord(1))).readUTF());
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream record = new DataOutputStream(bytes);
        String kept = defaults.replace("CCC 59:59", "XYZ 12:34");
        record.writeUTF(kept);
        // Three bytes follow the table; after the restart the second sets themeIndex to 3 and the
        // third sets symbolStyle to 1.
        record.write(new byte[] {2, 3, 1});
        store.setRecord(1, bytes.toByteArray(), 0, bytes.size());
        store.closeRecordStore();
        restart();
        choose(HIGH_SCORES);
        await(() -> settled() && mode() == 3);
        assertEquals(kept, get(screen, "highScores"));
        assertEquals(3, get(SudokuBoard.class, "themeIndex"));
        assertEquals(1, get(SudokuBoard.class, "symbolStyle"));
    }

    @Test
    public void aNewScoreGoesBeforeTheSlowerOnesOfItsBeltAndPushesOutItsSlowest() {
        String table = "AAA 01:00 BLK\nBBB 02:00 YEL\nCCC 05:00 YEL\nDDD 09:00 YEL\nEEE 03:00 GRN";
        // 00:59 YEL goes before BBB, the first slower yellow, and DDD, the slowest yellow, drops
        // out, so the table keeps five lines.
        assertEquals("AAA 01:00 BLK\nNEW 00:59 YEL\nBBB 02:00 YEL\nCCC 05:00 YEL\nEEE 03:00 GRN",
                SudokuBoard.insertRecord(table, "NEW", "00:59 YEL"));
        // A tie is placed before the equal time.
        assertEquals("AAA 01:00 BLK\nBBB 02:00 YEL\nNEW 05:00 YEL\nCCC 05:00 YEL\nEEE 03:00 GRN",
                SudokuBoard.insertRecord(table, "NEW", "05:00 YEL"));
        // EEE is the only green entry, so the faster green time replaces it.
        assertEquals("AAA 01:00 BLK\nBBB 02:00 YEL\nCCC 05:00 YEL\nDDD 09:00 YEL\nNEW 02:59 GRN",
                SudokuBoard.insertRecord(table, "NEW", "02:59 GRN"));
    }

    @Test
    public void aTimeIsGoodEnoughOnlyAgainstItsOwnBelt() {
        String table = "AAA 01:00 BLK\nBBB 02:00 YEL\nEEE 03:00 GRN";
        // A time slower than every entry of its belt, or from a belt with no entries, returns the
        // very same String.
        assertSame(table, SudokuBoard.insertRecord(table, "NEW", "02:01 YEL"));
        assertSame(table, SudokuBoard.insertRecord(table, "NEW", "00:01 BLU"));
        assertSame(table, SudokuBoard.insertRecord(table, "NEW", "03:01 GRN"));
    }
}
