/*
 * Marker that extends Listener and declares no methods of its own.
 */
package unnamed;

public interface Interactive extends Listener {
}
