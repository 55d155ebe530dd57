package unnamed;

import static org.junit.Assert.*;
import org.junit.Test;

public class ExitTest {
    /** Yes would end the one MIDlet all tests share, so only the question and "no" are run here. */
    @Test
    public void exitAsksForConfirmation() throws Exception {
        Renderer r = Host.toMainMenu();
        Host.open(8);                                         // exit entry
        assertEquals(42, r.menuscreen.getCurrentItem());
        assertEquals(SceneFactory.getText(73, null).toString(), r.menuscreen.itemText.toString());
        Host.press(Host.SOFT_RIGHT);                          // no
        assertEquals(0, r.menuscreen.getCurrentItem());
        Host.press(Host.SOFT_RIGHT);                          // the exit soft key asks too
        assertEquals(42, r.menuscreen.getCurrentItem());
        Host.press(Host.SOFT_RIGHT);
        assertEquals(0, r.menuscreen.getCurrentItem());
    }
}
