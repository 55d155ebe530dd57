/*
 * Fills up to three of the stage's frames with waves of notes and then sets each frame's motion.
 * reset picks four weight tables and a base rate by level and draws a starting note. update starts
 * a new wave when no frame has live items, choosing a pattern type that uses one, two or three
 * frames and one of five variants. Once every live frame reports its rows done, update calls
 * setChannelPitch and reverses direction. A note joins an offset code and a size code, nextNote
 * changes one of them per call, and onTick supplies the note the next wave starts from.
 */
package unnamed;

public final class BonusTimer extends BaseWidget {

    /**
     * Weight tables that reset assigns per level: seven-entry tables pick an OFFSETS index,
     * three-entry tables a SIZES index or a pattern type, and five-entry tables a variant.
     */
    private static final int[] bassSteps = {1, 3, 3};
    private static final int[] contourSteps = {0, 1, 2, 3, 4};
    private static final int[] bassSteps2 = {1, 1, 1};
    private static final int[] leadSteps = {1, 3, 3, 3, 2, 2, 1};
    private static final int[] leadSteps2 = {1, 2, 2};
    private static final int[] midSteps = {1, 2, 3, 3, 2};
    private static final int[] midSteps2 = {3, 3, 2};
    private static final int[] leadSteps3 = {1, 2, 2, 2, 1, 1, 1};
    private static final int[] midSteps3 = {1, 2, 3, 2, 1};
    private static final int[] pitchTable = {2, 2, 1};
    /**
     * Same array as pitchTable, so at level 2 stepsB and stepsC get identical weights.
     */
    private static final int[] pitchTableAlias = pitchTable;
    private static final int[] harmonySteps = {1, 2, 2, 2, 1, 1, 0};
    private static final int[] riffSteps = {2, 3, 2, 1, 0};
    private static final int[] rhythmTable = {3, 2, 1};
    /**
     * Same array as rhythmTable, so at level 1 stepsB and stepsC get identical weights.
     */
    private static final int[] rhythmTableAlias = rhythmTable;
    private static final int[] fillSteps = {2, 2, 2, 1, 0, 0, 0};
    private static final int[] tailSteps = {3, 2, 0};
    private static final int[] dropSteps = {3, 2, 1, 0, 0};
    private static final int[] ornamentSteps = {3, 1, 0};
    private static final int[] echoSteps = {2, 1, 1, 0, 0, 0, 0};
    /**
     * Last note produced; fills that reuse it match the fill before them.
     */
    private int currentNote;
    /**
     * 0, 1 or 2, one less than the number of frames the wave uses.
     */
    private int patternType;
    private int patternVariant;
    /**
     * Bits 10 to 13 of a note (mask 15360, 0x3C00); sizeCode holds bits 8 and 9 (mask 768, 0x300),
     * so OR-ing the two never overlaps.
     */
    private int offsetCode;
    private int sizeCode;
    /**
     * Note the next wave starts from, set by reset or onTick.
     */
    private int previousNote;
    /**
     * Selects what nextNote changes: true changes the size, false the offset; it flips after each
     * call.
     */
    private boolean toggle2;
    /**
     * Direction for the next setChannelPitch, toggled each time all live frames finish.
     */
    private boolean flip;
    private int baseRate;
    /**
     * Rate given to new frames; it decays from baseRate toward half of it as elapsed grows.
     */
    private int currentRate;
    private int[] stepsA;
    private int[] stepsB;
    private int[] stepsC;
    private int[] stepsD;
    private WeightedRandom rngA;
    private WeightedRandom rngB;
    private WeightedRandom rngC;
    private WeightedRandom rngD;

    public BonusTimer(final Level host, final int level) {
        super(host, level, 1);
    }
    
    protected final void init() {
        this.rngA = new WeightedRandom();
        this.rngB = new WeightedRandom();
        this.rngC = new WeightedRandom();
        this.rngD = new WeightedRandom();
        this.reset();
    }
    
    /**
     * Levels 0 to 4 pick the tables and a base rate from 7000 down to 6000; any other level keeps
     * the previous tables.
     */
    public final void reset() {
        final int level;
        switch (level = super.level) {
            case 0: {
                this.stepsA = BonusTimer.echoSteps;
                this.stepsB = BonusTimer.ornamentSteps;
                this.stepsD = BonusTimer.dropSteps;
                this.stepsC = BonusTimer.tailSteps;
                this.baseRate = 7000;
                break;
            }
            case 1: {
                this.stepsA = BonusTimer.fillSteps;
                this.stepsB = BonusTimer.rhythmTable;
                this.stepsD = BonusTimer.riffSteps;
                this.stepsC = BonusTimer.rhythmTableAlias;
                this.baseRate = 6800;
                break;
            }
            case 2: {
                this.stepsA = BonusTimer.harmonySteps;
                this.stepsB = BonusTimer.pitchTable;
                this.stepsD = BonusTimer.midSteps3;
                this.stepsC = BonusTimer.pitchTableAlias;
                this.baseRate = 6500;
                break;
            }
            case 3: {
                this.stepsA = BonusTimer.leadSteps3;
                this.stepsB = BonusTimer.midSteps2;
                this.stepsD = BonusTimer.midSteps;
                this.stepsC = BonusTimer.leadSteps2;
                this.baseRate = 6200;
                break;
            }
            case 4: {
                this.stepsA = BonusTimer.leadSteps;
                this.stepsB = BonusTimer.bassSteps2;
                this.stepsD = BonusTimer.contourSteps;
                this.stepsC = BonusTimer.bassSteps;
                this.baseRate = 6000;
                break;
            }
        }
        this.flip = true;
        // Weights must be in place before the draws below.
        this.rngA.setWeights(this.stepsA, 0);
        this.rngB.setWeights(this.stepsB, 0);
        this.rngC.setWeights(this.stepsC, 0);
        this.rngD.setWeights(this.stepsD, 0);
        this.offsetCode = BaseWidget.OFFSETS[this.rngA.nextIndex()];
        this.sizeCode = BaseWidget.SIZES[this.rngB.nextIndex()];
        // Both notes start equal, so the first wave opens with this note unless onTick replaces
        // it.
        this.previousNote = (this.currentNote = BaseWidget.findCode(this.offsetCode | this.sizeCode));
        // Random starting choice of which half nextNote changes first.
        this.toggle2 = (ScrollBackground.random.nextInt() % 2 == 0);
        this.currentRate = this.baseRate;
    }

    /**
     * Stores the note the next wave starts from; the wave in progress is untouched.
     */
    public final void onTick(final int note) {
        this.previousNote = note;
    }
    
    public final void update(final int time) {
        // Advances by a fixed 70 per call, ignoring time.
        super.elapsed += 70;
        final int halfRate = this.baseRate >> 1;
        // With baseRate 7000, half is 3500: the rate is 7000 at elapsed 0 and 3500 + 3500 * 120000
        // / 240000 = 5250 at elapsed 120000, then nears 3500. The product fits in int while half
        // is at most 17895.
        this.currentRate = halfRate + halfRate * 120000 / (super.elapsed + 120000);
        int busy = 0;
        // A wave is live while any of the first five frames has items alive.
        for (int i = 0; i < 5; ++i) {
            if (this.stage.frames[i].aliveCount > 0) {
                busy = 1;
                break;
            }
        }
        // No live items: a new wave starts from previousNote, split into its offset and size bits.
        if (busy == 0) {
            this.currentNote = this.previousNote;
            this.offsetCode = (this.currentNote & 15360);
            this.sizeCode = (this.currentNote & 768);
            this.patternType = this.rngC.nextIndex();
            this.patternVariant = this.rngD.nextIndex();
            switch (this.patternType) {
                case 0: {
                    // Type 0 uses one frame with a 5 by 3 layout at offset 0. Variant 0 gives all
                    // rows one new note, variants 1 and 2 repeat row 0 in row 1 and change row 2,
                    // and variant 3 changes every row.
                    this.setChannelEnvelope(0, 5, 3, 0);
                    final int variant = this.patternVariant;
                    final Frame frame = this.stage.frames[0];
                    switch (variant) {
                        case 0: {
                            frame.fillRow(0, this.nextNote());
                            frame.fillRow(1, this.currentNote);
                            frame.fillRow(2, this.currentNote);
                            break;
                        }
                        case 1:
                        case 2: {
                            frame.fillRow(0, this.nextNote());
                            frame.fillRow(1, this.currentNote);
                            frame.fillRow(2, this.nextNote());
                            break;
                        }
                        case 3: {
                            frame.fillRow(0, this.nextNote());
                            frame.fillRow(1, this.nextNote());
                            frame.fillRow(2, this.nextNote());
                            break;
                        }
                        case 4: {
                            frame.fillRow(0, this.nextNote());
                            frame.fillRow(1, this.nextNote());
                            // Columns 1 and 3 reuse row 1's note; forcing toggle2 false makes row
                            // 2 differ by offset, and columns 0 and 4 then take row 2's note.
                            frame.fillColumn(1, this.currentNote);
                            frame.fillColumn(3, this.currentNote);
                            this.toggle2 = false;
                            frame.fillRow(2, this.nextNote());
                            frame.fillColumn(0, this.currentNote);
                            frame.fillColumn(4, this.currentNote);
                            break;
                        }
                    }
                    break;
                }
                case 1: {
                    // Type 1 uses two frames at offsets -3000 and 3000, and a coin flip swaps
                    // which one gets the first fill.
                    this.setChannelEnvelope(0, 3, 2, -3000);
                    this.setChannelEnvelope(1, 3, 2, 3000);
                    final int variant = this.patternVariant;
                    Frame first = this.stage.frames[0];
                    Frame second = this.stage.frames[1];
                    if (ScrollBackground.random.nextInt() % 2 == 0) {
                        final Frame swap = first;
                        first = second;
                        second = swap;
                    }
                    switch (variant) {
                        // Variant 0 puts one note in all four rows, while variant 1 gives each
                        // frame its own note in both rows.
                        case 0: {
                            first.fillRow(0, this.nextNote());
                            first.fillRow(1, this.currentNote);
                            second.fillRow(0, this.currentNote);
                            second.fillRow(1, this.currentNote);
                            break;
                        }
                        case 1: {
                            first.fillRow(0, this.nextNote());
                            first.fillRow(1, this.currentNote);
                            second.fillRow(0, this.nextNote());
                            second.fillRow(1, this.currentNote);
                            break;
                        }
                        case 2:
                        case 3: {
                            // Variants 2 and 3 keep the incoming note in the first row and force
                            // an offset change for the next.
                            first.fillRow(0, this.currentNote);
                            this.toggle2 = false;
                            first.fillRow(1, this.nextNote());
                            second.fillRow(0, this.nextNote());
                            second.fillRow(1, this.nextNote());
                            break;
                        }
                        case 4: {
                            // Variant 4 changes the note for every row and forces each row of the
                            // second frame to differ by offset.
                            first.fillRow(0, this.nextNote());
                            this.toggle2 = false;
                            second.fillRow(0, this.nextNote());
                            first.fillRow(1, this.nextNote());
                            this.toggle2 = false;
                            second.fillRow(1, this.nextNote());
                            break;
                        }
                    }
                    break;
                }
                case 2: {
                    // Type 2 uses three single-row frames at -3500, 0 and 3500, and the coin flip
                    // swaps only the outer two.
                    this.setChannelEnvelope(0, 2, 1, -3500);
                    this.setChannelEnvelope(1, 2, 1, 0);
                    this.setChannelEnvelope(2, 2, 1, 3500);
                    final int variant = this.patternVariant;
                    Frame left = this.stage.frames[0];
                    final Frame middle = this.stage.frames[1];
                    Frame right = this.stage.frames[2];
                    if (ScrollBackground.random.nextInt() % 2 == 0) {
                        final Frame swap = left;
                        left = right;
                        right = swap;
                    }
                    switch (variant) {
                        case 0: {
                            // Variants 0 and 1 give one frame a new note and the others that same
                            // note; variants 2 and 3 give every frame a new note, left to right or
                            // right to left.
                            left.fillRow(0, this.nextNote());
                            middle.fillRow(0, this.currentNote);
                            right.fillRow(0, this.currentNote);
                            break;
                        }
                        case 1: {
                            middle.fillRow(0, this.nextNote());
                            left.fillRow(0, this.currentNote);
                            right.fillRow(0, this.currentNote);
                            break;
                        }
                        case 2: {
                            left.fillRow(0, this.nextNote());
                            middle.fillRow(0, this.nextNote());
                            right.fillRow(0, this.nextNote());
                            break;
                        }
                        case 3: {
                            right.fillRow(0, this.nextNote());
                            middle.fillRow(0, this.nextNote());
                            left.fillRow(0, this.nextNote());
                            break;
                        }
                        case 4: {
                            // Variant 4 fills columns 0 and 1 in each frame, alternating new and
                            // repeated notes.
                            middle.fillColumn(0, this.nextNote());
                            left.fillColumn(1, this.currentNote);
                            middle.fillColumn(1, this.nextNote());
                            right.fillColumn(0, this.currentNote);
                            left.fillColumn(0, this.nextNote());
                            right.fillColumn(1, this.currentNote);
                            break;
                        }
                    }
                    break;
                }
            }
        }
        // busy was taken before any refill, so a wave started on this update gets no
        // setChannelPitch call until a later update.
        if (busy != 0) {
            int allDone = 1;
            for (int i = 0; i < 5; ++i) {
                Frame frame;
                // Frames with no live items are skipped, and one live frame whose rows are not
                // done holds everything back.
                if ((frame = this.stage.frames[i]).aliveCount > 0 && !frame.rowState.done) {
                    allDone = 0;
                    break;
                }
            }
            if (allDone != 0) {
                switch (this.patternType) {
                    case 0: {
                        this.setChannelPitch(0, 4500, 800);
                        break;
                    }
                    case 1: {
                        this.setChannelPitch(0, 2000, 600);
                        this.setChannelPitch(1, 2000, 600);
                        break;
                    }
                    case 2: {
                        this.setChannelPitch(0, 1500, 400);
                        this.setChannelPitch(1, 1500, 400);
                        this.setChannelPitch(2, 1500, 400);
                        break;
                    }
                }
                this.flip = !this.flip;
            }
        }
    }
    
    /**
     * Writes 2, origin.x plus and minus spread in an order set by flip, and period, then mode 1 or
     * 2. With spread 2000, origin.x 0 and flip true this gives 2, 2000, -2000, 600 and mode 1;
     * with flip false it gives 2, -2000, 2000, 600 and mode 2.
     */
    private void setChannelPitch(final int channel, final int spread, final int period) {
        final Frame frame = this.stage.frames[channel];
        final int direction = this.flip ? 1 : -1;
        frame.setValues(new int[]{2, frame.origin.x + direction * spread, frame.origin.x - direction * spread, period}, 0, 4);
        frame.setModes(new int[]{this.flip ? 1 : 2}, 0, 1);
    }
    
    // Changes either the size or the offset part of the note, alternately, to a different value
    private int nextNote() {
        // Each loop draws until the value differs from the current one, so the active weights must
        // allow at least two distinct values or the loop never ends.
        if (this.toggle2) {
            int size;
            for (size = this.sizeCode; size == this.sizeCode; size = BaseWidget.SIZES[this.rngB.nextIndex()]) {}
            this.sizeCode = size;
        }
        else {
            int offset;
            for (offset = this.offsetCode; offset == this.offsetCode; offset = BaseWidget.OFFSETS[this.rngA.nextIndex()]) {}
            this.offsetCode = offset;
        }
        this.toggle2 = !this.toggle2;
        // Later fills in the same wave reuse this value through currentNote.
        this.currentNote = BaseWidget.findCode(this.sizeCode | this.offsetCode);
        return this.currentNote;
    }

    /**
     * Sets the layout and four values: 1, the horizontal offset, the current decayed rate and 300.
     * The rate is read at call time, so later waves get a lower one.
     */
    private void setChannelEnvelope(final int channel, final int columns, final int rows, final int offset) {
        final Frame frame = this.stage.frames[channel];
        this.stage.frames[channel].setLayout(columns, rows);
        frame.setValues(new int[]{1, offset, this.currentRate, 300}, 0, 4);
    }
    
    /**
     * Draws nothing.
     */
    public final void paint(final Painter painter) {
    }
    
    /**
     * Never blocks advancing.
     */
    public final boolean canAdvance(final int time) {
        return true;
    }
    
    public final int getValue() {
        // Returns the stage's phase field rather than a value held here.
        return this.stage.phase;
    }
}
