/*
 * Base for the game modes, built by number through create: 0, 1 and 2 give GameScene, Level2 and
 * Stage, and anything else gives null. sharedPoint and random are static and shared by every
 * engine. The constructor zeroes the point and reseeds random with 12345, so each new engine
 * replays the same random sequence, and then calls reset.
 */
package unnamed;

public abstract class Engine implements PointHandler {
    
    protected static final Point2D sharedPoint;
    protected Level host;
    public static final RandomGenerator random;
    
    static {
        sharedPoint = new Point2D();
        random = new RandomGenerator();
    }
    
    public final static Engine create(final int type, final Level level) {
        switch (type) {
            case 0: {
                return new GameScene(level);
            }
            case 1: {
                return new Level2(level);
            }
            case 2:  {
                return new Stage(level);
            }
        }
        return null;
    }
    
    public Engine(final Level host) {
        this.host = host;
        Engine.sharedPoint.set(0, 0);
        Engine.random.setSeed(12345L);
        // reset runs before the subclass constructor body and its field initializers, so fields
        // that reset sets must have no initializers.
        this.reset();
    }
    
    public final boolean onHover(final Point2D point) {
        return false;
    }

    public boolean onExit(final Point2D point) {
        return false;
    }
    
    public abstract void tick(final int time);
    
    public abstract void paint(final Painter painter);
    
    public abstract boolean isWinning();
    
    public abstract boolean isFailing();
    
    public abstract boolean isActive();

    protected abstract void reset();
    
    public abstract boolean onDrag(final Point2D point);
    
    public abstract boolean onRelease(final Point2D point);
    
    public abstract boolean onTap(final Point2D point);
}
