/*
 * Plays a chain of popups, starting at phase 2 and stepping down while difficulty allows.
 * Difficulty 0 shows one popup, 1 shows two, and 2 and above show three; after that isFinished
 * returns true. The timer advances 70 per update only while a popup is playing.
 */
package unnamed;

public final class Switcher extends Mode
{
	private int phase;
	private int done;
	
	public Switcher(LevelScreen screen, int difficulty)
	{
		super(screen, difficulty, 4);
	}
	
	public final void render(Painter g)
	{
		this.drawTime(g, this.timer);
	}
	
	protected final void init()
	{
		this.reset();
	}
	
	public final boolean isFinished()
	{
		if (this.done == 1)
		{
			return true;
		}
		return false;
	}
	
	public final void update(int delta)
	{
		if (this.game.popup.isPlaying())
		{
			this.timer += 70;
		}
		if (this.game.popup.isFinished())
		{
			int next = -1;
			switch (this.phase)
			{
			// Phase 1 continues only above difficulty 1, and phase 2 only above 0; any other case
			// ends the mode.
			case 1:
				if (this.difficulty > 1)
				{
					next = 0;
				}
				break;
			case 2:
				if (this.difficulty > 0)
				{
					next = 1;
				}
				break;
			}
			if (next >= 0)
			{
				this.phase = next;
				this.game.startPopup(this.phase);
			}
			else
			{
				this.done = 1;
			}
		}
	}
	
	public final void reset()
	{
		this.phase = 2;
		this.game.startPopup(this.phase);
		this.timer = 0;
		this.done = 0;
		// Difficulties 3 and 4 set lives to 2 and 1; other difficulties leave lives as they are.
		if (this.difficulty == 3)
		{
			this.game.setLives(2);
		}
		else if (this.difficulty == 4)
		{
			this.game.setLives(1);
		}
	}
	
	public final boolean canUse(final int feature)
	{
		if (feature == 2)
		{
			return false;
		}
		return true;
	}
}
