/*
 * Runs an endless spawning stage. reset loads per-level tuning into three weighted pickers. Each
 * update tops the level up to slotCount objects, each with a random column, a rising height and a
 * weighted kind. The same update raises difficulty from elapsed time and counts down a warning
 * timer whose interval grows after every warning. init creates the pickers that reset then fills.
 */
package unnamed;

public final class DifficultyStage extends BaseWidget
{
	/** Number of spawned objects kept on the level.
	 */
	private int				slotCount;
	/** Number of horizontal spawn positions.
	 */
	private int				weightCount;
	/** Number of burst weights.
	 */
	private int				tableSize;

	/**
	 * Uniform choice among weightCount columns, turned into x by the formula in update.
	 */
	private WeightedRandom	phasePicker;
	private WeightedRandom	kindPicker;

	private WeightedRandom	burstPicker;

	/**
	 * spawnTimer drops 70 per update; each time it goes negative it gains spawnThreshold, which
	 * then grows by thresholdStep.
	 */
	private int				spawnTimer, spawnThreshold, thresholdStep, kindWeights[];

	public DifficultyStage(Level s, int stageNum)
	{
		super(s, stageNum, 0);
	}

	public final void paint(Painter g)
	{
		this.drawTime(g, this.elapsed);
	}

	protected final void init()
	{
		this.phasePicker = new WeightedRandom();
		this.burstPicker = new WeightedRandom();
		this.kindPicker = new WeightedRandom();

		this.reset();
	}

	public final void reset()
	{
		// Levels outside 0–4 keep the values set before.
		switch (this.level)
		{
			case 0:
				this.itemCount = 1;
				this.minDelay = 8000;
				this.budget = 10000;
				this.kindWeights = new int[] { 3, 1, 0 };
				this.slotCount = 8;
				break;

			case 1:
				this.itemCount = 2;
				this.minDelay = 7000;
				this.budget = 8000;
				this.kindWeights = new int[] { 4, 2, 1 };
				this.slotCount = 10;
				break;

			case 2:
				this.itemCount = 3;
				this.minDelay = 6000;
				this.budget = 6000;
				this.kindWeights = new int[] { 3, 2, 1 };
				this.slotCount = 12;
				break;

			case 3:
				this.itemCount = 4;
				this.minDelay = 5500;
				this.budget = 5000;
				this.kindWeights = new int[] { 2, 2, 1 };
				this.slotCount = 15;
				break;

			case 4:
				this.itemCount = 5;
				this.minDelay = 5000;
				this.budget = 4000;
				this.kindWeights = new int[] { 2, 2, 2 };
				this.slotCount = 20;
				break;
		}

		this.elapsed = 0;

		final int span = 15;
		this.weightCount = span;
		int weights[] = new int[span];
		for (int i = weights.length; i-- > 0;)
			weights[i] = 1;
		this.phasePicker.setWeights(weights, 0);

		final int tableCount = 5;
		this.tableSize = tableCount;
		weights = new int[tableCount];
		for (int i = weights.length; i-- > 0;)
			weights[i] = 1;
		this.burstPicker.setWeights(weights, 0);

		this.kindPicker.setWeights(this.kindWeights, 0);

		this.spawnThreshold = 15000;
		this.thresholdStep = 5000;
		// The first warning fires on the 286th update (20000 - 286*70 = -20); the timer then
		// refills to 14980 and the following refill adds 20000.
		this.spawnTimer = this.spawnThreshold + this.thresholdStep;

		this.toggle = false;

		this.amplitude = 500;
		this.step = 1000;
		this.lastCarry = 5000;
	}

	public final void update(final int gap)
	{
		Level s = this.stage;

		if (s.bonusLevel > 0)
			this.elapsed += 70;

		s.difficulty = 70 + this.elapsed / 5000;

		for (int y = 12000; s.spawned < this.slotCount;)
		{
			final int phaseIndex = this.phasePicker.nextIndex();
			// Maps column 0..14 onto -5000..4333; index 14 gives -5000 + 140000/15 = 4333.
			final int x = -5000 + phaseIndex * 10000 / this.weightCount;

			Point2D pos = Point2D.obtainAt(x, y);

			final int spacing = 10000 / (2 * this.slotCount);
			// Each object sits above the previous one by half a slot plus a random remainder; with
			// 8 slots that is 625 plus a remainder of 1250.
			y += spacing + ScrollBackground.random.nextInt() % (10000 / this.slotCount);

			int kindIndex = 0;
			switch (this.kindPicker.nextIndex())
			{
				case 1:
					kindIndex = 1;
					break;
				case 2:
					kindIndex = 2;
					break;
			}

			s.spawn(pos, kindIndex);
		}

		this.spawnTimer -= 70;
		if (this.spawnTimer < 0)
		{
			this.spawnTimer += this.spawnThreshold;
			this.spawnThreshold += this.thresholdStep;
			s.warning = 16;
		}

		//Advance the state:
		this.activateNext();
	}

	public final boolean canAdvance(final int command)
	{
		switch (command)
		{
			case 1:
			case 2:
			case 8:
				return false;
		}
		return true;
	}

	public final int getValue()
	{
		return this.elapsed;
	}

	protected final void onAttach(Frame controller)
	{
		controller.setLayout(1, 1);
		controller.fillRow(0, 5637);
		this.baseValue = -4000 + ScrollBackground.random.nextInt() % 8000;
	}
}
