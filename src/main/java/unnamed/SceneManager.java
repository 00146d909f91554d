/*
 * Runs the app's top-level scene cycle. changeScene loads and frees each scene's resources,
 * updateScene advances the current scene once per tick and returns the next state number or 0, and
 * render draws it. The intro (states 100 and 101) fades a splash bitmap in and out by rewriting
 * its alpha bytes. A change asked for by states 102–104 is held back behind a title banner that
 * slides in, makes the change once render sees it fully shown, and slides back out. updateScene
 * and render share the transition fields, so the change depends on render running between ticks.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class SceneManager {
    private static SpriteImage titleImage;
    private static SpriteImage logoImage;
    private static SpriteImage subtitleImage;
    /**
     * ARGB pixels of the intro image. SplashScreen.applyAlpha rewrites their alpha each tick in
     * state 101, and the array is dropped when the intro ends.
     */
    private static int[] buffer;
    /**
     * Alpha applied to buffer, kept between 0 and 255. fadingOut decides whether it climbs or
     * falls by 15 per tick.
     */
    private static int fadeLevel;
    private static boolean fadingOut;
    private static int bufferWidth;
    private static int bufferHeight;
    public static boolean transitioning;
    /**
     * State handed to switchScene when the banner is fully shown. transitionNext is the value
     * updateScene then returns.
     */
    private static int transitionState;
    private static int transitionNext;
    private static boolean slidingIn;
    /**
     * Banner offset in pixels: the title is drawn this far below its hidden spot above the screen,
     * and the subtitle this far above the bottom edge.
     */
    private static int transitionY;
    /**
     * Set by render while the banner is sliding out. It is true only when the title sits exactly
     * at the top, and updateScene reads it to make the pending scene change.
     */
    private static boolean transitionDone;
    
    public static void unload() {
        SoundPlayer.stop();
        MainMenu.release();
        MainMenu.buttons = null;
        logoImage = null;
        titleImage = null;
        subtitleImage = null;
        GameLoop.collectGarbage();
    }
    
    /**
     * Case 102 looks at StateController.state to free the flow being left, so this must run before
     * that field takes the new value.
     */
    public static void changeScene(int state) {
        switch (state) {
            case 100:
                MainMenu.buttons = null;
                titleImage = new SpriteImage(ResourceCache.loadBytes(570556779));
                subtitleImage = new SpriteImage(ResourceCache.loadBytes(570556711));
                logoImage = new SpriteImage(ResourceCache.loadBytes(33554723));
                // The intro image is only copied into buffer. Its alpha is then set to 0, so the
                // splash starts fully transparent.
                SpriteImage introImg = new SpriteImage(ResourceCache.loadBytes(570556725));
                bufferWidth = introImg.getWidth();
                bufferHeight = introImg.getHeight();
                buffer = new int[bufferWidth * bufferHeight];
                introImg.image.getRGB(buffer, 0, bufferWidth, 0, 0, bufferWidth, bufferHeight);
                SplashScreen.applyAlpha(buffer, 0, bufferWidth, bufferHeight);
                fadingOut = false;
                fadeLevel = 0;
                SoundPlayer.play(184549696, true);
                transitioning = false;
                transitionY = 0;
                transitionState = 0;
                transitionNext = 0;
                slidingIn = true;
                transitionDone = false;
                TextMenu.ready = false;
                TextMenu.ready = false;
                break;
            case 101:
                break;
            case 102:
                switch (StateController.state) {
                    case 103:
                        GameFlow.release();
                        break;
                    case 104:
                        ShowcaseFlow.release();
                        break;
                }
                MainMenu.load();
                SoftKeys.setSoftKeyMode(1);
                break;
            case 103:
                MainMenu.release();
                GameFlow.setup();
                SoftKeys.setSoftKeyMode(5);
                break;
            case 104:
                MainMenu.release();
                ShowcaseFlow.loadUrls();
                SoftKeys.setSoftKeyMode(5);
                break;
        }
    }
    
    /**
     * Returns the state to enter next, or 0 to stay. While the banner moves the result is forced
     * to 0, so a requested change waits until transitionDone is set.
     */
    public static int updateScene(int dt) {
        int result = 0;
        switch (StateController.state) {
            case 100:
                result = 101;
                break;
            case 101:
                // The level is applied before it moves. From 0 it reaches exactly 255 after 17
                // ticks, and the 18th tick applies 255 and overshoots to 270, which clamps and
                // turns the fade around.
                SplashScreen.applyAlpha(buffer, fadeLevel, bufferWidth, bufferHeight);
                if (!fadingOut) {
                    fadeLevel += 15;
                    if (fadeLevel > 255) {
                        fadeLevel = 255;
                        fadingOut = true;
                    }
                    break;
                } else {
                    fadeLevel -= 15;
                    if (fadeLevel < 0) {
                        fadeLevel = 0;
                        fadingOut = false;
                        // The intro hands over with the banner already at bufferHeight / 2 and
                        // moving out. The early return of 102 skips the text and banner steps
                        // below for this tick.
                        transitioning = true;
                        slidingIn = false;
                        transitionY = bufferHeight >> 1;
                        transitionState = 101;
                        transitionNext = 102;
                        buffer = null;
                        switchScene(transitionState);
                        switchScene(transitionState);
                        return transitionNext;
                    }
                    break;
                }
            case 102:
                result = MainMenu.update(dt);
                // A non-zero result is not returned now. requestScene stores it and starts the
                // banner, and it is returned once the banner covers the screen.
                if (result != 0) {
                    requestScene(102, result);
                    break;
                }
                break;
            case 103:
                result = GameFlow.update(dt);
                if (result != 0) {
                    requestScene(103, result);
                    break;
                }
                break;
            case 104:
                result = ShowcaseFlow.update(dt);
                if (result != 0) {
                    requestScene(104, result);
                    break;
                }
                break;
        }
        TextMenu.update(dt);
        if (transitioning) {
            // Half the banner's combined height, since + binds tighter than >>. A 50 px title and
            // a 30 px subtitle give 40.
            final int titleHalf = titleImage.getHeight() + subtitleImage.getHeight() >> 1;
            // With titleHalf 40, transitionY goes 15 and 30, then 45 clamps to 40 and the slide
            // reverses. It then drops by 15 until it falls below 0, which ends the transition and
            // readies slidingIn for the next one.
            if (slidingIn) {
                transitionY += 15;
                if (transitionY > titleHalf) {
                    transitionY = titleHalf;
                    slidingIn = false;
                }
            } else {
                transitionY -= 15;
                if (transitionY < 0) {
                    transitioning = false;
                    transitionY = 0;
                    transitionState = 0;
                    transitionNext = 0;
                    slidingIn = true;
                }
            }
            result = 0;
        }
        // Fires on the tick after render saw the banner fully shown, and transitionNext replaces
        // the 0 set above.
        if (transitionDone) {
            switchScene(transitionState);
            result = transitionNext;
        }
        return result;
    }
    
    private static void requestScene(int fromState, int toState) {
        transitionState = fromState;
        transitionNext = toState;
        transitioning = true;
    }
    
    /**
     * pushState runs while StateController.state holds toState. The old value is put back so the
     * rest of this tick still dispatches on the current scene.
     */
    private static void switchScene(int toState) {
        int current = StateController.state;
        StateController.state = toState;
        StateController.pushState();
        StateController.state = current;
    }
    
    /**
     * Draws the scene, then the text, the corner logo and the banner on top. Soft keys are hidden
     * while the banner shows.
     */
    public static void render(Graphics g) {
        int state = StateController.state;
        int screenW = GameLoop.canvas.getWidth();
        int screenH = GameLoop.canvas.getHeight();
        switch (state) {
            case 102:
                MainMenu.paint(g, screenW, screenH);
                break;
            case 103:
                GameFlow.render(g, screenW, screenH);
                break;
            case 104:
                ShowcaseFlow.paint(g, screenW, screenH);
                break;
            case 101:
                if (!fadingOut) {
                    ClipStack.fillBackground(g);
                } else {
                    // While fading out, the title and subtitle are drawn behind the splash,
                    // centred on screenW / 2. The title is at the top of the splash's height band
                    // and the subtitle ends at its bottom.
                    int titleX = screenW >> 1;
                    int titleY = screenH - bufferHeight >> 1;
                    titleImage.drawWithAnchor(g, titleX, titleY, 17);
                    int subY = titleY + (bufferHeight - subtitleImage.getHeight());
                    subtitleImage.drawWithAnchor(g, titleX, subY, 17);
                }
                int splashX = screenW - bufferWidth >> 1;
                int splashY = screenH - bufferHeight >> 1;
                // processAlpha true lets the alpha written by applyAlpha blend the splash over
                // what is beneath.
                g.drawRGB(buffer, 0, bufferWidth, splashX, splashY, bufferWidth, bufferHeight, true);
                break;
            default:
                ClipStack.fillBackground(g);
                break;
        }
        TextMenu.paint(g);
        // The overlays below are drawn with a full-screen clip, whatever clip the scene drawing
        // left behind.
        g.setClip(0, 0, screenW, screenH);
        if (state == 102 || state == 103 || state == 104) {
            // The logo sits at the top-right with a 4 px margin.
            int logoX = screenW - logoImage.getWidth() - 4;
            logoImage.draw(g, logoX, 0);
        }
        if (transitioning) {
            SoftKeys.hidden = true;
            final int x = screenW >> 1;
            // The title's hidden position is titleHalf above the top, the same value updateScene
            // clamps transitionY to.
            final int y0 = -(titleImage.getHeight() + subtitleImage.getHeight() >> 1);
            if (!slidingIn) {
                // This is zero only when transitionY equals titleHalf, with the title's top at y
                // 0.
                if (y0 + transitionY == 0) {
                    transitionDone = true;
                } else {
                    transitionDone = false;
                }
            }
            titleImage.drawWithAnchor(g, x, y0 + transitionY, 17);
            subtitleImage.drawWithAnchor(g, x, screenH - transitionY, 17);
        } else {
            SoftKeys.hidden = false;
        }
    }
}
