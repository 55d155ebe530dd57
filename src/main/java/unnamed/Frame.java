/*
 * Keeps a grid of up to 30 cells stored row by row, each with an int code (-1 when empty) and a
 * world position that moves with origin. setLayout must run first: it sets the size, positions and
 * default codes, and resets both trigger states. fillRow and fillColumn then assign codes, and the
 * attack methods test a target point against live cells and pass matches to fireAt, which scores
 * through the owning Level and clears the cell. After each change, recalculate rebuilds the live
 * count, bounds, topScore and threatLevel. rowState and columnState point back at this frame, so
 * their triggers can move it or read its column count.
 */
package unnamed;

public final class Frame implements Renderable, Collider, Tickable, ResourceTables
{
	/**
	 * Declared first because values and cells read it in their initializers, which run in textual
	 * order; columns*rows must not exceed it.
	 */
	private int capacity = 30;
	/**
	 * One code per cell at index row*columns+column; -1 marks an empty cell.
	 */
	public int[] values = new int[this.capacity];
	/**
	 * All entries are allocated once in the constructor and then only mutated in place, so callers
	 * may hold on to them.
	 */
	Point2D[] cells = new Point2D[this.capacity];
	public int columns;
	public int rows;
	public Point2D origin;
	public Level owner;
	public int spare;
	public Sprite rowState;
	public Navigator columnState;
	/**
	 * minX, maxX, minY and maxY are offsets from origin spanning the live cells, recomputed by
	 * recalculate.
	 */
	public int minX;
	public int maxX;
	private int maxY;
	public int minY;
	public int aliveCount;
	/**
	 * Half the starting cell count, at least 1; at or below it recalculate adds a bonus to
	 * topScore.
	 */
	private int minAlive;
	public int topScore;
	public int threatLevel;
	public int timer;

	public Frame()
	{
		for(int i = 0; i < this.capacity; ++i)
		{
			this.cells[i] = new Point2D();
		}

		this.origin = new Point2D();
		this.owner = ScrollBackground.getCanvas();
		this.rowState = new Sprite();
		this.columnState = new Navigator();
		// These back-references let applyRowTrigger call moveOrigin and let applyColumnTrigger
		// read columns.
		this.rowState.frames = this;
		this.columnState.route = this;
	}

	/**
	 * Mode 1 moves the grid and adds owner.spawnBudget to values[3]. Mode 2 orders values[1] and
	 * values[2] ascending and records the incoming order in values[4]. For example, {2, -1000,
	 * 1000, step} leaves values[4] at 0, while {2, 1000, -1000, step} swaps the pair and sets
	 * values[4] to 2.
	 */
	public final void applyRowTrigger(int[] data, int offset, int length)
	{
		this.rowState.applyTrigger(data, offset, length);
		Sprite state = this.rowState;
		state.visible = false;
		state.tileX = 0;
		state.tileY = 0;
		switch(state.values[0])
		{
			case 1:
				// Cell offsets are kept, so with a non-negative y every cell lands at y >= 10000,
				// where fireAt skips scoring.
				state.frames.moveOrigin(state.values[1], state.values[2] + 10000);
				state.values[3] += state.frames.owner.spawnBudget;
				break;
			case 2:
				if(state.values[1] < state.values[2])
				{
					state.values[4] = 0;
					return;
				}

				int swap = state.values[1];
				state.values[1] = state.values[2];
				state.values[2] = swap;
				state.values[4] = 2;
			default:
				break;
		}
	}

	/**
	 * Modes 1 to 5 point values[2] at the first or last column, and some also set values[1] or
	 * values[3].
	 */
	public final void applyColumnTrigger(int[] data, int offset, int length)
	{
		this.columnState.applyTrigger(data, offset, length);
		Navigator state = this.columnState;

		switch(state.values[0])
		{
			case 1:
				state.values[2] = 0;
				state.values[1] = 0;
				return;
			case 2:
				state.values[2] = state.route.columns - 1;
				state.values[1] = 0;
				return;
			case 3:
				state.values[2] = 0;
				state.values[3] = 2;
				return;
			case 4:
				state.values[2] = state.route.columns - 1;
				state.values[3] = 0;
				return;
			case 5:
				state.values[2] = 0;
				break;
			default:
				break;
		}
	}

	/**
	 * The index is not checked against rows or columns, only against the array length.
	 */
	public final int valueAt(int row, int column)
	{
		return this.values[row*this.columns + column];
	}

	public final Point2D cellAt(int row, int column)
	{
		return this.cells[row*this.columns + column];
	}

	/**
	 * In row mode 1 the shot is redirected to the topmost live cell of the column at or above row.
	 * Otherwise the given cell is used. recalculate runs even when nothing was hit.
	 */
	final void fireAt(int row, int column)
	{
		int code = -1;

		if(this.rowState.values[0] == 1)
		{
			// hit the first occupied cell from the top of the column
			for(int scanRow = 0; scanRow <= row; ++scanRow)
			{
				if((code = this.values[scanRow*this.columns + column]) != -1)
				{
					row = scanRow;
					break;
				}
			}
		}
		else
		{
			code = this.values[row*this.columns + column];
		}

		Point2D cell = this.cells[row*this.columns + column];

		if(code != -1 && cell.y < 10000)
		{
			Level stage = this.owner;

			if(stage.mode == 1 || stage.mode == 0)
			{
				// With the default code 5637, group is 5120, so points stay 500 and holdTime stays
				// 3000.
				int group = code & 0x3c00;
				int points = 500;
				int holdTime = 3000;

				switch(group)
				{
					case 6144:
					case 9216:
						points = 750;
						holdTime = 3500;
						break;
					case 7168:
					case 10240:
					case 13312:
						points = 1250;
						holdTime = 4500;
						break;
					case 15360:
						points = 2500;
						holdTime = 6000;
						break;
					default:
						break;
				}

				int basePoints = points;
				int kindBonus = 0;
				int kind;

				// Each consecutive hit of the same kind pays kindStreak*(25+points/10); at 500
				// points and a streak of 2 that is 150.
				if((kind = code & 0x300) == stage.lastKind)
				{
					++stage.kindStreak;
					kindBonus = stage.kindStreak*(25 + points/10);
				}
				else
				{
					stage.resetKindStreak();
					stage.lastKind = kind;
				}

				int levelBonus = 0;

				if(group == stage.lastLevel)
				{
					++stage.levelStreak;
					levelBonus = stage.levelStreak*(25 + points/10);
				}
				else
				{
					stage.resetLevelStreak();
					stage.lastLevel = group;
				}

				// The bonus uses the count from before the increment: at shotCount 3 it pays 150
				// and leaves the count at 4.
				int shotBonus = stage.shotCount++ * 50;
				stage.shotNumber = stage.shotCount;
				int remaining = stage.shotNumber;
				stage.digitCount = 0;

				// split the shot number into at most five decimal digits
				while(stage.digitCount < 5)
				{
					// Digits are stored least significant first, so 407 gives 7, 0, 4 with
					// digitCount 3; above 99999 only the low five digits are kept.
					stage.digits[stage.digitCount++] = remaining%10;

					if((remaining /= 10) == 0)
					{
						break;
					}
				}

				stage.setHoldTime(holdTime);
				int bonus = kindBonus + levelBonus + shotBonus;
				int total = basePoints + bonus;
				stage.addScore(total);
				stage.score += bonus;
				stage.showPopup(cell, total, stage.shotCount);

				if(stage.listener != null)
				{
					stage.listener.onHit(code);
				}
			}

			// The cell is cleared whenever it was live and above y 10000, whether or not the level
			// mode allowed scoring.
			this.values[row*this.columns + column] = -1;
		}

		this.recalculate();
	}

	/**
	 * Clears every live cell of the first row that has one, calling hitAt for each with no
	 * scoring; found only stops the outer loop.
	 */
	public final void fireFirstAvailable()
	{
		boolean found = false;

		for(int row = 0; row < this.rows && !found; ++row)
		{
			for(int column = 0; column < this.columns; ++column)
			{
				int index = row*this.columns + column;

				if(this.values[index] != -1)
				{
					found = true;
					this.values[index] = -1;
					Point2D cell = this.cells[index];
					Level stage = this.owner;
					int x = cell.x;
					int y = cell.y;
					stage.hitAt(x, y, false);
				}
			}
		}

		this.recalculate();
	}

	/**
	 * Fires at the first live cell, row by row, that passes both the y overlap and x proximity
	 * tests. hitAt receives the tested cell's position, which may differ from the cell fireAt
	 * cleared when row mode 1 redirects the shot.
	 */
	public final boolean attackAny(Point2D target)
	{
		for(int row = 0; row < this.rows; ++row)
		{
			for(int column = 0; column < this.columns; ++column)
			{
				Point2D cell = cellAt(row, column);

				if(valueAt(row, column) != -1 && ScrollBackground.overlaps(target.y, cell.y, 1000, 433) && ScrollBackground.nearby(target.x, cell.x, 160, 557))
				{
					fireAt(row, column);
					Point2D hit = cellAt(row, column);
					Level stage = this.owner;
					int x = hit.x;
					int y = hit.y;
					stage.hitAt(x, y, false);
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * Without owner.multiFire this stops at the first hit; with it, every matching cell is fired
	 * and true means at least one hit.
	 */
	public final boolean attackAll(Point2D target)
	{
		boolean anyHit = false;

		for(int row = 0; row < this.rows; ++row)
		{
			for(int column = 0; column < this.columns; ++column)
			{
				int code = valueAt(row, column);
				Point2D cell = cellAt(row, column);
				boolean hit = code != -1 && ScrollBackground.overlaps(target.y, cell.y, 1000, 433) ? this.owner.inRange(cell.x, 557) : false;
				anyHit = anyHit || hit;

				if(hit)
				{
					fireAt(row, column);
					Point2D hitCell = cellAt(row, column);
					Level stage = this.owner;
					int x = hitCell.x;
					int y = hitCell.y;
					stage.hitAt(x, y, false);

					if(!this.owner.multiFire)
					{
						return true;
					}
				}
			}
		}

		return anyHit;
	}

	/**
	 * Tests only x, so any live cell near the target's x is hit regardless of height.
	 */
	public final boolean attackInColumn(Point2D target)
	{
		for(int row = 0; row < this.rows; ++row)
		{
			for(int column = 0; column < this.columns; ++column)
			{
				int targetX = target.x;

				if(this.valueAt(row, column) != -1 && ScrollBackground.nearby(targetX, this.cellAt(row, column).x, 160, 557))
				{
					this.fireAt(row, column);
					Point2D hit = this.cellAt(row, column);
					Level stage = this.owner;
					int x = hit.x;
					int y = hit.y;
					stage.hitAt(x, y, false);
					return true;
				}
			}
		}

		return false;
	}

	public final boolean attackNearest(Point2D target)
	{
		return this.attackAny(target);
	}

	/**
	 * For 3 columns and 2 rows: aliveCount is 6, minAlive 3, maxX 1300, minX -1300, maxY 900, with
	 * cells at x -1300, 0, 1300 and y 0, 900. Indices from aliveCount up to capacity get -1.
	 */
	public final void setLayout(int columns, int rows)
	{
		this.columns = columns;
		this.rows = rows;
		this.origin.x = 0;
		this.origin.y = 0;
		this.aliveCount = this.columns*this.rows;
		this.minAlive = this.aliveCount*50/100;

		// A 1x1 grid gives 1*50/100 = 0, which would make the division in recalculate fail.
		if(this.minAlive < 1)
		{
			this.minAlive = 1;
		}

		for(int i = 0; i < this.capacity; ++i)
		{
			this.values[i] = i < this.aliveCount ? 5637 : -1;
		}

		this.topScore = 600;
		this.threatLevel = 3;
		this.timer = 0;
		this.maxX = (this.columns - 1)*1300/2;
		this.minX = -this.maxX;
		this.minY = 0;
		this.maxY = (this.rows - 1)*900;

		for(int row = 0; row < rows; ++row)
		{
			for(int column = 0; column < columns; ++column)
			{
				Point2D cell = this.cells[column + row*this.columns];
				cell.x = this.origin.x + this.minX + column*1300;
				cell.y = this.origin.y + row*900;
			}
		}

		this.rowState.values[0] = 0;
		this.columnState.values[0] = 0;
	}

	public final void fillRow(int row, int code)
	{
		for(int i = row*this.columns; i < row*this.columns + this.columns; ++i)
		{
			this.values[i] = code;
		}

		int score;

		if((score = difficultyScore(code)) > this.topScore)
		{
			this.topScore = score;
		}

		this.recalculate();
	}

	public final void fillColumn(int column, int code)
	{
		// Steps by columns, so with 3 columns and 2 rows, column 1 touches indices 1 and 4.
		for(int i = column; i < this.columns*this.rows + column; i += this.columns)
		{
			this.values[i] = code;
		}

		int score;

		if((score = difficultyScore(code)) > this.topScore)
		{
			this.topScore = score;
		}

		this.recalculate();
	}

	/**
	 * Shifts all 30 cells, including unused ones, so every cell keeps its offset from origin.
	 */
	public final void moveOrigin(int x, int y)
	{
		int dx = x - this.origin.x;
		int dy = y - this.origin.y;

		for(int i = 0; i < this.capacity; ++i)
		{
			this.cells[i].x += dx;
			this.cells[i].y += dy;
		}

		this.origin.x = x;
		this.origin.y = y;
	}

	/**
	 * Bounds and topScore are taken over live cells only; with none left they keep their previous
	 * values before the bonus below is added.
	 */
	private void recalculate()
	{
		this.aliveCount = 0;
		boolean first = true;

		for(int i = 0; i < this.columns*this.rows; ++i)
		{
			int code;

			if((code = this.values[i]) != -1)
			{
				++this.aliveCount;
				Point2D cell = this.cells[i];
				int score = difficultyScore(code);
				int dx = cell.x - this.origin.x;
				int dy = cell.y - this.origin.y;

				if(first)
				{
					this.topScore = score;
					this.minX = dx;
					this.maxX = dx;
					this.maxY = dy;
					this.minY = dy;
					first = false;
				}
				else
				{
					if(score > this.topScore)
					{
						this.topScore = score;
					}

					if(dx < this.minX)
					{
						this.minX = dx;
					}

					if(dx > this.maxX)
					{
						this.maxX = dx;
					}

					if(dy < this.minY)
					{
						this.minY = dy;
					}

					if(dy > this.maxY)
					{
						this.maxY = dy;
					}
				}
			}
		}

		if(this.topScore >= 1000)
		{
			this.threatLevel = 1;
		}
		else if(this.topScore >= 800)
		{
			this.threatLevel = 2;
		}
		else
		{
			this.threatLevel = 3;
		}

		// Scales the level by 3/rows, floored at 1: topScore 1000 with 5 rows gives min(1, 0),
		// raised to 1, while 800 with 2 rows stays 2. rows must be nonzero.
		this.threatLevel = Math.max(1, Math.min(this.threatLevel, this.threatLevel*3/this.rows));

		if(this.aliveCount <= 1)
		{
			this.topScore += 720;
			this.threatLevel = 1;
		}
		else if(this.aliveCount <= this.minAlive)
		{
			// With minAlive 3 and 2 cells left this adds (1+3-2)*480/3 = 320.
			this.topScore += (1 + this.minAlive - this.aliveCount)*480/this.minAlive;
			this.threatLevel = 1;
		}
	}

	/**
	 * Reads bits 0xC00: 2048 gives 800, 3072 gives 1000, and anything else, including 5637 (1024),
	 * gives 600.
	 */
	private static int difficultyScore(int code)
	{
		switch(code&3072)
		{
			case 2048:
				return 800;
			case 3072:
				return 1000;
			default:
				return 600;
		}
	}

	/**
	 * Reads bits 0x300: 256 gives 1, 768 gives 2, and 0 or 512 give 0.
	 */
	public static int levelOf(int code)
	{
		switch(code&768)
		{
			case 256:
				return 1;
			case 768:
				return 2;
			default:
				return 0;
		}
	}

	/**
	 * Reads bits 0x3000: 8192 gives 800, 12288 gives 550, otherwise 1500.
	 */
	public static int rangeOf(int code)
	{
		switch(code&12288)
		{
			case 8192:
				return 800;
			case 12288:
				return 550;
			default:
				return 1500;
		}
	}

	public final boolean hasAliveUnits()
	{
		return this.aliveCount > 0;
	}
}
