import static org.junit.Assert.*;

import org.junit.Test;

public class StartIT extends Phone {
    @Test
    public void splashesThenTitleThenMainMenu() throws Exception {
        assertEquals(0, screen.state);
        await(() -> settled() && mode() == 6);
        toMainMenu();
        int[] items = (int[]) get(screen, "menuItems");
        // New Game, Instructions, High Scores, Board Skins, About, Exit Game: no saved game to resume
        assertArrayEquals(new int[] {4, 7, -1, 0, 5, 5, 2, 3, 5, 3, 4, 10, 8, 9, 5, 7, 8, -1}, items);
    }
}
