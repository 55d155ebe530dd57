package unnamed;

import static org.junit.Assert.*;

import com.ea.sdk.SDKMIDlet;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** Levels, pick-ups, bosses and game over, played through the running MIDlet. */
public class PlayTest {

    /** Main menu → Levels → the level's group → the level (0-based), past the first-time notice. */
    static LevelScreen startLevel(Renderer r, int level) throws Exception {
        Host.press(Host.FIRE); // Levels: the main menu opens on it
        Host.open(level / 5, level % 5);
        Host.wait(1000);
        if (r.state == 2) Host.press(Host.FIRE);
        Host.wait(1000);
        assertEquals("in a level", 1, r.state);
        assertEquals(level, r.levelscreen.levelIndex);
        LevelScreen ls = r.levelscreen;
        if (r.isCheatOn(10)) cheat(ls, "1000"); // a boss cheat from before hides the formations
        if (r.isCheatOn(4)) cheat(ls, "6077");
        if (!ls.autoFire) Host.press('0');
        return ls;
    }

    /** Types a cheat in play; its '0' digits toggle auto-fire, so auto-fire is turned back on. */
    static void cheat(LevelScreen ls, String code) throws Exception {
        Host.cheat(code);
        Host.wait(300);
        if (!ls.autoFire) Host.press('0');
        assertTrue("auto-fire on", ls.autoFire);
    }

    /** Scans slowly across the track under auto-fire (boss 1: waits beside each pylon, then steps under it low). */
    static void playBoss(LevelScreen ls, int seconds) throws Exception {
        for (int t = 0; t < seconds * 10 && !ls.popup.isFinished(); t++) {
            int to = Math.abs(t % 120 - 60) * 150 - 4500;
            int key = Math.abs(to - ls.shipPos.x) < 300 ? 0 : to < ls.shipPos.x ? Host.LEFT : Host.RIGHT;
            if (ls.popup instanceof GameScene) {
                GameScene s = (GameScene) ls.popup;
                key = 0;
                PooledPoint low = null;
                for (int i = 0; i < s.pylonCount; i++) if (low == null || s.pylons[i].y < low.y) low = s.pylons[i];
                if (low != null) {
                    int side = low.x < Scene.origin.x ? 1400 : -1400;
                    to = low.y < 2500 ? low.x : low.x + side;
                    if (Math.abs(to - ls.shipPos.x) > 300) key = to < ls.shipPos.x ? Host.LEFT : Host.RIGHT;
                }
            }
            if (key != 0) Host.hold(key, 100); else Host.wait(100);
        }
    }

    @Test
    public void aLevelIsPlayedUntilAHitScores() throws Exception {
        Renderer r = Host.toMainMenu();
        LevelScreen ls = startLevel(r, 0);
        for (int i = 0; i < 200 && ls.score == 0; i++) Host.wait(100);
        assertTrue("a hit scored", ls.score > 0);
        assertEquals("no life lost yet", 3, ls.lives);
    }

    @Test
    public void aCaughtPickUpChangesTheWeapon() throws Exception {
        Renderer r = Host.toMainMenu();
        startLevel(r, 0);
        if (!r.isCheatOn(11)) Host.cheat("2001"); // all levels
        for (int attempt = 0; attempt < 4 && r.levelscreen.gunMode == 0; attempt++) {
            Host.toMainMenu();
            LevelScreen ls = startLevel(r, 1); // level 2 sends the bonus target once its first formation has arrived
            cheat(ls, "6077");
            int lastX = ls.targetPos.x;
            for (int i = 0; i < 900 && ls.gunMode == 0 && !(i > 100 && ls.targetState == 0 && ls.pickupCount == 0); i++) {
                // Under the falling pick-up, or ahead of the flying target.
                int to = ls.pickupCount > 0 ? ls.pickups[0].x : ls.targetState == 2 ? ls.targetPos.x + 7 * (ls.targetPos.x - lastX) : 0;
                lastX = ls.targetPos.x;
                if (Math.abs(to - ls.shipPos.x) > 300) Host.hold(to < ls.shipPos.x ? Host.LEFT : Host.RIGHT, 100);
                else Host.wait(100);
            }
        }
        assertEquals("weapon 2 (bomb)", 2, r.levelscreen.gunMode);
    }

    @Test
    public void blastsBeyondTwentyAtOnceAreLeftOut() throws Exception {
        Renderer r = Host.toMainMenu();
        LevelScreen ls = startLevel(r, 0);
        MIDletBridge.getMIDletAccess(SDKMIDlet.instance).pauseApp(); // no frame runs meanwhile
        Host.wait(600);
        for (int i = 0; i < 25; i++) ls.addSprite(0, 5000, false);
        MIDletBridge.getMIDletAccess(SDKMIDlet.instance).startApp();
        Host.press(Host.LEFT); // past the pause overlay
        Host.wait(1000);
        assertEquals("still in the level", 1, r.state);
    }

    @Test
    public void eachBossIsStartedAndDefeated() throws Exception {
        Renderer r = Host.toMainMenu();
        LevelScreen ls = startLevel(r, 0);
        cheat(ls, "6077");
        String[] codes = {"1003", "1002", "1001"};
        Class[] bosses = {BattleScreen.class, GameScene.class, GridStage.class};
        for (int b = 0; b < 3; b++) {
            int before = ls.score;
            cheat(ls, codes[b]);
            assertTrue("boss " + b, bosses[b].isInstance(ls.popup));
            playBoss(ls, 400);
            assertTrue("boss " + b + " defeated", ls.popup.isFinished());
            assertTrue("boss " + b + " bonus", ls.score >= before + 100000);
        }
    }

    @Test
    public void theLastLifeLostReachesTheResultsAndATableScoreIsKept() throws Exception {
        Renderer r = Host.toMainMenu();
        LevelScreen ls = startLevel(r, 0);
        cheat(ls, "6077");
        cheat(ls, "1003");
        playBoss(ls, 400);
        assertTrue(ls.popup.isFinished());
        cheat(ls, "1000"); // boss off: the formations come back
        cheat(ls, "6077"); // god mode off
        Host.press('0'); // auto-fire off: the formation comes down and fires
        for (int i = 0; i < 3000 && r.state == 1; i++) Host.wait(100);
        assertEquals(0, ls.lives);
        int score = ls.score;
        assertEquals("initials editor", 23, r.menuscreen.getCurrentItem());
        Host.wait(2000);
        Host.press(Host.SOFT_LEFT);
        Host.wait(1000);
        assertEquals("high-score list", 22, r.menuscreen.getCurrentItem());
        byte[] kept = SceneFactory.readData(2);
        boolean found = false;
        for (int i = 4; i + 4 <= kept.length; i += 8) {
            found |= Renderer.readInt(kept, i) == score;
        }
        assertTrue("score " + score + " kept in the record store", found);
        Host.wait(1000);
        Host.press(Host.SOFT_LEFT);
        Host.wait(1500);
        assertEquals("results panel", 4, r.state);
    }
}
