/*
 * Abstract base for level widgets, picked by create from a kind number 0-4 and bound to a Level
 * stage and a level index. The constructor stores stage, level and type, calls
 * ScrollBackground.loadLevel(3), and then calls the subclass's init. Because init runs from this
 * constructor, it runs before the subclass's own field initializers and constructor body.
 * Subclasses set the protected tuning fields and call activateNext, which animates the stage's
 * live units and measures how far down they reach. While that stays under 7300, activateNext
 * attaches one empty unit with a delay that spends any unused budget.
 */
package unnamed;

public abstract class BaseWidget {
    public static final int[] TIMINGS = {
            1, 1, 5784664, 60000,
            0, 1, 5784664, 100000,
            0, 1, 5784664, 100000,
            1, 1, 5784664, 60000,
            1, 0, 5784664, 300000
    };
    public static final int[] SIZES = {
            0x0200,
            0x0100,
            0x0300
    };
    public static final int[] OFFSETS = {
            0x1400,
            0x2400,
            0x1800,
            0x2800,
            0x3400,
            0x1C00,
            0x3C00
    };
    /**
     * Scanned in order by findCode, which compares only bits 8-13 (mask 0x3F00) of each entry; the
     * first entry is also the fallback.
     */
    private static int[] CODES = {
            5637, 9734, 13826, 6660, 10755, 7681, 15872, 5395, 9492, 13584,
            6418, 10513, 7439, 15630, 5900, 9997, 14089, 6923, 11018, 7944,
            16135};
    protected int itemCount;
    protected int minDelay;
    /**
     * Delay allowance per attachment: activateNext adds whatever part of it is still unspent since
     * lastCarry to the next attached unit's delay.
     */
    protected int budget;
    protected int baseValue;
    private int total;
    protected int lastCarry;
    protected boolean toggle;
    protected int step;
    protected int amplitude;
    protected Level stage;
    protected int level;
    protected int value;
    protected int elapsed;
    private int type;

    /**
     * Kinds outside 0-4 return null, so callers must check the result before use.
     */
    public static final BaseWidget create(final int kind, final Level stage, final int level) {
        switch (kind) {
            case 0:
                return new SprintWidget(stage, level);
            case 1:
                return new StandardWidget(stage, level);
            case 2:
                return new StandardAltWidget(stage, level);
            case 3:
                return new SprintAltWidget(stage, level);
            case 4:
                return new MarathonWidget(stage, level);
            default:
                return null;
        }
    }

    public BaseWidget(final Level stage, final int level, final int type) {
        this.stage = stage;
        this.level = level;
        this.type = type;
        ScrollBackground.loadLevel(3);
        this.init();
    }

    protected abstract void init();

    public abstract void update(final int v);

    public abstract void paint(final Painter p);

    public boolean isSuspended() {
        return false;
    }

    /**
     * Depends only on type, not on progress: type 4 counts as complete from the start and every
     * other type never does.
     */
    public final boolean isComplete() {
        if (this.type == 4) {
            return true;
        }
        return false;
    }

    public boolean canAdvance(final int value) {
        return true;
    }

    public void onTick(final int value) {
    }

    public int getValue() {
        return this.value;
    }

    public final int getLevel() {
        return this.level;
    }

    public final int getType() {
        return this.type;
    }

    public abstract void reset();

    // draws the time as minutes, seconds and hundredths, two digits each
    protected final void drawTime(final Painter painter, final int time) {
        // Example: time 83456 gives hundredths 8345, seconds 83 and minutes 1, so hundredthsPart
        // is 45 and secondsPart is 23, drawn as 01 23 45.
        final int hundredths = time / 10;
        final int seconds = hundredths / 100;
        final int minutes = seconds / 60;
        int hundredthsPart = hundredths - seconds * 100;
        int secondsPart = seconds - minutes * 60;
        int hundredthsTens = hundredthsPart / 10;
        int hundredthsUnits = hundredthsPart - hundredthsTens * 10;
        if (hundredthsTens >= 10) {
            hundredthsTens %= 10;
        }
        int secondsTens = secondsPart / 10;
        int secondsUnits = secondsPart - secondsTens * 10;
        int minutesTens = minutes / 10;
        int minutesUnits = minutes - minutesTens * 10;
        // Digits sit at centerX minus 4, 3 and 1 digit widths and at centerX plus 1, 3 and 4
        // widths, with the image 89 separators at plus and minus 1.5 widths between the pairs.
        final int digitWidth = DigitFont.width(39);
        final int centerX = this.stage.width / 2;
        final int y = this.stage.y;
        painter.drawImage(ImageBank.get(89), centerX - digitWidth * 15 / 10, y, 33);
        painter.drawImage(ImageBank.get(89), centerX + digitWidth * 15 / 10, y, 33);
        DigitFont.drawDigit(painter, 39, minutesTens, centerX - (digitWidth << 2), y, 36);
        DigitFont.drawDigit(painter, 39, minutesUnits, centerX - digitWidth * 3, y, 36);
        DigitFont.drawDigit(painter, 39, secondsTens, centerX - digitWidth, y, 36);
        DigitFont.drawDigit(painter, 39, secondsUnits, centerX + digitWidth, y, 40);
        DigitFont.drawDigit(painter, 39, hundredthsTens, centerX + digitWidth * 3, y, 40);
        DigitFont.drawDigit(painter, 39, hundredthsUnits, centerX + (digitWidth << 2), y, 40);
    }

    /**
     * group is the masked bit pattern itself, not a shifted index: findCode(0x2600) returns 9734
     * (0x2606), and a group that no entry has, such as 0x0100, falls back to 5637.
     */
    protected static int findCode(final int group) {
        int code = 5637;
        for (int index = 0; index < BaseWidget.CODES.length; index++) {
            if ((BaseWidget.CODES[index] & 0x3F00) == group) {
                code = BaseWidget.CODES[index];
                break;
            }
        }
        return code;
    }

    protected void onAttach(final Frame frame) {
    }

    /**
     * Swings a unit around origin.x by amplitude, with both bounds clamped to plus or minus 5000.
     * Example with amplitude 300 and origin.x 100: one call sets flag 3 and applies {2, -200, 400,
     * step}, and the next call sets flag 4 and applies {2, 400, -200, step}.
     */
    protected void animate(final Frame frame) {
        frame.setFlags(new int[]{(this.toggle ? 3 : 4)}, 0, 1);
        final int offset = this.toggle ? this.amplitude : (-this.amplitude);
        this.toggle = !this.toggle;
        frame.apply(new int[]{
                2,
                Math.max(-5000, frame.origin.x - offset),
                Math.min(5000, frame.origin.x + offset),
                this.step
        }, 0, 4);
    }

    /**
     * Each live unit visited must hold a TriggerData in rowState, or the casts below throw. The
     * break means at most one empty unit is attached per call.
     */
    protected final void activateNext() {
        this.total = 0;
        for (int index = 0; index < this.itemCount; index++) {
            final Frame frame;
            if ((frame = this.stage.units[index]).aliveCount > 0) {
                if (frame.rowState.enabled) {
                    this.animate(frame);
                }
                Object unused = null;
                // A unit's bottom is its top plus 900 per row, and the top is values[2] when
                // values[0] is 1, else origin.y. Example: 3 rows at origin.y 2000 reach 4700.
                final int rowsHeight = frame.rows * 900;
                if (((TriggerData) frame.rowState).values[0] == 1) {
                    this.total = Math.max(this.total, ((TriggerData) frame.rowState).values[2] + rowsHeight);
                } else {
                    this.total = Math.max(this.total, frame.origin.y + rowsHeight);
                }
            }
        }
        if (this.total < 7300) {
            // attach the first unit without living members
            for (int index = 0; index < this.itemCount; index++) {
                final Frame frame;
                if ((frame = this.stage.units[index]).aliveCount <= 0) {
                    final Frame target = frame;
                    final BaseWidget widget = this;
                    widget.onAttach(target);
                    int delay = 300;
                    // Example: budget 1000, elapsed 5000 and lastCarry 4600 give carry 600, so
                    // delay is 900 and lastCarry becomes 5600. At elapsed 6000 carry is -400, so
                    // delay stays 300 and lastCarry becomes 6000.
                    final int carry = widget.budget - (widget.elapsed - widget.lastCarry);
                    widget.lastCarry = widget.elapsed;
                    if (carry > 0) {
                        delay = carry + 300;
                        widget.lastCarry += carry;
                    }
                    target.apply(new int[]{
                            1,
                            widget.baseValue,
                            Math.max(widget.minDelay, widget.total + 900),
                            delay
                    }, 0, 4);
                    break;
                }
            }
        }
    }
}
