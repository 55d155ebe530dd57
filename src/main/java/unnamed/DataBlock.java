/*
 * Seven-int buffer that also carries a grid, a ready flag and dimensions.
 */
package unnamed;

public final class DataBlock extends IntArrayBuffer
{
    public TowerGrid grid;
    
    public boolean ready;
    
    int width;
    int height;
    
    public DataBlock() {
        super.data = new int[7];
    }
}
