/*
 * Base for the stage scenes: createMode maps mode 0, 1 and 2 to the three subclasses. The
 * constructor binds the canvas, resets the shared origin and reseeds the generator, then calls the
 * subclass's initialize. origin and random are static and shared by all scenes. Creating any
 * scene resets both, which also affects a scene still in use.
 */
package unnamed;

/**
 * Abstract base of the stage scenes.
 *
 * <p>Holds the shared scene origin {@link #origin}, the host
 * {@link LevelScreen} and a seeded {@link #random} generator, and declares
 * the lifecycle and {@link Selectable} hit-test methods each scene
 * implements.
 */
public abstract class Scene implements Selectable {
    /** Shared origin the scene positions its content around. */
    protected static final PooledPoint origin = new PooledPoint();
    /** Host canvas, used to spawn effects and read the player position. */
    protected LevelScreen canvas;
    /** Seeded random generator. */
    public static final RandomGen random = new RandomGen();

    /**
     * Factory selecting a subclass from {@code mode}.
     *
     * @param mode   scene type
     * @param canvas back-reference into the host game
     * @return a fresh scene subclass instance, or {@code null} for an unknown type
     */
    public static final Scene createMode(int mode, LevelScreen canvas) {
        // An unknown mode returns null, so callers must check before using the result.
        switch (mode) {
            case 0:
                return new BattleScreen(canvas);
            case 1:
                return new GameScene(canvas);
            case 2:
                return new GridStage(canvas);
            default:
                return null;
        }
    }

    /**
     * Binds the canvas back-reference, resets the origin, seeds the random
     * generator with a fixed value and calls {@link #initialize}.
     */
    public Scene(LevelScreen canvas) {
        // The canvas is bound before initialize runs, so a subclass may use it there.
        this.canvas = canvas;
        // Subclasses may move the origin in initialize; GridStage does.
        origin.set(0, 0);
        // The fixed seed makes every new scene see the same random sequence.
        random.setSeed(12345L);
        // This runs before the subclass constructor body, so initialize must not rely on anything
        // that body sets.
        this.initialize();
    }

    /** Scenes never block an activation. */
    public final boolean isBlocked(PooledPoint pos) {
        // Being final, this cannot be overridden, so no scene blocks an activation.
        return false;
    }

    /** Returns {@code false} unless a subclass overrides it. */
    public boolean isClear(PooledPoint pos) {
        return false;
    }

    /**
     * Advances the scene's local timers, motion and state machine by one
     * step.
     */
    public abstract void update(int frameDelta);

    /** Renders the scene's content into {@code g}. */
    public abstract void draw(Painter g);

    /**
     * @return {@code true} once the scene has finished
     */
    public abstract boolean isFinished();

    /**
     * @return {@code true} while the scene is in its closing phase
     */
    public abstract boolean isClosing();

    /**
     * @return {@code true} while the scene is neither closing nor finished
     */
    public abstract boolean isPlaying();

    /**
     * Resets scene-specific runtime state. {@link Scene} calls this from
     * the constructor so a freshly-created scene is ready to use.
     */
    protected abstract void initialize();

    /**
     * Hit-test for an xlarge player activation at {@code pos}.
     */
    public abstract boolean canPlaceXLarge(PooledPoint pos);

    /**
     * Hit-test for a small player activation at {@code pos}.
     */
    public abstract boolean canPlaceSmall(PooledPoint pos);

    /**
     * Hit-test for a large player activation at {@code pos}.
     */
    public abstract boolean canPlaceLarge(PooledPoint pos);
}
