/*
 * Product selection screen that maps four product codes to side-image assets and paints the shared
 * background.
 */
package unnamed;

public final class GameSelectScreen extends ProductSelectScreen
{
    public GameSelectScreen(final int width, final int height) {
        super(width, height);
    }
    
    @Override
    public final ImageHolder createSideImage(final String product) {
        if (product.equals("ARKNOD")) {
            return ResourceCache.loadAsset(110);
        }
        if (product.equals("TETRIS")) {
            return ResourceCache.loadAsset(111);
        }
        if (product.equals("PUZBOB")) {
            return ResourceCache.loadAsset(113);
        }
        if (product.equals("LOG")) {
            return ResourceCache.loadAsset(112);
        }
        return null;
    }
    
    @Override
    public final void paintBackground(final Painter painter) {
        Display.drawBackground(painter);
    }
}
