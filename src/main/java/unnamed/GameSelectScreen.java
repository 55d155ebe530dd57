package unnamed;

public final class GameSelectScreen extends ProductSelectScreen
{
    public GameSelectScreen(final int a, final int b) {
        super(a, b);
    }
    
    /**
     * Side art by product code; unknown codes return null.
     */
    @Override
    public final ImageHolder createSideImage(final String s) {
        if (s.equals("ARKNOD")) {
            return ResourceCache.loadAsset(110);
        }
        if (s.equals("TETRIS")) {
            return ResourceCache.loadAsset(111);
        }
        if (s.equals("PUZBOB")) {
            return ResourceCache.loadAsset(113);
        }
        if (s.equals("LOG")) {
            return ResourceCache.loadAsset(112);
        }
        return null;
    }
    
    @Override
    public final void paintBackground(final Painter painter) {
        Display.drawBackground(painter);
    }
}
