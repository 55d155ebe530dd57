/*
 * Wraps an int array with a separate count of used entries, so data may be longer than length.
 */
package unnamed;

public class IntArrayBuffer
{
    public int[] data;
    public int length;
    
    /**
     * data must already hold at least length ints; copying starts at data[0], and entries past
     * length keep their old values.
     */
    public final void copyFrom(final int[] array, final int offset, final int length) {
        System.arraycopy(array, offset, this.data, 0, length);
        this.length = length;
    }
    
    @Override
    public String toString() {
        final StringBuffer sb = new StringBuffer();
        final String string = this.getClass().toString();
        sb.append(string.substring(string.lastIndexOf(46) + 1));
        sb.append(": ");
        if (this.data != null) {
            sb.append(join(this.data, this.length));
        }
        else {
            sb.append("data == null!");
        }
        return sb.toString();
    }
    
    /**
     * Each value is followed by a space, so the result ends with one trailing space.
     */
    private static String join(final int[] array, final int n) {
        final StringBuffer sb = new StringBuffer();
        for (int i = 0; i < n; ++i) {
            sb.append(array[i]);
            sb.append(" ");
        }
        return sb.toString();
    }
}
