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
        int code = -1;
        for (int i = 0; i < items.rows; i++) {
            code = items.getValue(i, lane);
            if (code != -1) {
                PooledPoint slot = PooledPoint.obtain();
                slot.copyFrom(items.getSlot(i, lane));
                display.addBullet(slot, TowerGrid.levelOf(code));
                break;
            }
        }
        super.data[1] = TowerGrid.rangeOf(code);
    }
}
