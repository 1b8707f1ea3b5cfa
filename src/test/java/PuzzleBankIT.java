/*
 * Reads the puzzle bank resource directly and checks it with a small backtracking solver. The
 * solved grid and each of the 40 masks, eight per belt, must leave exactly one solution. Each belt
 * must empty more cells than the belt before. GameIT reuses bank, puzzle, empty and solutions to
 * check a running game.
 */
import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.io.IOException;

import org.junit.Test;

public class PuzzleBankIT {
    @Test
    public void everyMaskLeavesTheGridOneSolutionAndHigherBeltsEmptyMoreCells() throws Exception {
        byte[][] bank = bank();
        assertEquals(1, solutions(puzzle(bank, -1), 2));
        int lastBeltMost = -1;
        for (int belt = 0; belt < 5; belt++) {
            int fewest = 81, most = 0;
            for (int puzzle = belt * 8; puzzle < belt * 8 + 8; puzzle++) {
                int[] board = puzzle(bank, puzzle);
                assertEquals("puzzle " + puzzle, 1, solutions(board, 2));
                fewest = Math.min(fewest, empty(board));
                most = Math.max(most, empty(board));
            }
            // This belt's fewest empty cells must exceed the previous belt's most, so the belts'
            // ranges never overlap; the starting -1 lets belt 0 pass.
            assertTrue("belt " + belt, fewest > lastBeltMost);
            lastBeltMost = most;
        }
    }

    /** The solved grid and the 40 masks of /Sudoku/sudoku.bin, as the game reads it. */
    static byte[][] bank() throws IOException {
        DataInputStream in = new DataInputStream(PuzzleBankIT.class.getResourceAsStream("/Sudoku/sudoku.bin"));
        // Three length-prefixed blocks are skipped; then come the grid with its own length prefix
        // and 1640 mask bytes, 41 for each of 40 puzzles, and nothing after.
        for (int skip = 0; skip < 3; skip++) {
            in.readFully(new byte[in.readShort()]);
        }
        byte[] grid = new byte[in.readShort()], masks = new byte[1640];
        in.readFully(grid);
        in.readFully(masks);
        assertEquals(-1, in.read());
        return new byte[][] {grid, masks};
    }

    /** The grid with the puzzle's mask applied (none for -1): '0' at i empties cells i and 80 - i. */
    static int[] puzzle(byte[][] bank, int puzzle) {
        int[] board = new int[81];
        for (int i = 0; i < 81; i++) {
            board[i] = bank[0][i];
        }
        // Only cells 0 to 40 carry a mask byte; each one also empties its mirror, and cell 40 is
        // its own mirror.
        for (int i = 0; puzzle >= 0 && i < 41; i++) {
            if (bank[1][puzzle * 41 + i] == '0') board[i] = board[80 - i] = 0;
        }
        return board;
    }

    static int empty(int[] board) {
        int empty = 0;
        for (int value : board) if (value == 0) empty++;
        return empty;
    }

    /** Counts the solutions of the grid (0 for empty), up to the limit. */
    static int solutions(int[] board, int limit) {
        // The empty cell with the fewest allowed digits is tried next to keep the search small; a
        // given that clashes with a peer makes the grid count 0.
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
        // With no empty cell left, the filled grid is one solution.
        if (best < 0) return 1;
        // Each branch gets only the remaining quota, so a limit of 2 stops once a second solution
        // shows the grid is not unique; the cell is reset after each try.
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
            // Peers share a row (j / 9), a column (j % 9) or a box, where j / 27 picks the band of
            // three rows and j % 9 / 3 the stack: cell 40 boxes with 30, 31, 32, 39, 41, 48, 49
            // and 50.
            boolean peer = j / 9 == cell / 9 || j % 9 == cell % 9 || (j / 27 == cell / 27 && j % 9 / 3 == cell % 9 / 3);
            if (j != cell && peer && board[j] == digit) return false;
        }
        return true;
    }
}
