/*
 * selectItem fires a bullet from the first occupied row of a grid lane, at its code's level, and
 * stores that code's range in data[1], or rangeOf(-1) when the lane is empty.
 */
package unnamed;

public final class MenuScene extends IntArrayBuffer {
    public TowerGrid grid;
    public LevelScreen levelScreen;

    public MenuScene() {
        super.data = new int[4];
        levelScreen = Display.getLevelScreen();
    }

    final void selectItem(int lane) {
        int code = -1;
        for (int i = 0; i < grid.rows; i++) {
            code = grid.getValue(i, lane);
            if (code != -1) {
                PooledPoint slot = PooledPoint.obtain();
                slot.copyFrom(grid.getSlot(i, lane));
                levelScreen.addBullet(slot, TowerGrid.levelOf(code));
                break;
            }
        }
        super.data[1] = TowerGrid.rangeOf(code);
    }
}
