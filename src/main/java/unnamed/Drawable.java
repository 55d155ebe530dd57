package unnamed;

/**
 * Declares nothing; it serves as a type marker.
 */
public interface Drawable {
}
