package unnamed;

public final class MenuScene extends IntArrayBuffer {
    public TowerGrid items;
    public LevelScreen display;

    public MenuScene() {
        super.data = new int[4];
        display = Display.getGraphics();
    }

    /**
     * Spawns at the first row holding a value in this lane; stores rangeOf(-1) if none has one.
     */
    final void selectItem(int lane) {
        int levelSel = -1;
        for (int i = 0; i < items.rows; i++) {
            levelSel = items.getValue(i, lane);
            if (levelSel != -1) {
                PooledPoint slot = PooledPoint.obtain();
                slot.copyFrom(items.getSlot(i, lane));
                display.addBullet(slot, TowerGrid.levelOf(levelSel));
                break;
            }
        }
        super.data[1] = TowerGrid.rangeOf(levelSel);
    }
}
