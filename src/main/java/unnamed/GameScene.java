/*
 * Runs one encounter as a four-state machine driven by update. The scene scrolls its origin into
 * place, runs until cones reaching the origin band drain health to zero, then climbs away spawning
 * sprites until it reports finished. While running, a swaying marker drops bursts of pylons near
 * the ship; pylons travel up, cones travel down, and a three-bullet volley fires from the player
 * point whenever spawnTimer runs out. Shots arrive through checkHit, which splits a struck pylon
 * into two cones. Each cone hit costs health, speeds up blinking and swaying, and shrinks
 * cullRange.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class GameScene extends Scene {
    // 0 = scrolling in, 1 = running, 2 = dying, 3 = crashed
    private int state;
    /**
     * Trails the ship, or the bomb, in x and is where volleys fire from; its y only changes while
     * dying.
     */
    private PooledPoint player;
    private int shotTimer;
    /**
     * Pylons dropped in the current burst. 0 means no burst is running, and reaching 4 ends the
     * burst.
     */
    private int bumpCount;
    /**
     * Sway distance travelled since the last pylon drop; the next pylon of a burst drops at 300.
     */
    private int stepTimer;
    /**
     * Half-height of the origin band in world units: 200 at full health, shrinking toward 60 as
     * health falls.
     */
    private int cullRange;
    private int colorA;
    private int colorB;
    private int blinkPhase;
    private int blinkRate;
    private int health;
    /**
     * Marker position as a fraction of 1024, bounced between -1024 and 1024 by updateSway.
     */
    private int sway;
    /**
     * Signed sway change per update. Its sign gives the direction, and its size grows as health
     * drops.
     */
    private int swayStep;
    private int halfLaneWidth;
    private int roadLength;
    PooledPoint[] pylons;
    int pylonCount;
    private PooledPoint[] cones;
    private int coneCount;
    /**
     * Parallel to cones: -1 or +1, the sideways drift of each cone. Entries are removed from both
     * arrays together.
     */
    private int[] coneDirections;
    private int spawnTimer;
    /**
     * Set at start and after each burst, so no new burst begins until the sway next reaches an
     * end.
     */
    private boolean spawnBlocked;
    private int markedIndex = -1;

    public GameScene(LevelScreen screen) { super(screen); }

    public final boolean isFinished() { return state == 3; }
    public final boolean isClosing() { return state == 2; }
    public final boolean isPlaying() {
        return state != 2 && state != 3 && state != 0;
    }

    /**
     * Only a real change takes effect unless force is set. Entering state 2 awards 200000 points
     * and shows them at the origin.
     */
    private void setState(int newState, boolean force) {
        if (state == newState && !force) return;
        if (newState == 2) {
            canvas.addScore(200000);
            canvas.showScore(origin, 200000);
        }
        state = newState;
    }

    protected final void initialize() {
        origin.set(0, 11718);
        cullRange = 200;
        colorA = 119;
        colorB = 12303291;
        blinkPhase = 0;
        health = 20;
        player = new PooledPoint();
        player.set(0, 5859);
        updateRate();
        sway = 0;
        swayStep = 30;
        pylons = new PooledPoint[10];
        cones = new PooledPoint[20];
        coneDirections = new int[20];
        pylonCount = 0;
        coneCount = 0;
        // halfLaneWidth is in world units, and it sets sway amplitude, cone hit width
        // and the view clamp.
        halfLaneWidth = canvas.toWorldX(Renderer.spriteWidth(50));
        roadLength = canvas.toWorldY(Renderer.spriteWidth(50));
        roadLength += canvas.toWorldY(Renderer.spriteWidth(51));
        setState(0, true);
        spawnBlocked = true;
        spawnTimer = 2100;
    }

    /**
     * One pooled point is reused to project every object, so each projection is drawn before the
     * next call overwrites it. The point is recycled at the end.
     */
    public final void draw(Painter g) {
        PooledPoint screen = PooledPoint.obtain();
        canvas.projectPoint(origin, screen);
        g.setColor(Renderer.blendColor(colorA, colorB, blinkPhase));
        int halfW = Renderer.spriteWidth(50);
        int halfH = canvas.toScreenHeight(cullRange);
        g.fillRect(screen.x - halfW, screen.y - halfH, halfW << 1, halfH << 1);
        int bandW = 3 * canvas.toScreenHeight(200);
        g.fillRect(screen.x - bandW, screen.y - bandW - halfH, bandW << 1,
                2 * (bandW + halfH));
        // sway/1024 of halfW shifts the marker sprite, so it swings across the full half-width of
        // the band.
        Renderer.drawSpriteAnchored(g, 49, 0, screen.x + (sway * halfW >> 10), screen.y, Graphics.HCENTER | Graphics.VCENTER);
        Renderer.drawSpriteAnchored(g, 50, 0, screen.x, screen.y - halfH, Graphics.BOTTOM | Graphics.RIGHT);
        Renderer.drawSpriteAnchored(g, 50, 1, screen.x, screen.y - halfH, Graphics.BOTTOM | Graphics.LEFT);
        Renderer.drawSpriteAnchored(g, 51, 0, screen.x, screen.y + halfH, Graphics.TOP | Graphics.RIGHT);
        Renderer.drawSpriteAnchored(g, 51, 1, screen.x, screen.y + halfH, Graphics.TOP | Graphics.LEFT);
        canvas.projectPoint(player, screen);
        Renderer.drawSpriteAt(g, 51, 2, screen);
        for (int i = 0; i < pylonCount; i++) {
            canvas.projectPoint(pylons[i], screen);
            Renderer.drawSpriteAt(g, 49, 1, screen);
        }
        for (int i = 0; i < coneCount; i++) {
            canvas.projectPoint(cones[i], screen);
            Renderer.drawSpriteAt(g, 49, 2, screen);
        }
        screen.recycle();
    }

    public final void update(int deltaTime) {
        switch (state) {
            case 0:
                int targetY = 7812;
                // Closes a third of the remaining gap on each update; from 11718 the first step is
                // -1302. Once the gap is under 3, the truncated step is 0 and the scene starts
                // running.
                int step = (targetY - origin.y) / 3;
                if (step != 0) {
                    origin.y += step;
                } else {
                    setState(1, false);
                }
                break;
            case 1:
                // A higher blinkRate, which comes with lower health, wraps the phase sooner; rate
                // 500 with deltaTime 50 adds 24.
                blinkPhase += blinkRate * deltaTime >> 10;
                if (blinkPhase >= 1024) {
                    blinkPhase = 0;
                    if (colorB == 12303291) { colorB = 119; colorA = 12303291; }
                    else { colorB = 12303291; colorA = 119; }
                }
                updateSway();
                int spawn = 0;
                int spawnX = origin.x + (sway * halfLaneWidth >> 10);
                // A burst starts when the marker passes within critBand of the ship. Another pylon
                // drops each time stepTimer reaches 300, three in all, before spawning is blocked.
                if (bumpCount == 0) {
                    if (!spawnBlocked) {
                        // Example: halfLaneWidth 1024 gives (300*1024>>10)*3/2 = 450.
                        int critBand = (300 * halfLaneWidth >> 10) * 3 / 2;
                        if (Math.abs(spawnX - canvas.shipPos.x) < critBand) {
                            spawn = 1;
                            bumpCount = 1;
                            stepTimer = 0;
                        }
                    }
                } else if (stepTimer >= 300) {
                    stepTimer = 0;
                    bumpCount++;
                    if (bumpCount <= 3) spawn = 1;
                    else { spawnBlocked = true; bumpCount = 0; }
                }
                if (spawn != 0) {
                    pylons[pylonCount] = PooledPoint.obtainAt(spawnX, origin.y - 533);
                    pylonCount++;
                }
                moveObstacles();
                // A cone that reaches the origin band within halfLaneWidth of its centre costs one
                // health; health at 0 or below starts the dying state.
                for (int i = coneCount - 1; i >= 0; i--) {
                    if (cones[i].y >= origin.y - cullRange
                            && Math.abs(cones[i].x - origin.x) < halfLaneWidth) {
                        PooledPoint hitCone = cones[i];
                        health--;
                        if (health <= 0) setState(2, false);
                        updateRate();
                        // health/20 as a fraction of 1024. Health 10 gives 512, so swayStep
                        // becomes (512*30 + 512*100) >> 10 = 65 and cullRange becomes 60 + 70 =
                        // 130.
                        int healthRatio = (health << 10) / 20;
                        // The new magnitude takes the old step's sign, so the sway keeps its
                        // current direction.
                        int oldStep = Renderer.sign(swayStep);
                        if (health > 2) {
                            swayStep = healthRatio * 30 + (1024 - healthRatio) * 100 >> 10;
                        } else swayStep = 200;
                        swayStep *= oldStep;
                        // Restarts the blend from the hit colours.
                        blinkPhase = 0;
                        colorA = 16711680;
                        colorB = 12303291;
                        cullRange = 60 + ((health << 10) / 20 * 140 >> 10);
                        canvas.addSprite(hitCone.x, hitCone.y, false);
                        coneCount = Renderer.swapRemove(i, coneCount, true, cones,
                                coneDirections);
                    }
                }
                if (canvas.bombActive) {
                    // The player closes a fifth of its gap to the bomb, or a seventh of its gap to
                    // the ship; a 700 gap to the ship moves it 100.
                    player.x += (canvas.bombPos.x - player.x) / 5;
                } else {
                    player.x += (canvas.shipPos.x - player.x) / 7;
                }
                spawnTimer -= deltaTime;
                if (spawnTimer <= 0) {
                    if (health > 2) {
                        // The interval scales with health. It is 2100 at full health and never
                        // below 1120 while health is above 2; health 10 gives 1050, which is
                        // raised to 1120. At health 2 or less the interval is 980.
                        spawnTimer = Math.max(1120, (health << 10) / 20 * 2100 >> 10);
                    } else spawnTimer = 980;
                    // The volley fires three bullets: one at the player and one 500 to either
                    // side.
                    PooledPoint p1 = PooledPoint.obtainAt(player.x, player.y);
                    canvas.addBullet(p1, 0);
                    PooledPoint p2 = PooledPoint.obtainAt(player.x, player.y);
                    p2.x += 500;
                    canvas.addBullet(p2, 0);
                    PooledPoint p3 = PooledPoint.obtainAt(player.x, player.y);
                    p3.x -= 500;
                    canvas.addBullet(p3, 0);
                }
                int desiredShift = canvas.shipPos.x - origin.x;
                // Pans by 1/80 of the gap plus the gap's sign, so the origin still moves when the
                // gap is under 80.
                desiredShift = Renderer.sign(desiredShift) + desiredShift / 80;
                origin.x += desiredShift;
                // A wider lane leaves less room to pan: halfLaneWidth 1024 clamps to plus or minus
                // 4100.
                int bounds = 5000 - (halfLaneWidth * 900 >> 10);
                origin.x = Renderer.clamp(origin.x, -bounds, bounds);
                // origin.y swings between 7519 and 7812 in step with blinkPhase. Using the phase
                // or its complement keeps the motion continuous when the colours swap on a wrap.
                int targetOff = colorB == 119 ? blinkPhase : 1024 - blinkPhase;
                origin.y = (7812 * targetOff + 7519 * (1024 - targetOff)) >> 10;
                break;
            case 2:
                updateSway();
                moveObstacles();
                // Every 140 of accumulated deltaTime drops a sprite at a random point around the
                // origin.
                shotTimer += deltaTime;
                if (shotTimer >= 140) {
                    shotTimer = 0;
                    int nextX = random.nextInt() % (2 * halfLaneWidth) - halfLaneWidth
                            + origin.x;
                    int nextY = random.nextInt() % 200 - 200 + origin.y;
                    canvas.addSprite(nextX, nextY, false);
                }
                // Origin and player climb 120 per update until the origin passes -roadLength/2,
                // and then the scene reports finished.
                origin.y -= 120;
                player.y -= 120;
                if (origin.y < -roadLength / 2) setState(3, false);
                break;
        }
    }

    private void updateRate() {
        int ratio = (health << 10) / 20;
        // Blends from 500 at full health to 2000 at zero health; health 10 gives 1250.
        blinkRate = ratio * 500 + (1024 - ratio) * 2000 >> 10;
    }

    private void updateSway() {
        sway += swayStep;
        // Counts sway travelled rather than time, so pylons in a burst sit 300/1024 of a swing
        // apart however fast the marker moves.
        stepTimer += Math.abs(swayStep);
        // At either end the sway is clamped and reversed, and a new burst is allowed.
        if (sway >= 1024 || sway <= -1024) {
            sway = Renderer.clamp(sway, -1024, 1024);
            swayStep = -swayStep;
            spawnBlocked = false;
        }
    }

    private void moveObstacles() {
        for (int i = pylonCount - 1; i >= 0; i--) {
            // Pylons move up by 400 per update and are dropped once y falls below 0. Cones move
            // down by 400 and sideways by 133 per update, and they go once y passes 10000.
            pylons[i].y -= 400;
            if (pylons[i].y < 0) pylonCount = Renderer.swapRemove(i,
                    pylonCount, true, pylons);
        }
        for (int i = coneCount - 1; i >= 0; i--) {
            PooledPoint c = cones[i];
            c.y += 400;
            c.x += coneDirections[i] * 133;
            if (c.y > 10000) coneCount = Renderer.swapRemove(i, coneCount, true,
                    cones, coneDirections);
            else if (Display.rangesOverlap(c.y, player.y, 266, 200)
                    && Display.rangesTouch(c.x, player.x, 200, 900)) {
                if (i == markedIndex) markedIndex = -1;
                canvas.addSplash(c);
                coneCount = Renderer.swapRemove(i, coneCount, false, cones,
                        coneDirections);
            }
        }
    }

    /**
     * Tests the player first, then each pylon, and only the first match acts; halfW widens the x
     * test. A player hit only splashes, while a pylon hit replaces the pylon with two cones.
     */
    private boolean checkHit(PooledPoint point, int halfW, int halfH) {
        if (Display.rangesOverlap(point.y, player.y, 1000, 200)
                && Display.rangesTouch(point.x, player.x, halfW, 900)) {
            canvas.addSplash(PooledPoint.obtainAt(point.x, point.y));
            return true;
        }
        for (int i = pylonCount - 1; i >= 0; i--) {
            if (Display.rangesOverlap(point.y, pylons[i].y, 1000, 533)
                    && Display.rangesTouch(point.x, pylons[i].x, halfW, 400)) {
                int pylonIndex = i;
                // a hit pylon splits into two cones drifting left and right
                for (int dir = -1; dir < 2; dir += 2) {
                    cones[coneCount] = PooledPoint.obtainAt(pylons[pylonIndex].x,
                            pylons[pylonIndex].y);
                    coneDirections[coneCount] = dir;
                    coneCount++;
                }
                pylonCount = Renderer.swapRemove(pylonIndex, pylonCount, true,
                        pylons);
                return true;
            }
        }
        return false;
    }

    /**
     * Small shots never register. Large and extra-large shots differ only in the half-width passed
     * to checkHit, and a true result means the hit has already been applied.
     */
    public final boolean canPlaceSmall(PooledPoint point) { return false; }
    public final boolean canPlaceLarge(PooledPoint point) { return checkHit(point, 160, 1000); }
    public final boolean canPlaceXLarge(PooledPoint point) { return checkHit(point, 260, 1000); }

    /**
     * True when the point lies against any pylon: the y ranges 533 and 675 overlap and the x
     * values are within 833.
     */
    public final boolean isClear(PooledPoint point) {
        for (int i = 0; i < pylonCount; i++) {
            PooledPoint pylon = pylons[i];
            if (Display.rangesOverlap(pylon.y, point.y, 533, 675)
                    && Display.rangesTouch(pylon.x, point.x, 400, 433)) return true;
        }
        return false;
    }
}
