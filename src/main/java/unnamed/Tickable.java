/*
 * Extends Interactive without adding any methods.
 */
package unnamed;

public interface Tickable extends Interactive {
}
