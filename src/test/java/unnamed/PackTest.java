/*
 * Checks loaded resources against the tables that describe them. Every sprite strip is present,
 * and its height divides evenly by the value in the top six bits of its code. The menu data's item
 * ranges point inside the entry and text tables.
 */
package unnamed;

import static org.junit.Assert.*;
import org.junit.Test;

public class PackTest {
    @Test
    public void spriteStripsHoldWholeFrames() throws Exception {
        Host.start();
        // Loading (Renderer phase 10) read each strip through ResourceCache and PackedResourceStream.
        for (int i = 0; i < Tables.codes.length; i++) {
            ImageHolder strip = Tables.sprites[i];
            assertNotNull("sprite " + i, strip);
            assertEquals("sprite " + i, 0, strip.image.getHeight() % (Tables.codes[i] >>> 26));
        }
    }

    @Test
    public void menuDataParsesAsTheMenuReadsIt() throws Exception {
        Renderer r = Host.start();
        MenuScreen menu = new MenuScreen(r, 1);
        menu.loadMenuData();
        // Entries take four slots each and text rows two, so these counts bound the indexes
        // checked below.
        int entries = menu.entryTable.length / 4, rows = menu.textTable.length / 2;
        assertTrue(entries > 0 && rows > 0);
        for (int i = 0; i < menu.itemRanges.length; i += 5) {
            assertTrue(menu.itemRanges[i + 1] <= menu.itemRanges[i + 2] && menu.itemRanges[i + 2] <= entries);
            assertTrue(menu.itemRanges[i + 3] < rows && menu.itemRanges[i + 4] < rows);
        }
        if (r.state == 2) r.menuscreen.drawFrame(); // the parse above replaced the live menu's touch zones

    }
}
