/*
 * Runs one level as a state machine stepped by update. State 0 eases Engine.position down to its
 * resting height, state 1 is play, and state 2 starts once lives reach zero and lifts position and
 * playerPos by 120 per update; state 3 is game over. In play the body at Engine.position sways
 * between -1024 and 1024 and drops bursts of rising pillars when its swing passes level.target. It
 * loses a life whenever a falling bullet reaches it. tryLand hits either playerPos, reporting to
 * level.onLand, or a pillar, which splits into two diagonal bullets.
 */
package unnamed;

public final class Level2 extends Engine {
  /**
   * 0 waits for the swing to pass the target; 1 to 3 count the pillars of a burst, each dropped
   * once phaseTicks reaches 300.
   */
  private int phase;
  /**
   * Grows by the absolute swaySpeed in each updateSwing, so a faster swing spaces a burst's
   * pillars closer together.
   */
  private int phaseTicks;
  private Point2D[] pillars;
  private Point2D[] bullets;
  /**
   * Parallel to bullets: -1 or +1, multiplied by 133 for each step of horizontal drift in
   * moveObjects.
   */
  private int[] bulletDirections;
  private int pillarCount;
  private int bulletCount;
  private int spacing;


  /**
   * Combined height of sprites 50 and 51; state 2 ends once position.y is above -extent/2.
   */
  private int extent;
  private int range;
  private int sway;
  private int swaySpeed;
  /**
   * While true no new burst starts; updateSwing clears it each time the swing hits an end.
   */
  private boolean settled;
  private int colorA;
  private int colorB;
  /**
   * Fixed-point progress from 0 to 1024; each wrap swaps colorA and colorB, and it also sets the
   * vertical bob in state 1.
   */
  private int flashTimer;
  private int speedScale;
  private int lives;
  private Point2D playerPos;
  /**
   * 0 entering, 1 playing, 2 after lives run out, 3 over.
   */
  private int state;
  private int nextSpawn;
  private int shotTimer;
  private int lastShot = -1;

  public Level2(Level level) {
    super(level);
  }

  public final void render(Painter g) {
    Point2D p = Point2D.obtain();
    level.project(Engine.position, p);
    int hw = level.scale(range);
    g.setColor(DigitFont.colorOf(colorA, colorB, flashTimer));
    int w = DigitFont.scale(50);
    // Draws the body as a rectangle w wide on each side and hw tall on each side, with hw scaled
    // from range so it shrinks as lives fall.
    g.fillRect(p.x - w, p.y - hw, w << 1, hw << 1);
    int rowW = 3 * level.scale(200);
    g.fillRect(p.x - rowW, (p.y - hw) - rowW, rowW << 1, 2 * (rowW + hw));
    // sway is fixed-point over 1024, so sway 512 shifts this sprite by w/2.
    DigitFont.drawSprite(g, 49, 0, p.x + (sway * w >> 10), p.y, 3);
    DigitFont.drawSprite(g, 50, 0, p.x, p.y - hw, 40);
    DigitFont.drawSprite(g, 50, 1, p.x, p.y - hw, 36);
    DigitFont.drawSprite(g, 51, 0, p.x, p.y + hw, 24);
    DigitFont.drawSprite(g, 51, 1, p.x, p.y + hw, 20);
    level.project(playerPos, p);
    DigitFont.drawSprite(g, 51, 2, p);
    for (int i = 0; i < pillarCount; i++) {
      level.project(pillars[i], p);
      DigitFont.drawSprite(g, 49, 1, p);
    }
    for (int i = 0; i < bulletCount; i++) {
      level.project(bullets[i], p);
      DigitFont.drawSprite(g, 49, 2, p);
    }
    p.release();
  }

  protected final void initLevel() {
    // Starts above the resting height 7812; state 0 then eases it down.
    Engine.position.set(0, 11718);
    range = 200;
    colorA = 119;
    colorB = 0xBBBBBB;
    flashTimer = 0;
    lives = 20;
    playerPos = new Point2D();
    playerPos.set(0, 5859);
    updateSpeed();
    sway = 0;
    swaySpeed = 30;
    pillars = new Point2D[10];
    bullets = new Point2D[20];
    bulletDirections = new int[20];
    pillarCount = 0;
    bulletCount = 0;
    int spanA = DigitFont.scale(50);
    spacing = level.span(spanA);

    extent = level.heightOf(DigitFont.scale(50));
    extent += level.heightOf(DigitFont.scale(51));
    setState(0, true);
    settled = true;
    nextSpawn = 2100;
  }

  public final boolean isGameOver() {
    if (state == 3) {
      return true;
    }
    return false;
  }

  public final boolean isPlaying() {
    if (state == 2) {
      return true;
    }
    return false;
  }

  public final boolean isActive() {
    // True only in state 1, the playing state, or in any state other than 0, 2 and 3.
    if (state != 2 && state != 3 && state != 0) {
      return true;
    }
    return false;
  }

  private void setState(int newState, boolean force) {
    // Re-entering the same state is ignored unless forced; entering state 2 also sets the level
    // limit and locks the view to position.
    if (state == newState && !force) {
      return;
    }

    if (newState == 2) {
      level.setLimit(200000);
      level.lockTo(Engine.position, 200000);
    }

    state = newState;
  }

  public final void update(int dt) {
    switch (state) {
      case 0:
        int dy;
        // Closes a third of the gap per update, e.g. from 11718 the first step is -1302; integer
        // division makes dy 0 once the gap is within 2, which moves play to state 1.
        if ((dy = (7812 - Engine.position.y) / 3) != 0) {
          Engine.position.y += dy;
          return;
        } else {
          setState(1, false);
          return;
        }
      case 1:
        // With speedScale 500 and dt 1024 the timer gains 500 per update, so colours swap about
        // every other update.
        flashTimer += speedScale * dt >> 10;
        if (flashTimer >= 1024) {
          flashTimer = 0;
          if (colorB == 0xBBBBBB) {
            colorB = 119;
            colorA = 0xBBBBBB;
          } else {
            colorB = 0xBBBBBB;
            colorA = 119;
          }
        }
        updateSwing();
        int swayX = Engine.position.x + (sway * spacing >> 10);
        boolean spawn = false;
        if (phase == 0) {
          if (!settled) {
            // With spacing 1024 this is 300 * 3 / 2 = 450 units either side of the target.
            int tolerance = (300 * spacing >> 10) * 3 / 2;
            if (Math.abs(swayX - level.target.x) < tolerance) {
              spawn = true;
              phase = 1;
              phaseTicks = 0;
            }
          }
        } else {
          if (phaseTicks >= 300) {
            phaseTicks = 0;
            phase++;
            if (phase <= 3) {
              spawn = true;
            } else {
              settled = true;
              phase = 0;
            }
          }
        }
        if (spawn) {
          // Pillars appear 533 above the body at its swayed x and then rise in moveObjects.
          pillars[pillarCount] = Point2D.obtainAt(swayX, Engine.position.y - 533);
          pillarCount++;
        }

        moveObjects();
        // Walks from the last bullet down because entries are removed during the walk.
        for (int i = bulletCount - 1; i >= 0; i--) {
          if (bullets[i].y >= Engine.position.y - range && Math.abs(bullets[i].x - Engine.position.x) < spacing) {
            Point2D b = bullets[i];
            lives--;
            if (lives <= 0) {
              setState(2, false);
            }
            updateSpeed();
            // t is the share of lives left over 1024, e.g. 10 lives gives 512.
            int t = (lives << 10) / 20;
            int dir = DigitFont.step(swaySpeed);
            if (lives > 2) {
              // Swing speed grows as lives fall: 10 lives gives 512*30 + 512*100 >> 10 = 65, and
              // at 2 or fewer it is fixed at 200.
              swaySpeed = t * 30 + (1024 - t) * 100 >> 10;
            } else {
              swaySpeed = 200;
            }
            swaySpeed *= dir;
            flashTimer = 0;
            colorA = 0xFF0000;
            colorB = 0xBBBBBB;
            // Half-height shrinks with lives: 20 lives gives 200, 10 lives gives 60 + 70 = 130.
            range = 60 + ((lives << 10) / 20 * 140 >> 10);
            level.spawnAt(b.x, b.y, false);
            bulletCount = DigitFont.removeAt(i, bulletCount, true, bullets, bulletDirections);
          }
        }
        if (level.tracking) {
          // playerPos chases level.focus while tracking, otherwise level.target, covering a fifth
          // or a seventh of the gap per update.
          playerPos.x += (level.focus.x - playerPos.x) / 5;
        } else {
          playerPos.x += (level.target.x - playerPos.x) / 7;
        }
        nextSpawn -= dt;
        if (nextSpawn <= 0) {
          if (lives > 2) {
            // 20 lives gives 2100; 10 lives gives 1050, raised to the floor of 1120.
            nextSpawn = Math.max(1120, (lives << 10) / 20 * 2100 >> 10);
          } else {
            nextSpawn = 980;
          }
          // Each spawn puts three objects at playerPos and 500 to either side of it.
          Point2D a = Point2D.obtainAt(playerPos.x, playerPos.y);
          level.spawn(a, 0);
          Point2D b = Point2D.obtainAt(playerPos.x, playerPos.y);
          b.x += 500;
          level.spawn(b, 0);
          Point2D c = Point2D.obtainAt(playerPos.x, playerPos.y);
          c.x -= 500;
          level.spawn(c, 0);
        }
        int dx = level.target.x - Engine.position.x;
        // Moves by DigitFont.step of the gap plus an eightieth of it, then keeps x within maxX;
        // spacing 1024 gives maxX = 5000 - 900 = 4100.
        int step = DigitFont.step(dx) + (dx / 80);
        Engine.position.x += step;
        int maxX = 5000 - (spacing * 900 >> 10);
        Engine.position.x = DigitFont.clamp(Engine.position.x, -maxX, maxX);
        // ft climbs while colorB is 119 and falls otherwise, so y moves smoothly between 7519 (ft
        // 0) and 7812 (ft 1024) across each colour swap.
        int ft = (colorB == 119) ? flashTimer : (1024 - flashTimer);
        Engine.position.y = ft * 7812 + (1024 - ft) * 7519 >> 10;
        return;
      case 2:
        updateSwing();
        moveObjects();
        shotTimer += dt;
        // Every 140 time units spawns an object near position, offset randomly by amounts based on
        // spacing and 200.
        if (shotTimer >= 140) {
          shotTimer = 0;
          int spreadX = (Engine.random.nextInt() % (2 * spacing)) - spacing + Engine.position.x;
          int spreadY = (Engine.random.nextInt() % 200) - 200;
          level.spawnAt(spreadX, Engine.position.y + spreadY, false);
        }
        Engine.position.y -= 120;
        playerPos.y -= 120;
        if (Engine.position.y < -extent / 2) {
          setState(3, false);
        }
    }
  }

  public final boolean tryLandHigh(Point2D p) {
    return tryLandAt(p, 260, 1000);
  }

  public final boolean canLandHigh(Point2D p) {
    // Always false, whatever point is given.
    return false;
  }

  public final boolean tryLand(Point2D p) {
    return tryLandAt(p, 160, 1000);
  }

  private boolean tryLandAt(Point2D p, int hitRadius, int bulletSpeed) {
    // A hit on playerPos wins over pillars and is handed to level.onLand as a fresh point.
    if (ScrollBackground.overlaps(p.y, playerPos.y, 1000, 200) && ScrollBackground.nearby(p.x, playerPos.x, hitRadius, 900)) {
      level.onLand(Point2D.obtainAt(p.x, p.y));
      return true;
    }
    for (int i = pillarCount - 1; i >= 0; i--) {
      if (ScrollBackground.overlaps(p.y, this.pillars[i].y, 1000, 533) && ScrollBackground.nearby(p.x, this.pillars[i].x, hitRadius, 400)) {
        int ii = i;
        // dir runs -1 then +1, so each struck pillar turns into one bullet drifting left and one
        // drifting right.
        for (int dir = -1; dir < 2; dir += 2) {
          bullets[bulletCount] = Point2D.obtainAt(this.pillars[ii].x, this.pillars[ii].y);
          bulletDirections[bulletCount] = dir;
          bulletCount++;
        }
        pillarCount = DigitFont.removeAt(ii, pillarCount, true, this.pillars);
        return true;
      }
    }
    return false;
  }

  private void updateSpeed() {
    int t = (lives << 10) / 20;
    // Interpolates from 500 at 20 lives to 2000 at none; 10 lives gives 1250, so colour flashing
    // speeds up as lives fall.
    speedScale = t * 500 + (1024 - t) * 2000 >> 10;
  }

  private void updateSwing() {
    sway += swaySpeed;
    phaseTicks += Math.abs(swaySpeed);
    // At either end the sway is clamped to ±1024, the direction reverses and a new burst may
    // begin.
    if (sway >= 1024 || sway <= -1024) {
      sway = DigitFont.clamp(sway, -1024, 1024);
      swaySpeed = -swaySpeed;
      settled = false;
    }
  }

  private void moveObjects() {
    for (int i = pillarCount - 1; i >= 0; i--) {
      // Pillars rise 400 per update and are dropped once above y 0.
      pillars[i].y -= 400;
      if (pillars[i].y < 0) {
        pillarCount = DigitFont.removeAt(i, pillarCount, true, pillars);
      }
    }
    for (int i = bulletCount - 1; i >= 0; i--) {
      Point2D b = bullets[i];
      // Bullets fall 400 and drift 133 sideways per update, and are dropped past y 10000 or when
      // they reach playerPos.
      b.y += 400;
      b.x += bulletDirections[i] * 133;
      if (b.y > 10000) {
        bulletCount = DigitFont.removeAt(i, bulletCount, true, bullets, bulletDirections);
      } else if (ScrollBackground.overlaps(b.y, playerPos.y, 266, 200) && ScrollBackground.nearby(b.x, playerPos.x, 200, 900)) {
        if (i == lastShot) {
          lastShot = -1;
        }
        level.onLand(b);
        bulletCount = DigitFont.removeAt(i, bulletCount, false, bullets, bulletDirections);
      }
    }
  }

  public final boolean overlapsPillar(Point2D p) {
    for (int i = 0; i < pillarCount; i++) {
      Point2D pillar;
      // Tests p against each live pillar with fixed extents of 533 and 675 vertically and reaches
      // of 400 and 433 horizontally.
      if (ScrollBackground.overlaps((pillar = pillars[i]).y, p.y, 533, 675) && ScrollBackground.nearby(pillar.x, p.x, 400, 433)) {
        return true;
      }
    }
    return false;
  }
}
