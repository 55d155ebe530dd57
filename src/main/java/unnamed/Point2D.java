/*
 * Keeps a fixed pool of reusable integer points. initPool creates them once, obtain hands out the
 * next free one, and release takes a point back, so the points in use always fill
 * pool[0..poolTop).
 */
package unnamed;

public final class Point2D
{
	public int x;
	public int y;
	/**
	 * Slot of this point in pool; points made with new keep -1 and must not be released.
	 */
	private int poolIndex = -1;
	private static Point2D[] pool;
	static int poolTop;
	
	public Point2D() {
	}
	
	public Point2D(final int x, final int y) {
		this.x = x;
		this.y = y;
	}
	
	public static void initPool(final int size) {
		Point2D.pool = new Point2D[size];
		for (int i = 0; i < Point2D.pool.length; ++i) {
			final Point2D point2D;
			(point2D = new Point2D()).poolIndex = i;
			Point2D.pool[i] = point2D;
		}
		Point2D.poolTop = 0;
	}
	
	public static Point2D obtain() {
		// Holding more points at once than initPool's size makes this index throw.
		return Point2D.pool[Point2D.poolTop++];
	}
	
	public static Point2D obtainAt(final int x, final int y) {
		final Point2D obtain;
		(obtain = obtain()).set(x, y);
		return obtain;
	}
	
	// swaps this point with the last one in use so the used part stays contiguous
	public final void release() {
		// Example: with A, B and C in use, releasing A moves C to slot 0 and A to slot 2, leaving
		// C and B in use.
		final Point2D point2D = Point2D.pool[--Point2D.poolTop];
		Point2D.pool[this.poolIndex] = point2D;
		Point2D.pool[Point2D.poolTop] = this;
		point2D.poolIndex = this.poolIndex;
		this.poolIndex = Point2D.poolTop;
	}
	
	public final void set(final int x, final int y) {
		this.x = x;
		this.y = y;
	}
	
	public final void copyFrom(final Point2D point2D) {
		this.x = point2D.x;
		this.y = point2D.y;
	}
	
	public final String toString() {
		return new StringBuffer().append("Point2D: ").append(this.x).append(" ").append(this.y).toString();
	}
	
	public static int distanceSquared(final Point2D first, final Point2D second) {
		final int dx = first.x - second.x;
		final int dy = first.y - second.y;
		return dx * dx + dy * dy;
	}
}
