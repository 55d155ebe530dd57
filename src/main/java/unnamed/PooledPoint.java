package unnamed;

public final class PooledPoint {
  public int x;
  public int y;

  private int poolIndex = -1;

  private static PooledPoint[] poolStack;

  static int poolTop;

  public PooledPoint() {}

  public PooledPoint(final int srcX, final int srcY) {
    this.x = srcX;
    this.y = srcY;
  }

  public static void initPool(final int maxPoolSize) {
    // The pool holds maxPoolSize points. Obtaining more than that overflows the array.
    poolStack = new PooledPoint[maxPoolSize];
    for (int i = 0; i < maxPoolSize; i++) {
      final PooledPoint newPoint = new PooledPoint();
      newPoint.poolIndex = i;
      poolStack[i] = newPoint;
    }
    poolTop = 0;
  }

  // this version of obtain makes no assertions about the values of the
  // initialized object
  public static PooledPoint obtain() {
    // Only indexes below poolTop are in use. The point returned may still hold values from its
    // last use.
    return poolStack[poolTop++];
  }

  // in most cases, we want to initialize our obtained Point2D with certain
  // values rather than the defaults
  public static PooledPoint obtainAt(final int initX, final int initY) {
    final PooledPoint grabbed = obtain();
    grabbed.set(initX, initY);
    return grabbed;
  }

  // swaps this point with the last obtained one so the pool stays packed
  public final void recycle() {
    // The last in-use point takes this point's slot and this point moves to the free boundary.
    // Recycling the same point twice corrupts the pool.
    poolStack[--poolTop].poolIndex = poolIndex;
    poolStack[poolIndex] = poolStack[poolTop];
    poolStack[poolTop] = this;
    poolIndex = poolTop;
  }

  public final void set(final int setX, final int setY) {
    x = setX;
    y = setY;
  }

  public final void copyFrom(final PooledPoint sourcePoint) {
    this.x = sourcePoint.x;
    this.y = sourcePoint.y;
  }

  public final String toString() {
    return "Point2D: " + this.x + " " + this.y;
  }

  public static int distanceSquared(final PooledPoint diff1, final PooledPoint diff2) {
    final int dx = diff1.x - diff2.x;
    final int dy = diff1.y - diff2.y;
    return dx * dx + dy * dy;
  }
}
