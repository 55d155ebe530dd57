/*
 * Counts value up by 70 per update while the stage sequence runs. Each time the sequence is done,
 * it steps the stage mode down from 2 to 1 (needs level above 0), then to 0 (needs level above 1).
 * When no step is allowed, limitFlag is set, which isSuspended reports; at level 0 this happens on
 * the first completion.
 */
package unnamed;

public final class StateController extends BaseWidget
{
	private int	activeFlag;
	private int	limitFlag;

	public StateController(Level s, int stageNum)
	{
		super(s, stageNum, 4);
	}

	public final void paint(Painter g)
	{
		this.drawTime(g, this.value);
	}

	protected final void init()
	{
		this.reset();
	}

	public final boolean isSuspended()
	{
		if (this.limitFlag == 1)
			return true;

		return false;
	}

	public final void update(final int gap)
	{
		if (this.stage.sequence.isStarted())
		{
			this.value += 70;
		}

		if (this.stage.sequence.isDone())
		{
			int target = -1;
			switch (this.activeFlag)
			{
				case 1:
					if (this.level > 1)
						target = 0;
					break;

				case 2:
					if (this.level > 0)
						target = 1;
					break;
			}

			if (target >= 0)
			{
				this.activeFlag = target;
				this.stage.setMode(this.activeFlag);
			}
			else
			{
				this.limitFlag = 1;
			}
		}
	}

	public final void reset()
	{
		this.activeFlag = 2;
		this.stage.setMode(this.activeFlag);

		this.value = 0;
		this.limitFlag = 0;

		if (this.level == 3)
		{
			this.stage.setPhase(2);
		}
		else if (this.level == 4)
		{
			this.stage.setPhase(1);
		}
	}

	public final boolean canAdvance(int command)
	{
		if (command == 2)
			return false;

		return true;
	}
}
