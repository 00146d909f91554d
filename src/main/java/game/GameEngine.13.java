package game;
import javax.microedition.lcdui.Graphics;

public final class GameEngine {
    private int[] pixelBuffer;
    private static int counter = 0;
    public static int screenHeight;
    public static int screenWidth;
    private static int baseY;
    private static int centerX4;
    private static String chartName;
    private static int elapsedTicks = 0;
    private static String[] textSlots = new String[11];
    private static String statusText;
    private static int activeMode;
    private static boolean firstFrame = true;
    private static boolean hasHeader = false;
    private static boolean autoPlay3 = false;
    private static boolean prefetchMidi = false;
    private static boolean prefetchHq = false;
    private static boolean inTransition = false;
    private static boolean finishedFlag = false;
    private static int menuIndex = 0;
    private static String[] menuItems = null;
    private static int cursorX;
    private static boolean dirty;
    private static boolean autoPlay;
    private static boolean hasBonus;
    private static boolean aborted;
    private static boolean allHidden;
    private static boolean editing;
    private static boolean canUseBonus;
    private static byte displayMode;
    private static int score;
    private static int frameCounter;
    private static int streak;
    private static int cleanHits;
    private static int hitsMissed;
    private static int maxCount;
    private static int accuracyPercent;
    private static byte difficulty3;
    private static int[][] rects;
    public static byte[][] resourceData;
    private static int spriteIdA;
    private static int bodyRow;
    private static int areaTopIndex;
    private static int areaWidthIndex;
    private static int areaHeightIndex;
    private static int areaFieldCount;
    private static Camera camera;
    private static int boxStackId;
    private static byte columnIndex;
    private static byte activeTrack;
    private static Song currentSong;
    private static String playerName;
    private static boolean cacheDisabled;
    private static boolean boxReady;
    private static boolean boxShown;
    private static Sprite2 upArrowSprite;
    private static Sprite2 bottomScrollSprite;
    private static boolean drawGuide;
    private static int itemX;
    private static int itemY;
    private static GameEngine[] items;
    private static String[] itemLabels;
    private static boolean[] itemEnabled;
    private static int currentItem;
    private static int dropdownCount;
    private static String listTitle;
    private static int dropdownState;
    private static int alignment;
    private static boolean detailsVisible;
    private static int cursorX2;
    private static int cursorY2;
    private static GameEngine[] cellItems;
    private static boolean[] cellEnabled;
    private static GameEngine emptyCell;
    private static GameEngine selectedCell;
    private static String[] cellLabels;
    private static int cellIndex;
    private static int gridCount;
    private static String gridTitle;
    private static int gridMode;
    private static Sprite2 iconOff;
    private static Sprite2 iconOn;
    private static Sprite2 iconDimOff;
    private static Sprite2 iconDimOn;
    private static Sprite2 arrowLeft;
    private static Sprite2 arrowRight;
    private static boolean detailVisible;
    private static String detailTitle;
    private static Font2 detailFont;
    private static String hpLabel;
    private static String nameText;
    private static String levelText;
    private static String expLabel;
    private static String goldLabel;
    private static String keyLabel;
    private static String timeLabel;
    private static String statLabel;
    private static String statValue;
    private static boolean debugPrint;
    private static boolean isFocusChanged;
    private static String[] listEntries;
    private static String listHeader;
    private static String listFooter;
    private static int lastListIndex;
    private static Font2 smallFont;
    private static int listX;
    private static int listY;
    private static int listWidth;
    private static int listHeight;
    private static int visibleItemCount;
    private static int firstRow;
    private static int lastItemIndex;
    private static int entryFlags;
    private static int itemSpacing;
    private static Sprite2 scrollTrack;
    private static Sprite2 scrollEnd;
    private static Sprite2 scrollMid;
    private static Sprite2 cursorSprite;
    private static Sprite2 ruleStart;
    private static Sprite2 ruleMid;
    private static Sprite2 ruleEnd;
    private static int ruleStep;
    private static int dividerStep;
    private static char[][] listItems;
    private static boolean hasTimer;
    private static String messageTitle;
    private static Font2 messageFont;
    private static int messageY;
    private static int animationFrame;
    private static int animationTimer;
    private static char[] messageLine;
    private static boolean hasTextInput;
    private static Font2 inputFont;
    private static char[] inputBuffer;
    private static int inputX;
    private static int inputCursor;
    private static int charWidth;
    private static int charGap;
    private static int cursorIndex2;
    private static Sprite2 arrowIcon;
    private static int arrowGap;
    private static int screenState;
    public static Font2 fontRenderer;
    public static Font2 labelFont;
    public static Font2 valueFont;
    private static boolean isAutoRepeat;

    private static void setupItems(String title, int[] spriteIds, int[] labelIds) {
        listTitle = title;
        items = new GameEngine[spriteIds.length];
        itemEnabled = new boolean[spriteIds.length];
        // The sprite and label loads below run with cacheDisabled set; it is cleared once they are
        // all loaded.
        cacheDisabled = true;

        for (int i = 0; i < items.length; i++) {
            items[i] = new GameEngine(loadResourceBytes(spriteIds[i]));
        }

        if (labelIds != null) {
            itemLabels = new String[labelIds.length];

            for (int i = 0; i < labelIds.length; i++) {
                itemLabels[i] = readString(labelIds[i]);
                // Only the items that have a label are marked as enabled. If there are fewer
                // labels than sprites, the extra items stay false.
                itemEnabled[i] = true;
            }
        }

        cacheDisabled = false;
        drawGuide = true;
        selectLayer(50331919);
        // The display is refreshed only when there is more than one item to cycle through.
        if (items.length > 1) {
            refreshDisplay();
        }

        currentItem = 0;
        dropdownCount = items.length;
        dropdownState = 0;
        alignment = 2;
    }

    private static void paintItems(Graphics graphics) {
        if (!drawGuide) {
            return;
        }

        paintLayer(graphics);
        Bounds bounds = camera.getBounds(5);
        itemX = bounds.getX() + bounds.getWidth() / 2;
        itemY = bounds.getY();
        int index = currentItem;
        int minY = 0;
        // The landscape layout of screen state 51 sets a floor for the item's top from the
        // scroll-end sprite's offset. Item 1 gets a tenth of its own height taken off that floor.
        if (screenState == 51 && !isPortrait()) {
            scrollEnd.prepare();
            minY = Sprite2.offsets[5];
            if (index == 1) {
                minY -= items[index].getHeight2() / 10;
            }
        }

        if (bounds.visible) {
            itemX -= items[index].getWidth2() / 2;
            if (alignment == 32) {
                // With alignment 32 the item sits on the bottom edge of the slot instead of being
                // centred, and its top is still never above minY.
                itemY = Math.max(itemY + bounds.getHeight() - items[index].getHeight2(), minY);
            } else {
                // The shift binds after the subtraction, so this is half of the spare height,
                // rounded down, but never less than minY. For example, a slot 100 high with an
                // item 40 high gives an offset of 30.
                itemY += Math.max(bounds.getHeight() - items[index].getHeight2() >> 1, minY);
            }

            items[index].drawSprite(graphics, itemX, itemY);
            if (itemLabels != null && index < itemLabels.length) {
                labelFont.drawString(graphics, itemLabels[index], centerX4, screenHeight - labelFont.getLineHeight() - (labelFont.getLineHeight() >> 1), 17);
            }
        }

        bounds = camera.getBounds(10);
        if (bounds.visible) {
            // Slot 10 shows the neighbour the dropdown is moving towards: the previous item in
            // state 1 and the next one in state 2. Otherwise it shows the current item.
            if (dropdownState == 1) {
                index = prevIndex(index);
            }

            if (dropdownState == 2) {
                index = nextIndex(index);
            }

            if (screenState == 51 && !isPortrait()) {
                scrollEnd.prepare();
                minY = Sprite2.offsets[5];
                if (index == 1) {
                    minY -= items[index].getHeight2() / 10;
                }
            }

            itemX = bounds.getX() + bounds.getWidth() / 2;
            itemX -= items[index].getWidth2() / 2;
            itemY = bounds.getY();
            if (alignment == 32) {
                itemY = Math.max(itemY + bounds.getHeight() - items[index].getHeight2(), minY);
            } else {
                itemY += Math.max(bounds.getHeight() - items[index].getHeight2() >> 1, minY);
            }

            items[index].drawSprite(graphics, itemX, itemY);
        }

        // The scroll arrows are positioned only when there is more than one item.
        if (items.length > 1) {
            bounds = camera.getBounds(11);
            if (bounds.visible) {
                upArrowSprite.setPosition(bounds.getX() + bounds.getWidth() / 2, bounds.getY() + bounds.getHeight() / 2);
            }

            bounds = camera.getBounds(12);
            if (bounds.visible) {
                bottomScrollSprite.setPosition(bounds.getX() + bounds.getWidth() / 2, bounds.getY() + bounds.getHeight() / 2);
            }
        }

        paintTitle(graphics, listTitle);
    }

    private static int nextIndex(int index) {
        // This wraps to 0 after the last item. An empty items array makes the modulo throw an
        // ArithmeticException.
        return (index + 1) % items.length;
    }

    /**
     * This wraps to the last item when stepping back from 0.
     */
    private static int prevIndex(int index) {
        int prev = index - 1;
        if (prev < 0) {
            return items.length - 1;
        } else {
            return prev;
        }
    }

    private static void clearItems() {
        for (int i = 0; i < items.length; i++) {
            items[i] = null;
        }

        if (itemLabels != null) {
            itemLabels = null;
        }
    }

    private static void showTitle(String title) {
        resetView();
        cellIndex = 0;
        gridTitle = title;
        listItems = fontRenderer.wrap(cellLabels[cellIndex], screenWidth);
        resetCursorState();
        detailsVisible = true;
        gridMode = 0;
        refreshDisplay();
        selectLayer(50331917);
    }

    private static void paintList(Graphics graphics) {
        if (!detailsVisible) {
            return;
        }

        resetClip(graphics);
        graphics.setColor(0);
        fillBackground(graphics, 0);
        paintLayer(graphics);
        paintTitle(graphics, gridTitle);
        int cell = cellIndex;
        Bounds bounds;
        if (gridMode == 0) {
            bounds = camera.getBounds(4);
            if (bounds.visible) {
                cursorX2 = bounds.getX() + bounds.getWidth() / 2;
                cursorY2 = bounds.getY() + bounds.getHeight() / 2;
                if (gridCount == 1) {
                    selectedCell.drawSpriteAligned(graphics, cursorX2, cursorY2, 3, 0);
                }

                // A disabled cell is drawn as the empty placeholder. In a grid with a single cell
                // the real sprite is drawn on top of the selection sprite instead.
                if (!cellEnabled[cell] && gridCount != 1) {
                    emptyCell.drawSpriteAligned(graphics, cursorX2, cursorY2, 3, 0);
                } else {
                    cellItems[cell].drawSpriteAligned(graphics, cursorX2, cursorY2, 3, 0);
                }
            }
        } else {
            bounds = camera.getBounds(22);
            if (bounds.visible) {
                cursorX2 = bounds.getX() + bounds.getWidth() / 2;
                cursorY2 = bounds.getY() + bounds.getHeight() / 2;
                if (cellEnabled[cell]) {
                    iconDimOn.draw(graphics, cursorX2, cursorY2);
                } else {
                    iconDimOff.draw(graphics, cursorX2, cursorY2);
                }
            }
        }

        if (gridCount > 1) {
            bounds = camera.getBounds(6);
            if (bounds.visible) {
                cursorX2 = bounds.getX() + bounds.getWidth() / 2;
                cursorY2 = bounds.getY() + bounds.getHeight() / 2;
                // The left-hand slots step backwards from the current cell: slot 6 shows the
                // previous cell and slot 8 the one before it.
                cell = prevCursor(cell);
                Sprite2 icon;
                Sprite2 arrow;
                if (cellEnabled[cell]) {
                    icon = iconOn;
                    arrow = arrowLeft;
                } else {
                    icon = iconOff;
                    arrow = arrowRight;
                }

                if (gridMode == 1) {
                    icon.draw(graphics, cursorX2, cursorY2);
                } else {
                    arrow.draw(graphics, cursorX2, cursorY2);
                }
            }

            bounds = camera.getBounds(8);
            if (bounds.visible) {
                cursorX2 = bounds.getX() + bounds.getWidth() / 2;
                cursorY2 = bounds.getY() + bounds.getHeight() / 2;
                cell = prevCursor(cell);
                if (cellEnabled[cell]) {
                    arrowLeft.draw(graphics, cursorX2, cursorY2);
                } else {
                    arrowRight.draw(graphics, cursorX2, cursorY2);
                }
            }

            if (gridMode == 1) {
                bounds = camera.getBounds(21);
                cursorX2 = bounds.getX() + bounds.getWidth() / 2;
                cursorY2 = bounds.getY() + bounds.getHeight() / 2;
                int prevCell = prevCursor(cell);
                if (cellEnabled[prevCell]) {
                    arrowLeft.draw(graphics, cursorX2, cursorY2);
                } else {
                    arrowRight.draw(graphics, cursorX2, cursorY2);
                }
            }

            // The right-hand slots step forwards from cellIndex itself, not from the cell that the
            // left-hand steps reached.
            int nextCell = nextCursor(cellIndex);
            bounds = camera.getBounds(7);
            if (bounds.visible) {
                cursorX2 = bounds.getX() + bounds.getWidth() / 2;
                cursorY2 = bounds.getY() + bounds.getHeight() / 2;
                Sprite2 icon;
                Sprite2 arrow;
                if (cellEnabled[nextCell]) {
                    icon = iconOn;
                    arrow = arrowLeft;
                } else {
                    icon = iconOff;
                    arrow = arrowRight;
                }

                if (gridMode == 2) {
                    icon.draw(graphics, cursorX2, cursorY2);
                } else {
                    arrow.draw(graphics, cursorX2, cursorY2);
                }
            }

            nextCell = nextCursor(nextCell);
            bounds = camera.getBounds(9);
            if (bounds.visible) {
                cursorX2 = bounds.getX() + bounds.getWidth() / 2;
                cursorY2 = bounds.getY() + bounds.getHeight() / 2;
                if (cellEnabled[nextCell]) {
                    arrowLeft.draw(graphics, cursorX2, cursorY2);
                } else {
                    arrowRight.draw(graphics, cursorX2, cursorY2);
                }
            }

            if (gridMode == 2) {
                bounds = camera.getBounds(21);
                cursorX2 = bounds.getX() + bounds.getWidth() / 2;
                cursorY2 = bounds.getY() + bounds.getHeight() / 2;
                nextCell = nextCursor(nextCell);
                if (cellEnabled[nextCell]) {
                    arrowLeft.draw(graphics, cursorX2, cursorY2);
                } else {
                    arrowRight.draw(graphics, cursorX2, cursorY2);
                }
            }

            bounds = camera.getBounds(18);
            if (bounds.visible) {
                upArrowSprite.setPosition(bounds.getX() + bounds.getWidth() / 2, bounds.getY() + bounds.getHeight() / 2);
            }

            bounds = camera.getBounds(19);
            if (bounds.visible) {
                bottomScrollSprite.setPosition(bounds.getX() + bounds.getWidth() / 2, bounds.getY() + bounds.getHeight() / 2);
            }
        }

        bounds = camera.getBounds(15);
        if (bounds.visible) {
            // The counter is 1-based, for example "3/10".
            labelFont.drawString(graphics, new StringBuffer().append(cellIndex + 1).append("/").append(cellItems.length).toString(), centerX4, bounds.getY(), 17);
        }

        bounds = camera.getBounds(3);
        if (bounds.visible) {
            int y = bounds.getY();
            char[] firstChars = listItems[0];
            char[] secondChars = listItems[1];
            char[] thirdChars = listItems[2];

            for (int i = 0; i < listItems[1].length; i++) {
                fontRenderer.drawCharPair(graphics, firstChars, secondChars[i], thirdChars[i], centerX4, y,
                        bounds.getX(), bounds.getY(), screenWidth, screenHeight, 1);
                y += fontRenderer.getLineHeight();
            }
        }
    }

    private static int nextCursor(int index) {
        return (index + 1) % cellItems.length;
    }

    private static int prevCursor(int index) {
        int prev = index - 0x1;
        if (prev < 0) {
            return cellItems.length - 0x1;
        } else {
            return prev;
        }
    }

    public static void setupGrid(int labelStart, int spriteStart, boolean[] enabled, int count) {
        try {
            gridCount = count;
            cellItems = new GameEngine[count];
            cellLabels = new String[count];
            cellEnabled = enabled;
            cacheDisabled = true;
            emptyCell = new GameEngine(loadResourceBytes(33554767));
            selectedCell = new GameEngine(loadResourceBytes(33554768));

            for (int i = 0; i < count; i++) {
                cellItems[i] = new GameEngine(loadResourceBytes(spriteStart + i));
                // A labelStart of -1 means the grid has no labels.
                if (labelStart == -1) {
                    cellLabels[i] = null;
                } else {
                    cellLabels[i] = readString(labelStart + i);
                }
            }

            cacheDisabled = false;
            iconOn = new Sprite2(3, 0);
            iconOn.play(37, false);
            iconDimOn = new Sprite2(3, 0);
            iconDimOn.play(38, false);
            iconOff = new Sprite2(3, 0);
            iconOff.play(39, false);
            iconDimOff = new Sprite2(3, 0);
            iconDimOff.play(40, false);
            arrowLeft = new Sprite2(3, 0);
            arrowLeft.play(37, false);
            arrowRight = new Sprite2(3, 0);
            arrowRight.play(39, false);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private static void releaseGrid() {
        emptyCell = null;
        selectedCell = null;

        // Each cell is cleared before the array itself is dropped.
        for (int i = 0; i < cellItems.length; i++) {
            cellItems[i] = null;
        }

        cellItems = null;
        iconOff = null;
        iconOn = null;
        iconDimOff = null;
        iconDimOn = null;
        arrowLeft = null;
        arrowRight = null;
        listItems = null;
    }

    private static void resetCursorState() {
        iconOn.reset();
        iconOff.reset();
        iconDimOn.reset();
        iconDimOff.reset();
        // The cue sound restarts only when no transition is running and isAutoRepeat is set.
        if (!inTransition && isAutoRepeat) {
            stopSounds();
            playSound(0);
        }
    }

    private static void setTitle(String title, Font2 font) {
        resetView();
        detailVisible = true;
        detailTitle = title;
        detailFont = font;
        // The labels are chosen by offsetting fixed string ids with the current column and track.
        hpLabel = readString(570360065 + columnIndex);
        expLabel = readString(570360068 + activeTrack);
        if (displayMode == 1) {
            goldLabel = readString(570360268);
            keyLabel = readString(570360319);
            timeLabel = readString(570360252);
        } else if (displayMode == 2) {
            statLabel = readString(570360251);
            // This is an integer percentage of the notes that were hit cleanly or missed, out of
            // maxCount, for example (45 + 5) * 100 / 200 = 25%. A maxCount of 0 throws an
            // ArithmeticException.
            statValue = new StringBuffer().append((cleanHits + hitsMissed) * 100 / maxCount).append("%").toString();
        }

        nameText = currentSong.labels[0];
        levelText = currentSong.labels[1];
        selectLayer(50331916);
    }

    private static void paintDetails(Graphics graphics) {
        if (!detailVisible) {
            return;
        }

        int lineHeight = detailFont.getLineHeight();
        int[] frame = new int[areaFieldCount];
        fillBackground(graphics, 1516846);
        paintLayer(graphics);
        paintTitle(graphics, detailTitle);
        if (readFrameBounds(14, frame)) {
            // This offset centres the two stacked lines, name and level, vertically inside the
            // frame.
            int offset = (frame[areaHeightIndex] - (fontRenderer.getLineHeight() + labelFont.getLineHeight())) >> 1;
            drawTextScrolled(graphics, nameText, 0, frame[areaTopIndex] + offset, screenWidth, labelFont, 1);
            fontRenderer.drawString(graphics, levelText, centerX4, frame[areaTopIndex] + labelFont.getLineHeight() + offset, 1);
        }

        if (readFrameBounds(9, frame)) {
            fontRenderer.drawString(graphics, hpLabel, frame[0] + frame[areaWidthIndex] / 2, frame[areaTopIndex], 1);
        }

        if (readFrameBounds(10, frame)) {
            fontRenderer.drawString(graphics, expLabel, frame[0] + frame[areaWidthIndex] / 2, frame[areaTopIndex], 1);
        }

        // The body lines need the body row's frame; without it only the header parts are drawn.
        if (!readFrameBounds(bodyRow, frame)) {
            return;
        }

        if (displayMode == 1) {
            int y = frame[areaTopIndex] + (detailFont.getLineHeight() >> 1);
            detailFont.drawString(graphics, goldLabel, frame[0], y, 2);
            valueFont.drawString(graphics, Integer.toString(score), frame[0] + detailFont.stringWidth(goldLabel), y, 2);
            int rightX = frame[0] + frame[areaWidthIndex];
            valueFont.drawString(graphics, new StringBuffer().append("\\").append(difficulty3).toString(), rightX, y, 10);
            // The icon goes to the left of the right-aligned difficulty text: its position is that
            // text's width plus arrowGap back from the right edge.
            int keyX = rightX - (valueFont.stringWidth(new StringBuffer().append("\\").append(difficulty3).toString()) + arrowGap);
            arrowIcon.setPosition(keyX, y);
            arrowIcon.draw(graphics);
            int y2 = y + lineHeight;
            detailFont.drawString(graphics, keyLabel, frame[0], y2, 2);
            valueFont.drawString(graphics, Integer.toString(streak), frame[0] + detailFont.stringWidth(keyLabel), y2, 2);
            int y3 = y2 + lineHeight;
            detailFont.drawString(graphics, timeLabel, frame[0], y3, 2);
            int timeWidth = detailFont.stringWidth(timeLabel);
            valueFont.drawString(graphics, new StringBuffer().append(accuracyPercent).append("% (").append(cleanHits).append("/").append(cleanHits + hitsMissed).append(")").toString(), frame[0] + timeWidth, y3, 2);
        } else if (displayMode == 2) {
            int y = frame[areaTopIndex] + (detailFont.getLineHeight() >> 1);
            detailFont.drawString(graphics, statLabel, frame[0], y, 2);
            valueFont.drawString(graphics, statValue, frame[0] + detailFont.stringWidth(statLabel), y, 2);
        }
    }

    private static void showList(String[] entries, String title) {
        showListWithTitle(entries, title, null, 50331912);
    }

    private static void showListWithTitle(String[] entries, String title, String footer, int layer) {
        int[] frame;
        (frame = new int[areaFieldCount])[0] = 0;
        frame[areaTopIndex] = 0;
        frame[areaWidthIndex] = screenWidth;
        frame[areaHeightIndex] = screenHeight - frame[areaTopIndex];
        selectLayer(layer);
        int boxId = boxStackId;
        // Box bounds are read from the box's group. The group is set back to 0 afterwards so that
        // later lookups use the main layout.
        camera.setGroup(boxId);
        readFrameBounds(bodyRow, frame);
        camera.setGroup(0);
        // The current screen state is saved here before the list takes over.
        lastListIndex = screenState;
        layoutList(entries, title, footer, frame[0], frame[areaTopIndex], frame[areaWidthIndex], frame[areaHeightIndex]);
    }

    private static void layoutList(String[] entries, String title, String footer, int x, int y, int width, int height) {
        resetView();
        debugPrint = true;
        isFocusChanged = true;
        listEntries = entries;
        listHeader = title;
        smallFont = labelFont;
        listX = x;
        listY = y;
        listWidth = width;
        listHeight = height;
        listFooter = footer;
        if (footer != null) {
            listItems = smallFont.wrap(footer, listWidth);
        } else {
            listItems = null;
        }

        lastItemIndex = listEntries.length;
        // The number of whole rows that fit the box, capped at the number of entries. For example,
        // a height of 100 with 12-pixel lines and 8 of spacing gives 5 rows.
        visibleItemCount = height / (smallFont.getLineHeight() + itemSpacing);
        visibleItemCount = Math.min(visibleItemCount, lastItemIndex);
        firstRow = 0;
        // A new layout always starts with the cursor on entry 0 and the window at the top.
        entryFlags = 0;
        if (cursorSprite == null) {
            cursorSprite = new Sprite2(3, 0);
            cursorSprite.setSequence(7);
            cursorSprite.hide();
            cursorSprite.setPosition(0, 0);
        }

        if (scrollTrack == null) {
            scrollTrack = new Sprite2(3, 0);
            scrollTrack.setSequence(22);
            scrollTrack.setPosition(0, 0);
        }

        if (scrollMid == null) {
            scrollMid = new Sprite2(3, 0);
            scrollMid.setSequence(21);
            scrollMid.setPosition(0, 0);
        }

        if (scrollEnd == null) {
            scrollEnd = new Sprite2(3, 0);
            scrollEnd.setSequence(23);
            scrollEnd.setPosition(0, 0);
        }

        // The divider tile width is measured only once, the first time a list is laid out.
        // paintTitle steps by this width.
        if (dividerStep == 0) {
            scrollMid.prepare();
            dividerStep = Sprite2.offsets[4];
        }

        if (ruleStart == null) {
            ruleStart = new Sprite2(3, 0);
            ruleStart.setSequence(18);
            ruleStart.setPosition(0, 0);
            ruleMid = new Sprite2(3, 0);
            ruleMid.setSequence(17);
            ruleMid.setPosition(0, 0);
            ruleEnd = new Sprite2(3, 0);
            ruleEnd.setSequence(19);
            ruleEnd.setPosition(0, 0);
        }

        // Unlike the divider, the rule tile width is measured again on every layout.
        ruleMid.prepare();
        ruleStep = Sprite2.offsets[4];
        // The box is flagged as shown and ready only when there is more than one entry to pick
        // from.
        if (listEntries.length > 1) {
            boxReady = true;
            boxShown = true;
        }

    }

    private static int getCursor() {
        return entryFlags;
    }

    private static String getCurrentItem() {
        if (listEntries != null) {
            // This returns the entry under the cursor, or an empty string when no list has been
            // set up.
            return listEntries[entryFlags];
        } else {
            return "";
        }
    }

    private static void setCursor(int index) {
        moveCursor(index);
    }

    private static void moveCursor(int index) {
        boolean visible = false;
        // A jump of more than one row always repositions the window. A single step repositions it
        // only when the list does not fit on screen and the target row is outside the window.
        if (Math.abs(entryFlags - index) > 1) {
            visible = true;
        } else if (visibleItemCount != lastItemIndex) {
            // This wraps an index that is one step out of range back into 0..length-1, so -1
            // becomes the last entry and length becomes 0. It only holds for indexes no lower than
            // -length.
            int target = (index + listEntries.length) % listEntries.length;
            visible = true;

            // scroll only when the target row is outside the visible window
            for (int row = firstRow; row < firstRow + visibleItemCount; row++) {
                if ((row + listEntries.length) % listEntries.length == target) {
                    visible = false;
                    break;
                }
            }
        }

        int diff = entryFlags - index;
        if (diff != 0) {
            int s = Math.abs(diff);
        }

        // From here on the index is in range, so entryFlags always holds a valid entry position.
        index = (index + listEntries.length) % listEntries.length;
        if (visible) {
            // When moving down past the window, the target becomes the last visible row. For
            // example, with 5 visible rows, moving from 6 to 7 gives firstRow 3. When moving up,
            // the target becomes the first visible row.
            if (index >= visibleItemCount) {
                if (index > entryFlags) {
                    firstRow = index - visibleItemCount + 1;
                } else {
                    firstRow = index;
                }
            } else if (index == 0) {
                firstRow = 0;
            } else {
                // This scrolls up by one row, but never above row 0.
                --firstRow;
                firstRow = Math.max(firstRow, 0);

            }
        }

        entryFlags = index;
    }

    private static void paintTitle(Graphics graphics, String title) {
        if (title == null) {
            return;
        }

        int fontWidth;
        int xt;
        int w;
        int[] frame = new int[areaFieldCount];
        if (!readFrameBounds(spriteIdA, frame)) {
            return;
        }

        fontWidth = labelFont.stringWidth(title);
        // The title backing is at least centerX4 wide and grows with longer titles. It is centred
        // on centerX4.
        w = Math.max(centerX4, fontWidth);
        xt = centerX4 - w / 2;
        int y = frame[areaTopIndex];

        // Middle tiles are repeated across the width. The end caps are drawn afterwards so that
        // they sit on top of the tiles at both edges.
        for (int i = 0; i < w; i += dividerStep) {
            scrollMid.setPosition(xt + i, y);
            scrollMid.draw(graphics);
        }

        scrollTrack.setPosition(xt, y);
        scrollTrack.draw(graphics);
        scrollEnd.setPosition(xt + w, y);
        scrollEnd.draw(graphics);
        labelFont.drawString(graphics, title, centerX4, y, 17);
    }

    private static void paintRule(Graphics graphics, int x, int y, int width, Font2 font) {
        // The rule is drawn at the vertical middle of one line of the given font.
        y += font.getLineHeight() >> 1;

        // The loop stops one tile short of the end. The last tile is then placed flush with the
        // right edge, so an uneven width does not leave a gap or run past it.
        for (int i = 0; i < width - ruleStep; i += ruleStep) {
            ruleMid.draw(graphics, x + i, y);
        }
        ruleMid.draw(graphics, x + width - ruleStep, y);
        ruleStart.draw(graphics, x, y);
        ruleEnd.draw(graphics, x + width, y);
    }

    private static void refreshList() {
        if (debugPrint) {
            int[] frame;
            (frame = new int[areaFieldCount])[0] = 0;
            frame[areaTopIndex] = 0;
            frame[areaWidthIndex] = screenWidth;
            frame[areaHeightIndex] = screenHeight - frame[areaTopIndex];
            clearBox();
            int boxId = boxStackId;
            camera.setGroup(boxId);

            readFrameBounds(bodyRow, frame);
            // layoutList puts the cursor back to 0, so the old position is saved here and restored
            // afterwards by moveCursor.
            int c = entryFlags;
            layoutList(listEntries, listHeader, listFooter, frame[0], frame[areaTopIndex], frame[areaWidthIndex], frame[areaHeightIndex]);
            moveCursor(c);
        }
    }

    private static void setMessage(String title, Font2 font, int y) {
        resetView();
        hasTimer = true;
        messageTitle = title;
        messageFont = font;
        messageY = y;
        animationTimer = 0;
        animationFrame = 0;
    }

    private static void paintMessage(Graphics graphics) {
        if (!hasTimer) {
            return;
        } else {
            int titleWidth = messageFont.stringWidth(messageTitle);
            int lineWidth = messageFont.stringWidth(messageLine);
            // The shift applies to the whole difference, so this centres the title horizontally.
            // For example, a 240-wide screen and a 100-wide title give x = 70.
            int x = screenWidth - messageFont.stringWidth(messageTitle) >> 1;
            messageFont.drawString(graphics, messageTitle, x, messageY, 20);
            // The animated marks start one pixel after the title. Each later mark is one mark's
            // width plus 2 pixels to the right of the previous one, and there is one mark per
            // animationFrame step.
            int lineX = x + (titleWidth + 1);

            for (int i = 0; i < animationFrame; i++) {
                messageFont.drawChars(graphics, messageLine, lineX, messageY);
                lineX += lineWidth + 2;
            }
        }
    }

    private static void setupInput(String title, String footer, int x, int y, int width, int height, int align, Font2 font) {
        resetView();
        initBox(title, footer, font, x, y, width, height);
        hasTextInput = true;
        inputFont = font;
        inputBuffer = new char[6];
        if (playerName == null) {
            playerName = "PLAYER";
        }

        // The name is copied into a fixed 6-character buffer and the rest is padded with spaces.
        // String.getChars throws if the name is longer than 6.
        playerName.getChars(0, playerName.length(), inputBuffer, 0);

        for (int i = playerName.length(); i < inputBuffer.length; i++) {
            inputBuffer[i] = ' ';
        }

        charWidth = inputFont.charWidth('W');
        charGap = 2;
        cursorIndex2 = 0;
        // This centres six fixed-width cells with 2-pixel gaps. For example, with a 'W' width of
        // 10 the row is 6*10 + 5*2 = 70 wide, so it starts at 85 on a 240-wide screen.
        inputX = (screenWidth - (charWidth * inputBuffer.length + charGap * (inputBuffer.length - 1))) / 2;
        inputCursor = align;
        boxShown = true;
        boxReady = true;
    }
}
