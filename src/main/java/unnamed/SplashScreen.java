/*
 * Runs a carousel of animated picture sequences, one per menu entry, with a text label under the
 * picture. Left and right step through the entries with wraparound, and each entry loops its own
 * frames. Every fade works by rewriting the alpha byte of ARGB frame arrays with applyAlpha and
 * drawing them with drawRGB, so frames change in place and the frame fields share arrays.
 * initScene must run first and needs MainMenu.buttons. updateScene advances the fades once per
 * tick, paintScene draws them and places the touch buttons, and release drops everything.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class SplashScreen {
    private static SpriteImage logo;
    /**
     * frames[entry][frame] holds ARGB pixels, and every frame is drawn as frameWidth by
     * frameHeight.
     */
    private static int[][][] frames;
    private static int[] buffer;
    private static int frameWidth;
    private static int frameHeight;
    /**
     * currentFrame and nextFrame form the frame crossfade, with nextFrame fading in over
     * currentFrame. They are the same array when a sequence has one frame.
     */
    private static int[] currentFrame;
    private static int[] nextFrame;
    private static int frameIndex;
    protected static int menuIndex;
    /**
     * Fade counter from 0 up past 511. applyAlpha clamps it to 255, so values above 255 act as a
     * hold at full opacity.
     */
    private static int alpha;
    private static boolean animating;
    /**
     * Latched switch requests that wait until the current fade or transition has ended.
     */
    private static boolean pendingLeft;
    private static boolean pendingRight;
    private static boolean transitioning;
    /**
     * transitionFrame, the new entry's first frame, fades in over displayFrame, the frame shown
     * when the switch began.
     */
    private static int[] transitionFrame;
    private static int[] displayFrame;
    /**
     * Runs from 0 to 15. The label text is swapped when it reaches 7.
     */
    private static int transitionStep;
    private static String[] menuLabels;
    /**
     * True only on ticks where the key is held, and picks the pressed arrow image.
     */
    private static boolean selectLeft;
    private static boolean selectRight;
    private static int sideArrowHeight;
    private static int labelX;
    private static int labelY;
    private static int labelWidth;
    private static int labelHeight;
    
    protected static void initScene(int framesResId, int menuCount, int labelsResId) {
        logo = new SpriteImage(ResourceCache.loadBytes(570687833));
        sideArrowHeight = MainMenu.buttons[1].getHeight();
        int[] ids = ResourceCache.getIntArray(framesResId);
        // The id list is split evenly. With 12 ids and 3 entries, entry 0 gets ids 0–3 and entry 1
        // gets ids 4–7. With 13 ids the last one is unused.
        int numFrames = ids.length / menuCount;
        frames = new int[menuCount][][];
        int idx = 0;
        int w = 0;
        int h = 0;
        for (int m = 0; m < menuCount; m++) {
            frames[m] = new int[numFrames][];
            for (int f = 0; f < numFrames; f++) {
                SpriteImage img = new SpriteImage(ResourceCache.loadBytes(ids[idx++]));
                w = img.getWidth();
                h = img.getHeight();
                frames[m][f] = new int[w * h];
                img.image.getRGB(frames[m][f], 0, w, 0, 0, w, h);
            }
        }
        // frame size is taken from the last loaded image
        frameWidth = w;
        frameHeight = h;
        buffer = new int[frameWidth * frameHeight];
        selectLeft = false;
        selectRight = false;
        pendingLeft = false;
        pendingRight = false;
        frameIndex = 0;
        menuIndex = 0;
        int[] labelIds = ResourceCache.getIntArray(labelsResId);
        menuLabels = new String[labelIds.length];
        for (int i = 0; i < menuLabels.length; i++) {
            menuLabels[i] = ResourceCache.getString(labelIds[i]);
        }
        GameLoop.canvas.getWidth();
        // Bottom of the frame as paintScene draws it, 32 px above centre. On a 240×320 canvas with
        // a 160×120 frame, the drawn top is 68 and frameBottomY is 188, giving labelY 198,
        // labelHeight 90, labelWidth 176 and labelX 32.
        int frameBottomY = (GameLoop.canvas.getHeight() - frameHeight >> 1) + (frameHeight - 32);
        labelWidth = GameLoop.canvas.getWidth() - 64;
        labelHeight = (GameLoop.canvas.getHeight() - frameHeight >> 1) - 10;
        labelX = GameLoop.canvas.getWidth() - labelWidth >> 1;
        labelY = GameLoop.canvas.getHeight() - labelHeight >> 1;
        // The label top sits 10 px below frameBottomY.
        labelY = frameBottomY + 10;
        TextMenu.showMessage(menuLabels[menuIndex]);
        TextMenu.setBoundsAndAlign(labelX, labelY, labelWidth, labelHeight, 0);
        TextMenu.ready = true;
        TextMenu.skipBackground = true;
        alpha = 0;
        transitionStep = 0;
        currentFrame = frames[0][0];
        nextFrame = frames[0][0];
        displayFrame = frames[0][0];
        transitionFrame = frames[0][0];
        System.arraycopy(currentFrame, 0, buffer, 0, buffer.length);
        transitioning = false;
        animating = false;
        // KeyState slot 3 is restarted here and ticked in updateScene. The first frame of a
        // sequence waits until tick returns true.
        KeyState.startRepeating(3, 2000);
        // Touch buttons start with empty bounds. paintScene gives them real bounds while their
        // arrows are shown.
        GameCanvas.numpadButton2 = GameCanvas.instance.addButton(0, 0, 0);
        GameCanvas.numpadButton8 = GameCanvas.instance.addButton(0, 0, 0);
        GameCanvas.numpadButton4 = GameCanvas.instance.addButton(0, 0, 0);
        GameCanvas.numpadButton6 = GameCanvas.instance.addButton(0, 0, 0);
    }
    
    protected static void release() {
        currentFrame = null;
        nextFrame = null;
        displayFrame = null;
        transitionFrame = null;
        menuLabels = null;
        frames = null;
        buffer = null;
        logo = null;
        // Each button is removed only if it was created.
        if (GameCanvas.numpadButton2 != null) GameCanvas.instance.removeButton(GameCanvas.numpadButton2);
        if (GameCanvas.numpadButton8 != null) GameCanvas.instance.removeButton(GameCanvas.numpadButton8);
        if (GameCanvas.numpadButton4 != null) GameCanvas.instance.removeButton(GameCanvas.numpadButton4);
        if (GameCanvas.numpadButton6 != null) GameCanvas.instance.removeButton(GameCanvas.numpadButton6);
    }
    
    protected static void updateScene(int dt) {
        selectLeft = false;
        selectRight = false;
        // Input is ignored during this screen's own switch and during SceneManager's banner. A
        // held key latches pendingLeft or pendingRight, so the request survives until the running
        // fade ends.
        if (!transitioning && !SceneManager.transitioning) {
            if (SoftKeys.isKeyHeld(64)) { // LEFT
                selectLeft = true;
                pendingLeft = true;
            } else if (SoftKeys.isKeyHeld(32)) { // RIGHT
                selectRight = true;
                pendingRight = true;
            }
        }
        if (!transitioning && !animating) {
            if (pendingLeft) {
                transitioning = true;
                transitionStep = 0;
                // The frame on screen stays as the base and the new entry's first frame fades in
                // over it. Moving left from entry 0 wraps to the last entry.
                displayFrame = frames[menuIndex][frameIndex];
                menuIndex--;
                if (menuIndex < 0) menuIndex = frames.length - 1;
                transitionFrame = frames[menuIndex][0];
                frameIndex = 0;
                // Starting alpha at 255 makes the idle branch count to 511 before the next frame
                // change, so 18 ticks of 15 from 255 reach 525.
                alpha = 255;
                pendingLeft = false;
            } else if (pendingRight) {
                transitioning = true;
                transitionStep = 0;
                displayFrame = frames[menuIndex][frameIndex];
                menuIndex++;
                if (menuIndex > frames.length - 1) menuIndex = 0;
                transitionFrame = frames[menuIndex][0];
                frameIndex = 0;
                alpha = 255;
                pendingRight = false;
            }
        }
        if (transitioning) {
            // Steps 0..15 give alpha 0, 16, up to 240. The step is raised after it is applied, so
            // a full switch takes 16 ticks.
            applyAlpha(transitionFrame, transitionStep << 4, frameWidth, frameHeight);
            transitionStep++;
            // paintScene then computes invStep 0 for this step, the turning point of its label box
            // animation, so the new text appears there.
            if (transitionStep == 7) {
                TextMenu.showMessage(menuLabels[menuIndex]);
                TextMenu.setBoundsAndAlign(labelX, labelY, labelWidth, labelHeight, 0);
            }
            if (transitionStep > 15) {
                transitionStep = 15;
                transitioning = false;
            }
        }
        if (!transitioning) {
            if (!animating) {
                if (alpha >= 255) {
                    alpha += 15;
                    if (alpha > 511) {
                        alpha = 0;
                        animating = false;
                    }
                } else {
                    boolean ready = true;
                    // Only the first frame of a sequence waits on the KeyState timer. Later frames
                    // restart it, so the full wait applies again when the sequence wraps to frame
                    // 0.
                    if (frameIndex == 0) {
                        if (!KeyState.tick(3, dt)) {
                            ready = false;
                        }
                    } else {
                        KeyState.startRepeating(3, 2000);
                    }
                    if (ready) {
                        animating = true;
                        currentFrame = frames[menuIndex][frameIndex];
                        frameIndex++;
                        // Wraps to 0 after the last frame. With one frame, nextFrame stays equal
                        // to currentFrame.
                        int lastFrameIdx = frames[menuIndex].length - 1;
                        if (frameIndex > lastFrameIdx) {
                            frameIndex = 0;
                        }
                        nextFrame = frames[menuIndex][frameIndex];
                    }
                }
            }
            if (animating) {
                // From 0 the next frame reaches full opacity after 18 ticks (0 to 255 in steps of
                // 15). It holds at 255 while alpha climbs to 510 and resets at 525, for 35 ticks
                // per frame change.
                applyAlpha(nextFrame, alpha, frameWidth, frameHeight);
                alpha += 15;
                if (alpha > 511) {
                    alpha = 0;
                    animating = false;
                }
            }
        }
    }
    
    protected static void paintScene(Graphics g, int screenW, int screenH) {
        int logoW = logo.getWidth();
        int logoH = logo.getHeight();
        logo.draw(g, screenW - logoW >> 1, screenH - logoH >> 1);
        // Arrows sit 32 px above centre, the same offset the frame uses.
        int arrowY = (screenH - sideArrowHeight >> 1) - 32;
        int arrowW = MainMenu.buttons[2].getWidth();
        // Centres the arrow in the margin left of the frame. A 240 px screen, 160 px frame and 16
        // px arrow give (40 - 16) >> 1 = 12, and the right arrow goes at 40 + 160 + 12 = 212.
        int arrowSpread = (screenW - frameWidth >> 1) - arrowW >> 1;
        if (selectLeft) {
            MainMenu.buttons[2].draw(g, arrowSpread, arrowY);
        } else {
            MainMenu.buttons[1].draw(g, arrowSpread, arrowY);
            if (GameCanvas.numpadButton4 != null) {
                int btnW = MainMenu.buttons[1].getWidth();
                int btnH = MainMenu.buttons[1].getHeight();
                // The hit box is twice the button's size and starts half a button left of and
                // above the draw point. Bounds are set only while the unpressed arrow is drawn.
                GameCanvas.instance.setBounds(GameCanvas.numpadButton4, arrowSpread - (btnW >> 1), arrowY - (btnH >> 1), btnW << 1, btnH << 1);
            }
        }
        int frameX = screenW - frameWidth >> 1;
        if (selectRight) {
            MainMenu.buttons[2].drawWithTransform(g, frameX + frameWidth + arrowSpread, arrowY, 0, 2);
        } else {
            MainMenu.buttons[1].drawWithTransform(g, frameX + frameWidth + arrowSpread, arrowY, 0, 2);
            if (GameCanvas.numpadButton6 != null) {
                int btnW = MainMenu.buttons[1].getWidth();
                int btnH = MainMenu.buttons[1].getHeight();
                GameCanvas.instance.setBounds(GameCanvas.numpadButton6, frameX + frameWidth + arrowSpread - (btnW >> 1), arrowY - (btnH >> 1), btnW << 1, btnH << 1);
            }
        }
        int frameY = (screenH - frameHeight >> 1) - 32;
        if (transitioning) {
            // The new frame, with rising alpha, is drawn over the old one to crossfade.
            g.drawRGB(displayFrame, 0, frameWidth, frameX, frameY, frameWidth, frameHeight, true);
            g.drawRGB(transitionFrame, 0, frameWidth, frameX, frameY, frameWidth, frameHeight, true);
        }
        if (animating) {
            // With a one-frame sequence both fields are the same array, whose alpha is being
            // rewritten, so it is drawn with alpha ignored instead.
            if (currentFrame == nextFrame) {
                g.drawRGB(currentFrame, 0, frameWidth, frameX, frameY, frameWidth, frameHeight, false);
            } else {
                g.drawRGB(currentFrame, 0, frameWidth, frameX, frameY, frameWidth, frameHeight, true);
                g.drawRGB(nextFrame, 0, frameWidth, frameX, frameY, frameWidth, frameHeight, true);
            }
        }
        if (!animating && !transitioning) {
            // At rest, frameIndex points at the frame that last faded in.
            g.drawRGB(frames[menuIndex][frameIndex], 0, frameWidth, frameX, frameY, frameWidth, frameHeight, true);
        }
        if (pendingLeft || pendingRight) {
            // While a switch is waiting, buttons[0] is drawn centred over the frame.
            int tipX = screenW - MainMenu.buttons[0].getWidth() >> 1;
            int tipY = (screenH - MainMenu.buttons[0].getHeight() >> 1) - 32;
            MainMenu.buttons[0].draw(g, tipX, tipY);
        }
        if (transitioning) {
            // slideStep rises from 0 to 7 and falls back to 0. invStep is (7 - slideStep) << 5,
            // which runs from 224 at the ends to 0 at step 7. It is passed to MainMenu.interpolate
            // between a zero-size box at the bottom centre and the full label box.
            int slideStep = transitionStep > 7 ? 15 - transitionStep : transitionStep;
            int invStep = 7 - slideStep << 5;
            TextMenu.setTextClip(MainMenu.interpolate(screenW >> 1, labelX, invStep), MainMenu.interpolate(screenH, labelY, invStep), MainMenu.interpolate(0, labelWidth, invStep), MainMenu.interpolate(0, labelHeight, invStep));
            // Returning here skips the scroll arrows during a switch.
            return;
        }
        TextMenu.setTextClip(labelX, labelY, labelWidth, labelHeight);
        int arrowH = MainMenu.buttons[3].getHeight();
        // The up arrow overlaps the label top by 2 px. The down arrow sits labelHeight - 4 lower.
        int arrowTopY = labelY - arrowH + 2;
        if (TextMenu.canScrollUp) {
            if (TextMenu.upKeyHeld) {
                MainMenu.buttons[4].drawWithAnchor(g, GameLoop.halfScreenWidth, arrowTopY, 17);
            } else {
                MainMenu.buttons[3].drawWithAnchor(g, GameLoop.halfScreenWidth, arrowTopY, 17);
                if (GameCanvas.numpadButton2 != null) {
                    int btnW = MainMenu.buttons[3].getWidth();
                    int btnH = MainMenu.buttons[3].getHeight();
                    // x starts one button width left of halfScreenWidth, so the double-width box
                    // is centred on the screen.
                    GameCanvas.instance.setBounds(GameCanvas.numpadButton2, GameLoop.halfScreenWidth - btnW, arrowTopY - (btnH >> 1), btnW << 1, btnH << 1);
                }
            }
        }
        int arrowBottomY = arrowTopY + (labelHeight - 4);
        if (TextMenu.canScrollDown) {
            if (TextMenu.downKeyHeld) {
                MainMenu.buttons[4].drawWithTransform(g, GameLoop.halfScreenWidth, arrowBottomY, 17, 3);
            } else {
                MainMenu.buttons[3].drawWithTransform(g, GameLoop.halfScreenWidth, arrowBottomY, 17, 3);
                if (GameCanvas.numpadButton8 != null) {
                    int btnW = MainMenu.buttons[3].getWidth();
                    int btnH = MainMenu.buttons[3].getHeight();
                    GameCanvas.instance.setBounds(GameCanvas.numpadButton8, GameLoop.halfScreenWidth - btnW, arrowBottomY - (btnH >> 1), btnW << 1, btnH << 1);
                }
            }
        }
    }
    
    /**
     * Rewrites only the alpha byte, keeping each pixel's RGB, and clamps alpha above 255. Alpha 0
     * makes the pixels fully transparent when drawn by drawRGB with processAlpha.
     */
    public static void applyAlpha(int[] pixels, int alpha, int w, int h) {
        int steps = w * h >> 4;
        int idx = 0;
        if (alpha > 255) alpha = 255;
        int alphaShifted = (alpha << 24) & 0xFF000000;
        for (int i = 0; i < steps; i++) {
            pixels[idx] = alphaShifted | (pixels[idx] & 0xFFFFFF); idx++;
            pixels[idx] = alphaShifted | (pixels[idx] & 0xFFFFFF); idx++;
            pixels[idx] = alphaShifted | (pixels[idx] & 0xFFFFFF); idx++;
            pixels[idx] = alphaShifted | (pixels[idx] & 0xFFFFFF); idx++;
            pixels[idx] = alphaShifted | (pixels[idx] & 0xFFFFFF); idx++;
            pixels[idx] = alphaShifted | (pixels[idx] & 0xFFFFFF); idx++;
            pixels[idx] = alphaShifted | (pixels[idx] & 0xFFFFFF); idx++;
            pixels[idx] = alphaShifted | (pixels[idx] & 0xFFFFFF); idx++;
            pixels[idx] = alphaShifted | (pixels[idx] & 0xFFFFFF); idx++;
            pixels[idx] = alphaShifted | (pixels[idx] & 0xFFFFFF); idx++;
            pixels[idx] = alphaShifted | (pixels[idx] & 0xFFFFFF); idx++;
            pixels[idx] = alphaShifted | (pixels[idx] & 0xFFFFFF); idx++;
            pixels[idx] = alphaShifted | (pixels[idx] & 0xFFFFFF); idx++;
            pixels[idx] = alphaShifted | (pixels[idx] & 0xFFFFFF); idx++;
            pixels[idx] = alphaShifted | (pixels[idx] & 0xFFFFFF); idx++;
            pixels[idx] = alphaShifted | (pixels[idx] & 0xFFFFFF); idx++;
        }
    }
}
