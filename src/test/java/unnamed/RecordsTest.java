/*
 * Opens the high-score list and then each of the five mode grids from the records menu. For mode n
 * it checks item 10 + n and grid row n, and it backs out with the right soft key each time.
 */
package unnamed;

import static org.junit.Assert.*;
import org.junit.Test;

public class RecordsTest {
    @Test
    public void recordsShowTheHighScoresAndTheGridOfEachMode() throws Exception {
        Renderer r = Host.toMainMenu();
        Host.open(3, 0);                                      // records, high scores
        assertEquals("high-score list", 21, r.menuscreen.getCurrentItem());
        Host.press(Host.SOFT_RIGHT);
        for (int mode = 0; mode < 5; mode++) {
            Host.open(1 + mode);
            assertEquals(10 + mode, r.menuscreen.getCurrentItem());
            assertEquals("grid row of mode " + mode, mode, r.menuscreen.currentRow);
            Host.press(Host.SOFT_RIGHT);
        }
    }
}
