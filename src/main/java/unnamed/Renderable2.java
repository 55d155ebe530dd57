/*
 * Marker interface that adds nothing to ResourceTables.
 */
package unnamed;

public interface Renderable2 extends ResourceTables {
}
