package game;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

public final class GameEngine
{
  private Image[] images;
  private int[] frameInfo;
  public static final boolean[] flags = new boolean[3];
  public static byte selected = 0;
  private static int screenType = 0;
  private static boolean started = false;
  private static boolean firstRun = true;
  public static int screenHeight;
  public static int screenWidth;
  private static int centerY;
  private static int centerX;
  private static int frameCounter = 0;
  private static int[] layoutData;
  private static String currentMenu;
  private static int totalFrames = 0;
  private static long currentTime;
  private static Thread gameThread;
  private static String resourcePath;
  private static int nextScreen;
  private static boolean musicEnabled = true;
  private static boolean loading = false;
  private static boolean exiting = false;
  private static boolean running = false;
  private static boolean suspended = false;
  private static boolean muted = false;
  private static int loadStep = 0;
  private static String[] messages = null;
  private static int selectionIndex;
  private static int scrollOffset;
  private static boolean needsRepaint;
  private static Player backgroundMusic;
  private static boolean inputBlocked;
  private static boolean commandPending;
  private static boolean menuActive;
  private static boolean transitionActive;
  private static int[] keyCodes;
  private static int keyMask;
  private static int[][] keyMap;
  private static HttpConnection connection;
  private static int pointerX;
  private static int pointerY;
  private static int contentFrame;
  private static int scrollBarFrame;
  private static int boundsYIndex;
  private static int boundsWidthIndex;
  private static int boundsHeightIndex;
  private static int boundsSize;
  private static Camera camera;
  private static int state;
  private static int slideDirection;
  private static boolean loadingImages;
  private static Record[] records;
  private static boolean loadingScreen;
  private static int loadingProgress;
  private static int loadingDots;
  private static int loadingDotTimer;
  private static int loadingTime;
  private static GameEngine scrollUpImage;
  private static GameEngine scrollTrackImage;
  private static GameEngine scrollDownImage;
  private static GameEngine scrollThumbImage;
  private static Sprite2 upArrow;
  private static Sprite2 downArrow;
  private static Sprite2 leftArrow;
  private static Sprite2 rightArrow;
  private static boolean showUpArrow;
  private static boolean showDownArrow;
  private static boolean showLeftArrow;
  private static boolean showRightArrow;
  private static Sprite2 leftMarker;
  private static Sprite2 rightMarker;
  private static boolean showMarkers;
  private static int textScrollPhase;
  private static long textScrollTime;
  private static int textScrollX;
  private static int textScrollSpeed;
  private static boolean pagedScreen;
  private static boolean[] pageUnlocked;
  private static int pageIndex;
  private static int pageCount;
  private static int pageSlideDirection;
  private static boolean textPagesScreen;
  private static String[] textPages;
  private static int textPageIndex;
  private static int textPageCount;
  private static int textSlideDirection;
  private static Sprite2 pageIconTop;
  private static Sprite2 pageIconBottom;
  private static Sprite2 pageIconLeft;
  private static Sprite2 pageIconRight;
  private static boolean plainScreen;
  private static boolean menuScreen;
  private static boolean skipMenuRefresh;
  private static String[] menuItems;
  private static String menuTitle;
  private static int menuScreenId;
  private static Font2 menuFont;
  private static int menuX;
  private static int menuY;
  private static int menuWidth;
  private static int menuHeight;
  private static int menuVisibleRows;
  private static int menuFirstRow;
  private static int menuRowCount;
  private static int menuSelection;
  private static int menuRowGap;
  private static Sprite2 menuCursor;
  private static char[][] menuHeaderLines;
  private static int blinkTimer;
  private static String menuFooter;
  private static boolean waitAnimation;
  private static int waitFrame;
  private static int waitTimer;
  private static boolean nameEntry;
  private static char[] nameChars;
  private static int nameCursor;
  private static boolean scoreScreen;
  private static String[] scoreRanks;
  private static String[] scoreNames;
  private static int[] scoreValues;
  private static Font2 scoreFont;
  private static String scoreTitle;
  private static int scoreX;
  private static int scoreWidth;
  private static int scoreVisibleRows;
  private static int scoreFirstRow;
  private static int scoreRowCount;
  private static int scoreTableIndex;
  private static int scoreTableCount;
  private static int plainTableIndex;
  private static String scoreHeaderLeft;
  private static String scoreHeaderRight;
  private static String rankText;
  private static String tableName;
  private static String emptyScoresText;
  private static Sprite2 levelIconLeft;
  private static Sprite2 levelIconCenter;
  private static Sprite2 levelIconRight;
  private static int songColumn;
  private static int songIndex;
  private static int songSlideOffset;
  private static int songSlideTime;
  private static int songSlideDirection;
  private static int iconInset;
  private static int songSlideDistance;
  private static boolean songScreen;
  private static int songVisibleRows;
  private static int songFirstRow;
  private static int songCount;
  private static int textLineStep;
  private static boolean textScreen;
  private static String textTitle;
  private static Font2 textFont;
  private static int textX;
  private static int textY;
  private static int textWidth;
  private static int textHeight;
  private static int textVisibleLines;
  private static int textFirstLine;
  private static int textLineCount;
  private static char[][] textLines;
  private static int textAnchor;
  public static Song[] songArray;
  private static int screenId;
  public static Font2 mainFont;
  public static Font2 labelFont;
  public static Font2 valueFont;
  private static GameEngine visualizer;
  private static boolean soundOn;

  public static void initSprites() {
    loadResource(0);
    loadResource(0);
    loadResource(0);
    loadResource(0);

    (upArrow = new Sprite2(3, 0)).setFrame(8);
    upArrow.setPosition(0, 0);
    upArrow.build();

    (downArrow = new Sprite2(3, 0)).setFrame(9);
    downArrow.setPosition(0, 0);
    downArrow.build();

    (leftArrow = new Sprite2(3, 0)).setFrame(10);
    leftArrow.setPosition(0, 0);
    leftArrow.build();

    (rightArrow = new Sprite2(3, 0)).setFrame(11);
    rightArrow.setPosition(0, 0);
    rightArrow.build();

    resetTextScroll();
    loadingImages = true;

    // Scroll bar pieces
    if (scrollUpImage == null) {
      // Scroll bar images are loaded once and kept across calls. The loadingImages flag is set
      // only while they load.
      scrollUpImage = new GameEngine(loadGFX(33554964));
    }
    if (scrollTrackImage == null) {
      scrollTrackImage = new GameEngine(loadGFX(33554988));
    }
    if (scrollDownImage == null) {
      scrollDownImage = new GameEngine(loadGFX(33555016));
    }
    if (scrollThumbImage == null) {
      scrollThumbImage = new GameEngine(loadGFX(33554817));
    }

    loadingImages = false;
  }

  private static void initScrollArrows()
  {
    if (leftMarker == null)
    {
      (leftMarker = new Sprite2(3, 0)).setFrame(28);
      // Markers are parked off screen at -1000 until a screen positions them. resetAll returns
      // everything to that spot.
      leftMarker.setPosition(-1000, -1000);
      leftMarker.build();
    }

    if (rightMarker == null)
    {
      (rightMarker = new Sprite2(3, 0)).setFrame(29);
      rightMarker.setPosition(-1000, -1000);
      rightMarker.build();
    }
    showMarkers = true;
  }

  private static void handleInput(int elapsed) {
    if (menuScreen) {

      // The list is rebuilt only when the screen id changes. skipMenuRefresh suppresses a single
      // rebuild, and it is cleared after one frame in state 1.
      if (screenId != menuScreenId && !skipMenuRefresh) {
        refreshList();
        menuScreenId = screenId;
      }

      updateLayer(elapsed);

      if (state == 1) {
        menuCursor.update(elapsed);
        if (isHeldFlag(256)) {
          moveCursor(menuSelection - 1);
          if (!muted && soundOn) {
            stopAll();
            playSound(0);
          }
        }
        else if (isHeldFlag(128)) {
          moveCursor(menuSelection + 1);
          if (!muted && soundOn) {
            stopAll();
            playSound(0);
          }
        }

        if (skipMenuRefresh) {
          skipMenuRefresh = false;
        }
      }
    }

    if (textScreen) {
      updateLayer(elapsed);

      if (isHeldFlag(256)) {
        textFirstLine -= textLineStep;
        textFirstLine = Math.max(0, textFirstLine);
      }
      else if (isHeldFlag(128)) {
        textFirstLine += textLineStep;
        // The lower bound is textLineCount - textVisibleLines. If all lines fit, this is zero or
        // negative, and the clamp can push textFirstLine below zero.
        textFirstLine = Math.min(textFirstLine, textLineCount - textVisibleLines);
      }
    }

    if (scoreScreen) {
      updateLayer(elapsed);

      // Scroll the score rows
      if (isHeldFlag(256)) {
        scoreFirstRow--;
        scoreFirstRow = Math.max(0, scoreFirstRow);
        if (!muted && soundOn) {
          stopAll();
          playSound(0);
        }
      }
      else if (isHeldFlag(128)) {
        scoreFirstRow++;
        // This clamp has the same form. It can go negative when fewer score rows exist than fit on
        // screen.
        scoreFirstRow = Math.min(scoreFirstRow, scoreRowCount - scoreVisibleRows);
        if (!muted && soundOn) {
          stopAll();
          playSound(0);
        }
      }

      // Switch between score tables
      if (isHeldFlag(64)) {
        scoreTableIndex--;
        // Score tables wrap in both directions. Each switch re-initializes the screen from that
        // table's record.
        if (scoreTableIndex < 0) {
          scoreTableIndex = scoreTableCount - 1;
        }
        initializeScreen(records[scoreTableIndex].objectIndex, records[scoreTableIndex].gridRow);
        if (!muted && soundOn) {
          stopAll();
          playSound(0);
        }
      }
      else if (isHeldFlag(32)) {
        scoreTableIndex++;
        if (scoreTableIndex >= scoreTableCount) {
          scoreTableIndex = 0;
        }
        initializeScreen(records[scoreTableIndex].objectIndex, records[scoreTableIndex].gridRow);
        if (!muted && soundOn) {
          stopAll();
          playSound(0);
        }
      }
    }

    // waitFrame cycles 0..3 once every 200 ms of accumulated elapsed time. The timer resets to 0
    // and leftover milliseconds are dropped.
    if (waitAnimation && (waitTimer += elapsed) >= 200) {
      waitTimer = 0;
      waitFrame = (waitFrame + 1) % 4;
    }

    if (loadingScreen) {
      updateLayer(elapsed);
      if ((loadingDotTimer += elapsed) >= 200) {
        loadingDotTimer = 0;
        loadingDots = (loadingDots + 1) % 4;
      }
      // Loading progress is fixed-point with 10 fractional bits: interpolate 0..100<<10 over 2000
      // ms, then shift back. After 1000 ms this gives 51200 >> 10 = 50. Time past 2000 ms is
      // clamped, so the value stays at 100.
      loadingProgress = lerpInt(0, 102400, MathUtil.clamp(loadingTime, 0, 2000)) >> 10;
      loadingTime += elapsed;
    }

    if (nameEntry) {
      updateLayer(elapsed);
      if (isHeldFlag(32)) {
        // The cursor wraps around the fixed-length name buffer in both directions.
        if (++nameCursor >= nameChars.length) {
          nameCursor = 0;
        }
      }
      else if (isHeldFlag(64)) {
        if (--nameCursor < 0) {
          nameCursor = nameChars.length - 1;
        }
      }
      else if (isHeldFlag(128)) {
        // Step forward through ' ', 'A'..'Z'; the first letter may not be blank
        if (nameChars[nameCursor] == ' ') {
          nameChars[nameCursor] = 'A';
        }
        else if (nameChars[nameCursor] == 'Z') {
          if (nameCursor != 0) {
            nameChars[nameCursor] = ' ';
          }
          else {
            nameChars[nameCursor] = 'A';
          }
        }
        else {
          nameChars[nameCursor]++;
        }
      }
      else if (isHeldFlag(256)) {
        if (nameChars[nameCursor] == ' ') {
          nameChars[nameCursor] = 'Z';
        }
        else if (nameChars[nameCursor] == 'A') {
          // Stepping down from A gives a blank everywhere except position 0, which wraps to Z.
          if (nameCursor != 0) {
            nameChars[nameCursor] = ' ';
          }
          else {
            nameChars[nameCursor] = 'Z';
          }
        }
        else {
          nameChars[nameCursor]--;
        }
      }
    }

    if (textPagesScreen) {
      if (state == 5) {
        // Page turns happen in two steps. Pressing left or right starts a camera slide in state 5.
        // The page index changes only after camera.advance reports the slide is done, so the old
        // page stays drawn while it slides.
        if (camera.advance(elapsed)) {
          setState(1);
          if (textSlideDirection == 2) {
            textPageIndex = nextCursor(textPageIndex);
          }
          else if (textSlideDirection == 1) {
            textPageIndex = prevCursor(textPageIndex);
          }
          // Header lines are re-split for the new page only after the index has changed.
          menuHeaderLines = mainFont.split(textPages[textPageIndex], screenWidth);
          textSlideDirection = 0;
        }
        else {
          pageIconRight.update(elapsed);
          pageIconBottom.update(elapsed);
          pageIconLeft.update(elapsed);
          pageIconTop.update(elapsed);
        }
      }
      else {
        updateLayer(elapsed);
      }

      if (textPageCount > 1) {
        // A new slide is accepted only when no slide is pending, which is when the direction is 0.
        // This stops repeated presses from queueing up.
        if (isHeldFlag(32) && textSlideDirection == 0) {
          slideDirection = 4;
          setState(5);
          textSlideDirection = 2;

          resetCursorState();
        }
        else if (isHeldFlag(64) && textSlideDirection == 0) {
          slideDirection = 2;
          setState(5);
          textSlideDirection = 1;

          resetCursorState();
        }
      }
    }

    if (pagedScreen) {
      if (state == 5) {
        if (camera.advance(elapsed)) {
          setState(1);
          if (pageSlideDirection == 2) {
            pageIndex = nextIndex(pageIndex);
          }
          else if (pageSlideDirection == 1) {
            pageIndex = prevIndex(pageIndex);
          }
          pageSlideDirection = 0;
        }
      }
      else {
        updateLayer(elapsed);
      }

      if (pageCount > 1) {
        if (isHeldFlag(32) && pageSlideDirection == 0) {
          slideDirection = 4;
          setState(5);
          pageSlideDirection = 2;

          if (!muted && soundOn) {
            stopAll();
            playSound(0);
          }
        }
        else if (isHeldFlag(64) && pageSlideDirection == 0) {
          slideDirection = 2;
          setState(5);
          pageSlideDirection = 1;

          if (!muted && soundOn) {
            stopAll();
            playSound(0);
          }
        }

        // The soft keys depend on whether the current page is unlocked. They are refreshed every
        // frame, not only when the page changes.
        if (pageUnlocked[pageIndex]) {
          setSoftKeys(3);
        }
        else {
          setSoftKeys(2);
        }
      }
    }

    if (plainScreen) {
      updateLayer(elapsed);
    }

    if (songScreen) {
      updateLayer(elapsed);
      if (isHeldFlag(256) && songIndex > 0) {
        // Scrolling up only moves the window when the selection passes above its first row,
        // because up moves are never allowed to skip rows.
        if (--songIndex < songFirstRow) {
          songFirstRow--;
        }

        songVisibleRows = countRowsFrom(songFirstRow);

        songSlideOffset = 0;
        songSlideTime = 0;
        songSlideDirection = 1;

        if (!muted && soundOn) {
          stopAll();
          playSound(0);
        }

        resetTextScroll();
      }
      else if (isHeldFlag(128) && songIndex < songCount - 1) {
        // Moving below the last visible row advances the window start by one. The start is then
        // pulled back by any rows that countRowsFrom says no longer fit, so the selection stays on
        // screen.
        if (++songIndex >= songFirstRow + songVisibleRows) {
          int rows = countRowsFrom(++songFirstRow);
          songFirstRow += songVisibleRows - rows;
          songVisibleRows = rows;
        }

        songSlideOffset = 0;
        songSlideTime = 0;
        songSlideDirection = 2;

        if (!muted && soundOn) {
          stopAll();
          playSound(0);
        }

        resetTextScroll();
      }
      else if (isHeldFlag(64)) {
        songColumn--;
        songColumn = Math.max(0, songColumn);

        if (!muted && soundOn) {
          stopAll();
          playSound(0);
        }
      }
      else if (isHeldFlag(32)) {
        songColumn++;
        songColumn = Math.min(songColumn, 2);

        if (!muted && soundOn) {
          stopAll();
          playSound(0);
        }
      }

      // The songArray.length guard avoids indexing an empty song list. The soft keys then fall
      // back to set 2.
      if (songArray.length > 0 && songArray[songIndex].looped) {
        setSoftKeys(3);
      }
      else {
        setSoftKeys(2);
      }
      if (songSlideTime < 200) {
        songSlideTime += elapsed;
      }
      // This check sees the offset from the previous frame, so the direction clears one frame
      // after the slide reaches its full distance.
      if (songSlideOffset >= songSlideDistance) {
        songSlideDirection = 0;
      }

      int progress = MathUtil.clamp(songSlideTime, 0, 200);
      // The slide offset uses the same 10-bit fixed-point lerp over 200 ms. With a slide distance
      // of 40 at 100 ms, this gives (40<<10)/2 >> 10 = 20.
      songSlideOffset = lerpInt(0, songSlideDistance << 10, progress) >> 10;
    }

    if (leftArrow != null) {
      leftArrow.update(elapsed);
    }
    if (rightArrow != null) {
      rightArrow.update(elapsed);
    }
    if (upArrow != null) {
      upArrow.update(elapsed);
    }
    if (downArrow != null) {
      downArrow.update(elapsed);
    }

    if (showMarkers && rightMarker != null && leftMarker != null) {
      leftMarker.update(elapsed);
      rightMarker.update(elapsed);
    }
  }

  private static void paintScreens(Graphics g) {
    if (menuScreen) {
      // blinkTimer counts 0..20 paint calls and then restarts. The blinking item is drawn only
      // while the timer is below 10, so it is visible for about half of each cycle.
      if (blinkTimer < 20) {
        blinkTimer++;
      }
      else {
        blinkTimer = 0;
      }

      int x = menuWidth >> 1;
      int charHeight = menuFont.getLineHeight();

      fillScreen(g, 1516846);
      paintLayer(g);
      paintTitle(g, menuTitle);

      int[] status = new int[boundsSize];
      if (readFrameBounds(contentFrame, status)) {
        int y = status[boundsYIndex];

        // Center the whole menu vertically when every row fits
        if (menuVisibleRows == menuRowCount) {
          // When all rows fit, y is shifted down by half the spare height. Spare height is
          // menuHeight minus the header block and the row stack, where rows are charHeight tall
          // with menuRowGap between them. In Java, - binds tighter than >>, so the whole
          // difference is halved.
          y += menuHeight -
            (menuHeaderLines != null ? (charHeight + menuRowGap) * menuHeaderLines[1].length + charHeight : 0) -
            (menuVisibleRows - 1) * (charHeight + menuRowGap) - charHeight >> 1;
        }

        if (menuHeaderLines != null) {
          char[] chars = menuHeaderLines[0];
          char[] lineStarts = menuHeaderLines[1];
          char[] lineLengths = menuHeaderLines[2];

          for (int i = 0; i < menuHeaderLines[1].length; i++) {
            mainFont.drawGlyphs(g, chars, lineStarts[i], lineLengths[i], x, y, menuX, menuY,
                                screenWidth, screenHeight, 17);
            y += charHeight;
          }

          y += charHeight;
        }

        if (menuFooter != null) {
          if (screenWidth <= 128) {
            mainFont.drawString(g, menuFooter, 0, y - charHeight, 20);
          }
          else {
            mainFont.drawString(g, menuFooter, centerX, y - charHeight * 3 / 2, 3);
          }
        }

        upArrow.setPosition(x, y - (charHeight >> 1));

        int listHeight = menuVisibleRows * (charHeight + menuRowGap);
        int clipX = menuX;
        int clipY = y;
        g.setClip(clipX, clipY, menuWidth, listHeight);

        int downArrowY = y + listHeight + (charHeight >> 1);

        boolean allVisible = menuVisibleRows == menuRowCount;
        // When scrolling, one extra row is drawn above and below the visible window. They start
        // one row pitch above y and are cut by the clip, which gives partially visible neighbours.
        int row = menuFirstRow - (allVisible ? 0 : 1);
        int endRow = menuFirstRow + menuVisibleRows + (allVisible ? 0 : 1);
        int tempY = y - (allVisible ? 0 : charHeight + menuRowGap);

        while (row < endRow) {
          int item;
          // Adding menuItems.length before the modulo wraps row -1 to the last item, so the list
          // reads as circular.
          if ((item = (row + menuItems.length) % menuItems.length) == menuSelection) {
            // The clip is widened so the highlight rule and cursor can draw outside the list area.
            // It is restored straight afterwards for the next row.
            g.setClip(0, 0, screenWidth, screenHeight);

            // The highlight is at least centerX wide, which is half the screen, even for short
            // labels.
            int width = Math.max(menuFont.stringWidth(menuItems[item]), centerX);
            paintRule(g, centerX - width / 2, tempY, width, menuFont);
            menuCursor.drawAt(g, 0, tempY + (charHeight >> 1));

            g.setClip(clipX, clipY, menuWidth, listHeight);
          }

          // This item blinks
          if (!menuItems[item].equals(loadString(570360307)) ||
              blinkTimer < 10) {
            menuFont.drawString(g, menuItems[item], x, tempY, 17);
          }

          tempY += charHeight;
          if (row != endRow - 1) {
            tempY += menuRowGap;
          }
          row++;
        }

        g.setClip(0, 0, screenWidth, screenHeight);

        downArrow.setPosition(x, downArrowY);
      }
    }

    if (textScreen) {
      int charHeight = textFont.getLineHeight();

      fillScreen(g, 1516846);

      paintLayer(g);
      paintTitle(g, textTitle);

      int[] status = new int[boundsSize];
      if (readFrameBounds(contentFrame, status)) {
        int y = status[boundsYIndex];

        char[] chars = textLines[0];
        char[] lineStarts = textLines[1];
        char[] lineLengths = textLines[2];

        showUpArrow = false;
        showDownArrow = false;

        int x = textX + (textWidth >> 1);

        if (textFirstLine != 0) {
          showUpArrow = true;
          upArrow.setPosition(x, y - (charHeight >> 1));
        }

        // These two screen ids draw the visualizer at the top and push the text down by 120
        // pixels.
        if (screenId == 31 || screenId == 33) {
          visualizer.draw(g, 0, 0);
          y += 120;
        }

        // This loop assumes textFirstLine + textVisibleLines <= textLineCount. Otherwise the line
        // arrays are read past their end.
        for (int i = textFirstLine; i < textFirstLine + textVisibleLines; i++) {
          textFont.drawGlyphs(g, chars, lineStarts[i], lineLengths[i],
                              (textAnchor & 1) == 1 ? x : textX,
                              y, textX, textY,
                              textWidth, textHeight, textAnchor);
          y += charHeight;
        }

        // The down arrow shows only when more lines exist below the window.
        if (textVisibleLines < textLineCount && textFirstLine + textVisibleLines != textLineCount) {
          showDownArrow = true;
          downArrow.setPosition(x, y + (charHeight >> 1));
        }
      }
    }

    if (scoreScreen) {
      int charHeight = scoreFont.getLineHeight();

      resetClip(g);
      fillScreen(g, 1516846);
      paintLayer(g);
      paintTitle(g, scoreTitle);

      int y = 0;
      int y1 = 0;
      Bounds bounds;
      if ((bounds = camera.getBounds(15)).present) {
        y1 = bounds.getY();
        labelFont.drawString(g, scoreHeaderLeft, scoreX, y1,
                             20);
        labelFont.drawString(g, scoreHeaderRight, scoreX + scoreWidth, y1,
                             24);
      }

      if ((bounds = camera.getBounds(9)).present) {
        y = bounds.getY() + labelFont.getLineHeight() / 2;
        drawTextScrolled(g, tableName, bounds.getX(), y,
                         bounds.getWidth(), labelFont, 3);
        // Level icons are drawn only for tables other than the plain one, looked up through the
        // record id. If findRecord returns null, this would fail.
        if (scoreTableIndex != plainTableIndex) {
          Song song = findRecord(records[scoreTableIndex].recordId);

          int top = y + (labelFont.getLineHeight() >> 1);
          // Icons sit halfway between the bottom of the table name line and the header row at y1.
          int fy = top + (y1 - top >> 1);

          for (int i = 0; i < song.levels.length; i++) {
            if (song.levels[i][0] > 0) {
              levelIconLeft.setPosition(bounds.getX() + iconInset / 2, fy);
              levelIconLeft.draw(g);
            }
            if (song.levels[i][1] > 0) {
              levelIconCenter.setPosition(centerX, fy);
              levelIconCenter.draw(g);
            }
            if (song.levels[i][2] > 0) {
              levelIconRight.setPosition(bounds.getX() + bounds.getWidth() - iconInset / 2, fy);
              levelIconRight.draw(g);
            }
          }
        }
      }

      if ((bounds = camera.getBounds(13)).present) {
        leftArrow.setPosition(bounds.getX() + bounds.getWidth() / 2, y);
      }

      if ((bounds = camera.getBounds(14)).present) {
        rightArrow.setPosition(bounds.getX() + bounds.getWidth() / 2, y);
      }

      if ((bounds = camera.getBounds(17)).present) {
        int rankY = bounds.getY();
        labelFont.drawString(g, new StringBuffer().append("#").append(rankText)
                                       .toString(), scoreX, rankY);
      }

      if ((bounds = camera.getBounds(10)).present) {
        scoreX = bounds.getX();
        int rowY = bounds.getY();
        scoreWidth = bounds.getWidth();
        // Rows are charHeight apart plus a 5 px gap. No gap is added after the last visible row.
        for (int i = scoreFirstRow; i < scoreFirstRow + scoreVisibleRows; i++) {
          valueFont.drawString(g, scoreRanks[i], scoreX, rowY);

          int rankWidth = valueFont.stringWidth(scoreRanks[i]);

          scoreFont.drawString(g, scoreNames[i], scoreX + rankWidth, rowY, 20);

          valueFont.drawString(g,
                               new StringBuffer().append(scoreValues[i]).append("").toString(),
                               scoreX + scoreWidth, rowY, 24);
          rowY += charHeight;
          if (i != scoreFirstRow + scoreVisibleRows - 1) {
            rowY += 5;
          }
        }

        if (scoreNames == null || scoreNames.length == 0) {
          scoreFont.drawString(g, emptyScoresText, centerX, rowY, 17);
        }
        if (scoreRowCount > scoreVisibleRows) {
          // The thumb position is passed as a percentage, 0..100, of the scroll range. This is
          // only reached when rows overflow, so the divisor is positive.
          drawScrollBar(g, scoreFirstRow * 100 / (scoreRowCount - scoreVisibleRows));
        }
      }
    }

    paintMenu(g);
    drawNameEntry(g);
    paintList(g);
    paintItems(g);
    paintDetails(g);
    paintPopup(g);
    drawList(g);
    if (showDownArrow) {
      downArrow.draw(g);
    }
    if (showUpArrow) {
      upArrow.draw(g);
    }
    if (showLeftArrow) {
      leftArrow.draw(g);
    }
    if (showRightArrow) {
      rightArrow.draw(g);
    }
    if (showMarkers && rightMarker != null && leftMarker != null) {
      rightMarker.draw(g);
      leftMarker.draw(g);
    }
  }

  private static void resetAll() {
    menuScreen = false;
    textScreen = false;
    scoreScreen = false;
    waitAnimation = false;
    loadingScreen = false;
    nameEntry = false;
    textPagesScreen = false;
    pagedScreen = false;
    plainScreen = false;
    songScreen = false;
    // Pointer coordinates are parked off screen in the same way, so no stale position matches a
    // control.
    pointerX = -1000;
    pointerY = -1000;

    upArrow.setPosition(-1000, -1000);
    downArrow.setPosition(-1000, -1000);
    leftArrow.setPosition(-1000, -1000);
    rightArrow.setPosition(-1000, -1000);
    if (leftMarker != null) {
      leftMarker.setPosition(-1000, -1000);
    }
    if (rightMarker != null) {
      rightMarker.setPosition(-1000, -1000);
    }
    showDownArrow = false;
    showUpArrow = false;
    showLeftArrow = false;
    showRightArrow = false;
    showMarkers = false;

    resetTextScroll();
  }

  private static void resetTextScroll() {
    textScrollPhase = 0;
    textScrollX = 0;
    // 65536 is 1.0 in 16.16 fixed point. It scales the millisecond-per-pixel divisors used by
    // drawTextScrolled.
    textScrollSpeed = 65536;
  }

  /**
   * Text that fits is drawn once, centred if HCENTER is set. Wider text runs a shared state
   * machine: wait 2 s, scroll left until the right edge aligns, wait 2 s, scroll back, then
   * restart. All of this state is static, so only one scrolling label animates correctly at a
   * time.
   */
  private static void drawTextScrolled(Graphics g, String txt, int x, int y, int w, Font2 font, int anchor)
  {
    int width = font.stringWidth(txt);

    if ((anchor & Graphics.VCENTER) > 0) {
      y -= font.getLineHeight() >> 1;
    }
    else if ((anchor & Graphics.BOTTOM) > 0) {
      y -= font.getLineHeight();
    }

    if (width <= w)
    {
      if ((anchor & Graphics.HCENTER) > 0) {
        x += w - width >> 1;
      }
      font.drawString(g, txt, x, y);

      return;
    }
    pushClip(g);

    long waitTime = 2000L;

    // Too wide: pause, scroll left, pause, scroll back
    switch (textScrollPhase) {
      case 0:
        textScrollX = x;
        if (width > w)  {
          textScrollTime = currentTime;
          textScrollPhase = 1;
        }
        break;
      case 1:
        long now = currentTime;
        if (now - textScrollTime > waitTime) {
          textScrollPhase = 2;
          textScrollTime = now;
        }
        break;
      case 2:
        long past = currentTime;

        // At speed 1.0 the left scroll moves 1 px per 100 ms of time since the phase began. The
        // return scroll uses 20 ms, which is five times faster.
        int speed = 100 * textScrollSpeed >> 16;

        // The elapsed time is measured from the phase start, not the last frame, and is subtracted
        // from the already-moved x. This makes the motion speed up over the phase.
        textScrollX = (int)(textScrollX - (past - textScrollTime) / speed);

        // Overshoot is clamped so the text's right edge lands exactly on the box edge.
        if (textScrollX + width < x + w) {
          textScrollX = (x + w - width);
          textScrollPhase = 3;
          textScrollTime = past;
        }
        break;
      case 3:
        long now2 = currentTime;
        if (now2 - textScrollTime > waitTime) {
          textScrollPhase = 4;
          textScrollTime = now2;
        }
        break;
      case 4:
        long past2 = currentTime;
        int speed2 = 20 * textScrollSpeed >> 16;
        textScrollX = (int)(textScrollX + (past2 - textScrollTime) / speed2);

        // Once the text has returned past its start, the machine resets to phase 0. The next paint
        // re-anchors x.
        if (textScrollX > x) {
          resetTextScroll();
        }

        break;
    }

    // The clip is limited to the box, one line high, so scrolled text does not spill out. popClip
    // restores the caller's clip.
    g.setClip(x, y, w, font.getLineHeight());
    font.drawString(g, txt, textScrollX, y);

    popClip(g);
  }

  private static void drawScrollBar(Graphics g, int p)
  {
    if ((scrollThumbImage != null) && (scrollTrackImage != null) && (scrollUpImage != null) && (scrollDownImage != null))
    {
      int[] status = new int[boundsSize];
      if (!readFrameBounds(scrollBarFrame, status)) {
        return;
      }
      int startX = status[0];
      int startY = status[boundsYIndex];
      int sw = status[boundsWidthIndex];
      int sh = status[boundsHeightIndex];

      // The arrow images are placed 6 px left of centre. The up arrow sits 14 px above the track
      // and the down arrow sits at its bottom. The track is tiled in 14 px steps.
      int bx = startX + sw / 2 - 6;
      int by = startY - 14;
      int ex = startY + sh;

      int i = 0;

      while (i < sh) {
        scrollTrackImage.drawIcon(g, startX + sw / 2, startY + i);
        i += 14;
      }
      scrollUpImage.draw(g, bx, by);
      scrollDownImage.draw(g, bx, ex);

      // The thumb travels over sh - 13 pixels, so at p = 100 it ends 13 px above the track bottom.
      int yp = p * (sh - 13) / 100;
      scrollThumbImage.drawIcon(g, startX + sw / 2, startY + yp);
    }
  }
}
