/*
 * Runs a menu described by data: loadMenuData reads three short tables (five fields per item, four
 * per option entry, two per text row), and each item's kind field picks how tick handles input and
 * how draw lays the item out. The layouts are an option carousel, wrapped text, a ranked list of
 * name and value pairs, a three-character entry editor, or a per-row grid of records. tick reads
 * keys and touch zones through the Renderer, moves currentItem and currentOption, and eases the
 * shown band position and height toward the targets set by setLayoutMode. Commands go first to the
 * Renderer's handleMenuEvent and reach handleCommand only when bit 0 of its result is clear.
 * Parent links in itemSettings let goBack return to the item and option it came from.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class MenuScreen
{

	/**
	 * Five shorts per item: kind, first entry index, end entry index (exclusive), a textTable row
	 * for the main label and command, and a textTable row for the alternate ones.
	 */
	short[] itemRanges;

	private int itemCount;

	/**
	 * Four shorts per option entry: text id, command, target item, and an enabled flag.
	 */
	short[] entryTable;

	/**
	 * Two shorts per row: a label text id and a command code.
	 */
	short[] textTable;

	/**
	 * Screen height minus one font line; setLabels draws the soft labels in that bottom line.
	 */
	private int areaHeight;

	private int lineHeight;

	/**
	 * rowPitch divided by lineHeight, recomputed on every setLayoutMode call.
	 */
	private int visibleRows;

	/**
	 * Pixel scroll of the current text or list, eased toward scrollTarget by animateScroll.
	 */
	private int scrollPos;

	private int scrollTarget;

	/**
	 * Band centre for layout mode 0, as a fraction of areaHeight out of 1024.
	 */
	private int viewTop;

	/**
	 * Centre of the focus band that shownY eases toward in tick.
	 */
	private int targetY;

	private int shownY;

	private int shownPitch;

	/**
	 * Target height of the focus band; shownPitch eases toward it.
	 */
	private int rowPitch;

	/**
	 * Set by skipNextTick and stopScroll; the next tick only clears it and returns.
	 */
	private boolean suppressTick;

	/**
	 * Height of sprite 53, read on the first draw; until then mode 1 leaves no room for the arrow
	 * markers.
	 */
	private int markerHeight;

	/**
	 * Index into primaryColors and secondaryColors, so it must stay between 0 and 3.
	 */
	private int paletteIndex;

	private int layoutMode;

	private static final int[] primaryColors = new int[] { 3513599, 5295165, 15026981, 15594225 };

	private static final int[] secondaryColors = new int[] { 992333, 2641176, 4725773, 3554637 };

	private static int backgroundColor = 16777215;

	/**
	 * Two shorts per item: the parent item to return to (-1 at a root) and the option last chosen
	 * in that item.
	 */
	private short[] itemSettings;

	private int currentItem;

	private int currentOption;

	/**
	 * Vertical shift of the carousel rows, stepped back to zero by slideStep in tick.
	 */
	private int slideOffset;

	private int slideStep;

	private Renderer display;

	PackedString itemText;

	private int lastItemId;

	/**
	 * Index 0 holds the line count; lines are numbered from 1.
	 */
	private short[] wrappedLines;

	private int baseOffset;

	private boolean canScrollUp;

	private boolean canScrollDown;

	/**
	 * Custom labels override text ids in resolveLabel; at most five distinct ids fit in these
	 * arrays.
	 */
	private int[] customIds;

	PackedString[] customLabels;

	private int customCount;

	private PackedString labelBuffer;

	/**
	 * Blend weight out of 1024 for the focus band flash; drawHighlight lowers it each frame.
	 */
	private int highlightFade;

	/**
	 * Ranked list stored as pairs: packed three-character name, then value.
	 */
	private int[] entries;

	private int entryCount;

	private PackedString renderBuffer;

	private int labelX;

	private int valueX;

	private int slotIndex;

	private int slotValue;

	private int animTick;

	private int highlightedEntry;

	private int activeColumn;

	private static final PackedString charset = new PackedString("ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789 ");

	private int charWidth;

	/**
	 * Charset index shown in each of the three editor columns.
	 */
	private int[] columnValues;

	private int lastLeftId;

	private int lastRightId;

	private PackedString leftLabel;

	private PackedString rightLabel;

	/**
	 * Pixels the over-long label has to scroll; zero when it fits or the item is not kind 0.
	 */
	private int marqueeEnd;

	private int marqueePos;

	private int marqueePause;

	/**
	 * Static buffer that every formatTime call overwrites.
	 */
	private static final PackedString[] timeParts = new PackedString[3];

	/**
	 * Four ints per row: value format (0 integer, 1 time), comparison order used by
	 * canAdjustValue, default packed name, default value.
	 */
	private int[] optionGrid;

	private int rowCount;

	private int columnCount;

	/**
	 * Pairs per cell at index (row * columnCount + column) * 2: packed name, then value.
	 */
	private int[] valueGrid;

	int currentRow;

	private int[] rowLabels;

	public MenuScreen(Renderer display, int baseOffset)
	{
		this.marqueeEnd = 0;
		this.marqueePos = 0;
		this.marqueePause = 0;
		this.display = display;
		// Stays -1 until setSize reads the font height.
		this.lineHeight = -1;
		// -1 never matches an item id, so the first switchItem always loads text.
		this.lastItemId = -1;
		this.itemText = new PackedString("");
		this.labelBuffer = new PackedString("");
		this.baseOffset = baseOffset;
		this.customIds = new int[5];
		this.customLabels = new PackedString[5];
		this.customCount = 0;
		this.highlightedEntry = -1;
		this.lastLeftId = -1;
		this.lastRightId = -1;
		this.leftLabel = new PackedString("");
		this.rightLabel = new PackedString("");
	}

	private int findCustomSlot(int id)
	{
		int slot = 0;

		while (slot < this.customCount)
		{
			if (this.customIds[slot] == id)
			{
				return slot;
			}
			++slot;
		}

		return -1;
	}

	public final void setCustomLabel(int id, PackedString label)
	{
		int slot;
		// An existing id has its label replaced in place; a new id is appended at customCount.
		if ((slot = this.findCustomSlot(id)) >= 0)
		{
			this.customLabels[slot] = label.copy();
		}
		else
		{
			this.customIds[this.customCount] = id;
			this.customLabels[this.customCount] = label.copy();
			++this.customCount;
		}
	}

	private PackedString resolveLabel(int id, PackedString buffer)
	{
		int slot;
		// A custom label wins over the text table; a mutable buffer is refilled so callers can
		// keep reusing it, otherwise a copy is returned so the stored label is never handed out.
		if ((slot = this.findCustomSlot(id)) >= 0)
		{
			if (buffer.isMutable())
			{
				buffer.setLength(0);
				buffer.concat(this.customLabels[slot]);
				return buffer;
			}
			else
			{
				return this.customLabels[slot].copy();
			}
		}
		else
		{
			return SceneFactory.getText(id, buffer);
		}
	}

	private static short[] readShortTable(DataInputStream stream, int width)
	{
		short[] table = null;

		try
		{
			int count;
			// The leading short is a record count, so width times that many shorts follow; on an
			// IOException the result is null if the count was not read, or a partly filled array
			// otherwise.
			table = new short[count = width * stream.readShort()];

			for (int index = 0; index < count; ++index)
			{
				table[index] = stream.readShort();
			}
		}
		catch (IOException e)
		{
			(new StringBuffer()).append("E>Failed reading menu block ").append(e).toString();
		}

		return table;
	}

	private void initLayout()
	{
		// Every item takes five shorts, so the item count is length / 5.
		this.itemCount = this.itemRanges.length / 5;
		this.itemSettings = new short[this.itemCount << 1];

		for (int index = 0; index < this.itemCount << 1; ++index)
		{
			// -1 in both fields means no parent and no remembered option.
			this.itemSettings[index] = -1;
		}

		this.currentItem = 0;
		// Starts on item 0 at its first option whose flag is exactly 1, or -1 when there is none.
		this.currentOption = this.findEnabledOption(this.currentItem);
		this.setCurrentSetting(1, this.currentOption);
		this.setLayoutMode(0, true);
		// Item 25's range ends baseOffset entries after its start
		int rangeEnd = this.getItemField(25, 1) + this.baseOffset;
		// Index 127 is 25 * 5 + 2, the end field of item 25, so item 25 ends up with baseOffset
		// options.
		this.itemRanges[127] = (short) rangeEnd;
		// Reads the font height and redoes the layout; before this lineHeight is still -1.
		this.setSize(this.display.getWidth(), this.display.getHeight());
		this.resetMarquee();
		this.paletteIndex = 0;
		this.display.optionsChanged();
	}

	public final int findEnabledOption(int item)
	{
		int count = this.getOptionCountFor(item);

		for (int option = 0; option < count; ++option)
		{
			// Only a flag of exactly 1 counts here, while countEnabled accepts any nonzero flag.
			if (this.getEntryValue(item, option, 3) == 1)
			{
				return option;
			}
		}

		return -1;
	}

	private void refreshFocus()
	{
		// Snaps to mode 0 first so shownY and shownPitch start from the narrow band, then sets
		// mode 1 without snapping so tick eases the band open around the centre.
		this.setLayoutMode(0, true);
		this.setLayoutMode(1, false);
	}

	private void onSelectionChanged(int fromItem, int toItem, boolean immediate)
	{
		int fromKind;
		if (fromItem >= 0)
		{
			fromKind = this.getItemField(fromItem, 0);
		}
		else
		{
			fromKind = -1;
		}

		int toKind = this.getItemField(toItem, 0);
		// Layout changes only when the kind changes: kind 0 returns to the narrow band and kinds
		// 1, 3, 4 and 5 use the tall centred band, both eased since snap is false; other kinds
		// keep the current mode.
		if (fromKind != toKind)
		{
			switch (toKind)
			{
				case 0:
					this.setLayoutMode(0, false);
					return;
				case 1:
				case 3:
				case 4:
				case 5:
					this.setLayoutMode(1, false);
					break;
				default:
					break;
			}
		}
	}

	public final void snapScrollBase(int viewTop)
	{
		this.setScrollBase(viewTop, true);
	}

	public final void setScrollBase(int viewTop, boolean snap)
	{
		this.viewTop = viewTop;
		this.setLayoutMode(0, snap);
	}

	public final void setLayoutMode(int mode, boolean snap)
	{
		this.layoutMode = mode;
		switch (mode)
		{
			case 0:
				this.rowPitch = this.lineHeight + 4;
				// Example: areaHeight 300 and viewTop 512 give targetY 150.
				this.targetY = this.areaHeight * this.viewTop >> 10;
				break;
			case 1:
				this.rowPitch = this.areaHeight - 8 - 2 * this.markerHeight;
				// Rounds down to whole lines: areaHeight 300, markerHeight 10 and lineHeight 16
				// give 282 - 10... that is 300 - 8 - 20 = 272, exactly 17 lines.
				this.rowPitch = this.rowPitch / this.lineHeight * this.lineHeight;
				this.targetY = this.areaHeight >> 1;
				break;
			default:
				break;
		}

		// drawFrame reads targetY and layoutMode, so it has to follow their update.
		this.drawFrame();
		// Without snap, tick moves shownPitch and shownY a third of the remaining gap per tick.
		if (snap)
		{
			this.shownPitch = this.rowPitch;
			this.shownY = this.targetY;
		}

		this.visibleRows = this.rowPitch / this.lineHeight;
	}

	public final void drawFrame()
	{
		// Every touch zone is rebuilt from scratch; the codes are the ones tick tests with
		// isKeyAllowed.
		this.display.clearTouchZones();
		int width = this.display.getWidth();
		int height = this.display.getHeight();
		// About 39% of the width and 12% of the height: width 240 gives 93 and height 320 gives
		// 37.
		int sideWidth = width * 400 >> 10;
		int bottomHeight = height * 120 >> 10;
		this.display.addTouchZone(0, height - bottomHeight, sideWidth, height, 32);
		this.display.addTouchZone(width - sideWidth, height - bottomHeight, width, height, 64);
		int top = this.targetY;
		int bottom = this.targetY;
		if (this.layoutMode == 0)
		{
			top -= Math.max(this.lineHeight, bottomHeight >> 1);
			bottom += Math.max(this.lineHeight, bottomHeight >> 1);
			// In mode 0 a band around targetY, at least one line or half the bottom strip each
			// way, acts as the select zone 4144.
			this.display.addTouchZone(0, top, width, bottom, 4144);
		}

		if (this.getCurrentKind() == 4)
		{
			// For the editor kind, the left and right thirds of the middle half map to 2052 and
			// 8200, which move the active column.
			this.display.addTouchZone(0, height >> 2, width / 3, height - (height >> 2), 2052);
			this.display.addTouchZone((width << 1) / 3, height >> 2, width, height - (height >> 2), 8200);
		}

		// Outside mode 0 top and bottom both equal targetY, so these two zones split the screen at
		// the band centre; 513 and 32770 are the codes tick uses to scroll or cycle options.
		this.display.addTouchZone(0, 0, width, top, 513);
		this.display.addTouchZone(0, bottom, width, height, 32770);
	}

	public final void loadMenuData()
	{
		try
		{
			PackedResourceStream source = new PackedResourceStream(6);
			DataInputStream stream;
			// A nonzero leading short stops loading and leaves the tables unset.
			if ((stream = new DataInputStream(source)).readShort() != 0)
			{
				return;
			}

			this.itemRanges = readShortTable(stream, 5);
			this.entryTable = readShortTable(stream, 4);
			this.textTable = readShortTable(stream, 2);
			// readShortTable catches its own read errors, so the catch below covers only the
			// stream setup and the header short.
			this.initLayout();
		}
		catch (IOException e)
		{
		}

	}

	private void resetMarquee()
	{
		this.marqueeEnd = 0;
		if (this.getCurrentKind() == 0)
		{
			// Example: width 176 leaves 172; a 200-pixel label exceeds 166, so marqueeEnd is 200 -
			// 172 + 8 = 36 and the label first sits at x = 2 - (-4) = 6 for a 1200 pause.
			int available = this.display.getWidth() - 4;
			int labelWidth;
			if ((labelWidth = SceneFactory.getTextWidth(this.getCurrentLabel())) > available - 6)
			{
				this.marqueePos = -4;
				this.marqueeEnd = labelWidth - available;
				this.marqueeEnd += 8;
				this.marqueePause = 1200;
			}

		}
	}

	private void startScroll(int direction)
	{
		// The carousel starts one line off and slides back 3 pixels per tick: lineHeight 16 and
		// direction 1 give -16, -13, ... -1, then 2 crosses zero and tick clears it, six ticks in
		// all.
		this.slideOffset = -this.lineHeight * direction;
		this.slideStep = direction * 3;
		// Flashes the band at about half strength.
		this.highlightFade = 500;
		this.resetMarquee();
	}

	private void animateScroll(int kind)
	{
		int lines = 0;
		switch (kind)
		{
			case 1:
				// A kind-1 item without wrapped text has nothing to scroll.
				if (this.wrappedLines == null)
				{
					this.scrollPos = 0;
					this.scrollTarget = 0;
					return;
				}

				lines = this.wrappedLines[0];
				break;
			case 3:
				lines = this.entryCount;
				break;
			case 5:
				// Each grid column takes two lines, its label and its record.
				lines = this.columnCount << 1;
				break;
			default:
				break;
		}

		if (lines <= this.visibleRows)
		{
			this.scrollPos = 0;
			this.scrollTarget = 0;
			return;
		}

		if (this.display.isKeyAllowed(513))
		{
			// Each press pages by two lines fewer than the view, so some lines stay in sight.
			this.scrollTarget -= (this.visibleRows - 2) * this.lineHeight;
		}
		else if (this.display.isKeyAllowed(32770))
		{
			this.scrollTarget += (this.visibleRows - 2) * this.lineHeight;
		}

		// Example: 30 lines, 10 visible rows and lineHeight 16 give maxScroll 320 and a page of
		// 128 pixels.
		int maxScroll = (lines - this.visibleRows) * this.lineHeight;
		this.canScrollUp = this.scrollTarget > 0;
		this.canScrollDown = this.scrollTarget < maxScroll;
		this.scrollTarget = Renderer.clamp(this.scrollTarget, 0, maxScroll);
		int step;
		// Eases a quarter of the gap per tick; once the gap is under 4 the quotient is 0 and the
		// position steps 1 pixel at a time until it lands.
		if ((step = (this.scrollTarget - this.scrollPos) / 4) != 0)
		{
			this.scrollPos += step;
			return;
		}

		if (this.scrollPos != this.scrollTarget)
		{
			int direction = this.scrollTarget > this.scrollPos ? 1 : -1;
			this.scrollPos += direction;
		}
	}

	public final void tick()
	{
		if (this.suppressTick)
		{
			this.suppressTick = false;
			return;
		}

		int kind;
		switch (kind = this.getCurrentKind())
		{
			case 1:
			case 3:
			case 5:
				this.animateScroll(kind);
				break;
			case 4:
			{
				// animTick drives the cursor pulse in the editor layout.
				this.animTick++;
				if (this.display.isKeyAllowed(513))
				{
					this.columnValues[this.activeColumn]++;
					// Column values wrap through the 37 charset characters in both directions.
					if (this.columnValues[this.activeColumn] >= charset.length())
					{
						this.columnValues[this.activeColumn] = 0;
					}
				}
				else if (this.display.isKeyAllowed(32770))
				{
					this.columnValues[this.activeColumn]--;
					if (this.columnValues[this.activeColumn] < 0)
					{
						this.columnValues[this.activeColumn] = charset.length() - 1;
					}
				}
				else if (this.display.isKeyAllowed(2052))
				{
					// The active column stops at 0 and 2 instead of wrapping.
					if (this.activeColumn > 0)
					{
						this.activeColumn--;
					}
				}
				else if (this.display.isKeyAllowed(8200) && this.activeColumn < 2)
				{
					this.activeColumn++;
				}
				break;
			}
			default:
			{
				int enabled = this.countEnabled();
				// With one or no enabled options the carousel stays put; needing more than one
				// also ensures the do-while loops below find an enabled option and end.
				if (enabled > 1)
				{
					if (this.display.isKeyAllowed(513))
					{
						do
						{
							--this.currentOption;
							if (this.currentOption < 0)
							{
								this.currentOption = this.getOptionCount() - 1;
							}
						}
						while (this.getCurrentValue(3) == 0);

						// Moving to the previous option starts the rows one line higher so they
						// slide down into place.
						this.startScroll(1);
					}
					else if (this.display.isKeyAllowed(32770))
					{
						do
						{
							this.currentOption++;
							if (this.currentOption >= this.getOptionCount())
							{
								this.currentOption = 0;
							}
						}
						while (this.getCurrentValue(3) == 0);

						this.startScroll(-1);
					}
				}

				// Scrolls an over-long label back and forth
				if (this.marqueeEnd > 0)
				{
					if (this.marqueePause > 0)
					{
						// The first 1200 pause lasts 18 ticks and each 800 pause 12 ticks.
						this.marqueePause -= 70;
						if (this.marqueePause <= 0 && this.marqueePos >= this.marqueeEnd)
						{
							// After the end pause the label jumps back to its start position and
							// holds again before scrolling anew.
							this.marqueePos = -4;
							this.marqueePause = 800;
						}

						break;
					}

					this.marqueePos++;
					if (this.marqueePos >= this.marqueeEnd)
					{
						this.marqueePause = 800;
					}
				}
				break;
			}
		}

		if (this.display.isKeyAllowed(4144))
		{
			int command;
			// The command comes from the item's main textTable row; 5 defers to the chosen
			// option's own command, sent only when some option is enabled.
			if ((command = this.getLabelValue(this.currentItem, 1)) == 5)
			{
				if (this.countEnabled() > 0)
				{
					this.dispatchCommand(this.getCurrentValue(1));
				}
			}
			else
			{
				this.dispatchCommand(command);
			}
		}
		else if (this.display.isKeyAllowed(524352))
		{
			// The alternate key sends the command from the item's alternate textTable row.
			this.dispatchCommand(this.getAltLabelValue(this.currentItem, 1));
		}

		if (this.slideStep != 0)
		{
			int previous = this.slideOffset;
			this.slideOffset += this.slideStep;
			// Stops once the offset reaches or crosses zero, when the product of old and new
			// values is no longer positive.
			if (previous * this.slideOffset <= 0)
			{
				this.slideOffset = 0;
				this.slideStep = 0;
			}
		}

		// Each value eases by a third of its gap and snaps when that rounds to 0; a pitch gap of
		// 252 closes by 84, then 56, then 37 and so on.
		int pitchStep = (this.rowPitch - this.shownPitch) / 3;
		int yStep = (this.targetY - this.shownY) / 3;
		if (pitchStep != 0)
		{
			this.shownPitch += pitchStep;
		}
		else
		{
			this.shownPitch = this.rowPitch;
		}

		if (yStep != 0)
		{
			this.shownY += yStep;
			return;
		}

		this.shownY = this.targetY;
	}

	private void dispatchCommand(int command)
	{
		// The Renderer sees each command first; bit 0 of its result marks it handled and
		// handleCommand is skipped.
		if ((this.display.handleMenuEvent(command) & 1) != 0)
		{
			return;
		}
		this.handleCommand(command);
	}

	public final boolean handleCommand(int command)
	{
		// Captured before any step can change currentItem or currentOption.
		int item = this.currentItem;
		int option = this.currentOption;
		switch (command)
		{
			case 0:
				break;
			case 1:
				// Opens the item named in the chosen option's target field.
				this.applyOption(item, this.getCurrentValue(2));
				break;
			case 2:
				this.applyOption(item, 42);
				break;
			case 6:
				this.goBack();
				break;
			case 8:
			case 9:
				// Command 8 applies only a language different from the current one, 9 always; the
				// option index is the language number. Clearing lastItemId makes the next
				// switchItem fetch text in the new language.
				if (command == 9 || option != SceneFactory.getLanguage())
				{
					SceneFactory.setLanguage(option);
					this.lastItemId = -1;
					this.display.saveLanguage();
				}

				this.goBack();
				break;
			case 14:
			{
				int slot = this.slotIndex;
				int packed = this.packColumns();
				int value = this.slotValue;

				// Shift the lower entries down to make room at the slot
				for (int row = this.entryCount - 1; row > slot; --row)
				{
					// The last row is overwritten, so the bottom entry drops out; with 20 rows and
					// slot 3, rows 19 down to 4 take rows 18 down to 3, then row 3 gets the new
					// pair.
					int target = row << 1;
					int source = target - 2;
					this.entries[target + 1] = this.entries[source + 1];
					this.entries[target] = this.entries[source];
				}

				// The name comes from the three editor columns and the value from the slot
				// selected in selectSlot.
				this.setEntryPair(slot, packed, value);
				this.highlightedEntry = this.slotIndex;
				this.display.setEntryData(this.entries);
				// Then shows item 22 with the new row highlighted and opens the band with
				// refreshFocus.
				this.selectEntry(-1, -1, 22, 0);
				this.refreshFocus();
				break;
			}
			case 16:
				this.highlightedEntry = -1;
				break;
			case 24:
				// The grid version writes column slotIndex of the current row, then shows item 15
				// + currentRow.
				this.setGridCell(this.currentRow, this.slotIndex, this.packColumns(), this.slotValue);
				this.highlightedEntry = this.slotIndex;
				this.display.setGridData(this.valueGrid);
				this.selectEntry(-1, -1, 15 + this.currentRow, 0);
				this.refreshFocus();
				break;
			default:
				// Unknown commands report false and change nothing.
				return false;
		}

		return true;
	}

	private void setCurrentSetting(int field, int value)
	{
		this.setItemValue(this.currentItem, field, value);
	}

	private void setItemValue(int item, int field, int value)
	{
		// Two shorts per item, so item 7 field 1 is index 15.
		this.itemSettings[(item << 1) + field] = (short) value;
	}

	private int getItemValue(int field)
	{
		int item = this.currentItem;
		return this.itemSettings[(item << 1) + field];
	}

	public final void resetHighlight(int unused)
	{
		// Restarts the band flash at full strength.
		this.highlightFade = 1024;
	}

	private void switchItem(int itemId)
	{
		// Text is resolved and wrapped only when the id changes, to the screen width minus 8;
		// wrappedLines[0] then holds the line count.
		if (itemId != this.lastItemId)
		{
			this.display.setFont(0);
			this.lastItemId = itemId;
			this.itemText = this.resolveLabel(itemId, this.itemText);
			this.wrappedLines = SceneFactory.wrapText(this.itemText, null, this.display.getWidth() - 8, (short) 124);
		}
	}

	private void resetScrollState()
	{
		this.scrollPos = 0;
		this.scrollTarget = 0;
		this.canScrollDown = false;
		this.canScrollUp = false;
		// animateScroll then zeroes the scroll if the content fits and sets the scroll markers
		// otherwise.
		this.animateScroll(this.getCurrentKind());
	}

	public final void selectEntry(int parentItem, int parentOption, int item, int option)
	{
		// Notifies the Renderer and, when leaving a kind-3 item, clears its highlight; this runs
		// while currentItem still names the old item.
		this.onItemChange(parentItem, item);
		this.currentItem = item;
		this.currentOption = option;
		this.resetMarquee();
		if (parentItem >= 0)
		{
			// Links the new item back to its parent and stores which parent option led here, so
			// goBack can restore both.
			this.setItemValue(item, 0, parentItem);
			if (parentOption >= 0)
			{
				this.setItemValue(parentItem, 1, parentOption);
			}
		}

		switch (this.getItemField(item, 0))
		{
			case 1:
				// Kind-1 text comes from the text id of the item's first entry.
				this.switchItem(this.getEntryValue(item, 0, 0));
				this.resetScrollState();
				break;
			case 3:
				this.resetScrollState();
				if (this.highlightedEntry >= 0)
				{
					// Scrolls to the page holding the highlighted row: visibleRows 10 gives pages
					// of 8 rows, so row 13 starts the view 13 / 8 * 8 = 8 rows down.
					int page = this.visibleRows - 2;
					this.scrollPos += this.highlightedEntry / page * page * this.lineHeight;
					this.scrollTarget = this.scrollPos;
				}

				this.animateScroll(this.getCurrentKind());
				break;
			case 4:
				// The editor shows text 50 as its caption.
				this.switchItem(50);
				break;
			case 5:
				this.resetScrollState();
				if (this.highlightedEntry >= 0)
				{
					int page = this.visibleRows - 2;
					// The row is doubled because each grid column takes two lines.
					this.scrollPos += (this.highlightedEntry << 1) / page * page * this.lineHeight;
					this.scrollTarget = this.scrollPos;
				}

				this.animateScroll(this.getCurrentKind());
				break;
			default:
				break;
		}

		this.onSelectionChanged(parentItem, item, false);
		this.display.refreshGridOption(item);
	}

	public final int getCurrentItem()
	{
		return this.currentItem;
	}

	public final int getCurrentOption()
	{
		return this.currentOption;
	}

	private int findEntryIndex(int item, int id)
	{
		// Searches the item's entry range for a matching text id and returns the absolute entry
		// index, or -1.
		int index = this.itemRanges[item * 5 + 1];

		for (short end = this.itemRanges[item * 5 + 2]; index < end; ++index)
		{
			if (this.entryTable[index << 2] == id)
			{
				return index;
			}
		}

		return -1;
	}

	public final void selectOption(int id)
	{
		short first = this.itemRanges[this.currentItem * 5 + 1];
		int index;
		if ((index = this.findEntryIndex(this.currentItem, id)) != -1)
		{
			// Converts the absolute index into an option number relative to the item's first
			// entry.
			this.currentOption = index - first;
		}

	}

	private void applyOption(int parentItem, int item)
	{
		int option = this.findEnabledOption(item);
		// Passes the current option as the parent option so goBack returns to it; the new item
		// starts on its first option flagged 1.
		this.selectEntry(parentItem, this.currentOption, item, option);
		this.highlightFade = 1024;
		if (item == 25)
		{
			// Item 25 opens with its cursor on the current language.
			this.currentOption = SceneFactory.getLanguage();
		}

	}

	public final void goBack()
	{
		int parent;
		// -1 marks a root item, where going back does nothing.
		if ((parent = this.getItemValue(0)) == -1)
		{
			return;
		}
		this.onItemChange(this.currentItem, parent);
		this.highlightFade = 1024;
		// Clears the current item's parent link, so a later entry from elsewhere sets it afresh.
		this.setCurrentSetting(0, -1);
		// Takes both items explicitly, so it can run before currentItem changes.
		this.onSelectionChanged(this.currentItem, parent, false);
		this.currentItem = parent;
		// Restores the parent's remembered option; max turns a stored -1 into 0.
		this.currentOption = Math.max(0, this.getItemValue(1));
		this.resetMarquee();
	}

	private int countEnabled()
	{
		int count = this.getOptionCount();
		int enabled = 0;

		for (int option = 0; option < count; ++option)
		{
			if (this.getOptionField(option, 3) != 0)
			{
				enabled++;
			}
		}

		return enabled;
	}

	private int getOptionCount()
	{
		return this.getOptionCountFor(this.currentItem);
	}

	private int getOptionCountFor(int item)
	{
		return this.itemRanges[item * 5 + 2] - this.itemRanges[item * 5 + 1];
	}

	private int getEntryValue(int item, int option, int field)
	{
		// Option numbers count from the item's first entry, and each entry has four fields.
		int index = this.itemRanges[item * 5 + 1] + option;
		return this.entryTable[(index << 2) + field];
	}

	public final void setEntryValue(int item, int id, int value)
	{
		int index;
		if ((index = this.findEntryIndex(item, id)) >= 0)
		{
			this.entryTable[(index << 2) + 3] = (short) value;
		}

	}

	private int getOptionField(int option, int field)
	{
		return this.getEntryValue(this.currentItem, option, field);
	}

	private int getCurrentValue(int field)
	{
		return this.getEntryValue(this.currentItem, this.currentOption, field);
	}

	private int getItemField(int item, int field)
	{
		return this.itemRanges[item * 5 + field];
	}

	private int getTextValue(int index, int field)
	{
		return this.textTable[(index << 1) + field];
	}

	private int getLabelValue(int item, int field)
	{
		// Item field 3 picks the textTable row; getAltLabelValue uses field 4 the same way.
		return this.getTextValue(this.getItemField(item, 3), field);
	}

	private int getAltLabelValue(int item, int field)
	{
		return this.getTextValue(this.getItemField(item, 4), field);
	}

	private void drawHighlight(Painter graphics, boolean focused)
	{
		int width = this.display.getWidth();
		int top = this.shownY - (this.shownPitch >> 1);
		// The clip stays set afterwards, so the caller's content is confined to the band until
		// resetClip.
		graphics.setClip(2, top, width - 4, this.shownPitch);
		if (this.highlightFade > 0)
		{
			// Fades by 105 per frame: from 1024 it reaches zero in 10 frames, from 500 in 5.
			this.highlightFade = Math.max(this.highlightFade - 105, 0);
			graphics.setColor(Renderer.blendColor(0, this.getPrimaryColor(), this.highlightFade));
			graphics.fillRect(2, top, width - 4, this.shownPitch - 1);
		}
	}

	private void drawFocusFrame(Painter graphics)
	{
		Renderer.resetClip(graphics);
		this.drawPanel(graphics, 2, this.shownY - (this.shownPitch >> 1), this.display.getWidth() - 4, this.shownPitch);
	}

	public static PackedString formatTime(int millis)
	{
		// Example: 83456 ms gives centis 8345, seconds 83, minutes 1, secondPart 23 and hundredths
		// 45; text 71 supplies the pattern the three parts are joined into.
		int centis = millis / 10;
		int seconds = centis / 100;
		int minutes = seconds / 60;
		int hundredths = centis - seconds * 100;
		int secondPart = seconds - minutes * 60;
		PackedString pattern = SceneFactory.getText(71, null);
		timeParts[0] = new PackedString(String.valueOf(minutes));
		// Seconds and hundredths are padded to two digits; minutes are not padded.
		timeParts[1] = new PackedString(secondPart < 10 ? (new StringBuffer()).append("0").append(secondPart).toString() : String.valueOf(secondPart));
		timeParts[2] = new PackedString(hundredths < 10 ? (new StringBuffer()).append("0").append(hundredths).toString() : String.valueOf(hundredths));
		return pattern.join(timeParts);
	}

	private int findPrevEnabled(int option)
	{
		int count = this.getOptionCount();
		int steps = 0;

		do
		{
			++steps;
			if (--option < 0)
			{
				option = count - 1;
			}
		}
		while (this.getOptionField(option, 3) == 0 && steps < count + 1);

		return option;
	}

	private int findNextEnabled(int option)
	{
		int count = this.getOptionCount();
		int steps = 0;

		do
		{
			++steps;
			if (++option >= count)
			{
				option = 0;
			}
		}
		while (this.getOptionField(option, 3) == 0 && steps < count + 1);

		return option;
	}

	private PackedString getCurrentLabel()
	{
		return this.getLabelFor(this.currentOption);
	}

	private PackedString getLabelFor(int option)
	{
		return this.resolveLabel(this.getOptionField(option, 0), this.labelBuffer);
	}

	public final void draw(Painter graphics)
	{
		this.display.fillScreen(graphics, 0);
		this.display.setFont(0);
		if (this.markerHeight == 0)
		{
			// setLayoutMode in mode 1 reserves room for two markers of this height.
			this.markerHeight = Renderer.spriteHeight(53);
		}

		int kind;
		switch (kind = this.getCurrentKind())
		{
			case 1:
			{
				int width = this.display.getWidth();
				this.drawHighlight(graphics, true);
				if (this.wrappedLines[0] > this.visibleRows)
				{
					// Lines count from 1: scrollPos 40 and lineHeight 16 give firstLine 3, two
					// lines skipped and an 8-pixel offset; one extra line fills the partial row at
					// the bottom.
					int firstLine = 1 + this.scrollPos / this.lineHeight;
					int skipped = firstLine - 1;
					int offset = this.scrollPos - skipped * this.lineHeight;
					int lineCount = Math.min(this.wrappedLines[0] - skipped, this.visibleRows) + 1;
					int top = this.shownY - (this.shownPitch >> 1);
					SceneFactory.drawTextLines(this.itemText, this.wrappedLines, firstLine, lineCount, width >> 1, top - offset, Graphics.TOP | Graphics.HCENTER);
					// Reset before the markers so they can sit outside the band clip.
					Renderer.resetClip(graphics);
					int markerOffset = this.shownPitch / 2 + 4;
					if (this.canScrollUp)
					{
						drawUpMarker(graphics, width >> 1, this.shownY - markerOffset);
					}

					if (this.canScrollDown)
					{
						drawDownMarker(graphics, width >> 1, this.shownY + markerOffset);
					}
				}
				else
				{
					// Text that fits is centred vertically on the band.
					int textHeight = this.wrappedLines[0] * this.lineHeight;
					SceneFactory.drawTextLines(this.itemText, this.wrappedLines, 1, this.wrappedLines[0], width >> 1, this.shownY - textHeight / 2, Graphics.TOP | Graphics.HCENTER);
				}

				this.drawFocusFrame(graphics);
				break;
			}
			case 2:
			{
				this.drawBackground(graphics);
				int width = this.display.getWidth();
				int enabled = this.countEnabled();
				this.drawHighlight(graphics, true);
				int centerX = width >> 1;
				if (enabled > 1)
				{
					int pitch = this.lineHeight;
					// Previous, current and next rows are centred on shownY and shifted by
					// slideOffset while a slide runs.
					int y = this.shownY - (pitch * 3 >> 1) + this.slideOffset;
					int previous = this.findPrevEnabled(this.currentOption);
					int next = this.findNextEnabled(this.currentOption);
					this.display.drawOption(previous, this.getOptionField(previous, 0), centerX, y);
					int currentY = y + pitch;
					this.display.drawOption(this.currentOption, this.getOptionField(this.currentOption, 0), centerX, currentY);
					this.display.drawOption(next, this.getOptionField(next, 0), centerX, currentY + pitch);
				}
				else
				{
					int y = this.shownY - (this.lineHeight >> 1);
					this.display.drawOption(this.currentOption, this.getOptionField(this.currentOption, 0), centerX, y);
				}

				if (enabled > 1)
				{
					Renderer.resetClip(graphics);
					int markerOffset = this.shownPitch / 2 + 4;
					drawUpMarker(graphics, centerX, this.shownY - markerOffset);
					drawDownMarker(graphics, centerX, this.shownY + markerOffset);
				}

				this.drawFocusFrame(graphics);
				break;
			}
			case 3:
			{
				if (this.entries != null)
				{
					this.drawHighlight(graphics, true);
					// First visible row, capped so it stays inside the list.
					int firstRow = Math.min(this.scrollPos / this.lineHeight, this.entryCount - 1);
					int offset = this.scrollPos - firstRow * this.lineHeight;
					// One row beyond the view is drawn to fill the partly scrolled bottom line.
					int endRow = Math.min(firstRow + this.visibleRows + 1, this.entryCount);
					int pitch = this.lineHeight;
					int y = this.shownY - (this.shownPitch >> 1) - offset;

					for (int row = firstRow; row < endRow; ++row)
					{
						if (this.highlightedEntry == row)
						{
							// Pulses between the two palette colours with weight getTime() % 10 *
							// 100, cycling from 0 to 900.
							graphics.setColor(Renderer.blendColor(this.getPrimaryColor(), this.getSecondaryColor(), this.display.getTime() % 10 * 100));
							graphics.fillRect(2, y, this.display.getWidth() - 4, this.lineHeight);
						}

						this.renderBuffer.setLength(0);
						this.renderBuffer.appendInt(row + 1);
						this.renderBuffer.appendString(". ");
						// The rank is right-aligned and the name left-aligned at the same labelX,
						// so they meet there; the value is right-aligned at valueX.
						Renderer.drawString(this.renderBuffer, this.labelX, y, Graphics.TOP | Graphics.RIGHT);
						int index = row << 1;
						this.renderBuffer.setLength(3);
						int packed = this.entries[index];

						for (int charIndex = 0; charIndex < 3; ++charIndex)
						{
							this.renderBuffer.setCharAt(charIndex, unpackChar(packed, charIndex));
						}

						Renderer.drawString(this.renderBuffer, this.labelX, y, Graphics.TOP | Graphics.LEFT);
						this.renderBuffer.setLength(0);
						this.renderBuffer.appendInt(this.entries[index + 1]);
						Renderer.drawString(this.renderBuffer, this.valueX, y, Graphics.TOP | Graphics.RIGHT);
						y += pitch;
					}

					Renderer.resetClip(graphics);
					int markerOffset = this.shownPitch / 2 + 4;
					if (this.canScrollUp)
					{
						drawUpMarker(graphics, this.display.getWidth() >> 1, this.shownY - markerOffset);
					}

					if (this.canScrollDown)
					{
						drawDownMarker(graphics, this.display.getWidth() >> 1, this.shownY + markerOffset);
					}

					this.drawFocusFrame(graphics);
				}
				break;
			}
			case 4:
			{
				this.drawBackground(graphics);
				int markerHeight = Renderer.spriteHeight(53);
				int blockHeight = 4 * this.lineHeight + 12 + 4 + (markerHeight << 1);
				// Centres the banner, value line, editor panel and caption block in the area.
				int top = this.areaHeight - blockHeight >> 1;
				SceneFactory.getText(51, this.labelBuffer);
				// Banner copies are spaced by the text width plus two character widths and drift 4
				// pixels per time unit, wrapping every step.
				int step = SceneFactory.getTextWidth(this.labelBuffer) + (this.charWidth << 1);

				// Scrolling banner along the top
				for (int x = -((this.display.getTime() << 2) % step); x < this.display.getWidth(); x += step)
				{
					this.display.drawString(51, x, top, Graphics.TOP | Graphics.LEFT);
				}

				int y = top + this.lineHeight;
				// The value line pulses over a 50-tick cycle of animTick.
				graphics.setColor(Renderer.blendColor(this.getPrimaryColor(), 0, this.animTick % 50 * 20));
				graphics.fillRect(2, y, this.display.getWidth() - 4, this.lineHeight);
				int centerX = this.display.getWidth() >> 1;
				PackedString valueText = null;
				// Item 23 shows the pending value as an integer; item 24 formats it by the current
				// row's format field.
				switch (this.currentItem)
				{
					case 23:
						this.renderBuffer.setLength(0);
						this.renderBuffer.appendInt(this.slotValue);
						valueText = this.renderBuffer;
						break;
					case 24:
						switch (this.getOptionValueAt(this.currentRow, 0))
						{
							case 0:
								this.renderBuffer.setLength(0);
								this.renderBuffer.appendInt(this.slotValue);
								valueText = this.renderBuffer;
								break;
							case 1:
								valueText = formatTime(this.slotValue);
								break;
							default:
								break;
						}
						break;
					default:
						break;
				}

				SceneFactory.drawText(valueText, centerX, y, Graphics.TOP | Graphics.HCENTER);
				int panelY = y + (3 + this.lineHeight);
				int panelHeight = this.lineHeight + 2 * (markerHeight + 2) + 12;
				this.drawPanel(graphics, -3, panelY, this.display.getWidth() + 6, panelHeight);
				int middleX = this.display.getWidth() >> 1;
				int rowY = panelY + (markerHeight + 6 + 2 + 1);
				// Columns are about 1.46 character widths wide; charWidth 10 gives 14.
				int columnWidth = this.charWidth * 1500 >> 10;
				int cursorColor = Renderer.blendColor(this.getPrimaryColor(), this.getSecondaryColor(), this.display.getTime() % 10 * 100);
				// Column 1 is centred on middleX, so activeColumn 0 puts the cursor one column
				// width to the left.
				int cursorX = middleX + columnWidth * (this.activeColumn - 1) - columnWidth / 2;
				graphics.setColor(cursorColor);
				graphics.fillRect(cursorX, rowY, columnWidth, this.lineHeight);
				int charX = middleX - columnWidth;

				for (int column = 0; column < 3; ++column)
				{
					// Anchor 17 equals TOP | HCENTER, centring each character in its column.
					SceneFactory.drawChars(charset, this.columnValues[column], 1, charX, rowY, 17);
					charX += columnWidth;
				}

				int boxWidth = columnWidth * 3 + 6 + 1;
				int boxHeight = this.lineHeight + 6 + 1;
				int boxX = this.display.getWidth() - boxWidth >> 1;
				rowY -= 4;
				this.drawPanel(graphics, boxX, rowY, boxWidth, boxHeight);
				int arrowX = cursorX + (columnWidth >> 1);
				Renderer.drawSpriteAnchored(graphics, 53, 0, arrowX, rowY + 1, Graphics.BOTTOM | Graphics.HCENTER);
				Renderer.drawSpriteAnchored(graphics, 53, 1, arrowX, rowY + boxHeight, Graphics.TOP | Graphics.HCENTER);
				int middleY = rowY + boxHeight / 2 + 1;
				// The side arrows appear only when there is a column to move to.
				if (this.activeColumn > 0)
				{
					Renderer.drawSpriteAnchored(graphics, 53, 2, boxX + 1, middleY, Graphics.VCENTER | Graphics.RIGHT);
				}

				if (this.activeColumn < 2)
				{
					Renderer.drawSpriteAnchored(graphics, 53, 3, boxX + boxWidth, middleY, Graphics.VCENTER | Graphics.LEFT);
				}

				Renderer.resetClip(graphics);
				int textX = this.display.getWidth() >> 1;
				int textY = rowY + (this.lineHeight + 9 + markerHeight + 4);
				SceneFactory.drawTextLines(this.itemText, this.wrappedLines, 1, this.wrappedLines[0], textX, textY, Graphics.TOP | Graphics.HCENTER);
				break;
			}
			case 5:
			{
				if (this.optionGrid != null && this.valueGrid != null && this.rowLabels != null)
				{
					this.drawHighlight(graphics, true);
					int lineCount = this.columnCount << 1;
					int firstLine = Math.min(this.scrollPos / this.lineHeight, lineCount - 1);
					int offset = this.scrollPos - firstLine * this.lineHeight;
					int endLine = Math.min(firstLine + this.visibleRows, lineCount);
					int pitch = this.lineHeight;
					int y = this.shownY - (this.shownPitch >> 1) - offset;
					// Names start as far from the left edge as valueX is from the right.
					int nameX = this.display.getWidth() - this.valueX;
					if (lineCount < this.visibleRows)
					{
						// A short grid is centred: (lineCount << 9) * lineHeight >> 10 is half its
						// height.
						y = this.shownY - ((lineCount << 9) * this.lineHeight >> 10);
					}

					// Each column takes two lines: its label, then its record
					for (int line = firstLine; line < endLine; ++line)
					{
						int column = line / 2;
						switch (line % 2)
						{
							case 0:
								this.display.drawString(this.rowLabels[column], nameX, y, Graphics.TOP | Graphics.LEFT);
								y += pitch;
								break;
							case 1:
							{
								if (this.highlightedEntry == column)
								{
									graphics.setColor(Renderer.blendColor(this.getPrimaryColor(), this.getSecondaryColor(), this.display.getTime() % 10 * 100));
									graphics.fillRect(2, y, this.display.getWidth() - 4, this.lineHeight);
								}

								// + binds before <<, so this is (currentRow * columnCount +
								// column) * 2.
								int index = this.currentRow * this.columnCount + column << 1;
								this.renderBuffer.setLength(3);
								int packed = this.valueGrid[index];

								for (int charIndex = 0; charIndex < 3; ++charIndex)
								{
									this.renderBuffer.setCharAt(charIndex, unpackChar(packed, charIndex));
								}

								Renderer.drawString(this.renderBuffer, nameX, y, Graphics.TOP | Graphics.LEFT);
								switch (this.getOptionValueAt(this.currentRow, 0))
								{
									case 0:
										this.renderBuffer.setLength(0);
										this.renderBuffer.appendInt(this.valueGrid[index + 1]);
										Renderer.drawString(this.renderBuffer, this.valueX, y, Graphics.TOP | Graphics.RIGHT);
										break;
									case 1:
										Renderer.drawString(formatTime(this.valueGrid[index + 1]), this.valueX, y, Graphics.TOP | Graphics.RIGHT);
										break;
									default:
										break;
								}

								y += pitch;
								// Separators go between columns, not after the last one.
								if (column < this.columnCount - 1)
								{
									int separatorY = y;
									graphics.setColor(Renderer.blendColor(this.getPrimaryColor(), this.getSecondaryColor(), 512));
									graphics.drawLine(0, separatorY, this.display.getWidth(), separatorY);
								}
								break;
							}
							default:
								break;
						}
					}

					Renderer.resetClip(graphics);
					int markerOffset = this.shownPitch / 2 + 4;
					if (this.canScrollUp)
					{
						drawUpMarker(graphics, this.display.getWidth() >> 1, this.shownY - markerOffset);
					}

					if (this.canScrollDown)
					{
						drawDownMarker(graphics, this.display.getWidth() >> 1, this.shownY + markerOffset);
					}

					this.drawFocusFrame(graphics);
				}
				break;
			}
			default:
			{
				this.drawBackground(graphics);
				int width = this.display.getWidth();
				int enabled = this.countEnabled();
				this.drawHighlight(graphics, true);
				int centerX = width >> 1;
				if (enabled > 1)
				{
					int pitch = this.lineHeight;
					int y = this.shownY - (pitch * 3 >> 1) + this.slideOffset;
					int previous = this.findPrevEnabled(this.currentOption);
					int next = this.findNextEnabled(this.currentOption);
					Renderer.drawString(this.getLabelFor(previous), centerX, y, Graphics.TOP | Graphics.HCENTER);
					int currentY = y + pitch;
					if (this.marqueeEnd > 0)
					{
						// A scrolling label is left-aligned and shifted by marqueePos; otherwise
						// it is centred.
						Renderer.drawString(this.getCurrentLabel(), 2 - this.marqueePos, currentY, Graphics.TOP | Graphics.LEFT);
					}
					else
					{
						Renderer.drawString(this.getCurrentLabel(), centerX, currentY, Graphics.TOP | Graphics.HCENTER);
					}

					Renderer.drawString(this.getLabelFor(next), centerX, currentY + pitch, Graphics.TOP | Graphics.HCENTER);
				}
				else
				{
					int y = this.shownY - (this.lineHeight >> 1);
					if (this.marqueeEnd > 0)
					{
						Renderer.drawString(this.getCurrentLabel(), 2 - this.marqueePos, y, Graphics.TOP | Graphics.LEFT);
					}
					else
					{
						Renderer.drawString(this.getCurrentLabel(), centerX, y, Graphics.TOP | Graphics.HCENTER);
					}
				}

				if (enabled > 1)
				{
					Renderer.resetClip(graphics);
					int markerOffset = this.shownPitch / 2 + 4;
					drawUpMarker(graphics, centerX, this.shownY - markerOffset);
					drawDownMarker(graphics, centerX, this.shownY + markerOffset);
				}

				this.drawFocusFrame(graphics);
				break;
			}
		}

		switch (kind)
		{
			// Only kind-2 items fetch their soft labels per option.
			case 2:
				this.refreshLabels(true);
				return;
			default:
				this.refreshLabels(false);
				return;
		}
	}

	private void drawPanel(Painter graphics, int x, int y, int width, int height)
	{
		graphics.setColor(backgroundColor);
		graphics.drawRect(x + 1, y + 1, width - 3, height - 3);
		// The outer and inner frames alternate between two colours on odd and even time values.
		graphics.setColor((this.display.getTime() & 1) != 0 ? 8765662 : 7052211);
		graphics.drawRect(x, y, width - 1, height - 1);
		graphics.drawRect(x + 2, y + 2, width - 5, height - 5);
	}

	public final void setLabels(int leftId, int rightId, boolean perOption)
	{
		// Label text is refetched only when an id changes, or on every call when perOption is set;
		// the drawing below runs every call.
		if (this.lastLeftId != leftId || this.lastRightId != rightId || perOption)
		{
			// A negative id leaves that side undrawn and its cached text unchanged.
			if (leftId >= 0)
			{
				this.lastLeftId = leftId;
				this.leftLabel = perOption ? SceneFactory.getOptionText(this.currentOption, leftId, this.leftLabel) : SceneFactory.getText(leftId, this.leftLabel);
			}

			if (rightId >= 0)
			{
				this.lastRightId = rightId;
				this.rightLabel = perOption ? SceneFactory.getOptionText(this.currentOption, rightId, this.rightLabel) : SceneFactory.getText(rightId, this.rightLabel);
			}

			int totalWidth = SceneFactory.getTextWidth(this.leftLabel) + SceneFactory.getTextWidth(this.rightLabel);
			// Abbreviate both labels when they don't fit side by side
			if (rightId >= 0 && leftId >= 0 && totalWidth > this.display.getWidth() * 9 / 10)
			{
				this.leftLabel = this.leftLabel.substring(0, 3);
				PackedString shortened;
				(shortened = new PackedString(4, 0)).append(this.leftLabel);
				shortened.appendString(".");
				this.leftLabel = shortened;
				this.rightLabel = this.rightLabel.substring(0, 3);
				(shortened = new PackedString(4, 0)).append(this.rightLabel);
				shortened.appendString(".");
				this.rightLabel = shortened;
			}
		}

		if (leftId >= 0)
		{
			Renderer.drawString(this.leftLabel, 1, this.display.getHeight() - 1, Graphics.BOTTOM | Graphics.LEFT);
		}

		if (rightId >= 0)
		{
			Renderer.drawString(this.rightLabel, this.display.getWidth() - 1, this.display.getHeight() - 1, Graphics.BOTTOM | Graphics.RIGHT);
		}

	}

	private void refreshLabels(boolean perOption)
	{
		this.display.setFont(0);
		this.setLabels(this.getLabelValue(this.currentItem, 0), this.getAltLabelValue(this.currentItem, 0), perOption);
	}

	private void drawBackground(Painter graphics)
	{
		this.display.drawMenuBackground(graphics, this.currentItem);
	}

	public final void skipNextTick()
	{
		this.suppressTick = true;
	}

	public final void stopScroll()
	{
		// Unlike skipNextTick, also ends the flash and any carousel slide at once.
		this.suppressTick = true;
		this.highlightFade = 0;
		this.slideOffset = 0;
		this.slideStep = 0;
	}

	public final void setSize(int width, int height)
	{
		// About 20% and 90% of the width: width 240 gives labelX 46 and valueX 240 - 24 = 216.
		this.labelX = width * 200 >> 10;
		this.valueX = width + (width * -100 >> 10);
		this.display.setFont(0);
		this.lineHeight = SceneFactory.getFontHeight();
		this.areaHeight = height - this.lineHeight;
		// The item kind is passed as the layout mode, so kinds 0 and 1 set the band while other
		// kinds keep the previous rowPitch and targetY, which are then snapped.
		this.setLayoutMode(this.getCurrentKind(), true);
	}

	private static void drawUpMarker(Painter graphics, int x, int y)
	{
		Renderer.drawSpriteAnchored(graphics, 53, 0, x, y, Graphics.BOTTOM | Graphics.HCENTER);
	}

	private static void drawDownMarker(Painter graphics, int x, int y)
	{
		Renderer.drawSpriteAnchored(graphics, 53, 1, x, y, Graphics.TOP | Graphics.HCENTER);
	}

	public final int getAreaHeight()
	{
		return this.areaHeight;
	}

	public final boolean canAdjustValue(int row, int column, int value)
	{
		// Compares with the stored value of that cell; the row's order field sets the direction: 0
		// accepts only smaller values, 1 only larger, anything else neither.
		int stored = this.valueGrid[(row * this.columnCount + column << 1) + 1];
		switch (this.getOptionValueAt(row, 1))
		{
			case 0:
				if (value < stored)
				{
					return true;
				}
				return false;
			case 1:
				if (value > stored)
				{
					return true;
				}
				return false;
			default:
				return false;
		}
	}

	public final int findRowAt(int value)
	{
		for (int row = 0; row < this.entryCount; ++row)
		{
			// Returns the first row whose value is below the given one, its insertion point when
			// values run in descending order as resetEntries sets them; -1 when none is below.
			if (value > this.entries[(row << 1) + 1])
			{
				return row;
			}
		}

		return -1;
	}

	private void setEntryPair(int row, int packed, int value)
	{
		this.entries[(row << 1) + 1] = value;
		this.entries[row << 1] = packed;
	}

	private void setGridCell(int row, int column, int packed, int value)
	{
		this.valueGrid[(row * this.columnCount + column << 1) + 1] = value;
		this.valueGrid[row * this.columnCount + column << 1] = packed;
	}

	public final void setCurrentRow(int row)
	{
		this.currentRow = row;
	}

	public final int getOptionValueAt(int row, int field)
	{
		return this.optionGrid[(row << 2) + field];
	}

	public final void resetEntries()
	{
		this.entries = new int[40];
		// Twenty default rows with values falling from 2,000,000 to 100,000 in steps of 100,000.
		this.entryCount = 20;

		for (int row = 0; row < 20; ++row)
		{
			this.setEntryPair(row, 5784664, (20 - row) * 100000);
		}

		this.initRenderState();
	}

	public final void setEntries(int[] entries)
	{
		// The array is kept as given, so command 14 later writes into the caller's array.
		this.entries = entries;
		this.entryCount = entries.length / 2;
		this.initRenderState();
	}

	private void initRenderState()
	{
		this.renderBuffer = new PackedString(10, 1);
		this.columnValues = new int[3];
		this.display.setFont(0);
		// Width of the first charset character, used to size the editor columns.
		this.charWidth = SceneFactory.getCharsWidth(charset, 0, 1);
		this.highlightedEntry = -1;
	}

	public final void resetScores()
	{
		// Restores defaults for both the list and the grid, then hands both arrays to the
		// Renderer.
		this.resetEntries();
		this.fillGrid();
		this.display.setEntryData(this.entries);
		this.display.setGridData(this.valueGrid);
	}

	private void fillGrid()
	{
		for (int row = 0; row < this.rowCount; ++row)
		{
			for (int column = 0; column < this.columnCount; ++column)
			{
				this.setGridCell(row, column, this.getOptionValueAt(row, 2), this.getOptionValueAt(row, 3));
			}
		}

	}

	// Takes one of three 8-bit characters packed into an int
	private static char unpackChar(int packed, int index)
	{
		// The shift is index * 8, so index 0 is the low byte; packColumns writes column c at the
		// same shift.
		return (char) (packed >> (index << 3) & 0xff);
	}

	public final void selectSlot(int slot, int value)
	{
		this.selectEntry(-1, -1, 23, 0);
		this.slotIndex = slot;
		this.slotValue = value;
		this.animTick = 0;
		this.activeColumn = 0;
	}

	public final void selectGridCell(int row, int slot, int value)
	{
		this.selectEntry(-1, -1, 24, 0);
		this.currentRow = row;
		this.slotIndex = slot;
		this.slotValue = value;
		this.animTick = 0;
		this.activeColumn = 0;
	}

	private int packColumns()
	{
		int packed = 0;

		for (int column = 0; column < 3; ++column)
		{
			// Column c lands in bits 8c to 8c + 7; charset characters are all ASCII, so the byte
			// cast keeps each value positive.
			packed |= (byte) charset.charAt(this.columnValues[column]) << (column << 3);
		}

		return packed;
	}

	public final int getColumnValue(int column)
	{
		return this.columnValues[column];
	}

	public final void setColumnValue(int column, int value)
	{
		this.columnValues[column] = value;
	}

	public final void setGridData(int[] options, int[] labels, int[] values)
	{
		this.optionGrid = options;
		// Four ints per option row; the column count is the number of labels.
		this.rowCount = options.length / 4;
		this.rowLabels = labels;
		this.columnCount = labels.length;
		// Supplied values are kept as given; otherwise every cell is filled from its row's default
		// name and value.
		if (values != null)
		{
			this.valueGrid = values;
			return;
		}

		this.valueGrid = new int[2 * this.rowCount * this.columnCount];
		this.fillGrid();
	}

	private void onItemChange(int fromItem, int toItem)
	{
		// The Renderer is told about the new item before anything else changes.
		this.display.updateMenuItem(toItem);
		if (fromItem >= 0)
		{
			switch (this.getItemField(fromItem, 0))
			{
				case 3:
					this.highlightedEntry = -1;
					break;
				default:
					break;
			}
		}
	}

	private int getCurrentKind()
	{
		return this.getItemField(this.currentItem, 0);
	}

	public final void setPalette(int index)
	{
		this.paletteIndex = index;
	}

	public final int getPrimaryColor()
	{
		return primaryColors[this.paletteIndex];
	}

	public final int getSecondaryColor()
	{
		return secondaryColors[this.paletteIndex];
	}

	public final int getLineHeight()
	{
		return this.lineHeight;
	}

	public final int getFocusY()
	{
		// Returns the target centre, not the eased shownY.
		return this.targetY;
	}
}
