/*
 * Generates waves for the host's formations from per-mode weight tables. reset loads four
 * WeightedRandom generators and a base rate; init must create the generators first. When all five
 * formations are empty, update picks a layout and a fill pattern, sizes and launches up to three
 * formations through setEnvelope, and fills their rows or columns with codes from nextNote. Once
 * every active formation reports settled, configureChannel sweeps them side to side, flipping
 * polarity after each sweep. onHit only stores startPhase, which the next wave starts from.
 */
package unnamed;

/**
 * Wave pattern driver fed by weighted lookup tables.
 *
 * <p>{@link #reset} picks the weight tables and base rate for the current
 * {@code difficulty}. When no formation is active, {@link #update(int)} chooses a
 * layout of one to three formations, sizes them, and fills their rows or
 * columns with pattern codes. Once every active formation has settled, the
 * formations are swept side to side, alternating direction each time.
 */
public final class MelodyPlayer extends Mode {

    /**
     * Weight tables for the four weighted-random generators.
     *
     * <p>{@link #pulseTable} weights the choice from {@link Mode#offsets};
     * {@link #noteTable} weights the choice from {@link Mode#widths};
     * {@link #lengthTable} weights the layout variant and
     * {@link #accentTable} the fill variant.
     */
    private int[] pulseTable;
    private int[] noteTable;
    private int[] lengthTable;
    private int[] accentTable;

    /** Current value drawn from {@link Mode#offsets}. */
    private int highBits;

    /** Current value drawn from {@link Mode#widths}. */
    private int lowBits;

    /** Pattern code built from {@code (highBits | lowBits)}. */
    private int combinedPattern;

    /** Pattern code each new wave starts from; set by {@link #onHit}. */
    private int startPhase;

    /** Round-robin tracker for {@link #nextNote()}. */
    private boolean alternate;

    /**
     * Sweep direction for the next {@link #configureChannel} call.
     * Toggled after every sweep.
     */
    private boolean polarity;

    /** Base rate for the current mode. */
    private int baseRate;

    /** Live rate, decreasing from {@link #baseRate} toward half of it as time elapses. */
    private int currentRate;

    /** Layout variant chosen for the current wave. */
    private int variant;

    /** Fill variant chosen for the current wave. */
    private int noteIndex;

    /** Generator weighted by {@link #pulseTable}. */
    private WeightedRandom firstGenerator;

    /** Generator weighted by {@link #noteTable}. */
    private WeightedRandom secondGenerator;

    /** Layout variant generator, weighted by {@link #lengthTable}. */
    private WeightedRandom variantGenerator;

    /** Fill variant generator, weighted by {@link #accentTable}. */
    private WeightedRandom noteGenerator;

    // ---- mode tables ----------------------------------------------------
    /** Tables for mode 0. */
    private static final int[] tailPattern = {2, 1, 1, 0, 0, 0, 0};
    /**
     * Every mode's four tables have lengths 7, 3, 5 and 3, matched to pulseTable, noteTable,
     * accentTable and lengthTable. update handles layout values 0..2 and fill values 0..4.
     */
    private static final int[] sparseShort = {3, 1, 0};
    private static final int[] sparseRamp = {3, 2, 1, 0, 0};
    private static final int[] sparsePattern = {3, 2, 0};
    /** Tables for mode 1. */
    private static final int[] decayLong = {2, 2, 2, 1, 0, 0, 0};
    private static final int[] lowPattern = {3, 2, 1};
    private static final int[] fallRamp = {2, 3, 2, 1, 0};
    /**
     * This aliases the same array as lowPattern, so mode 1 uses identical weights for notes and
     * layout. Mode 2's highPatternAlt does the same.
     */
    private static final int[] lowPatternAlt = lowPattern;
    /** Tables for mode 2. */
    private static final int[] decayPattern = {1, 2, 2, 2, 1, 1, 0};
    private static final int[] highPattern = {2, 2, 1};
    private static final int[] peakPattern = {1, 2, 3, 2, 1};
    private static final int[] highPatternAlt = highPattern;
    /** Tables for mode 3. */
    private static final int[] mediumPattern = {1, 2, 2, 2, 1, 1, 1};
    private static final int[] fallPattern = {3, 3, 2};
    private static final int[] rampUp = {1, 2, 3, 3, 2};
    private static final int[] shortDecay = {1, 2, 2};
    /** Tables for mode 4. */
    private static final int[] longPattern = {1, 3, 3, 3, 2, 2, 1};
    private static final int[] flatPattern = {1, 1, 1};
    private static final int[] ramp = {0, 1, 2, 3, 4};
    private static final int[] shortPattern = {1, 3, 3};

    /**
     * Constructs the player for {@code difficulty}; the superclass then calls
     * {@link #init}.
     */
    public MelodyPlayer(LevelScreen game, int difficulty) {
        super(game, difficulty, 1);
    }

    /**
     * Creates the four weighted-random generators, then defers to
     * {@link #reset}.
     */
    protected final void init() {
        // The generators must exist before reset, which calls setWeights on all four.
        this.firstGenerator = new WeightedRandom();
        this.secondGenerator = new WeightedRandom();
        this.variantGenerator = new WeightedRandom();
        this.noteGenerator = new WeightedRandom();
        this.reset();
    }

    /**
     * Selects the weight tables and base rate for the current mode, loads
     * them into the four generators, draws the starting pattern code and
     * the first {@link #alternate} value, and resets {@link #currentRate}.
     */
    public final void reset() {
        // A mode outside 0..4 matches no case and leaves the tables and base rate as they were.
        switch (this.difficulty) {
            case 0:
                this.pulseTable = tailPattern;
                this.noteTable = sparseShort;
                this.accentTable = sparseRamp;
                this.lengthTable = sparsePattern;
                this.baseRate = 7000;
                break;

            case 1:
                this.pulseTable = decayLong;
                this.noteTable = lowPattern;
                this.accentTable = fallRamp;
                this.lengthTable = lowPatternAlt;
                this.baseRate = 6800;
                break;

            case 2:
                this.pulseTable = decayPattern;
                this.noteTable = highPattern;
                this.accentTable = peakPattern;
                this.lengthTable = highPatternAlt;
                this.baseRate = 6500;
                break;

            case 3:
                this.pulseTable = mediumPattern;
                this.noteTable = fallPattern;
                this.accentTable = rampUp;
                this.lengthTable = shortDecay;
                this.baseRate = 6200;
                break;

            case 4:
                this.pulseTable = longPattern;
                this.noteTable = flatPattern;
                this.accentTable = ramp;
                this.lengthTable = shortPattern;
                this.baseRate = 6000;
                break;
        }

        // Starting true makes the first sweep head from origin.x + spread toward origin.x -
        // spread.
        this.polarity = true;
        this.firstGenerator.setWeights(this.pulseTable, 0);
        this.secondGenerator.setWeights(this.noteTable, 0);
        this.variantGenerator.setWeights(this.lengthTable, 0);
        this.noteGenerator.setWeights(this.accentTable, 0);
        // The starting code is built from one draw of each field. It also becomes startPhase,
        // which update reads at each new wave until onHit replaces it.
        this.highBits = offsets[this.firstGenerator.next()];
        this.lowBits = widths[this.secondGenerator.next()];
        this.combinedPattern = findCode(this.highBits | this.lowBits);
        this.startPhase = this.combinedPattern;
        // A coin flip decides whether nextNote's first call changes the steps field or the offsets
        // field.
        this.alternate = (Display.rng.nextInt() % 2 == 0);
        this.currentRate = this.baseRate;
    }

    /**
     * Advances the elapsed time and lowers {@link #currentRate}. When no
     * formation is active, sets up and fills a new wave; otherwise, once
     * every active formation has settled, sweeps them via
     * {@link #configureChannel}.
     */
    public final void update(int delta) {
        // elapsed advances by 70 per call, whatever delta is.
        this.elapsed += 70;
        int half = this.baseRate >> 1;
        // The rate starts at baseRate and tends toward half of it. For example, with base 7000,
        // half is 3500; at elapsed 120000 (about 1715 calls) the rate is 3500 + 1750 = 5250. half
        // * 120000 peaks at 420,000,000, which fits in an int.
        this.currentRate = half + half * 120000 / (this.elapsed + 120000);
        int anyActive = 0;
        // All five formations are checked, although a wave uses at most three.
        for (int i = 0; i < 5; i++) {
            if (this.game.formations[i].count > 0) {
                anyActive = 1;
                break;
            }
        }
        if (anyActive == 0) {
            // Splits the start code with masks 15360 and 768 into the two fields that nextNote
            // compares against when redrawing.
            this.combinedPattern = this.startPhase;
            this.highBits = this.combinedPattern & 15360;
            this.lowBits = (this.combinedPattern & 768);
            int picked;

            // The layout drawn here also picks the sweep pattern later, since variant keeps it
            // until the next wave.
            this.variant = (picked = this.variantGenerator.next());
            this.noteIndex = this.noteGenerator.next();
            switch (picked) {
                case 0:
                    // Layout 0 is one 5x3 formation sent to level 0. Layout 1 is two 3x2
                    // formations at -3000 and 3000. Layout 2 is three 2x1 formations at -3500, 0
                    // and 3500.
                    this.setEnvelope(0, 5, 3, 0);

                    int note = this.noteIndex;
                    MelodyPlayer player = this;
                    TowerGrid grid = this.game.formations[0];
                    // Each nextNote call changes the code; reusing combinedPattern repeats the
                    // latest one. Calls run in order, so each fill gets whatever code is current
                    // at that moment.
                    switch (note) {
                        case 0:
                            grid.fillRow(0, player.nextNote());
                            grid.fillRow(1, player.combinedPattern);
                            grid.fillRow(2, player.combinedPattern);
                            break;
                        case 1:
                        case 2:
                            grid.fillRow(0, player.nextNote());
                            grid.fillRow(1, player.combinedPattern);
                            grid.fillRow(2, player.nextNote());
                            break;
                        case 3:
                            grid.fillRow(0, player.nextNote());
                            grid.fillRow(1, player.nextNote());
                            grid.fillRow(2, player.nextNote());
                            break;
                        case 4:
                            grid.fillRow(0, player.nextNote());
                            grid.fillRow(1, player.nextNote());
                            grid.fillColumn(1, player.combinedPattern);
                            grid.fillColumn(3, player.combinedPattern);
                            // Forcing alternate false makes the next nextNote redraw the offsets
                            // field, whatever the previous call changed.
                            player.alternate = false;
                            grid.fillRow(2, player.nextNote());
                            grid.fillColumn(0, player.combinedPattern);
                            grid.fillColumn(4, player.combinedPattern);

                            break;
                        default:
                            break;
                    }
                    break;
                case 1:
                    this.setEnvelope(0, 3, 2, -3000);
                    this.setEnvelope(1, 3, 2, 3000);
                    note = this.noteIndex;
                    player = this;
                    TowerGrid left = this.game.formations[0];
                    TowerGrid right = this.game.formations[1];
                    // A coin flip swaps which formation gets the first pattern, so the fill can
                    // land on either side of the pair.
                    if (Display.rng.nextInt() % 2 == 0) {
                        TowerGrid tmp = left;
                        left = right;
                        right = tmp;
                    }
                    switch (note) {
                        case 0:
                            left.fillRow(0, player.nextNote());
                            left.fillRow(1, player.combinedPattern);
                            right.fillRow(0, player.combinedPattern);
                            right.fillRow(1, player.combinedPattern);
                            break;
                        case 1:
                            left.fillRow(0, player.nextNote());
                            left.fillRow(1, player.combinedPattern);
                            right.fillRow(0, player.nextNote());
                            right.fillRow(1, player.combinedPattern);
                            break;
                        case 2:
                        case 3:
                            left.fillRow(0, player.combinedPattern);
                            // Trace for case 4 below: the first call uses the current alternate.
                            // Forcing false makes the second call change offsets, which flips
                            // alternate to true. The third call then changes steps, and the final
                            // call, after the forced false, changes offsets again.
                            player.alternate = false;
                            left.fillRow(1, player.nextNote());
                            right.fillRow(0, player.nextNote());
                            right.fillRow(1, player.nextNote());
                            break;
                        case 4:
                            left.fillRow(0, player.nextNote());
                            player.alternate = false;
                            right.fillRow(0, player.nextNote());
                            left.fillRow(1, player.nextNote());
                            player.alternate = false;
                            right.fillRow(1, player.nextNote());
                            break;
                        default:
                            break;
                    }
                    break;
                case 2:
                    this.setEnvelope(0, 2, 1, -3500);
                    this.setEnvelope(1, 2, 1, 0);
                    this.setEnvelope(2, 2, 1, 3500);
                    note = this.noteIndex;
                    player = this;
                    left = this.game.formations[0];
                    TowerGrid center = this.game.formations[1];
                    right = this.game.formations[2];
                    // The outer two formations may swap here, as with two formations; the centre
                    // one never moves.
                    if (Display.rng.nextInt() % 2 == 0) {
                        TowerGrid tmp = left;
                        left = right;
                        right = tmp;
                    }
                    switch (note) {
                        case 0:
                            left.fillRow(0, player.nextNote());
                            center.fillRow(0, player.combinedPattern);
                            right.fillRow(0, player.combinedPattern);
                            break;
                        case 1:
                            center.fillRow(0, player.nextNote());
                            left.fillRow(0, player.combinedPattern);
                            right.fillRow(0, player.combinedPattern);
                            break;
                        case 2:
                            left.fillRow(0, player.nextNote());
                            center.fillRow(0, player.nextNote());
                            right.fillRow(0, player.nextNote());
                            break;
                        case 3:
                            right.fillRow(0, player.nextNote());
                            center.fillRow(0, player.nextNote());
                            left.fillRow(0, player.nextNote());
                            break;
                        case 4:
                            // Case 4 fills columns of the 2x1 formations, and the order of calls
                            // fixes which column gets which code.
                            center.fillColumn(0, player.nextNote());
                            left.fillColumn(1, player.combinedPattern);
                            center.fillColumn(1, player.nextNote());
                            right.fillColumn(0, player.combinedPattern);
                            left.fillColumn(0, player.nextNote());
                            right.fillColumn(1, player.combinedPattern);
                            break;
                        default:
                            break;
                    }
                    break;
            }
        }

        // Sweep the formations once every active one has settled.
        if (anyActive != 0) {
            anyActive = 1;
            for (int i = 0; i < 5; i++) {
                TowerGrid col;
                if ((col = this.game.formations[i]).count > 0) {
                    // Any active formation still moving blocks the sweep for all of them. Empty
                    // formations are ignored.
                    if (!col.aimState.ready) {
                        anyActive = 0;
                        break;
                    }
                }
            }
            if (anyActive != 0) {
                // Wider layouts use shorter sweeps: spread 4500, 2000 or 1500, with the last track
                // value 800, 600 or 400.
                switch (this.variant) {
                    case 0:
                        this.configureChannel(0, 4500, 800);
                        break;
                    case 1:
                        this.configureChannel(0, 2000, 600);
                        this.configureChannel(1, 2000, 600);
                        break;
                    case 2:
                        this.configureChannel(0, 1500, 400);
                        this.configureChannel(1, 1500, 400);
                        this.configureChannel(2, 1500, 400);
                        break;
                    default:
                        break;
                }
                // Flipping after each sweep makes the next sweep start from the opposite side.
                this.polarity = (this.polarity ? false : true);
            }
        }
    }

    /**
     * Sweeps {@code formations[channel]} between {@code origin.x + spread}
     * and {@code origin.x - spread}, starting side chosen by
     * {@link #polarity}, and applies a one-entry plan.
     *
     * @param channel formation index
     * @param spread  horizontal sweep distance
     * @param level   last track parameter
     */
    private void configureChannel(int channel, int spread, int level) {
        TowerGrid grid = this.game.formations[channel];
        int sign = this.polarity ? 1 : -1;
        // For example, with origin.x 0, spread 4500 and polarity true, the track is {2, 4500,
        // -4500, 800}; with polarity false it is {2, -4500, 4500, 800}. setEnvelope's tracks lead
        // with 1 instead.
        grid.applyTrack(new int[]{2,
                grid.origin.x + sign * spread,
                grid.origin.x - sign * spread,
                level}, 0, 4
        );
        // The plan value is 1 when the sweep starts on the plus side and 2 otherwise.
        grid.applyPlan(new int[]{this.polarity ? 1 : 2}, 0, 1);
    }

    /**
     * Redraws either {@link #lowBits} or {@link #highBits} (alternating)
     * until it differs from the current value, toggles {@link #alternate}
     * and rebuilds the pattern code.
     *
     * @return the new pattern code
     */
    private int nextNote() {
        // Redrawing until the value changes ensures the bits passed to findCode differ from the
        // previous call's bits in the field being changed.
        if (this.alternate) {
            int lo;
            while ((lo = widths[this.secondGenerator.next()]) == this.lowBits) {
            }
            this.lowBits = lo;
        } else {
            int hi;
            while ((hi = offsets[this.firstGenerator.next()]) == this.highBits) {
            }
            this.highBits = hi;
        }
        // Consecutive calls alternate between the two fields unless a caller sets alternate in
        // between.
        this.alternate = (!this.alternate);
        this.combinedPattern = findCode(this.lowBits | this.highBits);
        return this.combinedPattern;
    }

    /**
     * Sizes {@code formations[channel]} and starts its track toward
     * {@code level} at {@link #currentRate}.
     *
     * @param channel formation index
     * @param height  first size argument
     * @param width   second size argument
     * @param level   target position
     */
    private void setEnvelope(int channel, int height, int width, int level) {
        // The track carries the rate current at launch, so formations launched later get a lower
        // rate value.
        this.game.formations[channel].setSize(height, width);
        this.game.formations[channel].applyTrack(
                new int[]{1,
                        level,
                        this.currentRate,
                        300},
                0, 4
        );
    }

    /** Sets the pattern code the next wave starts from. */
    public final void onHit(int phase) {
        // The stored code is read only when the next wave is set up, and reset overwrites it.
        this.startPhase = phase;
    }

    /** Stays {@code true} unconditionally. */
    public final boolean canUse(int feature) {
        return true;
    }

    /** @return the host game's timer. */
    public final int getTimer() {
        return this.game.score;
    }

    /** Draws nothing. */
    public final void render(Painter g) {
    }
}
