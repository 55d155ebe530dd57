/*
 * Runs a lane mode in which update fills the first empty lane, at most once per interval, with a
 * one-cell grid that flies in from alternating sides. Once the grid's aim state reports ready,
 * update sends it back across the lane, and it is cleared when its aim data slot 4 reads 1. When
 * every lane is filled, the first slot value of a random lane becomes pendingLane, and render
 * draws it. onHit and matching clears move all lanes through shift, which clamps the shared target
 * row. reset reads the difficulty and depends on the arrays and generators that init builds first.
 */
package unnamed;

public final class LaneRace extends Mode
{
	/**
	 * State of each lane: reset sets 4, which update ignores; 0 and 1 mean flying in, 2 and 3 mean
	 * flying out. Five entries cover the largest laneCount.
	 */
	private int[] laneStates;
	private int laneCount;
	private boolean flip;
	private int cooldown;
	/**
	 * Row of lane 0; lane i is placed at target - i*1000, and shift keeps this value at or below
	 * 8000.
	 */
	private int target;
	private int[] pattern1;
	private int[] pattern2;
	private WeightedRandom trackA;
	private WeightedRandom trackB;
	/**
	 * -1 means there is no code to hit; otherwise it holds a grid's first slot value.
	 */
	private int pendingLane;
	private int interval;
	private int sinceLast;
	/**
	 * Flash strength, set to 1024 on each new or hit code and decayed by render.
	 */
	private int boost;
	/**
	 * Raised by each miss in onHit and by each matching clear in update; it enlarges both kinds of
	 * shift.
	 */
	private int streak;

	public LaneRace(LevelScreen screen, int difficulty)
	{
		super(screen, difficulty, 3);
	}
	
	public final void render(Painter g)
	{
		if (this.pendingLane != -1)
		{
			final int color = this.game.canvas.menuscreen.getSecondaryColor();
			final int color2 = this.game.canvas.menuscreen.getPrimaryColor();
			
			g.setColor(Renderer.blendColor(color, color2, this.boost));
		
			final int halfWidth = Renderer.spriteWidth(5) * 3 / 4;
			final int halfHeight = Renderer.spriteHeight(5);
			final int width = halfWidth << 1;
			final int height = halfHeight << 1;
			final int centerX = this.game.screenWidth >> 1;
			g.fillRect(centerX - halfWidth, 0, width, height);
			// Decays a tenth per frame, for example 1024, 921, 828, so the blend drifts away from
			// its freshly set value.
			this.boost = this.boost * 9 / 10;
			// The low byte of the code selects the frame of sprite 5.
			Renderer.drawSpriteCentered(g, this.pendingLane & 0xFF, 0, centerX, height * 3 / 4);
		}
		Renderer.resetClip(g);
		drawTime(g, this.elapsed);
	}
	
	protected final void init()
	{
		this.laneStates = new int[5];
		this.trackB = new WeightedRandom();
		this.trackA = new WeightedRandom();
		this.reset();
	}
	
	public final void reset()
	{
		final int d = this.difficulty;
		final LaneRace mode = this;
		switch (d)
		{
		case 0:
			mode.laneCount = 2;
			mode.interval = 1000;
			mode.pattern1 = new int[] {4, 1, 0};
			mode.pattern2 = new int[] {2, 1, 1, 1, 0, 0, 0};
			break;
		case 1:
			mode.laneCount = 3;
			mode.interval = 800;
			mode.pattern1 = new int[] {3, 2, 0};
			mode.pattern2 = new int[] {1, 2, 2, 2, 1, 1, 0};
			break;
		case 2:
			mode.laneCount = 3;
			mode.interval = 600;
			mode.pattern1 = new int[] {3, 2, 1};
			mode.pattern2 = new int[]{1, 3, 3, 3, 2, 2, 1};
			break;
		case 3:
			mode.laneCount = 4;
			mode.interval = 400;
			mode.pattern1 = new int[]{3, 2, 1};
			mode.pattern2 = new int[]{1, 3, 3, 3, 2, 2, 1};
			break;
		case 4:
			mode.laneCount = 5;
			mode.interval = 300;
			mode.pattern1 = new int[]{3, 2, 2};
			mode.pattern2 = new int[]{1, 2, 2, 3, 2, 2, 2};
			break;
		}
		for (int i = 0; i < this.laneCount; i++)
		{
			// Only the first laneCount entries are reset; any higher entries keep their old
			// states.
			this.laneStates[i] = 4;
		}
		// Random parity picks the side the first grid enters from.
		this.flip = (Display.rng.nextInt() % 2 == 0);
		this.cooldown = 0;
		this.trackB.setWeights(this.pattern1, 0);
		this.trackA.setWeights(this.pattern2, 0);
		this.target = 8000;
		this.pendingLane = -1;
		this.sinceLast = 0;
		this.elapsed = 0;
		this.streak = 0;
	}
	
	public final void onHit(final int code)
	{
		if (code == this.pendingLane)
		{
			this.shift(600);
			this.pendingLane = -1;
			this.boost = 1024;
		}
		else
		{
			++this.streak;
			// A miss moves lanes by a negative amount that shrinks as streak grows, for example
			// streak 5 gives -250.
			this.shift(-300 + this.streak * 10);
		}
	}
	
	// Moves every lane vertically by the clamped amount
	private void shift(final int amount)
	{
		// Bounds the move so target stays within laneCount*1000-700 .. 8000. For example, with
		// laneCount 3 and target 7800, amount 600 becomes 200 and amount -300 stays -300.
		final int step = Math.max(Math.min(amount, 8000 - this.target), -700 - (this.target - this.laneCount * 1000));
		this.target += step;
		for (int i = 0; i < this.laneCount; ++i)
		{
			final TowerGrid towerGrid;
			// A grid with 1 in aim data slot 0 has data[2] moved instead of its origin; that slot
			// matches the y position in the {1, x, y, duration} arrays passed to applyTrack.
			if ((towerGrid = this.game.formations[i]).aimState.data[0] != 1)
			{
				towerGrid.shift(towerGrid.origin.x, towerGrid.origin.y + step);
			}
			else
			{
				towerGrid.aimState.data[2] += step;
			}
		}
	}
	
	public final void update(int n)
	{
		this.cooldown -= n;
		this.sinceLast -= n;
		int n2 = 0;
		if (this.game.lives > 0)
		{
			this.elapsed += 70;
		}
		// The frame step grows by 1 for every 5000 of elapsed, for example 80 at 50000.
		this.game.frameDelta = 70 + this.elapsed / 5000;
		int i = 0;
		if (this.cooldown < 0)
		{
			for (i = 0; i < this.laneCount; ++i)
			{
				final TowerGrid towerGrid;
				if ((towerGrid = this.game.formations[i]).count <= 0)
				{
					final TowerGrid towerGrid2 = towerGrid;
					final int n3 = i;
					final LaneRace laneRace = this;
					laneRace.laneStates[n3] = (laneRace.flip ? 0 : 1);
					laneRace.game.formations[n3].setSize(1, 1);
					final int next = laneRace.trackB.next();
					final int next2 = laneRace.trackA.next();
					// trackB indexes widths and trackA indexes offsets, matching the 3 and 7
					// weights of the two patterns.
					towerGrid2.fillRow(0, findCode(widths[next] | offsets[next2]));
					// Enters from x 5000 when flip is set and from -5000 otherwise, at the lane's
					// row, taking interval to arrive.
					towerGrid2.applyTrack(new int[]{1, laneRace.flip ? 5000 : -5000, laneRace.target - n3 * 1000, laneRace.interval}, 0, 4);
					laneRace.flip = !laneRace.flip;
					laneRace.cooldown = laneRace.interval;
					n2 = 1;
					// Only one lane is filled per update, and cooldown makes the next fill wait an
					// interval.
					break;
				}
			}
		}
		if (n2 != 0)
		{
			int allFilled = 1;
			for (n = 0; n < this.laneCount; ++n)
			{
				final TowerGrid towerGrid3 = this.game.formations[n];
				if (towerGrid3.count <= 0)
				{
					allFilled = 0;
				}
			}
			if (allFilled != 0)
			{
				// The code is chosen only on an update that fills a lane and leaves all lanes
				// filled.
				this.pendingLane = this.game.formations[Display.rng.nextInt() % this.laneCount].slotValues[0];
				this.boost = 1024;
			}
		}
		n2 = 0;
		for (i = 0; i < this.laneCount; ++i)
		{
			final TowerGrid towerGrid4 = this.game.formations[i];
			switch (n = this.laneStates[i])
			{
			case 0: case 1:
				if (towerGrid4.aimState.ready)
				{
					// State 0 becomes 2 with a track from -5000 to 5000; state 1 becomes 3 with a
					// track from 5000 to -5000.
					n = ((n == 0) ? 1 : 0);
					final TowerGrid towerGrid5 = towerGrid4;
					final int n8 = i;
					final LaneRace laneRace4 = this;
					final int sign = (n != 0) ? 1 : -1;
					towerGrid5.applyTrack(new int[]{2, sign * -5000, sign * 5000, 0}, 0, 4);
					towerGrid5.applyPlan(new int[]{5}, 0, 1);
					laneRace4.laneStates[n8] = ((n != 0) ? 2 : 3);
				}
				break;
			case 2: case 3:
				if (((IntArrayBuffer) towerGrid4.aimState).data[4] == 1)
				{
					// Clearing the grid whose slot matches the pending code raises streak and
					// triggers a lift below.
					if (towerGrid4.slotValues[0] == this.pendingLane)
					{
						++this.streak;
						n2 = 1;
					}
					towerGrid4.clearAll();
				}
				break;
			}
		}
		if (n2 != 0)
		{
			final int fullShift = -600 - this.streak * 10;
			// Scales the lift by how much of the interval has passed since the last one. With
			// interval 600 and sinceLast 300 this gives 300, so -600 becomes -300; a late clear
			// gets the full amount.
			final int min = Math.min(this.interval, this.interval - this.sinceLast);
			final int interval = this.interval;
			final int amount = fullShift * min / interval;
			this.sinceLast = interval;
			this.shift(amount);
		}
	}
	
	public final int getTimer()
	{
		return this.elapsed;
	}
	
	public final boolean canUse(final int feature)
	{
		switch (feature)
		{
		case 1: case 2: case 4: case 8:
			return false;
		default:
			return true;
		}
	}
}
