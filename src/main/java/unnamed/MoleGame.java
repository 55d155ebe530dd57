/*
 * Runs a boss made of an 8x8 grid of cells. The grid drifts toward the player, fires bullets and
 * is destroyed piece by piece. Each cell is empty, a mole, the single arm cell at index cursor, or
 * a burrow left where a mole was hit. update advances the state: 0 while moles remain, 1 once only
 * the arm is unhit, 2 during the break-up after the arm is hit, and 3 when finished. init must run
 * first because it fills the shared static grid.
 */
package unnamed;

public final class MoleGame extends GameObject {
	
	private static final byte CELL_EMPTY = 0;
	private static final byte CELL_MOLE = 1;
	private static final byte CELL_ARM = 2;
	private static final byte CELL_BURROW = 3;

	// Initial 8x8 layout, row by row
	private static final byte[] LAYOUT = {0, 0, 0, 1, 1, 0, 0, 0, 0, 0, 1, 1, 1, 1, 0, 0, 0, 1, 1, 2, 1, 1, 1, 0, 1,
			1, 0, 1, 1, 0, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 0, 1, 0, 1, 1, 0, 1, 0, 1, 0, 0, 0, 0, 0, 0, 1, 0, 1, 0, 0, 0,
			0, 1, 0};
	
	private int timer;
	private int cursor;
	private int spawnCooldown;
	private int targetWidth;
	private int targetHeight;
	private int cellWidth;
	private int cellHeight;
	/**
	 * Counts hits on moles, minus those undone by arm moves. In state 0 it equals the number of
	 * burrow cells, which keeps the random pick in update in range.
	 */
	private int shotsFired;
	/**
	 * Counts non-empty layout cells, arm included, so state 1 starts after totalShots - 1 mole
	 * hits.
	 */
	private int totalShots;
	private int state;
	private int stateTimer;
	private int speedTimer;
	private int speed;
	private boolean speedFlip;
	private int endTimer;
	private int cellsCleared;
	
	private static final byte[] grid = new byte[64];
	
	private int moleReserve;

	public MoleGame(InvadersGame game) {
		super(game);
	}

	protected final void init() {
		System.arraycopy(MoleGame.LAYOUT, 0, MoleGame.grid, 0, MoleGame.LAYOUT.length);
		this.spawnCooldown = 30;
		this.speedTimer = 60;
		this.targetWidth = 945;
		this.targetHeight = 630;
		this.timer = 0;
		this.cellWidth = 945;
		this.cellHeight = 630;
		GameObject.position.set(0, 11718);
		this.speed = 6347;
		this.speedFlip = true;
		this.shotsFired = 0;
		this.totalShots = 0;
		this.state = 0;
		for (int i = 0; i < grid.length; i++) {
			byte cell = grid[i];
			if (cell != MoleGame.CELL_EMPTY) {
				this.totalShots++;
			}
			if (cell == MoleGame.CELL_ARM) {
				this.cursor = i;
			}
		}
		this.stateTimer = 30;
		this.cellsCleared = 0;
	}

	private boolean isLateGame() {
		if (this.shotsFired > (2 * this.totalShots) / 3) {
			return true;
		}
		return false;
	}

	private void setCellPosition(Point pos, int col, int row) {
		// Column 0 sits 3.5 cells left of position and row 0 sits 3.5 cells above it, with y
		// growing upward. With cellWidth 945, column 0 gives x = position.x + 472 - 3780 =
		// position.x - 3308.
		pos.x = GameObject.position.x + this.cellWidth / 2 - (4 - col) * this.cellWidth;
		pos.y = GameObject.position.y + (4 - row) * this.cellHeight - this.cellHeight / 2;
	}

	private void setCursorPosition(Point pos) {
		int row = this.cursor >> 3;
		int col = this.cursor - (row << 3);
		setCellPosition(pos, col, row);
	}

	public final void update(int delta) {
		switch (this.state) {
			case 0:
			case 1: {
				this.timer++;
				if (this.state == 1) {
					// Each tick closes half the remaining gap, using integer division, and growth
					// stops within one unit of the target. The width goes 945, 1049, 1101, 1127,
					// and so on.
					int dw = (this.targetWidth - this.cellWidth) / 2;
					int dh = (this.targetHeight - this.cellHeight) / 2;
					this.cellWidth += dw;
					this.cellHeight += dh;
				}
				if (this.state == 1) {
					this.spawnCooldown--;
					if (this.spawnCooldown == 0) {
						this.spawnCooldown = 5;
						int old = this.cursor;
						// Every five ticks the arm walks forward to the next occupied cell and
						// leaves a burrow behind. It restarts at index 3 when no occupied cell
						// follows.
						grid[this.cursor] = CELL_BURROW;
						for (int i = this.cursor + 1; i < grid.length; i++) {
							if (grid[i] != CELL_EMPTY) {
								this.cursor = i;
								break;
							}
						}
						if (old == this.cursor) {
							// No further occupied cell, start over
							this.cursor = 3;
						}
						grid[this.cursor] = CELL_ARM;
					}
				} else if (this.state == 0) {
					this.spawnCooldown--;
					if (this.spawnCooldown == 0) {
						this.spawnCooldown = (isLateGame()) ? 25 : 30;
						if (this.moleReserve > 0) {
							this.moleReserve--;
						}
						if (this.shotsFired > 0) {
							// Move the arm to a random burrow
							int remaining = GameObject.random.nextInt(this.shotsFired) + 1;
							for (int count = 0; count < grid.length; count++) {
								if (grid[count] == CELL_BURROW && --remaining == 0) {
									grid[count] = CELL_ARM;
									// Before late game the cell the arm leaves becomes a mole
									// again and shotsFired drops, which undoes a hit; in late game
									// it stays a burrow.
									if (!isLateGame()) {
										grid[this.cursor] = CELL_MOLE;
										this.shotsFired--;
									} else {
										grid[this.cursor] = CELL_BURROW;
									}
									this.cursor = count;
									this.stateTimer = (isLateGame()) ? 25 : 30;
									break;
								}
							}
						} else {
							this.moleReserve = 0;
						}
					}
				}
				Point tmp2 = Point.obtain();
				setCursorPosition(tmp2);
				int tmpX = this.game.playerPos.x - tmp2.x;
				int step = GameScreen.sign(tmpX) + tmpX / 80;
				GameObject.position.x += step;
				tmp2.release();
				// Keeps the grid, four cells wide on each side of position, inside ±5000. At
				// cellWidth 945 the limit is 5000 - 3780 = 1220.
				int maxOffset = 5000 - (this.cellWidth << 3) / 2;
				GameObject.position.x = GameScreen.clamp(GameObject.position.x, -maxOffset, maxOffset);
				this.speedTimer--;
				if (this.speedTimer == 0) {
					this.speed = this.speedFlip ? 4882 : 6347;
					this.speedFlip = !this.speedFlip;
					if (isLateGame() && this.state != 1) {
						this.speedTimer = 30;
						this.speed += 976;
					} else {
						this.speedTimer = 60;
					}
				}
				GameObject.position.y += (this.speed - GameObject.position.y) / 5;
				this.stateTimer--;
				switch (this.state) {
					case 0:
						// In the last six ticks of each 30-tick cycle, one bullet per tick leaves
						// the arm. For stateTimer 5 down to 0 the offsets are -1, 1, 0, -1, 1, 0
						// times spawnDelay.
						if (this.stateTimer < 6) {
							Point shot = Point.obtain();
							setCursorPosition(shot);
							int spawnDelay = (isLateGame()) ? 960 : 320;
							int spread = (this.stateTimer + 1) % 3 - 1;
							shot.x += spread * spawnDelay;
							this.game.addBullet(shot, isLateGame() && (this.stateTimer & 1) == 0 ? 2 : 1);
							if (this.stateTimer == 0) {
								this.stateTimer = 30;
							}
						}
						return;
					case 1:
						if (this.stateTimer == 0) {
							int col = GameObject.random.nextInt(8);
							Point position = Point.obtain();
							for (int row = 7; row >= 0; row--) {
								if (MoleGame.LAYOUT[(row << 3) + col] != CELL_EMPTY) {
									setCellPosition(position, col, row);
									break;
								}
							}
							this.game.addBullet(position, 2);
							this.stateTimer = 10;
						}
						return;
					default:
						return;
				}
			}
			case 2:
				this.endTimer--;
				if (this.endTimer == 0 || this.cellsCleared == this.totalShots) {
					this.state = 3;
				}
				GameObject.position.y -= 100;
				GameObject.position.x += 30;
				this.cellWidth += 6;
				this.cellHeight += 4;
				// Makes up to 20 random picks per tick; the first occupied cell found is cleared
				// with a shot effect, so at most one cell goes each tick.
				for (int i = 0; i < 20; i++) {
					int col = GameObject.random.nextInt(8);
					int row = GameObject.random.nextInt(8);
					if (grid[(row << 3) + col] != CELL_EMPTY) {
						grid[(row << 3) + col] = CELL_EMPTY;
						this.cellsCleared++;
						Point cell = Point.obtain();
						setCellPosition(cell, col, row);
						this.game.addShot(cell.x, cell.y, false);
						cell.release();
						return;
					}
				}
				return;
			default:
				return;
		}
	}

	private int toScreenX(int cellX) {
		return cellX + this.cellWidth / 2 - 4 * this.cellWidth;
	}

	private int toScreenY(int cellY) {
		return cellY + 4 * this.cellHeight - this.cellHeight / 2;
	}

	public final void paint(Graphics2 g) {
		Point point = Point.obtain();
		this.game.toScreen(toScreenX(GameObject.position.x), toScreenY(GameObject.position.y), point);
		int baseX = point.x;
		int y = point.y;
		int mi = 0;
		int animIndex = (this.timer >> 1) % 4;
		int moleScreenWidth = this.game.scaleX(this.cellWidth);
		int moleScreenHeight = this.game.scaleY(this.cellHeight);
		for (int row = 0; row < 8; row++) {
			for (int col = 0; col < 8; col++) {
				switch (grid[mi]) {
					case CELL_MOLE:
						GameScreen.drawFrame(g, 47, animIndex, baseX, y);
						break;
					case CELL_ARM:
						boolean move = true;
						// The arm blinks on alternate ticks during the last ten ticks before it
						// moves. It also blinks in 4-tick spans while spawnCooldown is above 30,
						// which only follows a hit on the arm.
						if (this.shotsFired > 0 && this.spawnCooldown < 10 && (this.timer & 1) == 0) {
							move = false;
						}
						if (this.spawnCooldown > 30 && ((this.timer >> 2) & 1) == 0) {
							move = false;
						}
						if (move) {
							GameScreen.drawFrame(g, 47, 5, baseX, y);
						}
						break;
					case CELL_BURROW:
						GameScreen.drawFrame(g, 47, 4, baseX, y);
						break;
				}
				mi++;
				baseX += moleScreenWidth;
			}
			baseX = point.x;
			y += moleScreenHeight;
			animIndex++;
			if (animIndex >= 4) {
				animIndex = 0;
			}
		}
		point.release();
	}

	private boolean tryHit(Point pos, int cellTolX, int cellTolY, boolean checkY) {
		if (this.state >= 2) {
			return false;
		}
		int baseX = toScreenX(GameObject.position.x);
		int baseY = toScreenY(GameObject.position.y);
		
		// A coarse bounds test comes first: the grid's columns widened by 419 plus the tolerance,
		// and, when checkY is set, its rows plus the margins.
		if ((pos.x + cellTolX < baseX - 419) ||
				(pos.x - cellTolX > baseX + 7 * this.cellWidth + 419)) {
			return false;
		}
		if (checkY) {
			if ((pos.y + cellTolY < baseY - 7 * this.cellHeight) || (pos.y > baseY + 558)) {
				return false;
			}
		}
		int hitCol = -1;
		for (int col = 0; col < 8; col++) {
			int cx = baseX + col * this.cellWidth;
			if (Backdrop.isNear(pos.x, cx, cellTolX, 419)) {
				hitCol = col;
				break;
			}
		}
		if (hitCol == -1) {
			return false;
		}
		// Rows are scanned from the bottom, so the lowest mole or arm that passes the height test
		// is taken. With checkY false, the lowest one in the column is taken.
		for (int r = 7; r >= 0; r--) {
			int idx = (r << 3) + hitCol;
			byte cell = grid[idx];
			if ((cell == MoleGame.CELL_MOLE) || (cell == MoleGame.CELL_ARM)) {
				int cx = baseX + hitCol * this.cellWidth;
				if (Backdrop.isNear(pos.x, cx, cellTolX, 419)) {
					int cy = baseY - r * this.cellHeight;
					if ((!checkY) || (Backdrop.overlaps(pos.y, cy, cellTolY, 558))) {
						// When only the arm remains unhit, the arm jumps to index 3, the cells
						// start growing and state 1 fires on the next tick.
						if (cell == MoleGame.CELL_MOLE) {
							grid[idx] = MoleGame.CELL_BURROW;
							this.game.addShot(cx, cy, false);
							this.shotsFired++;
							if (this.shotsFired == this.totalShots - 1) {
								this.state = 1;
								grid[this.cursor] = MoleGame.CELL_BURROW;
								this.cursor = 3;
								grid[this.cursor] = MoleGame.CELL_ARM;
								this.targetWidth = 1154;
								this.targetHeight = 769;
								this.spawnCooldown = 5;
								this.stateTimer = 1;
							}
							return true;
						}
						// Hitting the arm while moles remain only holds it still for 90 ticks.
						// Hitting it last starts state 2 and awards 100000 points.
						if (this.shotsFired < this.totalShots - 1) {
							this.spawnCooldown = 90;
						} else {
							this.state = 2;
							this.endTimer = 80;
							grid[this.cursor] = MoleGame.CELL_BURROW;
							this.game.addScore(100000);
							this.game.queueTrigger(GameObject.position, 100000);
						}
						return true;
					}
				}
			}
		}
		return false;
	}

	public final boolean hitTap(Point pos) {
		return tryHit(pos, 160, 1000, true);
	}

	public final boolean hitAnywhere(Point pos) {
		return tryHit(pos, 160, 0, false);
	}

	public final boolean hitLarge(Point pos) {
		return tryHit(pos, 260, 1000, true);
	}

	public final boolean isGameOver() {
		if (this.state == 2) {
			return true;
		}
		return false;
	}

	public final boolean isFinished() {
		if (this.state == 3) {
			return true;
		}
		return false;
	}
}
