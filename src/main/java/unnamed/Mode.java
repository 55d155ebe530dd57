/*
 * Defines the base for play modes. create maps categories 0 to 4 onto the concrete modes, and the
 * constructor stores the game, difficulty and category before it calls init. Subclasses supply
 * init, update, render and reset, and can override canUse, onHit, isFinished and getTimer. Shared
 * helpers draw a two-digit time and look up codes. schedule spawns one grid into a free slot
 * whenever the deepest occupied grid is shallow enough; before it runs, a subclass must set
 * slotCount, pitch, limit, offset, stepSize and fade, and it calls setup and animate as hooks.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class Mode
{
	public static final int[] durations = new int[] {1, 1, 5784664, 60000, 0, 1, 5784664, 100000, 0, 1, 5784664, 100000, 1, 1, 5784664, 60000, 1, 0, 5784664, 300000 };
	public static final int[] widths = new int[] {512, 256, 768};
	/**
	 * widths use only bits 8-9 and offsets only bits 10-13, so OR-ing one of each never overlaps.
	 */
	public static final int[] offsets = new int[] {5120, 9216, 6144, 10240, 13312, 7168, 15360 };
	private static int[] codes = {5637, 9734, 13826, 6660, 10755, 7681, 15872, 5395, 9492, 13584, 6418, 10513, 7439, 15630, 5900, 9997, 14089, 6923, 11018, 7944, 16135 };
	protected int slotCount;
	protected int pitch;
	protected int limit;
	protected int offset;
	private int bottom;
	protected int lastTick;
	protected boolean toggle;
	protected int fade;
	protected int stepSize;
	protected LevelScreen game;
	protected int difficulty;
	protected int timer;
	protected int elapsed;
	private int category;
	
	/**
	 * Returns null for any category outside 0 to 4.
	 */
	public static final Mode create(final int category, final LevelScreen levelScreen, final int difficulty)
	{
		switch (category)
		{
		case 0:
			return new TimedPlay(levelScreen, difficulty);
		case 1:
			return new MelodyPlayer(levelScreen, difficulty);
		case 2:
			return new WaveStage(levelScreen, difficulty);
		case 3:
			return new LaneRace(levelScreen, difficulty);
		case 4:
			return new Switcher(levelScreen, difficulty);
		default:
			return null;
		}
	}
	
	public Mode(final LevelScreen game, final int difficulty, final int category)
	{
		this.game = game;
		this.difficulty = difficulty;
		this.category = category;
		Display.setTheme(3);
		// init runs inside this constructor, so a subclass field given a declaration initializer
		// would be overwritten after init.
		this.init();
	}
	
	protected abstract void init();
	
	public abstract void update(int delta);
	
	public abstract void render(Painter g);
	
	public boolean isFinished()
	{
		return false;
	}
	
	public final boolean isBonus()
	{
			// Only Switcher passes category 4.
			return this.category == 4;
	}
	
	public boolean canUse(final int feature)
	{
		return true;
	}
	
	public void onHit(final int code)
	{
	}
	
	public int getTimer() {
		return timer;
	}
	
	public final int getDifficulty() {
		return difficulty;
	}
	
	public final int getCategory() {
		return category;
	}
	
	public abstract void reset();
	
	// Draws millis milliseconds as minutes, seconds and hundredths, two digits each
	protected final void drawTime(final Painter g, final int millis) {
		// For example, 75430 ms gives 7543 hundredths and 75 seconds, which is 1 minute 15 seconds
		// with 43 hundredths left over.
		final int hundredthsTotal = millis / 10;
		final int secondsTotal = hundredthsTotal / 100;
		final int minutes = secondsTotal / 60;
		final int hundredths = hundredthsTotal - secondsTotal * 100;
		final int seconds = secondsTotal - minutes * 60;
		int hundredthsTens = hundredths / 10;
		final int hundredthsOnes = hundredths - hundredthsTens * 10;
		if (hundredthsTens >= 10)
		{
			hundredthsTens %= 10;
		}
		final int secondsTens = seconds / 10;
		final int secondsOnes = seconds - secondsTens * 10;
		final int minutesTens = minutes / 10;
		final int minutesOnes = minutes - minutesTens * 10;
		final int digitWidth = Renderer.spriteWidth(39);
		final int centerX = game.screenWidth / 2;
		final int y = game.scoreY;
		// The two separator images sit at ±1.5 digit widths, between the minute and second pairs
		// and between the second and hundredth pairs.
		g.drawImage(ResourceCache.loadAsset(78), centerX - digitWidth * 15 / 10, y, Graphics.BOTTOM | Graphics.HCENTER);
		g.drawImage(ResourceCache.loadAsset(78), centerX + digitWidth * 15 / 10, y, Graphics.BOTTOM | Graphics.HCENTER);
		// Minute digits are left-anchored at -4 and -3 digit widths; hundredth digits are
		// right-anchored at +3 and +4, mirroring them.
		Renderer.drawSpriteAnchored(g, 39, minutesTens, centerX - (digitWidth << 2), y, Graphics.BOTTOM | Graphics.LEFT);
		Renderer.drawSpriteAnchored(g, 39, minutesOnes, centerX - digitWidth * 3, y, Graphics.BOTTOM | Graphics.LEFT);
		Renderer.drawSpriteAnchored(g, 39, secondsTens, centerX - digitWidth, y, Graphics.BOTTOM | Graphics.LEFT);
		Renderer.drawSpriteAnchored(g, 39, secondsOnes, centerX + digitWidth, y, Graphics.BOTTOM | Graphics.RIGHT);
		Renderer.drawSpriteAnchored(g, 39, hundredthsTens, centerX + digitWidth * 3, y, Graphics.BOTTOM | Graphics.RIGHT);
		Renderer.drawSpriteAnchored(g, 39, hundredthsOnes, centerX + (digitWidth << 2), y, Graphics.BOTTOM | Graphics.RIGHT);
	}
	
	// Returns the first code whose bits 8-13 equal bits, or 5637 if none does
	protected static int findCode(final int bits) {
		// For example, bits 512|5120 = 0x1600 match 5637 & 0x3F00, so 5637 is returned.
		int code = 5637;
		for (int i = 0; i < codes.length; i++)
		{
			// Mask keeps bits 8 to 13, so bits must already be shifted into that range.
			if((codes[i] & 0x3F00) == bits)
			{
				code = codes[i];
				break;
			}
		}
		return code;
	}
	
	protected void setup(final TowerGrid towerGrid)
	{
	}
	
	protected void animate(final TowerGrid towerGrid)
	{
		// Alternates plans 3 and 4 and swings by stepSize, clamped to ±5000. For example, origin x
		// 4800 with swing 500 gives a track from 4300 to 5000.
		towerGrid.applyPlan(new int[] { (this.toggle ? 3 : 4)}, 0, 1);
		final int swing = this.toggle ? this.stepSize : (-this.stepSize);
		this.toggle = !this.toggle;
		towerGrid.applyTrack(new int[] { 2, Math.max(-5000, towerGrid.origin.x - swing), Math.min(5000, towerGrid.origin.x + swing), this.fade }, 0, 4);
	}
	
	protected final void schedule()
	{
		this.bottom = 0;
		for (int i = 0; i < this.slotCount; ++i)
		{
			final TowerGrid towerGrid;
			if ((towerGrid = this.game.formations[i]).count > 0)
			{
				if (towerGrid.aimState.ready)
				{
					this.animate(towerGrid);
				}
				
				// Each row takes 900. A grid with 1 in aim data slot 0 is measured from its
				// data[2] destination rather than its origin.
				final int height = towerGrid.rows * 900;
				if (towerGrid.aimState.data[0] == 1)
				{
					this.bottom = Math.max(this.bottom, towerGrid.aimState.data[2] + height);
				}
				else
				{
					this.bottom = Math.max(this.bottom, towerGrid.origin.y + height);
				}
			}
		}
			
		// A new grid is spawned only while the lowest edge is above 7300, and at most one per call
		// because of the return.
		if (bottom < 7300)
		{
			for (int i = 0; i < this.slotCount; ++i)
			{
				final TowerGrid grid;
				if ((grid = this.game.formations[i]).count <= 0)
				{
						this.setup(grid);
						// This keeps spawns at least limit apart. For example, with limit 6000,
						// elapsed 20000 and lastTick 17000, delay is 3000, so duration is 3300 and
						// lastTick becomes 23000.
						final int delay = this.limit - (this.elapsed - this.lastTick);
						this.lastTick = this.elapsed;
						int duration = 300;
						
						if (delay > 0) {
							duration = delay + 300;
							this.lastTick += delay;
						}
						// The destination is pitch or 900 below the lowest edge, whichever is
						// larger.
						grid.applyTrack(new int[] { 1, this.offset, Math.max(this.pitch, this.bottom + 900), duration }, 0, 4);
						return;
				}
			}
		}
	}
}
