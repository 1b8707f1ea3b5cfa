/*
 * Turns the Instructions pages and the About page with FIRE, checking each page's footer line and
 * that both lead back to the main menu.
 */
import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.Test;

public class PagesIT extends Phone {
    @Test
    public void instructionsAndAboutTurnTheirPagesThenReturnToTheMenu() throws Exception {
        choose(INSTRUCTIONS);
        Vector<?> rules = (Vector<?>) get(screen, "rulesText");
        int pages = 1;
        for (Object line : rules) {
            // A null in rulesText separates two pages, so pages is one more than the nulls; every
            // page but the last shows footer 6, the last shows 5.
            if (line == null) pages++;
        }
        assertTrue(pages > 1);
        for (int page = 1; page <= pages; page++) {
            await(() -> settled() && mode() == 5);
            assertEquals(page < pages ? 6 : 5, get(screen, "footerLine"));
            key(FIRE);
        }
        await(() -> settled() && mode() == 1);
        choose(ABOUT);
        await(() -> settled() && mode() == 9);
        assertEquals(5, get(screen, "footerLine"));
        key(FIRE);
        await(() -> settled() && mode() == 1);
    }
}
