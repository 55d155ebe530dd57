/*
 * Generates and draws an endlessly scrolling tiled background from static state shared by every
 * caller. loadLevel reads a level's sprites, density and overlay chance from spawnTable, sizes a
 * ring of row images on first use, and renders the first rows. scroll then advances scrollPos and
 * renders each row that comes into view into the next ring slot. Row tiles come from two
 * alternating boolean cell rows built from blobs around random target columns, and drawBackground
 * blits the ring with a camera-based horizontal offset.
 */
package unnamed;

public class ScrollBackground implements Tickable, ResourceTables {
  protected static final int[] gapWidths = {160, 160, 240};

  protected static final int[] scrollSpeeds = {700, 700, 300};
  protected static final int[] spawnWeights = {2500, 5000, 2000};
  // four entries per level: tile sprite, overlay sprite, density, overlay chance
  private static final int[] spawnTable;

  private static int spriteA = -1;
  private static int spriteB = -1;

  /**
   * Ring size; row r is rendered into slot r % bufferCount.
   */
  private static int bufferCount;
  private static int prevTarget;
  /**
   * A new target column is picked every fourth row; prevTarget keeps the old one so blobs fade
   * from one to the other.
   */
  private static int targetOffset;
  private static int columnWidth;
  private static int rowHeight;
  protected static int scrollPos;
  /**
   * Index of the newest rendered row.
   */
  protected static int scrollRow;
  private static int density;
  private static int spawnChance;
  public static int speed;
  private static int currentSpeed;
  private static int targetSpeed;
  protected static int columns;
  protected static Level canvas;
  private static Bitmap tileImage;
  private static Bitmap overlayImage;
  private static Bitmap[] columnImages;
  /**
   * Two rows of columns + 1 flags that swap roles by row parity, so each row's current flags
   * become the next row's previous flags.
   */
  protected static boolean[][] cells;
  public static RandomGenerator random;
  /**
   * Starts at -1 so the first loadLevel never takes the same-level shortcut.
   */
  private static int level = -1;
  private static WeightedRandom tileRandom;

  static {
    int[] weights = {1590643, 2647583, 6693136, 4934989};
    int[] widths = {661299, 990985, 2034693, 1382431};
    spawnTable = new int[] {61, 65, 6, 90, 62, 66, 12, 30, 63, 67, 12, 50, 64, 65, 21, 0};
  }

  public static void drawBackground(Painter g) {
    // Parallax offset: camera.x 1024 gives sx -176.
    int sx = canvas.camera.x * -176 >> 10;
    // The newest row is drawn highest, and each older row is drawn one rowHeight lower.
    int startY = scrollPos + (DigitFont.screen.getHeight() - scrollRow * rowHeight);
    for (int y = scrollRow; y > scrollRow - bufferCount; y--) {
      int i = y % bufferCount;
      g.drawImage(columnImages[i], sx, startY, 20);
      startY += rowHeight;
    }
  }

  public static void setTargetSpeed(int speed, boolean force) {
    ScrollBackground.targetSpeed = speed;
    if (force) {
      ScrollBackground.currentSpeed = ScrollBackground.targetSpeed;
    }
  }

  public static void advance() {
    scroll(false);
  }

  public static Level getCanvas() {
    return canvas;
  }

  public static void ensureRandom() {
    if (random == null) {
      random = new RandomGenerator();
    }
  }

  public static void scroll(boolean forceUseCurrentSpeed) {
    if (tileImage == null) {
      return;
    } else {
      if (currentSpeed != targetSpeed) {
        // currentSpeed moves toward targetSpeed by DigitFont.step of the gap on each call unless
        // force set it directly.
        currentSpeed += DigitFont.step(targetSpeed - currentSpeed);
      }
      scrollPos += forceUseCurrentSpeed ? speed : currentSpeed;
      // Renders rows until the next boundary is off screen; with height 320 and rowHeight 32,
      // loadLevel's call renders rows 1 to 11 into all 11 slots.
      while (DigitFont.screen.getHeight() + scrollPos - scrollRow * rowHeight >= 0) {
        int i = ++scrollRow % bufferCount;
        Painter g = columnImages[i].getCanvas();
        boolean[] colPrev = cells[scrollRow % 2];
        boolean[] colCurrent = cells[(scrollRow + 1) % 2];
        int px = scrollRow % 4;
        int py = 4 - px;
        if (px == 0) {
          prevTarget = targetOffset;
          targetOffset = random.nextInt() % columns;
        }
        // px and py are squared vertical distances into the four-row span: row % 4 == 1 gives px 1
        // and py 9.
        px = px * px;
        py = py * py;
        for (i = 0; i < columns + 1; i++) {
          int dx = i - targetOffset;
          // Blob strength around the new target, e.g. 64 - 9 = 55 at that column when row % 4 ==
          // 1; the stronger blob wins.
          int distA = 64 - dx * dx - py;
          if (distA < 0) {
            distA = 0;
          }
          int dxa = i - prevTarget;
          int distB = 64 - dxa * dxa - px;
          if (distB < 0) {
            distB = 0;
          }
          int thresh = distB > distA ? distB : distA;
          if (level == 0) {
            // Level 0 halves and shifts the random roll, then a cell is set when the roll is at
            // most the threshold minus density.
            colCurrent[i] = (random.nextInt() % 64 + 64 >> 1) <= thresh - density;
          } else {
            colCurrent[i] = random.nextInt() % 64 <= thresh - density;
          }
        }

        for (i = 0; i < columns; i++) {
          // tile offsets inside the 4x4 tile sheet, chosen by the neighbouring cells
          int curB = (colCurrent[i + 1] ? columnWidth : 0) + (colCurrent[i] ? 2 * columnWidth : 0);
          int pre = (colPrev[i + 1] ? rowHeight : 0) + (colPrev[i] ? 2 * rowHeight : 0);
          // Shifting the sheet by -pre and -curB while clipping to the column shows one tile
          // chosen by the four neighbouring cells.
          g.setClip(i * columnWidth, 0, (i + 1) * columnWidth, rowHeight);
          g.drawImage(tileImage, i * columnWidth - pre, -curB, 20);
          // Overlays go only on cells with all four neighbours clear in level 0, or all four set
          // in the other levels.
          if ((level == 0 && curB == 0 && pre == 0)
                  || (level != 0 && curB == 3 * columnWidth && pre == 3 * rowHeight)) {
            // spawnChance is a percentage, e.g. 90 for level 0.
            if (random.nextInt() % 100 < spawnChance) {
              int uw;
              if (level == 1) {
                uw = tileRandom.nextIndex();
              } else {
                uw = random.nextInt() % 8;
              }
              if (overlayImage != null) {
                g.drawImage(overlayImage, i * columnWidth, -uw * rowHeight, 20);
              }
            }
          }
        }
      }
    }
  }

  public static void loadLevel(int level) {
    // Resets speed to max(1, 240 / 88) = 2 on every call, even when the level is unchanged.
    ScrollBackground.currentSpeed = ScrollBackground.speed = Math.max(1, Math.min(297, 240) / 88);
    ScrollBackground.targetSpeed = ScrollBackground.speed;
    if (ScrollBackground.level == level) {
      return;
    } else {
      DigitFont.screen.setIndex(level);
      int index = level << 2;
      spriteA = spawnTable[index];
      spriteB = spawnTable[index + 1];
      density = spawnTable[index + 2];
      spawnChance = spawnTable[index + 3];
      tileImage = ImageBank.load(spriteA);
      overlayImage = ImageBank.load(spriteB);
      // Buffer sizes come only from the first loaded tile sheet and are reused by later levels.
      if (columnImages == null) {
        columnWidth = tileImage.image.getWidth() / 4;
        rowHeight = tileImage.image.getHeight() / 4;
        bufferCount = DigitFont.screen.getHeight() / rowHeight;
        // One spare slot, or two if rows don't divide the height: 320 / 32 gives 11, and 300 / 32
        // gives 9 + 2.
        bufferCount += bufferCount * rowHeight < DigitFont.screen.getHeight() ? 2 : 1;
        // Covers about 1.17 screen widths plus one column: width 240 gives 281 / 32 = 8, then 9.
        columns = DigitFont.screen.getWidth() * 1200 >> 10;
        columns /= columnWidth;
        columns += 1;
        columnImages = new Bitmap[bufferCount];
        for (int i = 0; i < bufferCount; i++) {
          Bitmap img = Gfx.createImage(columns * columnWidth, rowHeight);
          columnImages[i] = img;
        }
        cells = new boolean[2][columns + 1];
        ensureRandom();
        tileRandom = new WeightedRandom();
        // Nine equal weights, so level 1 picks overlay rows 0 to 8 evenly.
        tileRandom.setWeights(new int[] {1, 1, 1, 1, 1, 1, 1, 1, 1}, 0);
      }
      ScrollBackground.level = level;
      // Restarting at row 0 makes the scroll call below fill the whole ring for the new level.
      scrollRow = 0;
      scroll(false);
      return;
    }
  }

  public static boolean nearby(int a, int b, int ra, int rb) {
    // Strict: a 100, b 0, ra and rb 50 gives false.
    if (Math.abs(a - b) < ra + rb) {
      return true;
    }
    return false;
  }

  public static boolean overlaps(int a, int b, int ta, int tb) {
    // True when spans [a, a + ta) and [b, b + tb) share a point; a 0, ta 10, b 10 gives false.
    if (a + ta > b && a < b + tb) {
      return true;
    }
    return false;
  }
}
