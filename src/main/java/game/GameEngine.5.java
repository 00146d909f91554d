package game;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameEngine
{
    private Image[] images;
    private int[] pixelBuffer;
    private int flags3;
    public static GameCanvas canvas;
    public static GameLoop input;
    private static int tickCount;
    private static int frameCounter2;
    private static boolean active;
    private static boolean paused;
    private static boolean interrupted;
    private static int bufferWidth;
    private static int bufferHeight;
    private static boolean buffered;
    private static int bufferMode;
    private static int[] data;
    private static Image noteImage;
    private static Graphics canvas2;
    private static int elapsedTicks;
    private static String statusText;
    public static String levelName;
    private static boolean levelLoaded;
    private static boolean levelFinished;
    private static boolean musicPlaying;
    private static boolean autoPlay;
    private static boolean missCheckDisabled;
    private static boolean lenientPress;
    private static boolean chordMode;
    private static byte displayMode;
    private static int currentScroll;
    private static int score;
    private static int holdScoreRemainder;
    private static int multiplier;
    private static int multiplierProgress;
    private static int multiplierTotal;
    private static int rowsPassed;
    private static int streak;
    private static int longestStreak;
    private static int hitCount;
    private static int missedNotes;
    private static int cleanHits;
    private static int hitsMissed;
    private static int wrongPresses;
    private static Element[] sustainPhase;
    private static int starPhrases;
    private static int starPhrasesTotal;
    private static int energyPercent;
    private static boolean starPowerActive;
    private static int energyLevel;
    private static int starNoteCount;
    private static int[][] noteGrid;
    private static int[] tempoValues;
    private static int[] barTempoIndex;
    private static int[] barStartTimes;
    private static int barCount;
    private static int rowCount;
    private static int currentSpeed;
    private static int activeChannel;
    private static int displayStart;
    private static int lastScrollRow;
    private static int rowTime;
    private static int currentRow;
    private static boolean autoHold;
    private static int hitRow;
    private static Sprite2 bottomBar;
    private static Sprite2[] hitLayers;
    private static Sprite2[] dropChannels;
    private static Sprite2[][] noteSprites;
    private static Sprite2[][] starNoteSprites;
    private static Sprite2 backgroundImage;
    private static Sprite2 comboDisplay;
    private static Sprite2 bassChannel;
    private static Sprite2 drumChannel;
    private static Sprite2 cursor2;
    private static Sprite2 accentChannel;
    private static Sprite2 overlayTop;
    private static Sprite2 overlayBottom;
    private static Sprite2 alarmChannel;
    private static Effect[] effects;
    private static int[] laneX;
    private static int[] rowBaseY;
    private static int[] laneZ;
    private static int[] rowBaseX;
    private static int[] rowWidth;
    private static int centerX2;
    private static int centerY2;
    private static int halfWidth;
    private static int clipX;
    private static int clipY;
    private static int clip2X;
    private static int clip2Y;
    private static int baseX;
    private static int baseY;
    private static int extraX;
    private static int marginTop;
    private static int spacing;
    private static int clockSlot;
    private static byte[] buffer;
    private static byte[] channelFlags;
    private static int fadeInTicks;
    private static int fadeOutTicks;
    private static int offsetBack;
    private static boolean hasFourLanes;
    private static byte readyCounter;
    private static int clockScale;
    private static int stallTime;
    private static int lastRow;
    private static int barElapsed;
    private static int scrollX;
    private static int scrollY2;
    private static int scrollFine;
    private static int scrollScale;
    private static boolean stateSync;
    private static boolean timeSync;
    private static int noteYOffset;
    private static int noteXOffset;
    private static int noteY;
    private static int noteX;
    private static int cellFlags;
    private static int halfLineHeight;
    private static int depthLevel;
    private static int rowIndexDraw;
    private static Sprite2 gameOverChannel;
    private static Sprite2 backgroundSprite2;
    private static byte activeTrack;
    
    private static void drawScene(final Graphics canvas) {
        drawBackground(canvas);
        GameEngine.backgroundSprite2.draw(canvas);
        final Graphics canvas2 = canvas;
        int i;
        // Walks the starting row back up by whole beats until it is non-negative, so the beat
        // lines stay in step with the scroll when displayStart is smaller than offsetBack.
        for (i = (GameEngine.displayStart - GameEngine.offsetBack) % 40; i < 0; i += 40) {}
        // beat lines, one every 40 rows
        for (; i < 160; i += 40) {
            final int value = fixedMultiply(GameEngine.rowTime, GameEngine.laneX[i]);
            // Depth bucket from 3 at row 0 down to 0 near row 159, e.g. row 80 gives 3 - 320/160 =
            // 1; nearer rows get thicker lines.
            final int n = 3 - (i << 2) / 160;
            final int line_x = GameEngine.rowWidth[i] >> 16;
            final int line_y = GameEngine.rowBaseY[i] + value >> 16;
            final int x1 = GameEngine.centerX2 - (line_x >> 1);
            final int x2 = GameEngine.centerX2 + (line_x >> 1);
            final int y = GameEngine.centerY2 + line_y;
            int n2 = n + 1;
            // Track 2 shifts every row two buckets toward the thin end, so most of its lines fall
            // to the default one-pixel case.
            if (2 == GameEngine.activeTrack) {
                n2 += 2;
            }
            int[] array;
            int n3;
            switch (n2) {
                case 0: {
                    array = ColorPalette.beatLineColors0;
                    n3 = 4;
                    break;
                }
                case 1: {
                    array = ColorPalette.beatLineColors1;
                    n3 = 3;
                    break;
                }
                case 2: {
                    array = ColorPalette.beatLineColors2;
                    n3 = 2;
                    break;
                }
                case 3: {
                    array = ColorPalette.beatLineColors3;
                    n3 = 1;
                    break;
                }
                default: {
                    array = ColorPalette.beatLineColors3;
                    n3 = 1;
                    break;
                }
            }
            // Centres the band of lines on y, e.g. four lines at y=100 cover rows 98 to 101.
            final int n4 = n3 >> 1;
            for (int j = 0; j < n3; ++j) {
                canvas2.setColor(array[j]);
                canvas2.drawLine(x1, y - n4 + j, x2, y - n4 + j);
            }
        }
        drawOverlay(canvas);
        final Graphics canvas3 = canvas;
        int n5 = 0;
        int n6 = 0;
        int n7 = 0;
        int n8 = 0;
        int n9 = 0;
        // hold tails of the first three lanes
        for (int numCheckboxes = 0; numCheckboxes < 160; ++numCheckboxes) {
            int n10 = 0;
            final int row;
            // Display row i maps to song row displayStart - offsetBack + 159 - i, so i=159 is the
            // earliest row; rows outside the song are skipped.
            if ((row = GameEngine.displayStart - GameEngine.offsetBack + (159 - numCheckboxes)) >= 0 && row < GameEngine.rowCount) {
                final int n11 = GameEngine.noteGrid[0][row];
                // Bit 0x4 marks a cell inside a hold and 0x100 blocks drawing; a glow is drawn
                // only at the first row of each run, and n5 then stays set until a cell with bit
                // 0x1 ends it.
                if (4 == (n11 & 0x4) && 256 != (n11 & 0x100)) {
                    if (n5 == 0) {
                        final int value2 = fixedMultiply(GameEngine.rowTime, GameEngine.laneX[numCheckboxes]), value3 = fixedMultiply(GameEngine.rowTime, GameEngine.laneZ[numCheckboxes]);
                        n8 = GameEngine.rowBaseY[numCheckboxes] + value2 >> 16;
                        n9 = (GameEngine.rowBaseX[numCheckboxes] + value3 >> 16) + (GameEngine.halfWidth >> 1);
                        n10 = 1;
                        // Lane positions are worked out once per display row in n8/n9 and shared
                        // by the later lanes through n10.
                        drawNoteGlow(canvas3, (byte)0, numCheckboxes, n9, n8, isInSpan(0, row), 12 != (n11 & 0xC));
                        n5 = 1;
                    }
                    n5 = ((0x1 == (n11 & 0x1)) ? 0 : 1);
                }
                else {
                    n5 = 0;
                }
                final int n12 = GameEngine.noteGrid[1][row];
                if (4 == (n12 & 0x4) && 256 != (n12 & 0x100)) {
                    if (n6 == 0) {
                        if (n10 == 0) {
                            final int value4 = fixedMultiply(GameEngine.rowTime, GameEngine.laneX[numCheckboxes]), value5 = fixedMultiply(GameEngine.rowTime, GameEngine.laneZ[numCheckboxes]);
                            n8 = GameEngine.rowBaseY[numCheckboxes] + value4 >> 16;
                            n9 = (GameEngine.rowBaseX[numCheckboxes] + value5 >> 16) + (GameEngine.halfWidth >> 1);
                            n10 = 1;
                        }
                        drawNoteGlow(canvas3, (byte)1, numCheckboxes, n9, n8, isInSpan(1, row), 12 != (n12 & 0xC));
                        n6 = 1;
                    }
                    n6 = ((0x1 == (n12 & 0x1)) ? 0 : 1);
                }
                else {
                    n6 = 0;
                }
                final int n13 = GameEngine.noteGrid[2][row];
                if (4 == (n13 & 0x4) && 256 != (n13 & 0x100)) {
                    if (n7 == 0) {
                        if (n10 == 0) {
                            final int value6 = fixedMultiply(GameEngine.rowTime, GameEngine.laneX[numCheckboxes]), value7 = fixedMultiply(GameEngine.rowTime, GameEngine.laneZ[numCheckboxes]);
                            n8 = GameEngine.rowBaseY[numCheckboxes] + value6 >> 16;
                            n9 = (GameEngine.rowBaseX[numCheckboxes] + value7 >> 16) + (GameEngine.halfWidth >> 1);
                        }
                        // Lane 2 tests bit 0x8 alone where lanes 0 and 1 test 0xC, so its last
                        // glow argument can differ from theirs for the same cell.
                        drawNoteGlow(canvas3, (byte)2, numCheckboxes, n9, n8, isInSpan(2, row), 8 != (n13 & 0x8));
                        n7 = 1;
                    }
                    // When the cell has no 0x1 bit the run goes on, so continue skips the reset of
                    // n7 below.
                    if (0x1 != (n13 & 0x1)) {
                        continue;
                    }
                }
                n7 = 0;
            }
        }
        drawHudLayers(canvas);
        drawCounters(canvas);
        final Graphics graphics = canvas;
        GameEngine.noteYOffset = 0;
        GameEngine.noteXOffset = 0;
        GameEngine.noteY = 0;
        GameEngine.noteX = 0;
        // note heads, the fourth lane drawn as a bar across the track
        for (int i2 = 0; i2 < 160; ++i2) {
            int n14 = 0;
            GameEngine.depthLevel = 3 - (i2 << 2) / 160;
            if ((GameEngine.rowIndexDraw = GameEngine.displayStart - GameEngine.offsetBack + (159 - i2)) >= 0 && GameEngine.rowIndexDraw < GameEngine.rowCount) {
                // Rows beyond displayStart + offsetBack still show notes marked 0x80, while rows
                // at or before it hide them.
                final int n15 = (GameEngine.rowIndexDraw > GameEngine.displayStart + GameEngine.offsetBack) ? 1 : 0;
                if (GameEngine.hasFourLanes) {
                    GameEngine.cellFlags = GameEngine.noteGrid[3][GameEngine.rowIndexDraw];
                    // A cell with low bits equal to 1 is a note head; 0x100 hides it, and 0x80
                    // hides it only on rows at or before displayStart + offsetBack.
                    if (1 == (GameEngine.cellFlags & 0x3) && 256 != (GameEngine.cellFlags & 0x100) && (128 != (GameEngine.cellFlags & 0x80) || n15 != 0)) {
                        GameEngine.noteYOffset = fixedMultiply(GameEngine.rowTime, GameEngine.laneX[i2]);
                        GameEngine.noteXOffset = fixedMultiply(GameEngine.rowTime, GameEngine.laneZ[i2]);
                        GameEngine.noteY = GameEngine.rowBaseY[i2] + GameEngine.noteYOffset >> 16;
                        GameEngine.noteX = (GameEngine.rowBaseX[i2] + GameEngine.noteXOffset >> 16) + (GameEngine.halfWidth >> 1);
                        n14 = 1;
                        final int line_x2 = GameEngine.rowWidth[i2] >> 16;
                        final int x3 = GameEngine.centerX2 - (line_x2 >> 1);
                        final int x4 = GameEngine.centerX2 + (line_x2 >> 1);
                        final int y2 = GameEngine.centerY2 + GameEngine.noteY;
                        int[] array2;
                        int n16;
                        // Depth 3 (nearest) gives the thinnest bar (4 lines) and depth -1 the
                        // thickest (8), the reverse of the beat line widths.
                        switch (GameEngine.depthLevel + 1) {
                            case 0: {
                                array2 = (GameEngine.starPowerActive ? ColorPalette.starBarColors0 : ColorPalette.barColors0);
                                n16 = 8;
                                break;
                            }
                            case 1: {
                                array2 = (GameEngine.starPowerActive ? ColorPalette.starBarColors1 : ColorPalette.barColors1);
                                n16 = 7;
                                break;
                            }
                            case 2: {
                                array2 = (GameEngine.starPowerActive ? ColorPalette.starBarColors2 : ColorPalette.barColors2);
                                n16 = 6;
                                break;
                            }
                            case 3: {
                                array2 = (GameEngine.starPowerActive ? ColorPalette.starBarColors3 : ColorPalette.barColors3);
                                n16 = 5;
                                break;
                            }
                            default: {
                                array2 = (GameEngine.starPowerActive ? ColorPalette.starBarColors4 : ColorPalette.barColors4);
                                n16 = 4;
                                break;
                            }
                        }
                        GameEngine.halfLineHeight = n16 >> 1;
                        for (int k = 0; k < n16; ++k) {
                            graphics.setColor(array2[k]);
                            graphics.drawLine(x3, y2 - GameEngine.halfLineHeight + k, x4, y2 - GameEngine.halfLineHeight + k);
                        }
                    }
                }
                GameEngine.cellFlags = GameEngine.noteGrid[0][GameEngine.rowIndexDraw];
                if (1 == (GameEngine.cellFlags & 0x3) && 256 != (GameEngine.cellFlags & 0x100) && (128 != (GameEngine.cellFlags & 0x80) || n15 != 0)) {
                    // n14 keeps one display row from computing the shared note position more than
                    // once across lanes.
                    if (n14 == 0) {
                        GameEngine.noteYOffset = fixedMultiply(GameEngine.rowTime, GameEngine.laneX[i2]);
                        GameEngine.noteXOffset = fixedMultiply(GameEngine.rowTime, GameEngine.laneZ[i2]);
                        GameEngine.noteY = GameEngine.rowBaseY[i2] + GameEngine.noteYOffset >> 16;
                        GameEngine.noteX = (GameEngine.rowBaseX[i2] + GameEngine.noteXOffset >> 16) + (GameEngine.halfWidth >> 1);
                        n14 = 1;
                    }
                    if (64 == (GameEngine.cellFlags & 0x40)) {
                        // Lane 0 is drawn left of centre at centerX2 - noteX, lane 1 at centre and
                        // lane 2 to the right; set 3 replaces the lane's own sprite set during
                        // star power.
                        GameEngine.starNoteSprites[GameEngine.starPowerActive ? 3 : 0][GameEngine.depthLevel].draw(graphics, GameEngine.centerX2 - GameEngine.noteX, GameEngine.centerY2 + GameEngine.noteY);
                    }
                    else {
                        GameEngine.noteSprites[GameEngine.starPowerActive ? 3 : 0][GameEngine.depthLevel].draw(graphics, GameEngine.centerX2 - GameEngine.noteX, GameEngine.centerY2 + GameEngine.noteY);
                    }
                }
                GameEngine.cellFlags = GameEngine.noteGrid[1][GameEngine.rowIndexDraw];
                if (1 == (GameEngine.cellFlags & 0x3) && 256 != (GameEngine.cellFlags & 0x100) && (128 != (GameEngine.cellFlags & 0x80) || n15 != 0)) {
                    if (n14 == 0) {
                        GameEngine.noteYOffset = fixedMultiply(GameEngine.rowTime, GameEngine.laneX[i2]);
                        GameEngine.noteXOffset = fixedMultiply(GameEngine.rowTime, GameEngine.laneZ[i2]);
                        GameEngine.noteY = GameEngine.rowBaseY[i2] + GameEngine.noteYOffset >> 16;
                        GameEngine.noteX = (GameEngine.rowBaseX[i2] + GameEngine.noteXOffset >> 16) + (GameEngine.halfWidth >> 1);
                        n14 = 1;
                    }
                    if (64 == (GameEngine.cellFlags & 0x40)) {
                        GameEngine.starNoteSprites[GameEngine.starPowerActive ? 3 : 1][GameEngine.depthLevel].draw(graphics, GameEngine.centerX2, GameEngine.centerY2 + GameEngine.noteY);
                    }
                    else {
                        GameEngine.noteSprites[GameEngine.starPowerActive ? 3 : 1][GameEngine.depthLevel].draw(graphics, GameEngine.centerX2, GameEngine.centerY2 + GameEngine.noteY);
                    }
                }
                GameEngine.cellFlags = GameEngine.noteGrid[2][GameEngine.rowIndexDraw];
                if (1 == (GameEngine.cellFlags & 0x3) && 256 != (GameEngine.cellFlags & 0x100) && (128 != (GameEngine.cellFlags & 0x80) || n15 != 0)) {
                    if (n14 == 0) {
                        GameEngine.noteYOffset = fixedMultiply(GameEngine.rowTime, GameEngine.laneX[i2]);
                        GameEngine.noteXOffset = fixedMultiply(GameEngine.rowTime, GameEngine.laneZ[i2]);
                        GameEngine.noteY = GameEngine.rowBaseY[i2] + GameEngine.noteYOffset >> 16;
                        GameEngine.noteX = (GameEngine.rowBaseX[i2] + GameEngine.noteXOffset >> 16) + (GameEngine.halfWidth >> 1);
                    }
                    if (64 == (GameEngine.cellFlags & 0x40)) {
                        GameEngine.starNoteSprites[GameEngine.starPowerActive ? 3 : 2][GameEngine.depthLevel].draw(graphics, GameEngine.centerX2 + GameEngine.noteX, GameEngine.centerY2 + GameEngine.noteY);
                    }
                    else {
                        GameEngine.noteSprites[GameEngine.starPowerActive ? 3 : 2][GameEngine.depthLevel].draw(graphics, GameEngine.centerX2 + GameEngine.noteX, GameEngine.centerY2 + GameEngine.noteY);
                    }
                }
            }
        }
        drawNoteLayers(canvas);
        final Graphics graphics2 = canvas;
        // Effects are a fixed pool of 40 slots and only visible ones are drawn.
        for (int l = 0; l < 40; ++l) {
            if (GameEngine.effects[l].visible) {
                GameEngine.effects[l].draw(graphics2);
            }
        }
    }
    
    // Advances the song position by the elapsed time and returns how many rows were scrolled.
    private static int advance(final int n) {
        // While timeSync is on and readyCounter has not gone positive, the song does not move.
        if (GameEngine.timeSync && GameEngine.readyCounter <= 0) {
            return 0;
        }
        GameEngine.lastRow = GameEngine.displayStart;
        if (GameEngine.stateSync && GameEngine.musicPlaying) {
            // Media time divided by clockScale is the song clock when synced to playing music;
            // otherwise activeChannel simply adds the frame delta.
            final int n2 = (int)getMediaTime(GameEngine.clockSlot) / GameEngine.clockScale;
            // Once the song has started, an unchanged or zero media clock counts as a stall, and
            // more than 500 in total switches displayMode to 1.
            if (GameEngine.lastRow > 0 && (GameEngine.activeChannel == n2 || n2 == 0)) {
                if ((GameEngine.stallTime += n) > 500) {
                    GameEngine.displayMode = 1;
                }
            }
            else {
                GameEngine.activeChannel = n2;
                GameEngine.stallTime = 0;
            }
        }
        else {
            GameEngine.activeChannel += n;
        }
        // A song time of zero or less leaves everything as it is and reports no scroll.
        if (GameEngine.activeChannel <= 0) {
            return 0;
        }
        GameEngine.currentRow = 0;
        // Finds the first bar whose start time is not below the clock, then steps back one to the
        // bar that holds it. barStartTimes[0] must be below any positive clock, or the index
        // becomes -1.
        while (GameEngine.activeChannel > GameEngine.barStartTimes[GameEngine.currentRow] && GameEngine.currentRow < GameEngine.barCount) {
            ++GameEngine.currentRow;
        }
        --GameEngine.currentRow;
        GameEngine.barElapsed = GameEngine.activeChannel - GameEngine.barStartTimes[GameEngine.currentRow];
        final int n3 = GameEngine.barTempoIndex[GameEngine.currentRow];
        GameEngine.currentSpeed = GameEngine.tempoValues[n3];
        // Forty rows per bar, so the bar's elapsed time times 40 gives the fractional row position
        // once divided by the tempo.
        GameEngine.scrollFine = GameEngine.barElapsed * 40;
        GameEngine.scrollScale = 1;
        // keep the value small enough for 16.16 fixed point
        while (GameEngine.scrollFine >= 32768) {
            GameEngine.scrollScale <<= 1;
            GameEngine.scrollFine >>= 1;
        }
        GameEngine.scrollX = GameEngine.scrollFine << 16;
        // Integer division first, so a tempo under 1000 * scrollScale gives zero here.
        GameEngine.scrollY2 = GameEngine.currentSpeed / (1000 * GameEngine.scrollScale) << 16;
        GameEngine.rowTime = fixedDivide(GameEngine.scrollX, GameEngine.scrollY2);
        GameEngine.displayStart = GameEngine.currentRow * 40;
        // Turns the leftover fraction into whole rows, one per currentScroll; each row adds to
        // rowsPassed and adds the multiplier once to multiplierTotal.
        while (GameEngine.rowTime >= GameEngine.currentScroll) {
            GameEngine.rowTime -= GameEngine.currentScroll;
            // The view stops four bars before the end; reaching it fixes displayStart there and
            // sets displayMode to 1.
            if (GameEngine.displayStart < (GameEngine.barCount - 4) * 40) {
                ++GameEngine.displayStart;
                ++GameEngine.rowsPassed;
                GameEngine.multiplierTotal += GameEngine.multiplier;
            }
            else {
                GameEngine.displayStart = (GameEngine.barCount - 4) * 40;
                GameEngine.displayMode = 1;
            }
        }
        // Returns rows moved this call, which is zero or more while the clock only moves forward.
        return GameEngine.displayStart - GameEngine.lastRow;
    }
    
    /**
     * Walks back to the note head of the run holding row n2, stopping at row 0, and reports its
     * 0x100 block bit.
     */
    private static boolean isBlockedAt(final int n, int n2) {
        while ((0x1 != (GameEngine.noteGrid[n][n2] & 0x3)) && n2 > 0) {
            --n2;
        }
        return 256 == (GameEngine.noteGrid[n][n2] & 0x100);
    }
    
    /**
     * A cell counts as a tail when its head is a hold (0x4) without the 0x8 bit, or when the head
     * is already marked hit (0x80).
     */
    private static boolean isTailAt(final int n, int n2) {
        while ((0x1 != (GameEngine.noteGrid[n][n2] & 0x3)) && n2 > 0) {
            --n2;
        }
        if (4 == (GameEngine.noteGrid[n][n2] & 0x4) && 8 != (GameEngine.noteGrid[n][n2] & 0x8)) {
            return true;
        }
        if (128 == (GameEngine.noteGrid[n][n2] & 0x80)) {
            return true;
        }
        return false;
    }
    
    // Looks for a playable note near the row within the hit window and scores it.
    private static boolean judgeNote(final int n, final int row, final boolean b) {
        boolean b2 = false;
        boolean b3 = false;
        boolean b4 = false;
        boolean b5 = false;
        int n2 = 0;
        // Searches from fadeOutTicks rows back toward the current row, nearest-late last, then up
        // to fadeInTicks rows ahead for a live press; the first match wins.
        int n3 = GameEngine.fadeOutTicks;
        if (b) {
            n3 = 0;
        }
        while (!b4 && n3 >= 0) {
            if (row - n3 >= 0 && 0 != GameEngine.noteGrid[n][row - n3] && (!GameEngine.autoHold || b || !isBlockedAt(n, row - n3)) && !isTailAt(n, row - n3)) {
                b4 = true;
                n2 = row - n3;
                if (!b) {
                    GameEngine.hitRow = n2;
                }
            }
            --n3;
        }
        if (!b && !GameEngine.autoPlay) {
            int n4 = 1;
            while (!b4 && n4 <= GameEngine.fadeInTicks) {
                // There is no upper bound check on row + n4, so the grid must reach fadeInTicks
                // rows past the last row pressed.
                if (0 != GameEngine.noteGrid[n][row + n4] && (!GameEngine.autoHold || b || !isBlockedAt(n, row + n4)) && !isTailAt(n, row + n4)) {
                    b4 = true;
                    n2 = row + n4;
                    if (!b) {
                        GameEngine.hitRow = n2;
                    }
                }
                ++n4;
            }
        }
        if (b4) {
            // Scoring always works on the note head, found by walking back to the cell with low
            // bits 1.
            while (0x1 != (GameEngine.noteGrid[n][n2] & 0x3) && n2 > 0) {
                --n2;
            }
            // Bit 0x80 marks the head as hit, so a second press on the same note does not score
            // again.
            if (128 != (GameEngine.noteGrid[n][n2] & 0x80)) {
                final int[] array = GameEngine.noteGrid[n];
                final int n5 = n2;
                array[n5] |= 0x80;
                if (8 == (GameEngine.noteGrid[n][n2] & 0x8)) {
                    b5 = true;
                    int n6 = 0;
                    int n7 = n2;
                    // Hold length counts cells that carry 0x4 until one with 0x1 closes the run,
                    // e.g. head at 100 and close at 104 gives n6 = 4.
                    while (0 != (GameEngine.noteGrid[n][n7] & 0x4)) {
                        ++n7;
                        ++n6;
                        if (0x1 == (GameEngine.noteGrid[n][n7] & 0x1)) {
                            break;
                        }
                    }
                    setSpan(n, n2, n6);
                    if (GameEngine.autoHold || GameEngine.chordMode) {
                        for (int i = 0; i <= (GameEngine.hasFourLanes ? 3 : 2); ++i) {
                            if (n != i) {
                                setSpan(i, n2, n6);
                            }
                        }
                    }
                }
                if (64 == (GameEngine.noteGrid[n][n2] & 0x40)) {
                    ++GameEngine.starNoteCount;
                    // Bits 0x30 equal to 16 mark the last note of a star phrase; each one adds 50
                    // percent energy, capped at 100.
                    if (16 == (GameEngine.noteGrid[n][n2] & 0x30)) {
                        int n8 = n;
                        if ((GameEngine.autoHold || GameEngine.chordMode) && 256 == (GameEngine.noteGrid[n][n2] & 0x100)) {
                            n8 = 2;
                        }
                        ++GameEngine.starPhrases;
                        ++GameEngine.starPhrasesTotal;
                        GameEngine.starNoteCount = 0;
                        if (GameEngine.energyPercent < 100) {
                            // The extra term is always true once energyPercent < 50 holds; the
                            // message fires when a phrase lifts energy from below 50.
                            if (!GameEngine.starPowerActive && GameEngine.energyPercent < 50 && GameEngine.energyPercent + 50 >= 50) {
                                setMessage(1, 2);
                                GameEngine.gameOverChannel.play(8, true);
                            }
                            if ((GameEngine.energyPercent += 50) >= 100) {
                                GameEngine.energyPercent = 100;
                                setMessage(3, -1);
                            }
                            // Energy is kept on a 0..1280 scale, e.g. 50 percent gives 640.
                            GameEngine.energyLevel = GameEngine.energyPercent * 1280 / 100;
                            setGaugeLevel(GameEngine.energyPercent);
                        }
                        spawnParticles(n8);
                    }
                }
                // A plain note or the head of a hold scores on press; a note counts as a clean hit
                // only when no other lane in the row still holds an unplayed head.
                if (4 != (GameEngine.noteGrid[n][n2] & 0x4) || 8 == (GameEngine.noteGrid[n][n2] & 0x8)) {
                    b2 = true;
                    if (!GameEngine.autoHold && !GameEngine.chordMode) {
                        for (int j = 0; j < 4; ++j) {
                            if (n != j && 0x1 == (GameEngine.noteGrid[j][n2] & 0x3) && 128 != (GameEngine.noteGrid[j][n2] & 0x80)) {
                                b3 = true;
                            }
                        }
                    }
                }
            }
        }
        else if (!GameEngine.lenientPress && !GameEngine.autoPlay && !b) {
            ++GameEngine.wrongPresses;
            closeRow(row);
            resetGame();
            advanceGauge(false);
        }
        if (b2) {
            ++GameEngine.hitCount;
            if (!b3 && !b) {
                ++GameEngine.cleanHits;
                if (++GameEngine.streak > GameEngine.longestStreak) {
                    GameEngine.longestStreak = GameEngine.streak;
                }
                if (GameEngine.multiplier < 4) {
                    // Multiplier is 1 + streak/10 capped at 4, e.g. streak 23 gives 3 with
                    // progress 3; once it reaches 4 it is not worked out again.
                    GameEngine.multiplierProgress = GameEngine.streak % 10;
                    if ((GameEngine.multiplier = GameEngine.streak / 10 + 1) > 4) {
                        GameEngine.multiplier = 4;
                    }
                    refreshMultiplier(true);
                }
            }
            // 50 points times the multiplier, doubled in star power, e.g. 50 * 4 * 2 = 400.
            GameEngine.score += (50 * GameEngine.multiplier) * (GameEngine.starPowerActive ? 2 : 1);
            advanceGauge(true);
        }
        final int n9 = (b2 ? (b5 ? 2 : 1) : 0);
        if (0 != n9) {
            if (!GameEngine.autoHold || !b) {
                if (3 == n) {
                    GameEngine.hitLayers[n].startAnimation(8);
                }
                else if (n9 == 2) {
                    GameEngine.hitLayers[n].play(9, true);
                }
                else {
                    GameEngine.hitLayers[n].play(2, false);
                }
                final byte[] channelFlags = GameEngine.channelFlags;
                final int n10 = n;
                // Clears the two low state bits before setting 1 for a tap or 2 for a hold, so
                // tickLanes sees one state only.
                channelFlags[n10] &= (byte)-4;
                if (!b) {
                    if (n9 == 2) {
                        final byte[] channelFlags2 = GameEngine.channelFlags;
                        final int n11 = n;
                        channelFlags2[n11] |= 2;
                    }
                    else {
                        final byte[] channelFlags3 = GameEngine.channelFlags;
                        final int n12 = n;
                        channelFlags3[n12] |= 0x1;
                    }
                }
            }
            return true;
        }
        return false;
    }
    
    // Counts notes that scrolled past the hit window without being played.
    private static void checkMisses() {
        if (GameEngine.missCheckDisabled) {
            return;
        }
        // Rows up to fadeOutTicks + 1 behind the current row can no longer be hit; each call
        // checks rows between the last checked row (less the window) and that line.
        final int n = GameEngine.displayStart - (GameEngine.fadeOutTicks + 1);
        int n2 = GameEngine.lastScrollRow - GameEngine.fadeOutTicks;
        if (n2 < 0) {
            n2 = 0;
        }
        int n4 = 0;
        for (int n5 = n2; n5 <= n; ++n5) {
            boolean b = false;
            for (int n6 = 0; n6 < (GameEngine.hasFourLanes ? 4 : 3); ++n6) {
                final int n7 = GameEngine.noteGrid[n6][n5];
                // An unplayed, unblocked head that left the window counts as a miss, resets the
                // streak and lowers the gauge.
                if (1 == (n7 & 0x3) && 256 != (GameEngine.noteGrid[n6][n5] & 0x100) && 128 != (n7 & 0x80)) {
                    ++GameEngine.missedNotes;
                    b = true;
                    resetGame();
                    if (64 == (n7 & 0x40)) {
                        closeRow(n5);
                    }
                    if (8 == (n7 & 0x8)) {
                        clearSpan((byte)n6, n5, false);
                    }
                    advanceGauge(false);
                }
                final int n8 = GameEngine.noteGrid[n6][n5];
                // Each hold cell that scrolls past with 0x8 still set pays once, and clearing 0x8
                // stops it paying again.
                if (0 != (n8 & 0x3) && 8 == (n8 & 0x8) && 256 != (GameEngine.noteGrid[n6][n5] & 0x100)) {
                    final int[] array = GameEngine.noteGrid[n6];
                    final int n9 = n5;
                    array[n9] &= -9;
                    ++n4;
                }
            }
            if (b) {
                ++GameEngine.hitsMissed;
            }
        }
        if (n4 == 0) {
            GameEngine.holdScoreRemainder = 0;
        }
        else {
            // Hold points are paid at 1/80 of a note's value per cell, the rest kept for the next
            // call, e.g. 3 cells at multiplier 2 give 300: score +3, remainder 60.
            final int remainder = GameEngine.holdScoreRemainder + n4 * 50 * GameEngine.multiplier * (GameEngine.starPowerActive ? 2 : 1);
            GameEngine.score += remainder / 80;
            GameEngine.holdScoreRemainder = remainder % 80;
        }
        GameEngine.lastScrollRow = GameEngine.displayStart;
    }
    
    private static void updateLaneState(final byte b, final boolean b2) {
        // Lane input goes 0 (up), 1 (just pressed), 2 (held); a release from 1 or 2 goes back to 0
        // and ends any hold on that lane.
        switch (GameEngine.buffer[b]) {
            case 0: {
                if (b2) {
                    GameEngine.buffer[b] = 1;
                    break;
                }
                break;
            }
            case 1: {
                if (b2) {
                    GameEngine.buffer[b] = 2;
                    break;
                }
                GameEngine.buffer[b] = 0;
                clearSpan(b, GameEngine.displayStart, true);
                break;
            }
            case 2: {
                if (!b2) {
                    GameEngine.buffer[b] = 0;
                    clearSpan(b, GameEngine.displayStart, true);
                    break;
                }
                break;
            }
            default: {
                break;
            }
        }
        // Notes are judged only on the frame of the press (state 1) unless autoPlay; in chord or
        // autoHold mode, a hit also plays the other lanes at the same hitRow.
        if ((1 == GameEngine.buffer[b] || GameEngine.autoPlay) && judgeNote(b, GameEngine.displayStart, false) && (GameEngine.autoHold || GameEngine.chordMode)) {
            for (int i = 0; i <= (GameEngine.hasFourLanes ? 3 : 2); ++i) {
                if (b != i) {
                    judgeNote(i, GameEngine.hitRow, true);
                }
            }
        }
    }
    
    private static void tickAllHoldSprites(final int n) {
        for (int i = 0; i < 4; ++i) {
            for (int j = 0; j < 4; ++j) {
                GameEngine.starNoteSprites[i][j].tick(n);
            }
        }
    }
    
    private static void tickLanes(final int n) {
        for (int i = 0; i <= (GameEngine.hasFourLanes ? 3 : 2); ++i) {
            if (0 != (GameEngine.channelFlags[i] & 0x3)) {
                boolean b = GameEngine.hitLayers[i].tick(n);
                boolean b2 = false;
                // For a hold, a finished animation restarts while the key is down; it stops once
                // the key is up or the hold span has fully passed displayStart.
                if (2 == (GameEngine.channelFlags[i] & 0x3)) {
                    if (0 != GameEngine.buffer[i]) {
                        if (b) {
                            b2 = true;
                            b = false;
                        }
                        if (GameEngine.sustainPhase[i].start <= GameEngine.displayStart && GameEngine.sustainPhase[i].start + GameEngine.sustainPhase[i].length - 1 <= GameEngine.displayStart) {
                            b = true;
                        }
                    }
                    else {
                        b = true;
                    }
                }
                if (b) {
                    final byte[] channelFlags = GameEngine.channelFlags;
                    final int n2 = i;
                    channelFlags[n2] &= (byte)-4;
                }
                else if (b2) {
                    GameEngine.hitLayers[i].restart();
                }
            }
            // Bit 0x4 keeps the drop animation running until its tick reports done.
            if (0 != (GameEngine.channelFlags[i] & 0x4) && GameEngine.dropChannels[i].tick(n)) {
                final byte[] channelFlags2 = GameEngine.channelFlags;
                final int n3 = i;
                channelFlags2[n3] &= (byte)-5;
            }
        }
    }
    
    private static void tickEffects(final int n) {
        for (int i = 0; i < 40; ++i) {
            if (GameEngine.effects[i].visible) {
                GameEngine.effects[i].update(n);
            }
        }
    }
    
    private static void drawBackground(final Graphics graphics) {
        GameEngine.accentChannel.draw(graphics, GameEngine.baseX, GameEngine.baseY + GameEngine.spacing);
        if (GameEngine.starPowerActive) {
            GameEngine.alarmChannel.draw(graphics, GameEngine.extraX + GameEngine.baseX, GameEngine.marginTop + GameEngine.baseY + GameEngine.spacing);
        }
        GameEngine.bottomBar.draw(graphics, GameEngine.extraX + GameEngine.baseX, GameEngine.marginTop + GameEngine.baseY + GameEngine.spacing);
        GameEngine.overlayBottom.draw(graphics, GameEngine.baseX, GameEngine.baseY + GameEngine.spacing);
        GameEngine.overlayTop.draw(graphics, GameEngine.baseX, GameEngine.baseY);
    }
    
    private static void drawOverlay(final Graphics graphics) {
        if (GameEngine.activeTrack != 2) {
            GameEngine.bassChannel.draw(graphics, GameEngine.baseX, GameEngine.baseY);
            GameEngine.drumChannel.draw(graphics, GameEngine.baseX, GameEngine.baseY);
            GameEngine.cursor2.draw(graphics, GameEngine.baseX, GameEngine.baseY);
        }
    }
    
    private static void drawCounters(final Graphics graphics) {
        GameEngine.backgroundImage.draw(graphics, GameEngine.clipX, GameEngine.clipY);
        GameEngine.comboDisplay.draw(graphics, GameEngine.clip2X, GameEngine.clip2Y);
    }
    
    static {
        GameEngine.tickCount = 0;
        GameEngine.frameCounter2 = 0;
        GameEngine.active = false;
        GameEngine.paused = true;
        GameEngine.interrupted = false;
        GameEngine.bufferMode = 0;
        GameEngine.noteImage = null;
        GameEngine.canvas2 = null;
        GameEngine.elapsedTicks = 0;
        GameEngine.levelLoaded = false;
        GameEngine.levelFinished = false;
    }
}
