/*
 * Adds no members, so implementers satisfy only Renderable2's contract.
 */
package unnamed;

public interface Updatable extends Renderable2 {
}
