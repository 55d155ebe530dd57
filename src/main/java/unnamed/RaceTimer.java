/*
 * Runs a timed schedule on top of BaseWidget, tuned by the widget's level. init creates the random
 * tables and then calls reset, which copies the per-level settings and weight arrays into them, so
 * reset depends on init having run. onAttach builds a fresh Frame layout with random size and
 * codes and picks its base offset from a cyclic pattern. animate alternates the frame's column
 * trigger and sweep range. update advances time and rate, spawns groups on a cooldown, and
 * staggers row delays across formations. onTick counts down waves and posts state 16, the one
 * state canAdvance refuses.
 */
package unnamed;

public final class RaceTimer extends BaseWidget
{
	/**
	 * Weight arrays for WeightedRandom.setWeights; presetF, presetL and presetO share arrays with
	 * presetC and presetI.
	 */
	private static int[] presetA = new int[] { 3, 1, 0 };
	private static int[] presetB = new int[] { 2, 1, 1, 1, 0, 0, 0 };
	private static int[] presetC = new int[] { 0, 2, 2, 1 };
	private static int[] presetD = new int[] { 4, 2, 1 };
	private static int[] presetE = new int[] { 2, 1, 1, 1, 0, 0, 0 };
	private static int[] presetF = presetC;
	private static int[] presetG = new int[] { 4, 2, 1 };
	private static int[] presetH = new int[] { 1, 2, 2, 2, 1, 1, 0 };
	private static int[] presetI = new int[] { 1, 4, 5, 2 };
	private static int[] presetJ = new int[] { 3, 2, 1 };
	private static int[] presetK = new int[] { 2, 3, 3, 3, 2, 2, 1 };
	private static int[] presetL = presetI;
	private static int[] presetM = new int[] { 3, 2, 1 };
	private static int[] presetN = new int[] { 1, 2, 2, 2, 2, 2, 1 };
	private static int[] presetO = presetI;

	private WeightedRandom leftTable;
	private WeightedRandom rightTable;

	/**
	 * Each entry indexes offsets: 0 is the left value, 1 is zero and 2 is the right value.
	 */
	private static int[] attackPattern = new int[] { 0, 1, 2, 1, 0, 1, 2, 0, 1, 2, 1, 0, 2, 1 };

	private int[] offsets;

	private int patternIndex;
	private int[] lowSpeedDelays;
	private int[] highSpeedDelays;
	private int cooldown;
	private int bonusCounter;
	private int waveCounter;
	private int waveSize;
	private int waveGrowth;
	private static final int[] pickWeights = new int[] { 1, 1, 1, 1, 1 };
	private WeightedRandom pickRng;
	private static final int[] laneWeights = new int[] { 1, 1, 1 };
	private WeightedRandom laneRng;
	/**
	 * Static, so every instance shares it and the latest reset decides it.
	 */
	private static int[] activeTypeWeights;
	private WeightedRandom typeRng;

	public RaceTimer(Level canvas, int startLevel)
	{
		super(canvas, startLevel, 2);
	}

	public final boolean canAdvance(int state)
	{
		switch(state)
		{
			case 16:
				return false;
			default:
				return true;
		}
	}

	public final void paint(Painter painter)
	{
	}

	protected final void init()
	{
		this.leftTable = new WeightedRandom();
		this.rightTable = new WeightedRandom();
		RandomGenerator random = ScrollBackground.random;
		int length = attackPattern.length;
		this.patternIndex = random.nextInt() % length;
		this.pickRng = new WeightedRandom();
		this.laneRng = new WeightedRandom();
		this.laneRng.setWeights(laneWeights, 0);
		this.typeRng = new WeightedRandom();
		this.reset();
	}

	/**
	 * Levels 0 to 4 each load a full set of settings; any other level keeps whatever the fields
	 * already held.
	 */
	public final void reset()
	{
		int currentLevel = super.level;

		switch(currentLevel)
		{
			case 0:
				this.amplitude = 2500;
				this.step = 500;
				activeTypeWeights = presetC;
				this.itemCount = 2;
				this.minDelay = 6000;
				this.budget = 1000;
				this.lowSpeedDelays = presetA;
				this.highSpeedDelays = presetB;
				break;
			case 1:
				this.amplitude = 2000;
				this.step = 600;
				activeTypeWeights = presetF;
				this.itemCount = 2;
				this.minDelay = 5500;
				this.budget = 800;
				this.lowSpeedDelays = presetD;
				this.highSpeedDelays = presetE;
				break;
			case 2:
				this.amplitude = 2000;
				this.step = 700;
				activeTypeWeights = presetI;
				this.itemCount = 3;
				this.minDelay = 5000;
				this.budget = 600;
				this.lowSpeedDelays = presetG;
				this.highSpeedDelays = presetH;
				break;
			case 3:
				this.amplitude = 1850;
				this.step = 850;
				activeTypeWeights = presetL;
				this.itemCount = 3;
				this.minDelay = 4500;
				this.budget = 400;
				this.lowSpeedDelays = presetJ;
				this.highSpeedDelays = presetK;
				break;
			case 4:
				this.amplitude = 1700;
				this.step = 1000;
				activeTypeWeights = presetO;
				this.itemCount = 4;
				this.minDelay = 4000;
				this.budget = 200;
				this.lowSpeedDelays = presetM;
				this.highSpeedDelays = presetN;
				break;
			default:
				break;
		}

		this.level = currentLevel;
		this.bonusCounter = 10000;
		this.waveGrowth = 25;
		this.waveSize = 50;
		this.cooldown = 0;
		this.waveCounter = this.waveSize;
		// At level 0, amplitude 2500 gives {-2500, 0, 2500}.
		this.offsets = new int[] { -5000 + super.amplitude, 0, 5000 - super.amplitude };
		this.leftTable.setWeights(this.lowSpeedDelays, 0);
		this.rightTable.setWeights(this.highSpeedDelays, 0);
		this.typeRng.setWeights(activeTypeWeights, 0);

		// skip pattern entries that point at the middle offset
		while(attackPattern[this.patternIndex] == 1)
		{
			// Ends because the pattern also holds 0 and 2 entries.
			this.patternIndex = ++this.patternIndex % attackPattern.length;
		}

		super.elapsed = 0;
		super.lastCarry = 0;
	}

	public final void onTick(int delta)
	{
		// Starting from waveSize 50, state 16 is posted after 50, then 50, 75 and 100 more ticks,
		// since the counter is refilled before waveSize grows by 25.
		--this.waveCounter;

		if(this.waveCounter <= 0)
		{
			this.stage.pendingState = 16;
			this.waveCounter += this.waveSize;
			this.waveSize += this.waveGrowth;
		}
	}

	protected final void onAttach(Frame frame)
	{
		// With four type weights this gives 1 to 4 columns.
		int columns = 1 + this.typeRng.nextIndex();
		int rows = 1;

		switch(columns)
		{
			case 2:
				// the drawn value is not used
				ScrollBackground.random.nextInt();
				rows = 1;
				break;
			case 3:
				rows = 1 + ScrollBackground.random.nextInt()%2;
				break;
			case 4:
				rows = 1 + (1 + ScrollBackground.random.nextInt()%2);
				break;
			default:
				break;
		}

		// Whatever the random remainder, rows ends between 1 and columns.
		if(rows < 1)
		{
			rows = 1;
		}
		else if(rows > columns)
		{
			rows = columns;
		}

		frame.setLayout(columns, rows);

		for(int row = 0; row < rows; ++row)
		{
			frame.fillRow(row, this.nextRandomWeight());
		}

		// Half the time with three or more columns, one code overwrites a mirrored pair of
		// columns, either the inner pair or the outer pair; with 3 columns the inner pair is
		// column 1 twice.
		if(columns > 2 && ScrollBackground.random.nextInt()%2 == 0)
		{
			int code = this.nextRandomWeight();

			if(ScrollBackground.random.nextInt()%2 == 0)
			{
				frame.fillColumn(1, code);
				frame.fillColumn(columns - 2, code);
			}
			else
			{
				frame.fillColumn(0, code);
				frame.fillColumn(columns - 1, code);
			}
		}

		super.baseValue = this.offsets[attackPattern[this.patternIndex]];
		this.patternIndex = ++this.patternIndex%attackPattern.length;
	}

	private int nextRandomWeight()
	{
		int sizeIndex = this.leftTable.nextIndex();
		int offsetIndex = this.rightTable.nextIndex();
		// The low table picks the SIZES entry and the high table the OFFSETS entry; the two are
		// OR-ed before findCode.
		return findCode(SIZES[sizeIndex] | OFFSETS[offsetIndex]);
	}

	protected final void animate(Frame frame)
	{
		int columnType;

		if(super.level < 2)
		{
			if(toggle)
			{
				columnType = 3;
			}
			else
			{
				columnType = 4;
			}
		}
		else
		{
			columnType = 5;
		}

		int[] columnTrigger = new int[] { columnType };
		frame.applyColumnTrigger(columnTrigger, 0, 1);
		// The multiplication binds first: amplitude 2500 with 2 columns gives 2500 - 1300 = 1200,
		// and with 4 columns halfSpan equals amplitude.
		int halfSpan = super.amplitude - (4 - frame.columns) * 1300/2;

		int shift;

		if(toggle)
		{
			shift = halfSpan;
		}
		else
		{
			shift = -halfSpan;
		}

		toggle = !toggle;
		int left = Math.max(-5000, frame.origin.x - shift);
		int right = Math.min(5000, frame.origin.x + shift);
		// Sent as row mode 2; while toggle was set, left < right and values[4] becomes 0,
		// otherwise the pair is swapped and values[4] becomes 2.
		frame.applyRowTrigger(new int[] { 2, left, right, super.step }, 0, 4);
	}

	public final void update(int delta)
	{
		// Adds a fixed 70 per call regardless of delta, so rate rises by 1 about every 107 calls.
		super.elapsed += 70;
		this.stage.rate = 70 + super.elapsed/7500;
		this.cooldown -= delta;

		if(this.cooldown <= 0)
		{
			Level current = this.stage;

			if(current.phase < 2)
			{
				this.pickRng.setWeights(pickWeights, 0);

				for(int i = 0; i < 3; ++i)
				{
					// Indices 0 to 4 give x of -5000, -3000, -1000, 1000 or 3000; x -3000 spawns
					// at y 12000. Lanes 0 to 2 become masks 1, 2 and 4.
					int x = this.pickRng.nextIndex()*10000/pickWeights.length - 5000;
					Point2D spawnPoint = Point2D.obtainAt(x, 10000 + (Math.abs(x) << 1)/3);
					int lane = this.laneRng.nextIndex();
					this.stage.spawn(spawnPoint, 1 << lane, lane);
				}

				this.cooldown += this.bonusCounter;
				this.bonusCounter = this.bonusCounter;
			}
		}

		// find the live formation closest to the top
		int lowestY = 10000;
		// Stays 0 when no formation is live.
		int leadIndex = 0;

		for(int i = 0; i < this.itemCount; ++i)
		{
			Frame formation = this.stage.formations[i];

			if(formation.aliveCount > 0 && formation.origin.y < lowestY)
			{
				lowestY = formation.origin.y;
				leadIndex = i;
			}
		}

		// stagger the row delays, starting with the leading formation
		for(int i = 0; i < this.itemCount; ++i)
		{
			Frame formation = this.stage.formations[(i + leadIndex)%this.itemCount];

			if(formation.aliveCount > 0 && formation.rowState.values[0] == 2)
			{
				// Only ever lowers the delay: with minDelay 6000 and two formations, the lead is
				// capped at 6000 and the other at 7500.
				formation.rowState.values[5] = Math.min(formation.rowState.values[5], this.minDelay + i*1500);
			}
		}

		this.activateNext();
	}

	public final int getValue()
	{
		return this.stage.countdown;
	}
}
