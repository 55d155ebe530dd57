/*
 * Receives tap, hover, release and drag points; each returns a boolean.
 */
package unnamed;

public interface PointHandler {

    boolean onTap(final Point2D point);
    
    boolean onHover(final Point2D point);

    boolean onRelease(final Point2D point);

    boolean onDrag(final Point2D point);
}
