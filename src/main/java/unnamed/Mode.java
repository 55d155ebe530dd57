package unnamed;

public abstract class Mode
{
	public static final int[] durations = new int[] {1, 1, 5784664, 60000, 0, 1, 5784664, 100000, 0, 1, 5784664, 100000, 1, 1, 5784664, 60000, 1, 0, 5784664, 300000 };
	public static final int[] widths = new int[] {512, 256, 768};
	public static final int[] offsets = new int[] {5120, 9216, 6144, 10240, 13312, 7168, 15360 };
	private static int[] codes = {5637, 9734, 13826, 6660, 10755, 7681, 15872, 5395, 9492, 13584, 6418, 10513, 7439, 15630, 5900, 9997, 14089, 6923, 11018, 7944, 16135 };
	protected int slotCount;
	protected int pitch;
	protected int limit;
	protected int offset;
	private int sum;
	protected int lastTick;
	protected boolean toggle;
	protected int fade;
	protected int stepSize;
	protected LevelScreen game;
	protected int mode;
	protected int timer;
	protected int elapsed;
	private int category;
	
	/**
	 * Returns null for an unknown mode number, so callers must check the result.
	 */
	public static final Mode create(final int n, final LevelScreen levelScreen, final int n2)
	{
		switch (n)
		{
		case 0:
			return new TimedPlay(levelScreen, n2);
		case 1:
			return new MelodyPlayer(levelScreen, n2);
		case 2:
			return new WaveStage(levelScreen, n2);
		case 3:
			return new LaneRace(levelScreen, n2);
		case 4:
			return new Switcher(levelScreen, n2);
		default:
			return null;
		}
	}
	
	public Mode(final LevelScreen game, final int mode, final int category)
	{
		this.game = game;
		this.mode = mode;
		this.category = category;
		// init runs from this constructor, before subclass field initialisers run, so subclasses
		// must create their state in init.
		Display.setTheme(3);
		this.init();
	}
	
	protected abstract void init();
	
	public abstract void update(int p0);
	
	public abstract void render(Painter p0);
	
	public boolean isFinished()
	{
		return false;
	}
	
	public final boolean isBonus()
	{
			return this.category == 4;
	}
	
	public boolean canUse(final int n)
	{
		return true;
	}
	
	public void onHit(final int n)
	{
	}
	
	public int getTimer() {
		return timer;
	}
	
	public final int getMode() {
		return mode;
	}
	
	public final int getCategory() {
		return category;
	}
	
	public abstract void reset();
	
	// Draws n milliseconds as minutes, seconds and hundredths, two digits each
	protected final void drawTime(final Painter g, final int n) {
		final int hundredthsTotal = n / 10;
		final int secondsTotal = hundredthsTotal / 100;
		final int minutes = secondsTotal / 60;
		final int hundredths = hundredthsTotal - secondsTotal * 100;
		final int seconds = secondsTotal - minutes * 60;
		// Hundredths lie within 0 to 99, so the tens digit is below 10 already.
		int n5 = hundredths / 10;
		final int n6 = hundredths - n5 * 10;
		if (n5 >= 10)
		{
			n5 %= 10;
		}
		final int n8 = seconds / 10;
		final int n9 = seconds - n8 * 10;
		final int n10 = minutes / 10;
		final int n7 = minutes - n10 * 10;
		final int n11 = Renderer.spriteWidth(39);
		final int n12 = game.screenWidth / 2;
		final int n13 = game.scoreY;
		g.drawImage(ResourceCache.loadAsset(78), n12 - n11 * 15 / 10, n13, 33);
		g.drawImage(ResourceCache.loadAsset(78), n12 + n11 * 15 / 10, n13, 33);
		Renderer.drawSpriteAnchored(g, 39, n10, n12 - (n11 << 2), n13, 36);
		Renderer.drawSpriteAnchored(g, 39, n7, n12 - n11 * 3, n13, 36);
		Renderer.drawSpriteAnchored(g, 39, n8, n12 - n11, n13, 36);
		Renderer.drawSpriteAnchored(g, 39, n9, n12 + n11, n13, 40);
		Renderer.drawSpriteAnchored(g, 39, n5, n12 + n11 * 3, n13, 40);
		Renderer.drawSpriteAnchored(g, 39, n6, n12 + (n11 << 2), n13, 40);
	}
	
	// Returns the first code whose bits 8-13 equal n, or 5637 if none does
	protected static int findCode(final int n) {
		int n2 = 5637;
		for (int i = 0; i < codes.length; i++)
		{
			// Mask keeps bits 8 to 13, so n must already be shifted into that range.
			if((codes[i] & 0x3F00) == n)
			{
				n2 = codes[i];
				break;
			}
		}
		return n2;
	}
	
	protected void setup(final TowerGrid towerGrid)
	{
	}
	
	protected void animate(final TowerGrid towerGrid)
	{
		towerGrid.applyPlan(new int[] { (this.toggle ? 3 : 4)}, 0, 1);
		final int n = this.toggle ? this.stepSize : (-this.stepSize);
		this.toggle = !this.toggle;
		// Sway target is clamped to x within -5000 to 5000, alternating left and right each call.
		towerGrid.applyTrack(new int[] { 2, Math.max(-5000, towerGrid.origin.x - n), Math.min(5000, towerGrid.origin.x + n), this.fade }, 0, 4);
	}
	
	protected final void schedule()
	{
		this.sum = 0;
		for (int i = 0; i < this.slotCount; ++i)
		{
			final TowerGrid towerGrid;
			if ((towerGrid = this.game.formations[i]).count > 0)
			{
				if (towerGrid.aimState.ready)
				{
					this.animate(towerGrid);
				}
				
				// Each row of a formation counts as 900 of height when finding the lowest occupied
				// point.
				final int n = towerGrid.rows * 900;
				if (((IntArrayBuffer) towerGrid.aimState).data[0] == 1)
				{
					this.sum = Math.max(this.sum, ((IntArrayBuffer) towerGrid.aimState).data[2] + n);
				}
				else
				{
					this.sum = Math.max(this.sum, towerGrid.origin.y + n);
				}
			}
		}
			
		// New formations are placed only while the lowest one is above 7300, and at most one per
		// call.
		if (sum < 7300)
		{
			for (int n2 = 0; n2 < this.slotCount; ++n2)
			{
				final TowerGrid towerGrid2;
				if ((towerGrid2 = this.game.formations[n2]).count <= 0)
				{
					final TowerGrid grid = towerGrid2;
						final Mode mode = this;
						mode.setup(grid);
						final int n3 = 300;
						// Delay is the unused part of limit since the last spawn plus 300, e.g.
						// limit 8000 with 5000 elapsed gives 3300.
						final int n4 = mode.limit - (mode.elapsed - mode.lastTick);
						mode.lastTick = mode.elapsed;
						int duration = n3;
						
						if (n4 > 0) {
							duration = n4 + n3;
							mode.lastTick += n4;
						}
						// New formation lands at least 900 below the lowest one, and never above
						// pitch.
						grid.applyTrack(new int[] { 1, mode.offset, Math.max(mode.pitch, mode.sum + 900), duration }, 0, 4);
						return;
				}
			}
		}
	}
}
