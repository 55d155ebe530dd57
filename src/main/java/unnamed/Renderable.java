/*
 * Marker that extends Updatable and declares no methods of its own.
 */
package unnamed;

public interface Renderable extends Updatable {
}
