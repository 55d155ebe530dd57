/*
 * Runs a scene whose body, at Scene.position, passes through four states: 0 eases toward y 7812, 1
 * is the active phase, 2 sinks away while spawning explosions, and 3, reported by isFinished, ends
 * it. In the active phase update swings an offset between the radius limits, drops bursts of three
 * pillars when the swing passes near world.playerPos, moves pillars and drops, and fires three
 * shots on a timer from the player point. tryPlaceNear and tryPlaceFar test incoming points
 * against the player box and the pillars; a hit pillar splits into two drops, and each drop
 * reaching the body costs one of 20 lives, which speeds up the swing, the color cycle and the
 * firing.
 */
package unnamed;

public final class PlayScene extends Scene
{
    public PlayScene(World world)
    {
        super(world);
        trackedDrop = -1;
    }

    public final void render(Painter painter)
    {
        // One pooled point is reused for every projection below and returned by release at the
        // end.
        Point cached = Point.obtain();
        world.project(Scene.position, cached);
        int halfHeight = world.toScreenLength(bodyHeight);
        painter.setColor(GameScreen.blendColor(primaryColor, secondaryColor, colorBlend));
        int halfWidth = GameScreen.spriteWidth(50);
        painter.fillRect(cached.x - halfWidth, cached.y - halfHeight, halfWidth << 1, halfHeight << 1);
        int margin = 3 * world.toScreenLength(200);
        painter.fillRect(cached.x - margin, (cached.y - margin) - halfHeight, margin << 1, 2 * (margin + halfHeight));
        // swing runs from -1024 to 1024, so this frame shifts at most halfWidth either side: swing
        // 512 with halfWidth 10 shifts it 5 px.
        GameScreen.drawFrame(painter, 49, 0, cached.x + (swing * halfWidth >> 10), cached.y, 3);
        GameScreen.drawFrame(painter, 50, 0, cached.x, cached.y - halfHeight, 40);
        GameScreen.drawFrame(painter, 50, 1, cached.x, cached.y - halfHeight, 36);
        GameScreen.drawFrame(painter, 51, 0, cached.x, cached.y + halfHeight, 24);
        GameScreen.drawFrame(painter, 51, 1, cached.x, cached.y + halfHeight, 20);
        world.project(player, cached);
        GameScreen.drawFrameAt(painter, 51, 2, cached);
        for(int i1 = 0; i1 < pillarCount; i1++)
        {
            world.project(pillars[i1], cached);
            GameScreen.drawFrameAt(painter, 49, 1, cached);
        }

        for(int j1 = 0; j1 < dropCount; j1++)
        {
            world.project(drops[j1], cached);
            GameScreen.drawFrameAt(painter, 49, 2, cached);
        }

        cached.release();
    }

    protected final void setup()
    {
        Scene.position.set(0, 11718);
        bodyHeight = 200;
        primaryColor = 0x77;
        secondaryColor = 0xbbbbbb;
        colorBlend = 0;
        lives = 20;
        player = new Point();
        player.set(0, 5859);
        recomputeBlend();
        swing = 0;
        swingSpeed = 30;
        pillars = new Point[10];
        drops = new Point[20];
        dropHSpeeds = new int[20];
        pillarCount = 0;
        dropCount = 0;
        int k = GameScreen.spriteWidth(50);
        radius = world.toWorldX(k);
        k = GameScreen.spriteWidth(50);
        spriteHeight = world.toWorldY(k);
        k = GameScreen.spriteWidth(51);
        spriteHeight += world.toWorldY(k);
        // Forced because state already holds 0 and an unforced call would return early.
        setState(0, true);
        // Bursts stay locked until the swing first reaches an end; fireTimer sets the delay before
        // the first volley.
        burstLocked = true;
        fireTimer = 2700;
    }

    public final boolean isFinished()
    {
        if(state == 3)
            return true;
        else
            return false;
    }

    public final boolean isFalling()
    {
        if(state == 2)
            return true;
        else
            return false;
    }

    private void setState(int newState, boolean force)
    {
        if(state == newState && !force)
            return;
        if(newState == 2)
        {
            world.setDepthLimit(200000);
            world.placeAtDepth(Scene.position, 200000);
        }
        state = newState;
    }

    public final void update(int dt)
    {
        switch(state)
        {
        case 0:
            int approach;
            // Moves a third of the remaining gap each call, so 11718 first steps to 10416; integer
            // division ends this once the gap is under 3.
            if((approach = (7812 - Scene.position.y) / 3) != 0)
            {
                Scene.position.y += approach;
                return;
            }
            setState(1, false);
            return;

        case 1:
            boolean flag = false;
            colorBlend += (blendSpeed * dt) >> 10;
            // At each wrap the two colors swap between 0x77 and 0xbbbbbb, which also replaces the
            // red set by a hit.
            if(colorBlend >= 1024)
            {
                colorBlend = 0;
                if(secondaryColor == 0xbbbbbb)
                {
                    secondaryColor = 119;
                    primaryColor = 0xbbbbbb;
                } else
                {
                    secondaryColor = 0xbbbbbb;
                    primaryColor = 119;
                }
            }
            advanceSwing();
            int swingX = Scene.position.x + (swing * radius >> 10);
            if(burstCount == 0)
            {
                if(!burstLocked)
                {
                    // With radius 1024 the reach is 300 and the trigger range 450 world units
                    // either side.
                    int reach = 300 * radius >> 10;
                    int range = reach * 3 / 2;
                    if(Math.abs(swingX - world.playerPos.x) < range)
                    {
                        flag = true;
                        burstCount = 1;
                        burstTimer = 0;
                    }
                }
            } else
            if(burstTimer >= 300)
            {
                // burstTimer grows by the swing step, so at swingSpeed 30 a new pillar comes every
                // 10 calls; after the third the burst locks until the swing reverses.
                burstTimer = 0;
                burstCount++;
                if(burstCount <= 3)
                    flag = true;
                else
                {
                    burstLocked = true;
                    burstCount = 0;
                }
            }
            if(flag)
            {
                pillars[pillarCount] = Point.create(swingX, Scene.position.y - 533);
                pillarCount++;
            }
            moveDrops();
            // A drop hits when its y reaches position.y - bodyHeight and it lies within radius of
            // the body horizontally.
            for(int i1 = dropCount - 1; i1 >= 0; i1--)
                if(drops[i1].y >= Scene.position.y - bodyHeight && Math.abs(drops[i1].x - Scene.position.x) < radius)
                {
                    Point drop = drops[i1];
                    lives--;
                    if(lives <= 0)
                    {
                        setState(2, false);
                    }
                    recomputeBlend();
                    // lifeFraction scales lives to 0..1024; swing speed goes from 30 at 20 lives
                    // toward 100, so 10 lives give 512 and speed 65, and it is 200 at 2 lives or
                    // fewer; the sign keeps the swing direction.
                    int lifeFraction = (lives << 10) / 20;
                    int direction = GameScreen.sign(swingSpeed);
                    if(lives > 2)
                        swingSpeed = (lifeFraction * 30 + (1024 - lifeFraction) * 100) >> 10;
                    else
                        swingSpeed = 200;
                    swingSpeed *= direction;
                    colorBlend = 0;
                    primaryColor = 0xff0000;
                    secondaryColor = 0xbbbbbb;
                    lifeFraction = (lives << 10) / 20;
                    // Body height shrinks with lives: 200 at 20, 130 at 10.
                    bodyHeight = 60 + ((lifeFraction * 140) >> 10);
                    world.spawnExplosion(drop.x, drop.y, false);
                    dropCount = GameScreen.removePointWithValue(i1, dropCount, true, drops, dropHSpeeds);
                }

            // The player point eases a fifth of the way to world.target when there is one, else a
            // seventh toward world.playerPos.
            if(world.hasTarget)
            {
                Point point1 = player;
                point1.x = point1.x + (world.target.x - player.x) / 5;
            } else
            {
                player.x += (world.playerPos.x - player.x) / 7;
            }
            fireTimer -= dt;
            if(fireTimer <= 0)
            {
                if(lives > 2)
                {
                    int lifeFraction = (lives << 10) / 20;
                    // Volleys speed up with damage: every 2700 at full lives, never below 1440,
                    // and every 1260 at 2 lives or fewer.
                    fireTimer = Math.max(1440, (lifeFraction * 2700) >> 10);
                } else
                {
                    fireTimer = 1260;
                }
                // three shots: centre, right and left
                Point shot = Point.create(player.x, player.y);
                world.spawnShot(shot, 0);
                shot = Point.create(player.x, player.y);
                shot.x += 500;
                world.spawnShot(shot, 0);
                shot = Point.create(player.x, player.y);
                shot.x -= 500;
                world.spawnShot(shot, 0);
            }
            int offset = world.playerPos.x - Scene.position.x;
            // The sign term keeps it moving at least one unit while any offset remains: an offset
            // of 400 steps 6.
            int step = GameScreen.sign(offset) + offset / 80;
            Scene.position.x += step;
            // With radius 1024 the position is held within -4100 to 4100.
            int limit = 5000 - ((radius * 900) >> 10);
            Scene.position.x = GameScreen.clamp(Scene.position.x, -limit, limit);
            int blend;
            if(secondaryColor == 119)
                blend = colorBlend;
            else
                blend = 1024 - colorBlend;
            // The blend flips with the colors, so y keeps moving between 7519 and 7812 without a
            // jump when colorBlend wraps.
            Scene.position.y = (blend * 7812 + (1024 - blend) * 7519) >> 10;
            break;

        case 2:
            advanceSwing();
            moveDrops();
            debrisTimer += dt;
            if(debrisTimer >= 180)
            {
                debrisTimer = 0;
                // Every 180 units of dt an explosion appears within radius of the center, at a y
                // up to 200 less than position.y.
                int x = Scene.rng.nextInt(2 * radius) - radius + Scene.position.x;
                int dy = Scene.rng.nextInt(200) - 200;
                world.spawnExplosion(x, Scene.position.y + dy, false);
            }
            Scene.position.y -= 120;
            player.y -= 120;
            if(Scene.position.y < -spriteHeight / 2)
                setState(3, false);
            break;
        }
    }

    public final boolean tryPlaceFar(Point point)
    {
        return tryPlace(point, 260, 1000);
    }

    public final boolean isBlocked(Point p)
    {
        return false;
    }

    public final boolean tryPlaceNear(Point point)
    {
        return tryPlace(point, 160, 1000);
    }

    /**
     * Checks the player box first, a band from player.y that is 200 tall and reaches reach + 900
     * horizontally, then the pillars from last to first; a hit pillar becomes two drops drifting
     * one each way and is removed. Returns false when nothing is hit.
     */
    private boolean tryPlace(Point p, int reach, int height)
    {
        if(Backdrop.overlaps(p.y, player.y, height, 200) && Backdrop.isNear(p.x, player.x, reach, 900))
        {
            world.registerHit(Point.create(p.x, p.y));
            return true;
        }
        for(int k = pillarCount - 1; k >= 0; k--)
            if(Backdrop.overlaps(p.y, pillars[k].y, height, 533) && Backdrop.isNear(p.x, pillars[k].x, reach, 400))
            {
                for(int dir = -1; dir < 2; dir += 2)
                {
                    drops[dropCount] = Point.create(pillars[k].x, pillars[k].y);
                    dropHSpeeds[dropCount] = dir;
                    dropCount++;
                }

                pillarCount = GameScreen.removePoint(k, pillarCount, true, pillars);
                return true;
            }

        return false;
    }

    private void recomputeBlend()
    {
        int lifeFraction = (lives << 10) / 20;
        // The color cycle speeds up as lives fall: 500 at 20 lives, 1250 at 10, 2000 at 0.
        blendSpeed = (lifeFraction * 500 + (1024 - lifeFraction) * 2000) >> 10;
    }

    // Moves the swing back and forth between -1024 and 1024.
    private void advanceSwing()
    {
        swing += swingSpeed;
        // burstTimer tracks distance swung, which paces the pillars in a burst; each reversal at
        // an end unlocks the next burst.
        burstTimer += Math.abs(swingSpeed);
        if(swing >= 1024 || swing <= -1024)
        {
            swing = GameScreen.clamp(swing, -1024, 1024);
            swingSpeed = -swingSpeed;
            burstLocked = false;
        }
    }

    private void moveDrops()
    {
        // Pillars move 400 per call toward smaller y and are removed below 0; drops move 400 the
        // other way and 133 sideways in their direction.
        for(int i = pillarCount - 1; i >= 0; i--)
        {
            pillars[i].y -= 400;
            if(pillars[i].y < 0)
                pillarCount = GameScreen.removePoint(i, pillarCount, true, pillars);
        }

        for(int j = dropCount - 1; j >= 0; j--)
        {
            Point p = drops[j];
            Point point = p;
            p.y += 400;
            point.x += dropHSpeeds[j] * 133;
            // Drops leave past y 10000, or on reaching the player box, where they register a hit
            // and clear trackedDrop if it pointed at them.
            if(point.y > 10000)
                dropCount = GameScreen.removePointWithValue(j, dropCount, true, drops, dropHSpeeds);
            else

            if(Backdrop.overlaps(point.y, player.y, 266, 200) && Backdrop.isNear(point.x, player.x, 200, 900))
            {
                if(j == trackedDrop)
                    trackedDrop = -1;
                world.registerHit(point);
                dropCount = GameScreen.removePointWithValue(j, dropCount, false, drops, dropHSpeeds);
            }
        }

    }

    public final boolean overlapsPillar(Point point)
    {
        for(int i = 0; i < pillarCount; i++)
        {
            Point point1 = pillars[i];
            if(Backdrop.overlaps(point1.y, point.y, 533, 675) && Backdrop.isNear(point1.x, point.x, 400, 433))
                return true;
        }

        return false;
    }

    /**
     * 0 when idle, otherwise how many pillars the current burst has produced.
     */
    private int burstCount;
    private int burstTimer;
    private Point[] pillars;
    private Point[] drops;
    private int[] dropHSpeeds;
    private int pillarCount;
    private int dropCount;
    private int radius;
    private int spriteHeight;
    private int bodyHeight;
    /**
     * Swing position in 1/1024 parts of radius, from -1024 to 1024.
     */
    private int swing;
    private int swingSpeed;
    private boolean burstLocked;
    private int primaryColor;
    private int secondaryColor;
    private int colorBlend;
    private int blendSpeed;
    private int lives;
    private Point player;
    private int state;
    private int fireTimer;
    private int debrisTimer;
    private int trackedDrop;
}
