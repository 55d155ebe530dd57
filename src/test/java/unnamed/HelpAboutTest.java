/*
 * Opens help from the main menu and checks that its item shows text 49, then opens about and
 * checks that its text names the MIDlet-Version property.
 */
package unnamed;

import static org.junit.Assert.*;

import com.ea.sdk.SDKMIDlet;
import org.junit.Test;

public class HelpAboutTest {
    @Test
    public void helpShowsItsTextAndAboutTheVersion() throws Exception {
        Renderer r = Host.toMainMenu();
        Host.open(5);
        assertEquals(29, r.menuscreen.getCurrentItem());
        assertEquals(SceneFactory.getText(49, null).toString(), r.menuscreen.itemText.toString());
        Host.press(Host.SOFT_RIGHT);
        Host.open(6);
        assertEquals(30, r.menuscreen.getCurrentItem());
        assertTrue(r.menuscreen.itemText.toString(),
            r.menuscreen.itemText.toString().contains("Version " + SDKMIDlet.getProperty("MIDlet-Version")));
    }
}
