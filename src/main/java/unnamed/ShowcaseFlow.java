/*
 * Drives a showcase scene on SplashScreen. loadUrls initializes the scene and reads three numbered
 * URL properties, update advances the scene and maps back and confirm to transition codes, paint
 * draws it, and release frees it.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ShowcaseFlow {
    private static String[] gameUrls = new String[3];

    protected static void loadUrls() {
        SplashScreen.initScene(621478163, 3, 621478171);
        for (int i = 0; i < gameUrls.length; i = i + 1) {
            // Property keys differ only in the index, from 0 to 2, and a missing property stores
            // null.
            gameUrls[i] = GameLoop.midlet
                    .getPropertyOrDefault(new StringBuffer()
                            .append("Glu-Showcase").append(i)
                            .append("-URL").toString(), null);
            System.out.println
                    (new StringBuffer().append(i)
                            .append(" gameX_URL[j] ")
                            .append(gameUrls[i]).toString());
        }
    }

    protected static void release() {
        SplashScreen.release();
    }

    /**
     * Returns 0 to stay or 102 for back. On confirm it returns 13 after storing the URL at
     * SplashScreen.menuIndex as GameLoop.pendingLoadUrl, so menuIndex must stay within the three
     * URL slots.
     */
    protected static int update(int dt) {
        int transition = 0;
        SplashScreen.updateScene(dt);
        // Back is checked first, so it wins when both keys are held.
        if (SoftKeys.isKeyHeld(0x800000))
            transition = 102;
        else if (SoftKeys.isKeyHeld(0x1000000)) {
            SoftKeys.setSoftKeyMode(0);
            GameLoop.pendingLoadUrl = gameUrls[SplashScreen.menuIndex];
            TextMenu.ready = false;
            transition = 13;
        }
        return transition;
    }

    protected static void paint(Graphics g, int screenW, int screenH) {
        SplashScreen.paintScene(g, screenW, screenH);
    }
}
