package unnamed;

public final class UnitContext extends IntArrayBuffer {
    LevelScreen economy;

    public UnitContext() {
        // Seven int fields are set aside for this context.
        super.data = new int[7];
        economy = Display.getGraphics();
    }
}
