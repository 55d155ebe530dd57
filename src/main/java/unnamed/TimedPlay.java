/*
 * Runs a timed mode. Each update refills bullets up to a per-difficulty count, placing them at
 * evenly spaced random columns with rows staggered downward from 12000. A countdown budget sets
 * pendingMask to 16 at ever longer intervals. Mode.schedule spawns the grids, and setup here
 * builds each one as a single 5637 cell at a random x offset. reset sets the fields that schedule
 * reads and needs the generators that init creates.
 */
package unnamed;

public final class TimedPlay extends Mode
{
	private int slots;
	private int count;
	private int spacing;
	private WeightedRandom trackA;
	private WeightedRandom trackB;
	private WeightedRandom trackC;
	private int budget;
	private int threshold;
	private int step;
	private int[] pattern;


	public TimedPlay(LevelScreen screen, int difficulty)
	{
		super(screen, difficulty, 0);
	}
	
	public final void render(Painter g)
	{
		drawTime(g, this.elapsed);
	}
	
	protected final void init()
	{
		this.trackA = new WeightedRandom();
		this.trackC = new WeightedRandom();
		this.trackB = new WeightedRandom();
		this.reset();
	}
	
	public final void reset()
	{
		final int d = this.difficulty;
		final TimedPlay mode = this;
		switch (d)
		{
		case 0:
			mode.slotCount = 1;
			mode.pitch = 8000;
			mode.limit = 10000;
			mode.pattern = new int[] {3, 1, 0};
			mode.slots = 8;
			break;
		case 1:
			mode.slotCount = 2;
			mode.pitch = 7000;
			mode.limit = 8000;
			mode.pattern = new int[] {4, 2, 1};
			mode.slots = 10;
			break;
		case 2:
			mode.slotCount = 3;
			mode.pitch = 6000;
			mode.limit = 6000;
			mode.pattern = new int[] {3, 2, 1};
			mode.slots = 12;
			break;
		case 3:
			mode.slotCount = 4;
			mode.pitch = 5500;
			mode.limit = 5000;
			mode.pattern = new int[]{2, 2, 1};
			mode.slots = 15;
			break;
		case 4:
			mode.slotCount = 5;
			mode.pitch = 5000;
			mode.limit = 4000;
			mode.pattern = new int[]{2, 2, 2};
			mode.slots = 20;
			break;
		}
		this.elapsed = 0;
		// trackA draws one of 15 equally weighted columns, and trackC draws one of 5 equally
		// weighted choices.
		this.count = 15;
		final int[] x = new int[this.count];
		for (int i = 0; i < this.count; i++)
		{
			x[i] = 1;
		}
		this.trackA.setWeights(x, 0);
		this.spacing = 5;
		final int[] w = new int[this.spacing];
		for (int i = 0; i < this.spacing; i++)
		{
			w[i] = 1;
		}
		this.trackC.setWeights(w, 0);
		this.trackB.setWeights(this.pattern, 0);
		this.budget = 20000;
		this.threshold = 15000;
		this.step = 5000;
		this.toggle = false;
		this.stepSize = 500;
		this.fade = 1000;
		this.lastTick = 5000;
	}
	
	public final void update(final int delta)
	{
		if (this.game.lives > 0)
		{
			this.elapsed += 70;
		}
		this.game.frameDelta = 70 + this.elapsed / 5000;
		int y = 12000;
		while (this.game.bulletCount < this.slots)
		{
			// Column k maps to -5000 + 10000*k/15, so the 15 columns run from -5000 to 4333.
			final int bulX = -5000 + 10000 * this.trackA.next() / this.count;
			final int bulY = y;
			final PooledPoint p = PooledPoint.obtainAt(bulX, bulY);
			// Each next bullet sits lower by half a row pitch plus a random term smaller in
			// magnitude than a full pitch. With 8 slots that is 625 plus under 1250.
			y += 10000 / (2 * this.slots) + Display.rng.nextInt() % (10000 / this.slots);
			final int draw = this.trackB.next();
			int index = 0;
			// Draws 1 and 2 map to the same index, and anything else maps to 0.
			switch (draw)
			{
			case 1:
				index = 1;
				break;
			case 2:
				index = 2;
				break;
			}
			this.game.addBullet(p, index);
		}
		this.budget -= 70;
		if (this.budget < 0)
		{
			// Each wait is longer than the last, since threshold grows by step. The first trigger
			// comes after 286 updates, which leaves budget at -20, and the next after about 215
			// more.
			this.budget += this.threshold;
			this.threshold += this.step;
			this.game.pendingMask = 16;
		}
		this.schedule();
	}
	public final boolean canUse(final int feature)
	{
		switch (feature)
		{
		case 1: case 2: case 8:
			return false;
		default:
			return true;
		}
	}

	
	public final int getTimer()
	{
		return this.elapsed;
	}
	
	protected final void setup(final TowerGrid towerGrid)
	{
		towerGrid.setSize(1, 1);
		towerGrid.fillRow(0, 5637);
		// schedule uses this offset as the new grid's starting x.
		this.offset = -4000 + Display.rng.nextInt() % 8000;
	}
}
