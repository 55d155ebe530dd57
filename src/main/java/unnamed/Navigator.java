/*
 * Actor that resolves a route column: the first filled cell from row 0 spawns an object in the
 * world.
 */
package unnamed;

public final class Navigator extends Actor {
  public Frame route;
  public Level world;

  public Navigator() {
    slots = new int[4];
    world = ScrollBackground.getCanvas();
  }

  final void resolve(int column) {
    int found = -1;
    for (int row = 0; row < route.rows; row++) {
      found = route.valueAt(row, column);
      if (found != -1) {
        Point2D p = Point2D.obtain();
        p.copyFrom(route.cellAt(row, column));
        world.spawn(p, Frame.levelOf(found));
        break;
      }
    }

    // If no cell is filled, found stays -1 and rangeOf(-1) is stored.
    slots[1] = Frame.rangeOf(found);
  }
}
