/*
 * Adds no members to Panel, so any Listener is simply a Panel.
 */
package unnamed;

public interface Listener extends Panel
{
}
