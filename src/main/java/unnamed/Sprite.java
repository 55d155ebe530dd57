/*
 * Actor subtype holding frames, a visibility flag and tile coordinates.
 */
package unnamed;

public final class Sprite extends Actor {
    public Frame frames;
    public boolean visible;
    int tileX;
    int tileY;

    public Sprite() {
        // Every Sprite starts with seven zeroed inherited values.
        super.values = new int[7];
    }
}
