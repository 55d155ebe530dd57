/*
 * An Actor with seven value slots, bound to the canvas level.
 */
package unnamed;

public final class Trigger extends Actor
{
	Level level;

	public Trigger()
	{
		super.values = new int[7];
		this.level = ScrollBackground.getCanvas();
	}
}
