import static org.junit.Assert.*;

import java.io.DataInputStream;

import org.junit.Test;

public class PuzzleBankIT {
    @Test
    public void everyMaskLeavesTheGridOneSolutionAndHigherBeltsEmptyMoreCells() throws Exception {
        DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/Sudoku/sudoku.bin"));
        for (int skip = 0; skip < 3; skip++) {
            in.readFully(new byte[in.readShort()]);
        }
        byte[] grid = new byte[in.readShort()], masks = new byte[1640];
        in.readFully(grid);
        in.readFully(masks);
        assertEquals(-1, in.read());
        int[] cells = new int[81];
        for (int i = 0; i < 81; i++) cells[i] = grid[i];
        assertEquals(1, solutions(cells.clone(), 2));
        int lastBeltMost = -1;
        for (int belt = 0; belt < 5; belt++) {
            int fewest = 81, most = 0;
            for (int puzzle = belt * 8; puzzle < belt * 8 + 8; puzzle++) {
                int[] board = cells.clone();
                for (int i = 0; i < 41; i++) {
                    if (masks[puzzle * 41 + i] == '0') board[i] = board[80 - i] = 0;
                }
                assertEquals("puzzle " + puzzle, 1, solutions(board, 2));
                int empty = 0;
                for (int value : board) if (value == 0) empty++;
                fewest = Math.min(fewest, empty);
                most = Math.max(most, empty);
            }
            assertTrue("belt " + belt, fewest > lastBeltMost);
            lastBeltMost = most;
        }
    }

    /** Counts the solutions of the grid (0 for empty), up to the limit. */
    static int solutions(int[] board, int limit) {
        int best = -1, bestOptions = 10, count = 0;
        for (int i = 0; i < 81; i++) {
            if (board[i] != 0) {
                if (!allowed(board, i, board[i])) return 0;
                continue;
            }
            int options = 0;
            for (int digit = 1; digit <= 9; digit++) if (allowed(board, i, digit)) options++;
            if (options < bestOptions) {
                best = i;
                bestOptions = options;
            }
        }
        if (best < 0) return 1;
        for (int digit = 1; digit <= 9 && count < limit; digit++) {
            if (allowed(board, best, digit)) {
                board[best] = digit;
                count += solutions(board, limit - count);
                board[best] = 0;
            }
        }
        return count;
    }

    static boolean allowed(int[] board, int cell, int digit) {
        for (int j = 0; j < 81; j++) {
            boolean peer = j / 9 == cell / 9 || j % 9 == cell % 9 || (j / 27 == cell / 27 && j % 9 / 3 == cell % 9 / 3);
            if (j != cell && peer && board[j] == digit) return false;
        }
        return true;
    }
}
