/*
 * Runs a boss enemy through a state machine. It eases in from above to a resting height, then
 * drifts between fixed waypoints as a 4x4 grid of cells firing volleys. Once that grid is cleared
 * it becomes a pulsing 3x3 grid that opens column beams and travels down and back, and then it
 * bursts. update is the per-frame entry: it first steps cellWidth and cellHeight toward their
 * targets, then runs the current state's motion, firing and counters. The tryHitPlayer methods
 * test points against live cells and clear them from hitMaskA or hitMaskB, and an empty mask
 * changes state. render rebuilds shotFlags each frame, and isHitBy reads it to test points against
 * the beams.
 */
package unnamed;

public final class BossShip extends GameObject {
	/**
	 * State codes; setState applies each state's entry resets, and changeState skips them when the
	 * state is unchanged.
	 */
	private static final int BS_INTRO       = 0;
	private static final int BS_POSE        = 1;
	private static final int BS_READY_VB    = 2;
	private static final int BS_VB          = 3;
	private static final int BS_BURST_DEATH = 4;
	private static final int BS_DEAD	       = 5;

	/**
	 * Cell sizes in world units; the two big sizes differ by exact multiples of update's per-frame
	 * steps (546 = 13 x 42 wide, 364 = 13 x 28 high), so the READY_VB oscillation lands on each
	 * target exactly.
	 */
	private static final int SZ_11X7_SMALL_W  = 1230;
	private static final int SZ_11X7_SMALL_H  = 420;
	private static final int SZ_11X7_BIG_W    = 1650;
	private static final int SZ_11X7_BIG_H    = 700;
	private static final int SZ_17X13_SMALL_W = 2448;
	private static final int SZ_17X13_SMALL_H = 1232;
	private static final int SZ_17X13_BIG_W   = 2196;
	private static final int SZ_17X13_BIG_H   = 1064;

	/**
	 * Six x,y waypoint pairs visited in order during BS_POSE, read at patternIndex * 2.
	 */
	private static final int[] PHASE_TARGETS = {
		3000, 8000,
		3000, 6000,
		0, 7000,
		-3000, 8000,
		-3000, 6000,
		0, 7000
	};

	/**
	 * cellWidth and cellHeight are the drawn and hit-tested cell size; they chase the target pair
	 * by fixed steps in update, so setting only the target animates a resize.
	 */
	private int state;
	private int cellWidth;
	private int cellHeight;
	private int targetCellWidth;
	private int targetCellHeight;

	/**
	 * Bit r*4+c marks a live cell of the 4x4 grid hit in BS_POSE, and hitMaskB uses bit r*3+c for
	 * the 3x3 grid; both start at -1, so every cell is live.
	 */
	private int hitMaskA; //16
	private int hitMaskB; //9

	/**
	 * Milliseconds left before BS_POSE loads the next waypoint.
	 */
	private int phaseTimer;
	private Point target;

	private int patternIndex;
	private int cooldown;
	/**
	 * One bit per column whose beam render drew this frame; isHitBy reads it.
	 */
	private int shotFlags; //3
	/**
	 * Counted once per growth pass in tickCounters; every fourth pass bumps cycleCount, and two
	 * cycles lead to BS_VB.
	 */
	private int hitCount;
	private int cycleCount;
	private int hitsLeft;
	private int burstTimer;
	private int dropSpeed;
	private int fireTimer;

	/**
	 * Per-cell brightness offsets for the 4x4 grid, set by updateWave and subtracted from the
	 * frame index in render.
	 */
	private int[] glow;
	private int[] flash;
	private int wave;
	private int waveStep;
	private int waveDir;
	private int waveStepDir;
	private int frameTick;

	/**
	 * Cell found by the last successful searchHitSlot, read by tryShootAt straight after.
	 */
	private int row;
	private int col;
	private int toggle;
	private int turnCounter;
	private int pendingSwitch;

	public BossShip(InvadersGame host) {
		super(host);
	}

	public final void render(Graphics2 g) {
		Point point = Point.create();

		// Cell size and position are converted to screen space before drawing.
		int scaledWidth = host.cellWidthOf(cellWidth);
		int scaledHeight = host.cellHeightOf(cellHeight);
		host.projectPoint(position, point);

		shotFlags = 0;
		int x = 0;
		int yy = point.y + scaledHeight;
		// The outer loop walks hitMaskB rows from 2 down to 0 while yy moves up one cell, and the
		// inner loop walks the three columns.
		for (int c = 2; c >= 0; c--) {
			x = point.x - scaledWidth;
			for (int r = 0; r < 3; r++) {
				if (isShotFlagSet(c, r)) {
					// During a beam window the first live cell met in a column draws the beam:
					// frame 16 to 18 by tickCounter % 3, then frames 19 to 21 tiled down to
					// screenHeight. Setting the column bit makes the other cells in that column
					// draw plain frame 15.
					if (cooldown > 0 && (shotFlags & (1 << r)) == 0) { //Draw continuous worm
						int screenHeight = GameScreen.instance.getScreenHeight();
						int bulletSpriteH = GameScreen.spriteHeight(48);
						int s = 16 + host.tickCounter % 3;
						GameScreen.drawSegment(g, 48, s, x, yy, 3);
						s += 3;
						for (int y = yy; y < screenHeight; y += bulletSpriteH) {
							GameScreen.drawSegment(g, 48, s, x, y + bulletSpriteH, 3);
						}
						shotFlags |= (1 << r);
					} else {
						GameScreen.drawSegment(g, 48, 15, x, yy, 3);
					}
				}
				x += scaledWidth;
			}
			yy -= scaledHeight;
		}

		// The 4x4 grid starts 1.5 cells up and left of the point; live cells use frame 3 and
		// cleared ones frame 7, minus glow, so a live cell at the glow peak uses frame 1.
		int dy = point.y - scaledHeight * 3 / 2;
		for (int r = 0; r < 4; r++) {
			int dx = point.x - scaledWidth * 3 / 2;
			for (int c = 0; c < 4; c++) {
				int index = (r << 2) + c;
				int i = (isHitFlagSet(r, c)? 3: 7) - glow[index];
				if ((flash[index] & 1) != 0) {
					i = 4;
				}
				GameScreen.drawSegment(g, 48, i, dx, dy, 3);
				dx += scaledWidth;
			}
			dy += scaledHeight;
		}

		// Fixed pieces around the grid: frame 0 two cells above, two frame 14 pieces below, frames
		// 11 to 13 on the right and 8 to 10 on the left, each 2.5 cells out.
		GameScreen.drawSegment(g, 48, 0, point.x, point.y - (scaledHeight << 1), 3);

		int halfer = scaledWidth / 2;
		GameScreen.drawSegment(g, 48, 14, point.x - halfer, point.y + (scaledHeight << 1), 3);
		GameScreen.drawSegment(g, 48, 14, point.x + halfer, point.y + (scaledHeight << 1), 3);

		GameScreen.drawSegment(g, 48, 11, point.x + 5 * scaledWidth / 2, point.y - scaledHeight, 3);
		GameScreen.drawSegment(g, 48, 12, point.x + 5 * scaledWidth / 2, point.y, 3);
		GameScreen.drawSegment(g, 48, 13, point.x + 5 * scaledWidth / 2, point.y + scaledHeight, 3);

		GameScreen.drawSegment(g, 48, 8, point.x - 5 * scaledWidth / 2, point.y - scaledHeight, 3);
		GameScreen.drawSegment(g, 48, 9, point.x - 5 * scaledWidth / 2, point.y, 3);
		GameScreen.drawSegment(g, 48, 10, point.x - 5 * scaledWidth / 2, point.y + scaledHeight, 3);

		point.reset();
	}

	protected final void init() {
		// Starts above the height 7000 that BS_INTRO eases into, with the small size applied at
		// once.
		position.set(0, 11718);
		target = new Point();
		target.set(position.x, 7000);
		setPhaseSize(1, true);

		hitMaskA = -1;
		hitMaskB = -1;

		// setState, not changeState: state already defaults to BS_INTRO, so changeState would
		// return early.
		setState(BS_INTRO);
		glow = new int[4 * 4];
		flash = new int[4 * 4];
		wave = 0;
		waveStep = 0;
		waveDir = 1;
		waveStepDir = 1;
		hitCount = 0;
	}

	/**
	 * Phases 1 and 4 pick 11X7_SMALL, 2 picks 11X7_BIG and 3 picks 17X13_SMALL, and other values
	 * keep the old target; without immediate, update animates the change.
	 */
	private void setPhaseSize(int phase, boolean immediate) {
		switch (phase) {
			case 1:
			case 4:
				targetCellWidth = SZ_11X7_SMALL_W;
				targetCellHeight = SZ_11X7_SMALL_H;
				break;
			case 2:
				targetCellWidth = SZ_11X7_BIG_W;
				targetCellHeight = SZ_11X7_BIG_H;
				break;
			case 3:
				targetCellWidth = SZ_17X13_SMALL_W;
				targetCellHeight = SZ_17X13_SMALL_H;
				break;
		}
		if (immediate) {
			cellWidth = targetCellWidth;
			cellHeight = targetCellHeight;
		}
	}

	/**
	 * Equals position.y minus 1.5 cells; with cellHeight 700 that is position.y - 1050.
	 */
	private int baseY() {
		return position.y + cellHeight * 3 / 2 - 3 * cellHeight;
	}

	/**
	 * With cellWidth 1230 and x 0, columns 0 to 3 sit at -1845, -615, 615 and 1845.
	 */
	private int columnX(int c) {
		return position.x - cellWidth * 3 / 2 + c * cellWidth;
	}

	private void shootBroad(int delta, int type, int mask) {
		new StringBuffer().append("I>qtShootBroad start ").append(type).append(", ").append(mask).toString();
		// One bullet per set bit in the low four mask bits: 0x0F fires all columns and 0x06 only
		// columns 1 and 2.
		for (int i = 0; i < 4; i++) {
			if ((mask & (1 << i)) != 0) {
				Point point = Point.of(columnX(i), baseY());
				point.y -= delta;
				host.addBullet(point, type);
			}
		}
	}

	private void tickCounters(int dt) {
		// moveTowardTarget raises pendingSwitch earlier in the same update, so this volley fires
		// on the frame a waypoint is chosen. Its type follows the already advanced patternIndex,
		// matching the warning volley about 400 ms before.
		if (state == BS_POSE && pendingSwitch == 1) {
			switch (patternIndex % 3) {
				case 0:
					shootBroad(300, 2, 0x0F);
					break;
				case 1:
					shootBroad(700, 0, 0x0F);
					break;
				case 2:
					shootBroad(700, 1, 0x0F);
					break;
			}
			pendingSwitch = 0;
		}

		if (state == BS_READY_VB) {
			// Counts one pass once hitsLeft is 0. Width grows from 1650 in steps of 42, so it
			// equals 2112 (84 short of 2196) on exactly one frame of each pass toward 17X13_BIG.
			// Passes other than every fourth open a 1000 ms beam window.
			if (targetCellWidth == SZ_17X13_BIG_W && targetCellWidth - cellWidth == 84 && hitsLeft <= 0) {
				hitCount++;
				if (hitCount == 4) {
					hitCount = 0;
					cycleCount++;
				} else {
					cooldown = 1000;
				}
			}

			// During a beam window the counter only counts down, and after two full cycles the
			// boss enters BS_VB.
			if (cooldown >= 0) {
				cooldown -= dt;
				return;
			}

			if (cycleCount == 2) {
				cycleCount = 0;
				changeState(BS_VB);
			}
		}
	}

	private void moveTowardTarget(int dt) {
		switch (state) {
			case BS_POSE:
				if (pendingSwitch != 0) {
					break;
				}
				phaseTimer -= dt;
				// Covers a fifth of the remaining gap each frame: from x 0 toward 3000 it moves
				// 600, then 480.
				int mx = (target.x - position.x) / 5;
				int my = (target.y - position.y) / 5;
				position.x += mx;
				position.y += my;

				// The open window around 400 is dt wide, so the warning volley fires on at most
				// one frame; with dt 50 it fires when phaseTimer reaches 400.
				if (Math.abs(phaseTimer - 400) < dt / 2) {
					switch ((patternIndex + 1) % 3) {
						case 0:
							shootBroad(300, 2, 0x06);
							break;
						case 1:
							shootBroad(700, 0, 0x06);
							break;
						case 2:
							shootBroad(700, 1, 0x06);
							break;
					}
				}
				if (phaseTimer > 0) {
					break;
				}

				// The waypoint changes on time, not on arrival; the index wraps after six pairs.
				target.set(PHASE_TARGETS[patternIndex << 1], PHASE_TARGETS[(patternIndex << 1) + 1]);
				phaseTimer = 1200;

				patternIndex++;
				if (patternIndex >= PHASE_TARGETS.length / 2) {
					patternIndex = 0;
				}
				pendingSwitch = 1;
				break;

			case BS_READY_VB:
				// READY_VB halves the gap to the point setState placed at (0, 7000).
				position.x += (target.x - position.x) / 2;
				position.y += (target.y - position.y) / 2;
				break;
		}
	}

	public final void update(int dt) {
		// In BS_VB sizing stops once either dimension reaches its target, which freezes the dive
		// size.
		if (state != BS_VB || (cellWidth < targetCellWidth && cellHeight < targetCellHeight)) {
			if (cellWidth != targetCellWidth) {
				cellWidth += GameScreen.sign(targetCellWidth - cellWidth) * 42;
			}
			if (cellHeight != targetCellHeight) {
				cellHeight += GameScreen.sign(targetCellHeight - cellHeight) * 28;
			}

			if (state == BS_READY_VB) {
				// On arrival the goal flips between the two big sizes, so the grid pulses; each
				// arrival at 11X7_BIG uses up one of hitsLeft.
				if (Math.abs(cellWidth - targetCellWidth) < 42) {
					if (targetCellWidth == SZ_11X7_BIG_W && hitsLeft > 0) {
						hitsLeft--;
					}
					targetCellWidth = (targetCellWidth == SZ_11X7_BIG_W? SZ_17X13_BIG_W: SZ_11X7_BIG_W);
					targetCellHeight = (targetCellHeight == SZ_11X7_BIG_H? SZ_17X13_BIG_H: SZ_11X7_BIG_H);
					turnCounter = 0;
				} else {
					// Between flips, every fifth frame fires type 1 bullets from columns 0 and 2,
					// then from 1 and 3 on the next volley.
					turnCounter++;
					if (turnCounter == 5) {
						Point point = Point.of(columnX(toggle), baseY());
						point.y -= SZ_11X7_BIG_H;
						host.addBullet(point, 1);

						point = Point.of(columnX(toggle + 2), baseY());
						point.y -= SZ_11X7_BIG_H;
						host.addBullet(point, 1);

						toggle = 1 - toggle;
						turnCounter = 0;
					}
				}
			}
		}

		switch (state) {
			case BS_INTRO:
				// Integer thirds stall within 2 units of 7000, which the < 3 test accepts.
				position.y += (7000 - position.y) / 3;
				if (position.y - 7000 < 3) {
					changeState(BS_POSE);
				}
				updateWave(dt);
				break;

			case BS_POSE:
			case BS_READY_VB:
				moveTowardTarget(dt);
				updateWave(dt);
				tickCounters(dt);
				break;

			case BS_VB:
				// Fires every 200 ms only inside the 4000 to 6500 band; the sign of dropSpeed
				// picks the bullet type.
				if (position.y > 4000 && position.y < 6500) {
					fireTimer -= dt;
					if (fireTimer <= 0) {
						if (dropSpeed > 0) {
							shootBroad(300, 2, 0x0F);
						} else {
							shootBroad(700, 1, 0x0F);
						}
						fireTimer = 200;
					}
				}

				// dropSpeed is added twice, so -50 moves 100 per frame until y is at or below
				// 3000, which reverses it.
				position.y += dropSpeed;

				position.y += dropSpeed;
				if (position.y <= 3000) {
					dropSpeed = -dropSpeed;
				}

				// hitsLeft is set after changeState, so it replaces the 2 that setState assigns.
				if (position.y > target.y) {
					position.y = target.y;
					changeState(BS_READY_VB);
					targetCellWidth = SZ_17X13_BIG_W;
					targetCellHeight = SZ_17X13_BIG_H;
					hitsLeft = 1;
				}
				break;

			case BS_BURST_DEATH:
				// Every fourth tick an effect shot spawns at a random spot around the boss, and
				// after 6000 ms the state becomes BS_DEAD.
				position.y -= 100;
				if (host.tickCounter % 4 == 0) {
					int dx = position.x + random.next(4 * cellWidth) - 2 * cellWidth;
					int dy = position.y + random.next(4 * cellHeight) - 2 * cellHeight;
					host.addShot(dx, dy, false);
				}

				burstTimer -= dt;
				if (burstTimer <= 0) {
					changeState(BS_DEAD);
				}
				break;
		}
	}

	private void updateWave(int dt) {
		frameTick += dt;
		// Steps once per 180 ms of accumulated time and drops any excess; waveStep sweeps columns
		// 0 to 3 and back, and each end moves wave one row.
		if (frameTick >= 180) {
			frameTick = 0;

			waveStep += waveStepDir;
			if (waveStep >= 3 || waveStep <= 0) {
				waveStepDir = -waveStepDir;
				wave += waveDir;
			}
			if (wave >= 3 || wave <= 0) {
				waveDir = -waveDir;
			}

			// Old glow and flash fade by one, then the peak gets 2 and its in-grid neighbours 1:
			// wave 1 with step 3 lights index 7, plus 6, 3 and 11.
			for (int i = 0; i < glow.length; i++) {
				glow[i] = Math.max(glow[i] - 1, 0);
				flash[i] = Math.max(flash[i] - 1, 0);
			}

			glow[(wave << 2) + waveStep] = 2;
			if (waveStep > 0) {
				glow[(wave << 2) + waveStep - 1] = 1;
			} if (waveStep < 3) {
				glow[(wave << 2) + waveStep + 1] = 1;
			} if (wave > 0) {
				glow[((wave - 1) << 2) + waveStep] = 1;
			} if (wave < 3) {
				glow[((wave + 1) << 2) + waveStep] = 1;
			}
		}
	}

	/**
	 * rangeX 160 with the vertical test; the Wide variant widens rangeX to 260, and the Low one
	 * skips the vertical test.
	 */
	public final boolean tryHitPlayer(Point point) {
		return tryShootAt(point, 160, 1000, true);
	}

	public final boolean tryHitPlayerWide(Point point) {
		return tryShootAt(point, 260, 1000, true);
	}

	public final boolean tryHitPlayerLow(Point point) {
		return tryShootAt(point, 160, 0, false);
	}

	private boolean searchHitSlot(Point point, int maxRows, int maxCols, int startX, int startY, int rangeX, int rangeY, int hitBoxW, int hitBoxH, boolean checkRange) {
		int hitCol = -1;
		// startX stays on the first matching column for the row scan, which runs from maxRows-1 at
		// startY and grows cY by one cell per row. Outside READY_VB and VB, liveness comes from
		// hitMaskA.
		for (int cCol = 0; cCol < maxCols; cCol++) {
			if (Backdrop.isNear(point.x, startX, rangeX, hitBoxW)) {
				hitCol = cCol;
				break;
			}
			startX += cellWidth;
		}
		if (hitCol == -1) {
			return false;
		}

		int cY = startY;
		for (int cRow = maxRows - 1; cRow >= 0; cRow--) {
			boolean alive = false;
			if (state != BS_READY_VB && state != BS_VB) {
				alive = isHitFlagSet(cRow, hitCol);
			} else {
				alive = isShotFlagSet(cRow, hitCol);
			}

			if (alive && Backdrop.isNear(point.x, startX, rangeX, hitBoxW) && (!checkRange || Backdrop.overlaps(point.y, cY - hitBoxH / 2, rangeY, hitBoxH))) {
				// Spawns an effect shot at the struck cell.
				col = hitCol;
				row = cRow;
				host.addShot(startX, cY - hitBoxH / 2, false);
				return true;
			}
			cY += cellHeight;
		}

		return false;
	}

	private boolean tryShootAt(Point point, int rangeX, int rangeY, boolean checkRange) {
		if (state == BS_POSE && searchHitSlot(point, 4, 4,
				position.x - cellWidth * 3 / 2, position.y - cellHeight * 3 / 2,
				rangeX, rangeY, 450, 500,
				checkRange)) {
			int r = row;
			int c = col;
			// Once all 16 low bits are clear the grid grows toward 11X7_BIG and READY_VB starts;
			// bits above 16 are ignored.
			hitMaskA &= ~(1 << ((r << 2) + c));
			if ((hitMaskA & 0xFFFF) == 0) {
				setPhaseSize(2, false);
				changeState(BS_READY_VB);
			}
			return true;
		}

		if ((state == BS_READY_VB || state == BS_VB) && searchHitSlot(point, 3, 3,
				position.x - cellWidth, position.y - cellHeight,
				rangeX, rangeY, 300, 400,
				checkRange)) {
			int r = row;
			int c = col;
			// Clearing all nine low bits (511) starts the burst, whose entry awards the score.
			hitMaskB &= ~(1 << (r * 3 + c));
			if ((hitMaskB & 511) == 0) {
				changeState(BS_BURST_DEATH);
			}
			return true;
		}

		return false;
	}

	public final boolean isBursting() {
		return state == BS_BURST_DEATH;
	}



	public final boolean isDead() {
		return state == BS_DEAD;
	}

	private boolean isHitFlagSet(int r, int c) {
		return (hitMaskA & (1 << ((r << 2) + c))) != 0;
	}

	private void setState(int newState) {
		switch (newState) {
			case BS_POSE:
				patternIndex = 0;
				phaseTimer = 1200;
				cooldown = 0;
				shotFlags = 0;
				pendingSwitch = 0;
				break;

			case BS_READY_VB:
				// Clearing hitMaskA leaves no live 4x4 cells; hitsLeft 2 means two arrivals at
				// 11X7_BIG before tickCounters starts counting passes.
				target.set(0, 7000);
				cooldown = 0;
				hitMaskA = 0;
				toggle = 0;
				hitsLeft = 2;
				break;

			case BS_VB:
				cooldown = 0;
				shotFlags = 0;
				// The dive starts moving by -100 per frame and grows toward 17X13_SMALL.
				dropSpeed = -50;
				setPhaseSize(3, false);
				fireTimer = 200;
				break;

			case BS_BURST_DEATH:
				setPhaseSize(4, false);
				burstTimer = 6000;
				// Both the score and the trigger use 400000.
				host.addScore(400000);
				host.queueTrigger(position, 400000);
				break;
		}
		state = newState;
	}

	private void changeState(int newState) {
		if (newState == state) {
			return;
		}
		setState(newState);
	}

	private boolean isShotFlagSet(int r, int c) {
		return (hitMaskB & (1 << (r * 3 + c))) != 0;
	}

	public final boolean isHitBy(Point point) {
		// Column x follows render's layout (one cell left of center, then one cell per column), so
		// the result depends on render having rebuilt shotFlags.
		if (cooldown > 0) {
			int checkX = position.x - cellWidth;
			for (int i = 0; i < 3; i++) {
				if ((shotFlags & (1 << i)) != 0 && Backdrop.isNear(checkX, point.x, 160, 433)) {
					return true;
				}
				checkX += cellWidth;
			}
		}
		return false;
	}
}
