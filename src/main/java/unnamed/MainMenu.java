/*
 * Drives a six-slot icon menu drawn as two lines of three, plus three overlay dialogs: a scrolling
 * text page (state 1) and two two-choice dialogs (states 2 and 3). load must run before update and
 * paint; it loads images, builds the fade table and a working copy of the dialog image, formats
 * the about text and registers touch buttons with empty bounds. update runs once per frame with
 * the elapsed time, reads held keys and touch picks from GameCanvas, advances the arrow, caption,
 * bounce and fade counters, and returns a nonzero code when a choice leaves the menu. paint draws
 * from the same static fields and fills in touch bounds, and release removes the buttons and drops
 * every resource except the buttons array.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

import game.Layout;

/**
 * Every member is static, so there is one menu whose state persists between frames and is only
 * partly reset by load.
 */
public final class MainMenu {

    private static SpriteImage backdrop;
    /**
     * Indices 0 to 5 are the grid slots, 6 replaces slot 3 while sound is off, and 7 and 8 are the
     * two dialog choices.
     */
    private static SpriteImage[] icons;
    /**
     * Animation frames; the last frame's size is the reference size other frames are centered
     * against.
     */
    private static SpriteImage[] arrows;
    /**
     * Indexed as captions[slot][frame]; update and paint use selection and prevSelection as the
     * slot.
     */
    private static SpriteImage[][] captions;
    /**
     * Indices 3 and 4 are the scroll arrow drawn normally and while its key is held; release never
     * clears this array.
     */
    protected static SpriteImage[] buttons;

    /**
     * Working ARGB copy of the dialog image; applyAlpha rewrites its alpha bytes on every fade
     * frame.
     */
    private static int[] pixels;
    /**
     * Original alpha of each pixel, so each fade frame is computed from the source and fades never
     * compound.
     */
    private static byte[] alphas;
    /**
     * Sixteen rows of 256 entries mapping an original alpha to a faded one; see load.
     */
    private static byte[][] fadeTable;
    private static int imageWidth;
    private static int imageHeight;
    private static int iconWidth;
    private static int iconHeight;
    private static int arrowWidth;
    private static int arrowHeight;

    /**
     * Slot the arrow and caption animate away from; set from selection only when navigation
     * happens.
     */
    private static int prevSelection;
    /**
     * Slot index 0 to 5, counted three per line as in paint.
     */
    public static int selection;
    /**
     * Frame counter 0 to arrows.length for the arrow moving between slots.
     */
    private static int arrowStep;
    private static int slideTimer;
    private static boolean navigated;
    /**
     * While set, update steps arrowIndex through the arrow frames once backward and once forward.
     */
    private static boolean bouncing;
    private static int arrowIndex;
    private static boolean bounceDown;
    /**
     * Dialog opacity 0 to 255, moved 15 per fadeStep call.
     */
    private static int fadeLevel;
    private static boolean fadingOut;
    private static String aboutText;
    private static int dialogX;
    private static int dialogY;
    private static int dialogWidth;
    private static int dialogHeight;
    private static String[] exitLabels;
    private static String[] moreGamesLabels;
    /**
     * 0 is the grid, 1 the about text, 2 the dialog built from exitLabels, 3 the dialog built from
     * moreGamesLabels.
     */
    public static int state;
    /**
     * Chosen dialog option, 0 or 1.
     */
    public static int subSelection;
    private static int prevSubSelection;
    private static int subArrowStep;
    /**
     * Set in a frame when a dialog choice moved, was confirmed for closing, or a touch pick
     * arrived; restarts the idle timer.
     */
    private static boolean changed;
    /**
     * Copied into GameLoop.pendingLoadUrl when option 0 of state 3 is confirmed.
     */
    public static String moreGamesUrl = null;

    protected static void load() {

        // Loaded only while null; since release leaves it set, later loads reuse the same images.
        if (buttons == null) {
            int[] buttonIds = ResourceCache.getIntArray(621478159);
            buttons = new SpriteImage[buttonIds.length];

            for (int i = 0; i < buttonIds.length; i++) {
                buttons[i] = new SpriteImage(ResourceCache.loadBytes(buttonIds[i]));
            }
        }

        int[] iconIds = ResourceCache.getIntArray(621478148);
        icons = new SpriteImage[iconIds.length];
        for (int i = 0; i < iconIds.length; i++) {
            icons[i] = new SpriteImage(ResourceCache.loadBytes(iconIds[i]));
        }
        // Layout and spacing use the first icon's size for every slot.
        iconWidth = icons[0].getWidth();
        iconHeight = icons[0].getHeight();
        backdrop = new SpriteImage(ResourceCache.loadBytes(570622314));
        // Row i scales alpha by 16*(i+1)/256: row 0 maps 255 to 4080/256 = 15, row 15 maps j to
        // j*256/256 = j, leaving alpha unchanged.
        fadeTable = new byte[16][256];
        int levels = fadeTable.length;
        int entries = fadeTable[0].length;
        int level = 0;
        for (int i = 0; i < levels; i++) {
            level += 16;
            for (int j = 0; j < entries; j++) {
                fadeTable[i][j] = (byte) ((j * level) / entries);
            }
        }

        SpriteImage image = new SpriteImage(ResourceCache.loadBytes(570622290));
        imageWidth = image.getWidth();
        imageHeight = image.getHeight();
        pixels = new int[imageWidth * imageHeight];
        alphas = new byte[imageWidth * imageHeight];
        // Pixels are read once; the byte cast keeps only the top 8 bits, the alpha.
        image.image.getRGB(pixels, 0, imageWidth, 0, 0, imageWidth, imageHeight);
        int n = imageWidth * imageHeight;
        for (int i = 0; i < n; i++) {
            alphas[i] = (byte) (pixels[i] >> 24);
        }
        // Starts the dialog image at table row 0, nearly transparent, matching the fadeLevel of 0
        // set below.
        applyAlpha(pixels, alphas, fadeTable, 0, imageWidth, imageHeight);
        int[] arrowIds = ResourceCache.getIntArray(621478156);
        int m = arrowIds.length;
        arrows = new SpriteImage[m];
        for (int i = 0; i < m; i++) {
            arrows[i] = new SpriteImage(ResourceCache.loadBytes(arrowIds[i]));
        }
        // paintArrows centers every frame on this size, so frames of other sizes stay aligned.
        arrowWidth = arrows[m - 1].getWidth();
        arrowHeight = arrows[m - 1].getHeight();

        int[] captionIds = ResourceCache.getIntArray(621478149);
        // Caption frames are split evenly into m+1 strips, one per menu slot, so the loaded count
        // must be a multiple of m+1 or the trailing ids are ignored.
        n = captionIds.length / (m + 1);
        captions = new SpriteImage[m + 1][];
        int id = 0;
        for (int i = 0; i < m + 1; i++) {
            captions[i] = new SpriteImage[n];
            for (int j = 0; j < n; j++) {
                captions[i][j] = new SpriteImage(ResourceCache.loadBytes(captionIds[id++]));
            }
        }

        // Replaces "%0s" with the version, then turns any remaining "%s" into "s".
        String template = ResourceCache.getString(
                ResourceCache.getIntArray(621478169)[0]);

        String[] args = new String[]{GameLoop.version};
        String formatted = template;
        for (int j = 0; j < args.length; j++) {
            formatted = Layout.replace(formatted, "%" + j + "s", args[j]);
        }
        aboutText = Layout.replace(formatted, "%s", "s");

        // The text and bounds are primed now but TextMenu stays not ready until slot 4 is chosen
        // in update.
        TextMenu.showMessage(aboutText);
        int screenWidth = GameLoop.canvas.getWidth();
        int screenHeight = GameLoop.canvas.getHeight();
        int x = screenWidth - imageWidth >> 1;
        int y = screenHeight - imageHeight >> 1;

        // Text area sits 12 pixels inside each edge of the centered dialog image; a 240-wide
        // screen and 200-wide image give x = 20, dialogX = 32, dialogWidth = 176.
        dialogX = x + 12;
        dialogY = y + 12;
        dialogWidth = imageWidth - 24;
        dialogHeight = imageHeight - 24;

        TextMenu.setBoundsAndAlign(dialogX, dialogY, dialogWidth, dialogHeight, 0);
        TextMenu.ready = false;
        TextMenu.skipBackground = true;
        exitLabels = Layout.splitLines(ResourceCache.getString(570360184));
        moreGamesLabels = Layout.splitLines(ResourceCache.getString(570360112));

        // Each load opens on slot 0 with no dialog and no running animation.
        selection = 0;
        arrowStep = 0;
        slideTimer = 0;
        navigated = false;
        changed = false;
        state = 0;
        fadeLevel = 0;
        fadingOut = false;
        // Timer 4 is the idle timer; when KeyState.tick reports it elapsed, update calls
        // startBounce.
        KeyState.start(4, 3000);

        // Buttons start with zero bounds; paint sets real bounds each frame while their item is
        // visible, and menuButtons shares its index with icons.
        GameCanvas.numpadButton2 = GameCanvas.instance.addButton(0, 0, 0);
        GameCanvas.numpadButton8 = GameCanvas.instance.addButton(0, 0, 0);
        GameCanvas.menuButtons = new ResourceRef[iconIds.length];
        for (int i = 0; i < iconIds.length; i++) {
            new StringBuffer().append("mz").append(i).toString();
            GameCanvas.menuButtons[i] = GameCanvas.instance.addButton(0, 0, 0);
        }
    }

    protected static void release() {
        System.out.println("freee main menu .... ");
        // Buttons are removed only when registered, so release tolerates entries that were never
        // added.
        if (GameCanvas.numpadButton2 != null) {
            GameCanvas.instance.removeButton(GameCanvas.numpadButton2);
        }
        if (GameCanvas.numpadButton8 != null) {
            GameCanvas.instance.removeButton(GameCanvas.numpadButton8);
        }
        for (int i = 0; i < GameCanvas.menuButtons.length; i++) {
            if (GameCanvas.menuButtons[i] != null) {
                GameCanvas.instance.removeButton(GameCanvas.menuButtons[i]);
            }
        }

        exitLabels = null;
        moreGamesLabels = null;
        aboutText = null;


        arrows = null;
        icons = null;

        captions = null;

        backdrop = null;
        pixels = null;
        alphas = null;
        fadeTable = null;
    }

    /**
     * Runs one frame and returns 0, or 103 for slot 0, 104 for slot 1, or 13 when option 0 of
     * state 2 or 3 is confirmed.
     */
    protected static int update(int dt) {
        int result = 0;
        // Splits the slot into a line (col, 0 or 1) and a position within the line (row, 0 to 2);
        // selection is rebuilt from them near the end.
        int col = selection / 3;
        int row = selection % 3;
        // Both flags are recomputed each frame; later steps reset animations and the idle timer
        // from them.
        navigated = false;
        changed = false;
        if (GameCanvas.menuPending) {
            changed = true;
        }
        switch (state) {
            case 0:
                // Key mask 16777216 acts on the current slot; other keys are checked only when it
                // is not held.
                if (SoftKeys.isKeyHeld(16777216)) {
                    switch (selection) {
                        case 0:
                            result = 103;
                            break;
                        case 1:
                            result = 104;
                            break;
                        case 2:
                            // Slot 2 opens state 3 with soft key mode 5, fading in from 0.
                            state = 3;
                            fadeLevel = 0;
                            fadingOut = false;
                            subSelection = 0;
                            SoftKeys.setSoftKeyMode(5);
                            break;
                        case 3:
                            // The assignment flips the sound flag and the branch tests the new
                            // value, starting playback when it turns on.
                            if (SoundPlayer.enabled = !SoundPlayer.enabled) {
                                SoundPlayer.play(184549696, true);
                            } else {
                                SoundPlayer.stop();
                            }
                            break;
                        case 4:
                            // Slot 4 resets the text and bounds each time, so the page reopens
                            // with the prepared about text.
                            TextMenu.showMessage(aboutText);
                            TextMenu.setBoundsAndAlign(dialogX, dialogY, dialogWidth, dialogHeight, 0);
                            TextMenu.ready = true;
                            state = 1;
                            fadeLevel = 0;
                            fadingOut = false;
                            subSelection = 0;
                            prevSubSelection = 0;
                            SoftKeys.setSoftKeyMode(4);
                            break;
                        case 5:
                            state = 2;
                            fadeLevel = 0;
                            fadingOut = false;
                            subSelection = 0;
                            prevSubSelection = 0;
                            SoftKeys.setSoftKeyMode(5);
                            break;
                    }
                } else {
                    // Each direction wraps: row cycles 0 to 2, col cycles 0 to 1; selection 4 with
                    // mask 32 becomes row 2, selection 5.
                    if (SoftKeys.isKeyHeld(64)) {
                        navigated = true;
                        if (--row < 0) {
                            row = 2;
                        }
                    } else if (SoftKeys.isKeyHeld(32)) {
                        navigated = true;
                        if (++row > 2) {
                            row = 0;
                        }
                    } else if (SoftKeys.isKeyHeld(256)) {
                        navigated = true;
                        if (--col < 0) {
                            col = 1;
                        }
                    } else if (SoftKeys.isKeyHeld(128)) {
                        navigated = true;
                        if (++col > 1) {
                            col = 0;
                        }
                    }
                }
                break;
            // The about page takes no input here apart from the close key handled in fadeStep.
            case 1:
                fadeStep();
                break;
            case 2:
                // Choices are accepted only once the dialog is fully faded in, so input during a
                // fade is ignored.
                if (fadeLevel == 255) {
                    if (SoftKeys.isKeyHeld(16777216)) {
                        switch (subSelection) {
                            case 0:
                                result = 13;
                                break;
                            case 1:
                                changed = true;
                                // Option 1 starts the fade out; fadeStep returns to state 0 when
                                // it ends.
                                fadingOut = true;
                                break;
                        }
                    } else if (SoftKeys.isKeyHeld(64)) {
                        changed = true;
                        prevSubSelection = subSelection;
                        if (--subSelection < 0) {
                            subSelection = 1;
                        }
                    } else if (SoftKeys.isKeyHeld(32)) {
                        changed = true;
                        prevSubSelection = subSelection;
                        if (++subSelection > 1) {
                            subSelection = 0;
                        }
                    }
                }
                fadeStep();
                break;
            case 3:
                if (fadeLevel == 255) {
                    if (SoftKeys.isKeyHeld(16777216)) {
                        switch (subSelection) {
                            case 0:
                                // The URL is handed over before returning 13.
                                GameLoop.pendingLoadUrl = moreGamesUrl;
                                result = 13;
                                break;
                            case 1:
                                changed = true;
                                fadingOut = true;
                                break;
                        }
                    } else if (SoftKeys.isKeyHeld(64)) {
                        changed = true;
                        prevSubSelection = subSelection;
                        if (--subSelection < 0) {
                            subSelection = 1;
                        }
                    } else if (SoftKeys.isKeyHeld(32)) {
                        changed = true;
                        prevSubSelection = subSelection;
                        if (++subSelection > 1) {
                            subSelection = 0;
                        }
                    }
                }
                fadeStep();
                break;
        }
        // A touch pick also counts as navigation, so the arrow and caption animate toward it.
        if (GameCanvas.menuPending) {
            navigated = true;
        }
        if (navigated || changed) {
            KeyState.start(4, 3000);
        }
        // From startBounce the index runs down to 0, then up to the last frame and stops; with 4
        // frames it visits 3, 2, 1, 0, 0, 1, 2, 3.
        if (bouncing) {
            if (bounceDown) {
                if (++arrowIndex > arrows.length - 1) {
                    arrowIndex = arrows.length - 1;
                    bouncing = false;
                }
            } else if (--arrowIndex < 0) {
                arrowIndex = 0;
                bounceDown = true;
            }
        }
        // Dialog choice arrow counts up to arrows.length and restarts at 0 whenever a choice
        // changes.
        if (state == 3 || state == 2) {
            if (++subArrowStep > arrows.length) {
                subArrowStep = arrows.length;
            }
            if (changed) {
                subArrowStep = 0;
            }
        }
        // arrowStep counts up to arrows.length and then holds, which drives the arrow
        // transition; navigation resets it to 0.
        if (++arrowStep > arrows.length) {
            arrowStep = arrows.length;
        }
        // The old slot must be saved before selection is rebuilt below, or the arrow and caption
        // would animate from the new slot.
        if (navigated) {
            prevSelection = selection;
            arrowStep = 0;
        }
        selection = col * 3 + row;

        // A touch pick overrides the key-derived slot, and the flag is cleared so it acts once.
        if (GameCanvas.menuPending) {
            selection = GameCanvas.menuIndex;
            GameCanvas.menuPending = false;
            // Touching slot 3 is routed through keyPressed(-6) rather than toggled here.
            if (GameCanvas.menuIndex == 3) {
                GameCanvas.instance.keyPressed(-6);
            }
        }




        // slideTimer runs from 0 up to the frame count and holds, sliding the new caption strip in
        // and the previous one out.
        if (++slideTimer > captions[0].length) {
            slideTimer = captions[0].length;
        }
        if (navigated) {
            slideTimer = 0;
        }
        // The idle timer is not ticked on the about page, so the arrow bounce never starts there.
        if (state != 1 && KeyState.tick(4, dt)) {
            startBounce();
        }
        return result;
    }

    public static void startBounce() {
        bouncing = true;
        bounceDown = false;
        arrowIndex = arrows.length - 1;
    }

    /**
     * Called once per frame in states 1 to 3. Fading in, 0 reaches 255 after 17 calls (17*15 =
     * 255); fading out, 17 calls reach 0 and an 18th goes below 0, which ends the dialog.
     */
    private static void fadeStep() {
        // Key mask 8388608 closes whichever dialog is fully shown.
        if (fadeLevel == 255 && SoftKeys.isKeyHeld(8388608)) {
            navigated = true;
            changed = true;
            fadingOut = true;
        }
        // Alpha is applied with the level from before this step, so the drawn image lags the
        // counter by one step.
        applyAlpha(pixels, alphas, fadeTable, fadeLevel, imageWidth, imageHeight);
        if (fadingOut) {
            if ((fadeLevel -= 15) < 0) {
                fadeLevel = 0;
                // Closing returns to the grid, hides the text page and restores soft key mode 1.
                state = 0;
                TextMenu.ready = false;
                SoftKeys.setSoftKeyMode(1);
            }
        } else if ((fadeLevel += 15) > 255) {
            fadeLevel = 255;
        }
    }

    protected static void paint(Graphics graphics, int screenWidth, int screenHeight) {

        graphics.setClip(0, 0, screenWidth, screenHeight);
        // Anchor 3 combines the MIDP horizontal and vertical center flags.
        backdrop.drawWithAnchor(graphics, screenWidth >> 1, screenHeight >> 1, 3);
        // The grid is three icons wide and two high with 16-pixel gaps, centered; iconWidth 40 on
        // a 240-wide screen gives x = (240 - 152) / 2 = 44.
        int x = screenWidth - (iconWidth * 3 + 32) >> 1;
        int y = screenHeight - ((iconHeight << 1) + 16) >> 1;
        int startX = x;
        int i = 0;
        int selectedX = 0;
        int selectedY = 0;
        int prevSelectedX = 0;
        int prevSelectedY = 0;
        for (int row = 0; row < 2; row++) {
            x = startX;
            for (int col = 0; col < 3; col++) {
                // Records the corners of the current and previous slots for the arrows drawn after
                // the loop.
                if (i == selection) {
                    selectedX = x;
                    selectedY = y;
                }
                if (i == prevSelection) {
                    prevSelectedX = x;
                    prevSelectedY = y;
                }
                // slot 3 shows icon 6 or icon 3 depending on the toggle state
                if (i == 3) {
                    if (!SoundPlayer.enabled) {
                        icons[6].draw(graphics, x, y);
                        // Grid touch bounds are refreshed only while no dialog is open.
                        if (state != 1 && state != 3 && state != 2
                                && GameCanvas.menuButtons[6] != null) {
                            GameCanvas.instance.setBounds(GameCanvas.menuButtons[6],
                                    x, y, icons[6].getWidth(), icons[6].getHeight());
                        }
                    } else {
                        icons[3].draw(graphics, x, y);

                        if (state != 1 && state != 3 && state != 2
                                && GameCanvas.menuButtons[3] != null) {
                            GameCanvas.instance.setBounds(GameCanvas.menuButtons[3],
                                    x, y, icons[3].getWidth(), icons[3].getHeight());
                        }

                    }
                    i++;
                } else {

                    icons[i].draw(graphics, x, y);
                    if (state != 1 && state != 3 && state != 2
                            && GameCanvas.menuButtons[i] != null) {
                        GameCanvas.instance.setBounds(GameCanvas.menuButtons[i], x, y,
                                icons[i].getWidth(), icons[i].getHeight());
                    }
                    i++;
                }
                // After the loop y lies one gap below the second line, the base for the captions.
                x += 16 + iconWidth;
            }
            y += 16 + iconHeight;
        }
        // The grid arrow is hidden only while a dialog is fully faded in.
        if (fadeLevel != 255) {
            paintArrows(graphics, selectedX, selectedY, prevSelectedX,
                    prevSelectedY, arrowStep);
        }
        // With 5 frames and slideTimer 2, the new slot shows frame 1 and the previous slot frame
        // 2; at 0 only the previous slot's last frame shows, at 5 only the new slot's.
        if (slideTimer != 0) {
            captions[selection][slideTimer - 1].drawWithAnchor(graphics, screenWidth >> 1, y + 59, 17);
        }
        int captionIndex;
        if ((captionIndex = captions[0].length - slideTimer) != 0) {
            captions[prevSelection][captionIndex - 1].drawWithAnchor(graphics, screenWidth >> 1, y + 59, 17);
        }
        int pageWidth = 0;
        int pageHeight = 0;





        // The dialog image is drawn with its per-pixel alpha over the grid.
        if (state == 1 || state == 3 || state == 2) {
            x = screenWidth - imageWidth >> 1;
            int imageY = screenHeight - imageHeight >> 1;
            graphics.drawRGB(pixels, 0, imageWidth, x, imageY,
                    imageWidth, imageHeight, true);

            // Removes the grid's touch buttons, indices 0 to 6, so they cannot be hit under a
            // dialog.
            for (int j = 0; j < 7; j++) {

                GameCanvas.instance.removeButton(GameCanvas.menuButtons[j]);
            }



            // Grows the text area from the screen center; with a center of 120, dialogX 32 and
            // fadeLevel 128, x = 120 + (-88*128 >> 8) = 76.
            if (fadeLevel != 255) {
                x = interpolate(screenWidth >> 1, dialogX, fadeLevel);
                y = interpolate(screenHeight >> 1, dialogY, fadeLevel);
                pageWidth = interpolate(0, dialogWidth, fadeLevel);
                pageHeight = interpolate(0, dialogHeight, fadeLevel);
                TextMenu.setTextClip(x, y, pageWidth, pageHeight);
            } else {
                TextMenu.setTextClip(dialogX, dialogY, dialogWidth, dialogHeight);

                // Scroll arrows are shown only at full opacity and only in directions TextMenu
                // reports scrollable.
                if (TextMenu.canScrollUp) {
                    if (TextMenu.upKeyHeld) {
                        buttons[4].drawWithAnchor(graphics, GameLoop.halfScreenWidth, imageY, 17);
                    } else {
                        buttons[3].drawWithAnchor(graphics, GameLoop.halfScreenWidth, imageY, 17);
                        if (GameCanvas.numpadButton2 != null) {
                            int w = buttons[3].getWidth();
                            int h = buttons[3].getHeight();
                            // The touch area is twice the arrow size around its anchor: a 20 by 10
                            // arrow gives a 40 by 20 area starting 20 left of center and 5 above
                            // imageY.
                            GameCanvas.instance.setBounds(GameCanvas.numpadButton2,
                                    GameLoop.halfScreenWidth - w, imageY - (h >> 1), w << 1, h
                                    << 1);
                        }
                    }

                }
                // The lower arrow sits on the bottom edge of the dialog image.
                y = imageY + (imageHeight - buttons[3].getHeight());
                if (TextMenu.canScrollDown) {
                    if (TextMenu.downKeyHeld) {
                        buttons[4].drawWithTransform(graphics, GameLoop.halfScreenWidth, y, 17, 3);
                    } else {

                        buttons[3].drawWithTransform(graphics, GameLoop.halfScreenWidth, y, 17, 3);
                        if (GameCanvas.numpadButton8 != null) {
                            int w = buttons[3].getWidth();
                            int h = buttons[3].getHeight();
                            GameCanvas.instance.setBounds(GameCanvas.numpadButton8,
                                    GameLoop.halfScreenWidth - w, y - (h >> 1), w << 1, h
                                    << 1);
                        }
                    }

                }
            }
        } else {
            // On the grid, the dialog choice buttons and both scroll buttons are removed.
            for (int j = 7; j < GameCanvas.menuButtons.length; j++) {

                GameCanvas.instance.removeButton(GameCanvas.menuButtons[j]);
            }
            GameCanvas.instance.removeButton(GameCanvas.numpadButton8);
            GameCanvas.instance.removeButton(GameCanvas.numpadButton2);
        }
        switch (state) {
            case 0:
                break;
            case 1:
                break;
            case 2:
                // x, y, pageWidth and pageHeight are the interpolated dialog bounds when fading; at
                // 255 they are unused, because paintLabels clips to the fixed dialog rectangle.
                paintLabels(graphics, exitLabels, screenWidth, screenHeight, x, y,
                        pageWidth, pageHeight);
                break;
            case 3:
                paintLabels(graphics, moreGamesLabels, screenWidth, screenHeight, x, y,
                        pageWidth, pageHeight);
                break;
        }
    }

    /**
     * Draws the forward frame at the new slot, the bounce frame when active, and the reversed
     * frame at the previous slot; each frame is shifted up-left by half its size difference from
     * the reference size, then offset 6 right and 1 down from the icon corner.
     */
    private static void paintArrows(Graphics graphics, int selectedX, int selectedY, int prevX, int prevY, int step) {
        int offsetX;
        int offsetY;
        // At step 0 nothing is drawn at the new slot yet.
        if (step != 0) {
            offsetX = (arrows[step - 1].getWidth() - arrowWidth) >> 1;
            offsetY = (arrows[step - 1].getHeight() - arrowHeight) >> 1;
            arrows[step - 1].draw(graphics, selectedX + 6 - offsetX, selectedY + 1 - offsetY);
        }
        if (bouncing) {
            offsetX = (arrows[arrowIndex].getWidth() - arrowWidth) >> 1;
            offsetY = (arrows[arrowIndex].getHeight() - arrowHeight) >> 1;
            arrows[arrowIndex].draw(graphics, selectedX + 6 - offsetX, selectedY + 1 - offsetY);
        }
        int reverseStep;
        // The previous position plays the frames in reverse, so both reach their end when step
        // equals arrows.length.
        if ((reverseStep = arrows.length - step) != 0) {
            offsetX = (arrows[reverseStep - 1].getWidth() - arrowWidth) >> 1;
            offsetY = (arrows[reverseStep - 1].getHeight() - arrowHeight) >> 1;
            arrows[reverseStep - 1].draw(graphics, prevX + 6 - offsetX, prevY + 1 - offsetY);
        }
    }

    private static void paintLabels(Graphics graphics, String[] labels, int screenWidth, int screenHeight,
            int pageX, int pageY, int pageWidth, int pageHeight) {

        // Clips to the growing rectangle while fading, then to the fixed text area.
        if (fadeLevel != 255) {
            graphics.setClip(pageX, pageY, pageWidth, pageHeight);
        } else {
            graphics.setClip(dialogX, dialogY, dialogWidth, dialogHeight);
        }

        int iconW = icons[0].getWidth();
        int iconH = icons[0].getHeight();

        // Text lines stack downward from (screenHeight - iconH) / 2, one font height apart.
        int x = screenWidth >> 1;
        int y = screenHeight - iconH >> 1;
        for (int i = 0; i < labels.length; i++) {

            StateController.font.drawString(graphics, labels[i], x, y);
            y += StateController.font.getHeight();
        }


        // The two choice icons are centered side by side with a 16-pixel gap, a quarter icon
        // height below the text.
        x = screenWidth - (iconW + iconW + 16) >> 1;
        y = y + (iconH >> 2);
        int selectedX = 0;
        // Both choices share one line, so only the x positions differ.
        int selectedY = y;
        int prevSelectedX = 0;
        int prevSelectedY = y;
        for (int i = 0; i < 2; i++) {
            if (i == subSelection) {
                selectedX = x;
            }
            if (i == prevSubSelection) {
                prevSelectedX = x;
            }

            icons[i + 7].draw(graphics, x, y);
            // Choice touch bounds follow their icons, indices 7 and 8.
            if (GameCanvas.menuButtons[i + 7] != null) {
                GameCanvas.instance.setBounds(GameCanvas.menuButtons[i + 7],
                        x, y, icons[i + 7].getWidth(), icons[i + 7].getHeight());
            }

            x += 16 + iconW;
        }
        // Uses subArrowStep, so the choice arrow animates separately from the grid arrow.
        paintArrows(graphics, selectedX, selectedY, prevSelectedX, prevSelectedY, subArrowStep);
    }

    // linear interpolation from a to b, with t running from 0 to 256
    public static int interpolate(int a, int b, int t) {
        // The product is formed as a long so a large span times t cannot overflow int; a = 0, b =
        // 200, t = 128 gives 100.
        return (int) ((long) (b - a) * t >> 8) + a;
    }

    // rescales each pixel's original alpha through the fade table row for the given level
    private static void applyAlpha(int[] pixels, byte[] alphas, byte[][] alphaTable, int level, int width, int height) {
        // Handles four pixels per pass over a quarter of the count, so when width*height is not a
        // multiple of 4 the last one to three pixels keep their previous alpha.
        int count = width * height >> 2;
        int index = 0;
        if (level > 255) {
            level = 255;
        }
        // Levels map to table rows in steps of 16: 255 selects row 15, no change, and 135 selects
        // row 8, which scales alpha 200 to 200*144/256 = 112.
        int levelIndex = level >> 4;
        for (int i = 0; i < count; i++) {
            int alpha = alphas[index] & 255;
            // The table byte is shifted into the alpha position and masked so only the top byte
            // remains.
            int maskedAlpha = (alphaTable[levelIndex][alpha] << 24) & 0xFF000000;
            // Keeps the colour bits and drops the pixel's current alpha.
            int pixel = pixels[index] & 16777215;
            pixels[index++] = (maskedAlpha | pixel);
            alpha = alphas[index] & 255;
            maskedAlpha = (alphaTable[levelIndex][alpha] << 24)
                    & 0xFF000000;
            pixel = pixels[index] & 16777215;
            pixels[index++] = (maskedAlpha | pixel);
            alpha = alphas[index] & 255;
            maskedAlpha = (alphaTable[levelIndex][alpha] << 24)
                    & 0xFF000000;
            pixel = pixels[index] & 16777215;
            pixels[index++] = (maskedAlpha | pixel);
            alpha = alphas[index] & 255;
            maskedAlpha = (alphaTable[levelIndex][alpha] << 24)
                    & 0xFF000000;
            pixel = pixels[index] & 16777215;
            pixels[index++] = (maskedAlpha | pixel);
        }
    }
}
