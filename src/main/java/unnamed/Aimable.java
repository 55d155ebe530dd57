package unnamed;

/**
 * Marker interface extending {@link Drawable}.
 */
public interface Aimable extends Drawable {
}
