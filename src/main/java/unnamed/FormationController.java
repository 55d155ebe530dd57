/*
 * Runs a stage of up to count stacked rows, each a Frame in stage.frames. When the gap timer runs
 * out, update fills the first row that has no live members with a formation from two weighted
 * tables. Once every row is live, it picks a target value to show. Each row then moves from state
 * 0/1 (waiting for activation) to 2/3 (firing). Firing on the target row and onTick calls both
 * move all rows vertically through shift, which keeps offset in bounds.
 */
package unnamed;

public final class FormationController extends BaseWidget
{
	private boolean			dir1;
	/**
	 * rowStates per row: 0 or 1 until the row activates, then 2 or 3; the 4 set by reset matches
	 * no case and leaves the row idle.
	 */
	private int				count, rowStates[];
	private int				gap, minGap;

	private int				tableA[], tableB[];
	private WeightedRandom	picker1, picker2;
	/**
	 * offset is the vertical base for new rows, at most 8000; reward counts down per update and
	 * damps combo shifts that come within minGap of each other.
	 */
	private int				offset, reward;

	private int				multiplier, displayStart, value;

	public FormationController(Level s, int commandCode)
	{
		super(s, commandCode, 3);
	}

	public final void paint(Painter g)
	{
		if (this.displayStart != -1)
		{
			g.setColor(DigitFont.colorFor(this.stage.navigator.board.getWidth(), this.stage.navigator.board.getHeight(), this.multiplier));
			final int halfWidth = DigitFont.width(5) * 3 / 4;
			final int digitHeight = DigitFont.height(5);

			g.fillRect((this.stage.screenWidth >> 1) - halfWidth, 0, halfWidth << 1, digitHeight * 2);
			this.multiplier = this.multiplier * 9 / 10;
			DigitFont.drawDigits(g, this.displayStart & 0xFF, 0, this.stage.screenWidth >> 1, digitHeight * 3 / 2);
		}
		DigitFont.drawHud(g);

		this.drawTime(g, this.elapsed);
	}

	protected final void init()
	{
		this.rowStates = new int[5];
		this.picker1 = new WeightedRandom();
		this.picker2 = new WeightedRandom();
		this.reset();
	}

	public final void reset()
	{
		switch (this.level)
		{
			case 0:
				this.count = 2;

				this.minGap = 1000;
				this.tableA = new int[] { 4, 1, 0 };
				this.tableB = new int[] { 2, 1, 1, 1, 0, 0, 0 };
				break;

			case 1:
				this.count = 3;
				this.minGap = 800;
				this.tableA = new int[] { 3, 2, 0 };
				this.tableB = new int[] { 1, 2, 2, 2, 1, 1, 0 };
				break;

			case 2:
				this.count = 3;
				this.minGap = 600;
				this.tableA = new int[] { 3, 2, 1 };
				this.tableB = new int[] { 1, 3, 3, 3, 2, 2, 1 };
				break;

			case 3:
				this.count = 4;
				this.minGap = 400;
				this.tableA = new int[] { 3, 2, 1 };
				this.tableB = new int[] { 1, 3, 3, 3, 2, 2, 1 };
				break;

			case 4:
				this.count = 5;
				this.minGap = 300;
				this.tableA = new int[] { 3, 2, 2 };
				this.tableB = new int[] { 1, 2, 2, 3, 2, 2, 2 };
				break;
		}
		// Only the first count rows are set idle; rowStates has room for five, the largest count.
		for (int i = 0; i < this.count; i++)
		{
			this.rowStates[i] = 4;
		}

		this.dir1 = (ScrollBackground.random.nextInt() % 2) == 0;
		this.gap = 0;

		this.picker1.setWeights(this.tableA, 0);
		this.picker2.setWeights(this.tableB, 0);

		this.offset = 8000;
		this.displayStart = -1;
		this.reward = 0;

		this.elapsed = 0;
		this.value = 0;
	}

	public final void onTick(int value)
	{
		// A tick matching the shown target moves rows by +600 and clears the target. Any other
		// tick shifts by -300 plus 10 per counted value, so from value 30 on the shift is zero or
		// upward.
		if (value == this.displayStart)
		{
			this.shift(600);
			this.displayStart = -1;
			this.multiplier = 1024;
		}
		else
		{
			this.value++;
			this.shift(-300 + this.value * 10);
		}
	}

	private void shift(final int gap)
	{
		// Clamps the move so offset never rises above 8000 and, from above, never falls below
		// count*1000 - 700; with offset 8000 and count 2, a gap of 600 becomes 0 and a gap of
		// -9000 becomes -6700.
		final int allow = Math.min(gap, 8000 - this.offset);
		final int next = Math.max(allow, -700 - (this.offset - this.count * 1000));
		this.offset += next;

		for (int k = 0; k < this.count; k++)
		{
			Frame v = this.stage.frames[k];
			// Rows whose rowState values[0] is 1 keep their origin and get the move added to
			// values[2] instead.
			if (((RowState) v.rowState).values[0] != 1)
			{
				v.moveOrigin(v.origin.x, v.origin.y + next);
			}
			else
			{
				((RowState) v.rowState).values[2] += next;
			}
		}
	}

	public final void update(final int gap)
	{
		this.gap -= gap;
		this.reward -= gap;

		if (this.stage.bonusLevel > 0)
			this.elapsed += 70;

		this.stage.difficulty = 70 + this.elapsed / 5000;

		boolean spawned = false;
		if (this.gap < 0)
		{
			for (int k = 0; k < this.count; k++)
			{
				Frame v = this.stage.frames[k];

				if (v.aliveCount > 0)
					continue;

				// dir1 picks the side and flips after each spawn, so consecutive rows enter from
				// alternate sides.
				this.rowStates[k] = this.dir1 ? 0 : 1;

				this.stage.frames[k].setLayout(1, 1);

				int sizeIndex = this.picker1.nextIndex();
				int offsetIndex = this.picker2.nextIndex();
				v.fillRow(0, FormationController.findCode(SIZES[sizeIndex] | OFFSETS[offsetIndex]));

				int vals[] = new int[] { 1, this.dir1 ? 5000 : -5000, this.offset - k * 1000, this.minGap };
				v.setValues(vals, 0, 4);

				this.dir1 = !this.dir1;
				this.gap = this.minGap;
				spawned = true;
				break;
			}
		}
		if (spawned)
		{
			// Pick a target row once every row holds a live formation
			boolean allAlive = true;
			for (int k = 0; k < this.count; k++)
			{
				Frame q = this.stage.frames[k];
				if (q.aliveCount <= 0)
					allAlive = false;
			}

			if (allAlive)
			{
				this.displayStart = this.stage.frames[ScrollBackground.random.nextInt() % this.count].values[0];
				this.multiplier = 1024;
			}
		}

		boolean combo = false;
		for (int k = 0; k < this.count; k++)
		{
			Frame v = this.stage.frames[k];
			int state = this.rowStates[k];

			switch (state)
			{
				case 0:
				case 1:
					if (v.rowState.active)
					{
						int sideMult = state == 0 ? 1 : 0;

						int vals[] = new int[] { 2, sideMult != 0 ? -5000 : 5000, sideMult != 0 ? 5000 : -5000, 0 };
						v.setValues(vals, 0, 4);

						vals = new int[] { 5 };
						v.applyValues(vals, 0, 1);

						this.rowStates[k] = sideMult != 0 ? 2 : 3;
					}
					break;

				case 2:
				case 3:
					if (((RowState) v.rowState).values[4] == 1)
					{
						if (v.values[0] == this.displayStart)
						{
							this.value++;
							combo = true;
						}
						v.fireFirstAvailable();
					}
					break;
			}
		}
		if (combo)
		{
			// Example: minGap 1000, value 10 and reward 400 give delta -700, scaled by 600/1000 to
			// -420; a reward at or below 0 gives the full -700.
			int delta = -600 - this.value * 10;
			final int factor = Math.min(this.minGap, this.minGap - this.reward);

			delta = delta * factor / this.minGap;
			this.reward = this.minGap;

			this.shift(delta);
		}
	}

	public final int getValue()
	{
		return this.elapsed;
	}

	public final boolean canAdvance(final int command)
	{
		switch (command)
		{
			case 1:
			case 2:
			case 4:
			case 8:
				return false;
		}
		return true;
	}
}
