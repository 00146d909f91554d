package game;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Graphics;

public final class GameEngine {
   private int[] pixels;
   public static final boolean[] modeFlags = new boolean[3];
   public static byte gameMode = 0;
   public static boolean statusEnabled = false;
   public static boolean active = false;
   private static int tick = 0;
   public static int screenHeight;
   public static int screenWidth;
   private static int viewHeight;
   private static int centerX;
   private static String statusText;
   private static String errorText = null;
   public static Thread worker;
   private static int progress;
   private static boolean loading = false;
   private static boolean receiving = false;
   private static boolean cancelled = false;
   private static int scrollStep;
   private static int unlockedCount;
   private static boolean menuShown;
   private static boolean menuDirty;
   private static int menuState;
   private static int[][] grid;
   private static Sprite[][] spriteGrid;
   private static Sprite cursorSprite;
   private static HttpConnection connection;
   private static int bottomMargin;
   private static int contentFrame;
   private static int indexY;
   private static int indexWidth;
   private static int indexHeight;
   private static int boundsCount;
   private static Layout layout;
   private static int layoutPage;
   private static byte scoreMode;
   private static byte difficulty;
   private static int foundIndex;
   private static String menuCaption;
   private static MenuItem[] menuItems;
   private static Sprite arrowUp;
   private static Sprite arrowDown;
   private static Sprite arrowLeft;
   private static Sprite arrowRight;
   private static boolean needsRepaint;
   private static boolean needsFullRepaint;
   private static boolean needsLayout;
   private static boolean needsFullLayout;
   private static boolean nameEntryActive;
   private static Font nameFont;
   private static char[] nameChars;
   private static int nameX;
   private static int nameY;
   private static int charWidth;
   private static int charSpacing;
   private static int cursorIndex;
   private static boolean menuActive;
   private static String[] rankLabels;
   private static String[] menuLabels;
   private static int[] menuValues;
   private static Font menuFont;
   private static String menuTitle;
   private static int menuX;
   private static int menuWidth;
   private static int menuHeight;
   private static int menuVisibleRows;
   private static int menuScroll;
   private static int menuRowCount;
   private static int menuItemIndex;
   private static String menuCaptionText;
   private static String menuCountText;
   private static String menuNameText;
   private static String menuDescription;
   private static String menuHint;
   private static GameEngine statusIcon;
   private static Sprite backSprite;
   private static Sprite panelSprite;
   private static Sprite statusSprite;
   private static Sprite targetSprite;
   private static int targetOffset;
   private static Sprite leftChoice;
   private static Sprite middleChoice;
   private static Sprite rightChoice;
   private static Sprite leftChoiceLocked;
   private static Sprite middleChoiceLocked;
   private static Sprite rightChoiceLocked;
   private static Sprite choiceHighlight;
   private static int choiceIndex;
   private static int selectedRow;
   private static int expandHeight;
   private static int scrollDirection;
   private static int statusWidth;
   private static int choiceHeight;
   private static int expandedHeight;
   private static boolean listActive;
   private static int[][] listData;
   private static int[] rowStatus;
   private static int[] ownedStatus;
   private static int[] pendingStatus;
   private static Font listFont;
   private static String listTitle;
   private static String lockedText;
   private static String[] choiceLabels;
   private static int listX;
   private static int listWidth;
   private static int listHeight;
   private static int listVisibleRows;
   private static int listTop;
   private static int listCount;
   private static int boxPageStep;
   private static boolean boxActive;
   private static String boxText;
   private static String boxTitle;
   private static Font boxFont;
   private static int boxX;
   private static int boxY;
   private static int boxWidth;
   private static int boxHeight;
   private static int boxVisibleLines;
   private static int boxScroll;
   private static int boxLineCount;
   private static char[][] boxLines;
   private static int boxStyle;
   public static Song[] songs;
   private static boolean songsLoaded;
   public static Font headerFont;
   public static Font smallFont;

   private static void drawNameEntry(Graphics g) {
      if (!nameEntryActive) {
         return;
      }

      resetClip(g);
      drawFrame(g);
      paintTitle(g, readString(570360378));
      int x;
      int cursorX = x = nameX;

      // An underscore is drawn 3 pixels below each character. The arrows follow the character at
      // cursorIndex.
      for(int i = 0; i < nameChars.length; ++i) {
         if (i == cursorIndex) {
            cursorX = x;
         }

         nameFont.drawString(g, "_", x, nameY + 3, 33);
         nameFont.drawString(g, String.valueOf(nameChars[i]), x, nameY, 33);
         x += charWidth + charSpacing;
      }

      arrowUp.setPosition(cursorX, nameY - nameFont.getHeight() - 6);
      arrowDown.setPosition(cursorX, nameY + 6);
      needsRepaint = true;
      needsFullRepaint = true;
   }

   private static String getNameString() {
      return String.valueOf(nameChars);
   }

   private static void showMessage(String text, Font font) {
      // The region is read from the chosen layout page, and page 0 is selected again afterwards so
      // later lookups use the default page.
      selectLayer(50331918);
      int page = layoutPage;
      layout.selectPage(page);
      Bounds bounds = layout.getRegion(10);
      showMenu(text, font, bounds.getX(), bounds.getWidth(), bounds.getHeight());
      layout.selectPage(0);
   }

   private static void showMenu(String title, Font font, int x, int width, int height) {
      resetLayout();
      menuActive = true;
      menuFont = font;
      menuTitle = title;
      menuX = x + 10;
      menuWidth = width - 20;
      menuHeight = height;
      String[] labels = menuItems[menuItemIndex].labels;
      int[] values = menuItems[menuItemIndex].values;
      setMenuLabels(labels, values);
      if (rankLabels == null) {
         rankLabels = new String[10];

         for(int i = 0; i < rankLabels.length; ++i) {
            // Ranks below 10 are zero-padded, so labels read "#01 " to "#09 " and then "#10 ".
            rankLabels[i] = i + 1 < 10 ? "#0" + (i + 1) : "#" + (i + 1);
            StringBuffer buffer = new StringBuffer();
            rankLabels[i] = buffer.append(rankLabels[i]).append(" ").toString();
         }
      }

      initIcons();
      needsLayout = true;
      needsFullLayout = true;
      menuHint = readString(570360366);
   }

   private static void setMenuLabels(String[] labels, int[] values) {
      menuLabels = labels;
      menuValues = values;
      menuRowCount = menuLabels.length;
      // Each menu row takes the font height plus 5 pixels. The visible count never exceeds the
      // number of rows.
      menuVisibleRows = menuHeight / (menuFont.getHeight() + 5);
      menuVisibleRows = Math.min(menuVisibleRows, menuRowCount);
      menuScroll = 0;
      menuCaptionText = menuCaption;
      // Item number 0 shows the same string as both the count and the name.
      if (menuItems[menuItemIndex].number == 0) {
         menuCountText = readString(570360235);
         menuNameText = new StringBuffer().append(readString(570360235)).append(" ").toString();
      } else {
         menuNameText = new StringBuffer().append(menuItems[menuItemIndex].title).append(" ").toString();
         menuCountText = new StringBuffer().append(menuItems[menuItemIndex].number).append("").toString();
      }

      menuDescription = null;
      int id = menuItems[menuItemIndex].id;

      // An unavailable song replaces the item's own description with the locked text. A song that
      // is not found keeps the item's description.
      for(int i = 0; i < songs.length; ++i) {
         if (id == songs[i].id) {
            if (!songs[i].available) {
               menuDescription = readString(570360346);
            }
            break;
         }
      }

      if (menuDescription == null) {
         menuDescription = menuItems[menuItemIndex].description;
      }

      updateMenuLayout();
   }

   /**
    * Each sprite is created once and kept for later screens. The measure calls read the width or
    * height from the shared Sprite.bounds array right after measuring.
    */
   private static void initIcons() {
      if (statusSprite == null) {
         statusSprite = new Sprite(3, 0);
         statusSprite.setAnimation(12);
         statusSprite.setPosition(0, 0);
         statusSprite.measure();
         statusWidth = Sprite.bounds[4];
      }

      if (panelSprite == null) {
         panelSprite = new Sprite(3, 0);
         panelSprite.setAnimation(14);
         panelSprite.setPosition(0, 0);
      }

      if (backSprite == null) {
         backSprite = new Sprite(3, 0);
         backSprite.setAnimation(13);
         backSprite.setPosition(0, 0);
      }

      if (targetSprite == null) {
         targetSprite = new Sprite(3, 0);
         targetSprite.setAnimation(15);
         targetSprite.setPosition(0, 0);
         targetSprite.measure();
         // The target offset is half the sprite width plus 2 pixels of gap.
         targetOffset = (Sprite.bounds[4] >> 1) + 2;
      }

      if (leftChoice == null) {
         leftChoice = new Sprite(3, 0);
         leftChoice.setAnimation(30);
         leftChoice.setPosition(0, 0);
      }

      if (middleChoice == null) {
         middleChoice = new Sprite(3, 0);
         middleChoice.setAnimation(31);
         middleChoice.setPosition(0, 0);
      }

      if (rightChoice == null) {
         rightChoice = new Sprite(3, 0);
         rightChoice.setAnimation(32);
         rightChoice.setPosition(0, 0);
      }

      if (leftChoiceLocked == null) {
         leftChoiceLocked = new Sprite(3, 0);
         leftChoiceLocked.setAnimation(33);
         leftChoiceLocked.setPosition(0, 0);
      }

      if (middleChoiceLocked == null) {
         middleChoiceLocked = new Sprite(3, 0);
         middleChoiceLocked.setAnimation(34);
         middleChoiceLocked.setPosition(0, 0);
      }

      if (rightChoiceLocked == null) {
         rightChoiceLocked = new Sprite(3, 0);
         rightChoiceLocked.setAnimation(35);
         rightChoiceLocked.setPosition(0, 0);
      }

      if (choiceHighlight == null) {
         choiceHighlight = new Sprite(3, 0);
         choiceHighlight.setAnimation(36);
         choiceHighlight.setPosition(0, 0);
         choiceHighlight.measure();
         choiceHeight = Sprite.bounds[5];
      }

   }

   private static void showPanel(String title, Font font) {
      // Default frame values come from screen proportions. The layout region then overwrites all
      // four values.
      int[] frame = new int[boundsCount];
      frame[0] = 0;
      frame[indexY] = screenHeight / 5;
      frame[indexWidth] = screenWidth - 10;
      frame[indexHeight] = (screenHeight << 2) / 5 - bottomMargin;
      selectLayer(50331913);
      int page = layoutPage;
      layout.selectPage(page);
      int frameId = contentFrame;
      Bounds bounds = layout.getRegion(frameId);
      frame[0] = bounds.getX();
      frame[indexY] = bounds.getY();
      frame[indexWidth] = bounds.getWidth();
      frame[indexHeight] = bounds.getHeight();
      layout.selectPage(0);
      showList((int[][])null, title, font, frame[0], frame[indexWidth], frame[indexHeight]);
   }

   private static void showList(int[][] data, String title, Font font, int x, int width, int height) {
      resetLayout();
      listActive = true;
      // Marks each song as owned or pending so the list can show status icons.
      if (statusEnabled) {
         rowStatus = new int[songs.length];
         pendingStatus = new int[songs.length];
         ownedStatus = new int[songs.length];
         if (Catalog.ready) {
            for(int i = 0; i < ownedStatus.length; ++i) {
               if (Catalog.indexOf(songs[i].id) != -1) {
                  // In modes 0 and 2 a catalogued song is shown at the higher status 2. In other
                  // modes it is shown at status 1.
                  if (gameMode == 0 || gameMode == 2) {
                     rowStatus[i] = 2;
                     ownedStatus[i] = 2;
                     continue;
                  }

                  rowStatus[i] = 1;
                  ownedStatus[i] = 1;
               } else {
                  rowStatus[i] = 0;
                  ownedStatus[i] = 0;
               }
            }
         }

         for(int i = 0; i < Inventory.flags.length; ++i) {
            if (Inventory.flags[i] != 0) {
               for(int row = 0; row < pendingStatus.length; ++row) {
                  if (songs[row].id == Inventory.ids[i]) {
                     // The masked flag bits mark an entry as status 2, and anything else as status
                     // 1. A song that has no catalog status takes the inventory status. Catalog
                     // status 1 is raised to 2 only in pendingStatus, not in rowStatus.
                     if ((Inventory.flags[i] & 0x1f000000) == 167772160) {
                        if (rowStatus[row] == 0) {
                           rowStatus[row] = 2;
                        }

                        pendingStatus[row] = 2;
                     } else {
                        if (rowStatus[row] == 0) {
                           rowStatus[row] = 1;
                        }

                        pendingStatus[row] = 1;
                     }
                  }
               }
            }
         }
      }

      listData = data;
      listTitle = title;
      listFont = font;
      listX = x;
      listWidth = width;
      listHeight = height;
      initIcons();
      listCount = songs.length;
      // The expanded row holds the choice sprites plus two text lines, with 8 pixels of padding.
      expandedHeight = choiceHeight + (listFont.getHeight() << 1) + 8;
      // A selection left over from a longer list is reset to the top rather than pointing past the
      // end.
      if (selectedRow >= listCount) {
         listTop = 0;
         selectedRow = 0;
      }

      listVisibleRows = countRowsFrom(listTop);
      listVisibleRows = Math.min(listVisibleRows, listCount);

      // Scrolls until the selected row is visible.
      while(selectedRow > listTop + listVisibleRows - 1 || selectedRow < listTop) {
         if (selectedRow > listTop + listVisibleRows - 1) {
            listTop++;
         } else {
            listTop--;
         }
         listVisibleRows = countRowsFrom(listTop);
         listVisibleRows = Math.min(listVisibleRows, listCount);
      }

      expandHeight = expandedHeight;
      needsLayout = true;
      needsFullLayout = true;
      if (statusEnabled && (gameMode == 0 || gameMode == 2)) {
         statusIcon = new GameEngine(loadResourceBytes(33554925));
      }

      lockedText = readString(570360346);
      choiceLabels = new String[]{readString(570360068), readString(570360069), readString(570360070)};
   }

   private static void drawList(Graphics g) {
      if (!listActive) {
         return;
      }

      int[] frame = new int[boundsCount];
      int lineHeight = listFont.getHeight();
      resetClip(g);
      fillScreen(g, 1516846);
      drawFrame(g);
      paintTitle(g, listTitle);
      if (!readFrameBounds(contentFrame, frame)) {
         return;
      }

      int y = frame[indexY];
      int indent = statusWidth + 2;

      for(int row = listTop; row < listTop + listVisibleRows; ++row) {
         Song song = songs[row];
         // Scroll directions 0 and 2 move the extra space of the expanding row before the row is
         // drawn, while direction 1 moves it after. In both cases the total height stays at
         // expandedHeight while expandHeight changes.
         if (scrollDirection == 2 || scrollDirection == 0) {
            if (selectedRow == row) {
               y += expandedHeight - expandHeight;
            }

            if (selectedRow + 1 == row) {
               y += expandHeight;
            }
         }

         if (song.startsGroup) {
            String group;
            // A group name of a single double quote is shown as "???".
            if ((group = song.texts[3]).equals("\"")) {
               group = "???";
            }

            headerFont.drawString(g, group, centerX, y, 17);
            y += headerFont.getHeight();
         }

         if (selectedRow == row) {
            paintRule(g, listX + indent, y, listWidth - indent, listFont);
            if (statusEnabled) {
               if (rowStatus[row] == 0) {
                  leftChoice.setAnimation(33);
                  middleChoice.setAnimation(34);
                  rightChoice.setAnimation(35);
               } else {
                  leftChoice.setAnimation(30);
                  middleChoice.setAnimation(31);
                  rightChoice.setAnimation(32);
               }
            }
         }

         // With modeFlags[2] set, status icons are drawn only for rows below unlockedCount.
         if (statusEnabled && rowStatus[row] != 0 && (!modeFlags[2] || modeFlags[2] && row < unlockedCount)) {
            statusSprite.paintAt(g, listX, y + listFont.getHeight() / 2 - statusWidth / 2);
            if (rowStatus[row] == 2 && statusIcon != null) {
               statusIcon.drawSprite(g, listX, y + listFont.getHeight() / 2);
            }
         }

         if (song.available) {
            if (selectedRow == row) {
               drawTextScrolled(g, song.texts[0], listX + indent, y, listWidth - indent, listFont, 20);
            } else {
               pushClip(g);
               g.setClip(listX + indent, y, listWidth - indent, listFont.getHeight());
               listFont.drawString(g, song.texts[0], listX + indent, y, 20);
               popClip(g);
            }
         } else {
            listFont.drawString(g, lockedText, listX + indent, y, 20);
         }

         y += listFont.getHeight();
         // The selected row expands to show the three choices and the score line.
         if (selectedRow == row) {
            pushClip(g);
            g.setClip(0, y, screenWidth, expandHeight);
            int choiceY = y + choiceHeight;
            arrowLeft.setPosition(screenWidth / 5, choiceY);
            if (choiceIndex == 0) {
               choiceHighlight.setPosition(screenWidth / 3, choiceY);
               choiceHighlight.paint(g);
            }

            leftChoice.setPosition(screenWidth / 3, choiceY);
            leftChoice.paint(g);
            if (choiceIndex == 1) {
               choiceHighlight.setPosition(centerX, choiceY);
               choiceHighlight.paint(g);
            }

            middleChoice.setPosition(centerX, choiceY);
            middleChoice.paint(g);
            if (choiceIndex == 2) {
               choiceHighlight.setPosition((screenWidth << 1) / 3, choiceY);
               choiceHighlight.paint(g);
            }

            rightChoice.setPosition((screenWidth << 1) / 3, choiceY);
            rightChoice.paint(g);
            arrowRight.setPosition((screenWidth << 2) / 5, choiceY);
            int labelY = choiceY + lineHeight;
            listFont.drawString(g, choiceLabels[choiceIndex], listX + indent, labelY, 20);
            if (scoreMode != 1) {
               // Goals and scores are indexed first by difficulty and then by the selected choice,
               // which ranges from 0 to 2.
               String goal = new StringBuffer().append("\\").append(songs[row].goals[difficulty][choiceIndex]).toString();
               int right = listX + listWidth;
               smallFont.drawString(g, new StringBuffer().append("").append(songs[row].scores[difficulty][choiceIndex]).toString(), listX + indent + 50, labelY, 20);
               smallFont.drawString(g, goal, right, labelY, 24);
               // The target sprite sits to the left of the right-aligned goal text, with
               // targetOffset as half the sprite width plus 2 pixels.
               int targetX = right - (smallFont.stringWidth(goal) + targetOffset);
               targetSprite.setPosition(targetX, labelY + (smallFont.getHeight() >> 1));
               targetSprite.paint(g);
            }

            int lineY = labelY + (lineHeight + 2);
            g.setColor(0, 106, 133);

            // Draws a dashed rule made of 6-pixel dashes every 8 pixels across the list width.
            for(int dashX = listX + indent; dashX < listX + listWidth; dashX += 8) {
               g.fillRect(dashX, lineY, 6, 2);
            }

            popClip(g);
         }

         // Spacing of 8 pixels is added between rows but not after the last visible row, which
         // matches the cost per row in countRowsFrom.
         if (row != listTop + listVisibleRows - 1) {
            y += 8;
         }

         if (scrollDirection == 1) {
            if (selectedRow == row) {
               y += expandHeight;
            }

            if (selectedRow + 1 == row) {
               y += expandedHeight - expandHeight;
            }
         }
      }

      // The scroll bar position is a percentage. With 11 songs and row 5 selected it is 5 * 100 /
      // 10 = 50. A list with a single song divides by zero here.
      drawScrollBar(g, selectedRow * 100 / (listCount - 1));
   }

   private static int countRowsFrom(int start) {
      // The budget reserves room for one expanded row and one text line. Each row costs one line
      // plus 8 pixels of spacing, and a group header costs one more header line.
      int remaining = listHeight - expandedHeight - listFont.getHeight();
      int count = 0;

      while(remaining > 0 && start + count < songs.length) {
         Song song = songs[start + count];
         remaining -= listFont.getHeight() + 8;
         if (song.startsGroup) {
            remaining -= headerFont.getHeight();
         }

         statusSprite.measure();
         // A row still counts when it overflows the budget by less than the status sprite height,
         // so a partly visible last row is shown. The loop still subtracts for rows it rejects,
         // and it ends once the budget is used up.
         if (remaining > -Sprite.bounds[5]) {
            ++count;
         }
      }

      return count;
   }

   private static void showBox(String text, String title, Font font, int style) {
      int[] frame = new int[boundsCount];
      frame[0] = screenWidth / 8;
      frame[indexY] = viewHeight >> 1;
      frame[indexWidth] = (screenWidth << 2) / 5;
      frame[indexHeight] = screenHeight * 5 / 8;
      selectLayer(50331912);
      int page = layoutPage;
      layout.selectPage(page);
      readFrameBounds(contentFrame, frame);
      layout.selectPage(0);
      // Keeps the box within 4/5 of the screen width and 3/4 of its height, centred.
      if (frame[indexWidth] > (screenWidth << 2) / 5) {
         frame[0] += frame[indexWidth] - (screenWidth << 2) / 5 >> 1;
         frame[indexWidth] = (screenWidth << 2) / 5;
      }

      if (frame[indexHeight] > screenHeight * 3 / 4) {
         frame[indexY] = frame[indexY] + (frame[indexHeight] - screenHeight * 3 / 4 >> 1);
         frame[indexHeight] = screenHeight * 3 / 4;
      }

      boxStyle = style;
      initBox(text, title, font, frame[0], frame[indexY], frame[indexWidth], frame[indexHeight]);
      // Long texts scroll several lines per step so that about 35 steps cover the overflow, and
      // never more than one page per step. With 10 visible lines and 150 total, the step is
      // min(10, 140 / 35 + 1) = 5.
      if (boxLineCount - boxVisibleLines > 35) {
         boxPageStep = Math.min(boxVisibleLines, (boxLineCount - boxVisibleLines) / 35 + 1);
         return;
      }

      boxPageStep = 1;
   }

   private static void initBox(String text, String title, Font font, int x, int y, int width, int height) {
      resetLayout();
      boxActive = true;
      boxText = text;
      boxTitle = title;
      boxFont = font;
      boxX = x;
      boxY = y;
      boxWidth = width;
      boxHeight = height;
      boxLines = boxFont.wrapText(text, boxWidth);
      // The line count is taken from the second row of the wrapped result.
      boxLineCount = boxLines[1].length;
      // The number of visible lines is clamped to the line count, so short texts do not reserve
      // empty rows.
      boxVisibleLines = Math.min(boxHeight / boxFont.getHeight(), boxLineCount);
      boxScroll = 0;
      needsRepaint = true;
      needsFullRepaint = true;
   }

   private static Song[] readRecords(DataInputStream in, boolean markLoaded) throws IOException {
      if (in == null) {
         return null;
      } else {
         short count;
         // The count is a signed short, so a stored value above 32767 reads as negative, and
         // creating the array then throws NegativeArraySizeException.
         Song[] records = new Song[count = in.readShort()];

         for(int i = 0; i < count; ++i) {
            Song song;
            // One failed record read discards the whole list. The caller receives null, not a
            // partial array.
            if (!(song = new Song()).read(in)) {
               return null;
            }

            song.prepare();
            records[i] = song;
         }

         // Sorts by order: one bubble pass brings the smallest to the front, then insertion sort.
         for(int i = records.length - 1; i > 0; --i) {
            if (records[i].order < records[i - 1].order) {
               Song swap = records[i - 1];
               records[i - 1] = records[i];
               records[i] = swap;
            }
         }

         // Insertion sort starts at 2 because index 0 already holds the minimum and a one-element
         // prefix is sorted. The inner loop needs no lower bound check because records[0] is never
         // larger than current. Equal orders keep their relative order, so the sort is stable.
         for(int i = 2; i < records.length; ++i) {
            int pos = i;
            Song current = records[i];

            // Shifts each larger record one slot to the right until current's position is found.
            // For orders [1, 5, 3], current = 3 moves 5 to index 2 and lands at index 1.
            for(; current.order < records[pos - 1].order; --pos) {
               records[pos] = records[pos - 1];
            }

            records[pos] = current;
         }

         if (markLoaded) {
            songsLoaded = true;
         }

         return records;
      }
   }

   private static Song[] mergeRecords(Song[] local, Song[] remote) {
      // An empty local list is treated like no list, so the stored copy is loaded in its place and
      // an empty array is never saved over it.
      if (local != null && local.length == 0) {
         local = null;
      }

      // When local songs are given they are persisted first, so the record store always reflects
      // the latest local list before the merge.
      if (local == null) {
         local = loadRecords();
      } else {
         saveRecords(local);
      }

      if (local == null && remote == null) {
         return null;
      } else if (remote != null && local != null) {
         Vector merged = new Vector();
         Vector added = new Vector();
         int groupCount = 0;

         for(int i = 0; i < remote.length; ++i) {
            boolean found = false;
            if (remote[i].startsGroup) {
               ++groupCount;
            }

            for(int j = 0; j < local.length; ++j) {
               if (remote[i].id == local[j].id) {
                  found = true;
                  break;
               }
            }

            if (!found) {
               added.addElement(remote[i]);
            }
         }

         // If every remote id already exists locally, the local array itself is returned
         // unchanged. Nothing is copied.
         if (added.size() == 0) {
            return local;
         } else {
            // If the remote list has no group headers, new songs go before all local ones in
            // remote order.
            if (groupCount == 0) {
               merged = added;

               for(int i = 0; i < local.length; ++i) {
                  merged.addElement(local[i]);
               }
            } else {
               // New songs are inserted after the local group header of the same name.
               for(int i = 0; i < local.length; ++i) {
                  merged.addElement(local[i]);
                  if (local[i].startsGroup) {
                     boolean inGroup = false;

                     // The added list is scanned in remote order. Songs join the group after the
                     // remote header whose name matches this local header, and collection stops at
                     // the next remote header with a different name. Added songs under an
                     // unmatched header, or before the first header, are not in merged.
                     for(int j = 0; j < added.size(); ++j) {
                        Song song;
                        if ((song = (Song)added.elementAt(j)).startsGroup) {
                           if (inGroup && !song.texts[3].equals(local[i].texts[3])) {
                              break;
                           }

                           if (song.texts[3].equals(local[i].texts[3])) {
                              inGroup = true;
                           }
                        }

                        if (inGroup) {
                           // The inserted songs lose their header flag and group name, so the
                           // local header stays the only one for that group in the merged list.
                           song.startsGroup = false;
                           song.texts[3] = null;
                           merged.addElement(song);
                        }
                     }
                  }
               }
            }

            Song[] result = new Song[merged.size()];

            for(int i = 0; i < result.length; ++i) {
               result[i] = (Song)merged.elementAt(i);
            }

            return result;
         }
      } else if (local == null) {
         return remote;
      } else {
         return local;
      }
   }

   private static Song findRecord(int id) {
      if (songs != null) {
         for(int i = 0; i < songs.length; ++i) {
            if (songs[i].id == id) {
               foundIndex = i;
               return songs[i];
            }
         }
      }

      return null;
   }

   private static void saveRecords(Song[] records) {
      ByteArrayOutputStream byteStream = null;
      DataOutputStream dataStream = null;

      try {
         byteStream = new ByteArrayOutputStream();
         dataStream = new DataOutputStream(byteStream);
         // A leading boolean tells whether a count and records follow. An empty or null list is
         // stored as false alone, which loadRecords reads back as null.
         if (records != null && records.length > 0) {
            dataStream.writeBoolean(true);
            dataStream.writeShort((short)records.length);

            for(int i = 0; i < records.length; ++i) {
               records[i].write(dataStream);
            }
         } else {
            dataStream.writeBoolean(false);
         }

         byteStream.close();
         byteStream.close();
         writeRecord(1, 2, byteStream.toByteArray());
      } catch (IOException e) {
      } finally {
         try {
            if (byteStream != null) {
               byteStream.close();
            }

            if (dataStream != null) {
               dataStream.close();
            }
         } catch (IOException e) {
         }

      }

   }

   private static Song[] loadRecords() {
      Song[] records = null;

      if (hasRecordStore(1)) {
         ByteArrayInputStream byteStream = null;
         DataInputStream dataStream = null;

         try {
            byte[] data = readRecord(1, 2);

            if (data == null) {
               return null;
            }
            byteStream = new ByteArrayInputStream(data);
            dataStream = new DataInputStream(byteStream);

            // A false header means no records were stored, and it gives null the same way as a
            // missing or unreadable record.
            if (dataStream.readBoolean()) {
               // Records loaded from storage are not flagged as loaded, unlike those read by
               // callers that pass true.
               records = readRecords(dataStream, false);
               return records;
            } else {
               return null;
            }
         } catch (IOException e) {
            return null;
         } finally {
            try {
               if (byteStream != null) {
                  byteStream.close();
               }
               if (dataStream != null) {
                  dataStream.close();
               }
            } catch (IOException e) {
            }
         }
      }

      return records;
   }
}
