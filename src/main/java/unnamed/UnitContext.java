/*
 * Seven-entry integer buffer that also holds the level screen current at construction.
 */
package unnamed;

public final class UnitContext extends IntArrayBuffer {
    LevelScreen levelScreen;

    public UnitContext() {
        super.data = new int[7];
        levelScreen = Display.getLevelScreen();
    }
}
