/*
 * Runs the start-up state machine: update picks a next state from the keys and the current state,
 * runState performs that state's entry steps, and paint draws it, while codes of 100 and above
 * hand control to SceneManager. The shown sequence is 2, 3 (index and font loading), 5 (a menu), 6
 * (resource loading), 8 (sound prompt), 7, 9, 10 and then scene 100. A small stack saves states
 * together with their menu cursor so that back can return to them. stateArgs holds the active
 * menu's arguments, which update, paint and pushState share.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class StateController {

    public static Launcher launcher;
    public static TextFont font;
    /**
     * Never 1, because runState keeps looping until the value it would store is not 1.
     */
    public static int state = 2;
    public static boolean launchRequested = false;
    private static Object[] stateArgs;
    private static String[] constStrings = new String[4];
    /**
     * Saved states, packed as state | cursor << 16.
     */
    private static int[] stack = new int[10];
    private static int stackTop = 0;
    /**
     * Denominator base for the state 7 loading percentage; set by loadResources.
     */
    private static int loadTotal;
    private static SpriteImage soundPrompt = null;

    /**
     * Performs the entry steps for newState and then makes it current. Code 1 pops the stack, and
     * codes of 100 and above clear the stack and change scene. Other codes set up buttons, threads
     * or prompts, then set the soft key mode and flag full redraws.
     */
    private static void runState(int newState) {
        do {
            int cursor = 0;
            int softKeyMode = 0;
            switch (newState) {
                case 1:
                    // pop a saved state; the upper 16 bits hold the menu cursor
                    int packed = stack[--stackTop];
                    // For example, 131077 pops as state 5 with cursor 2.
                    newState = packed & 0xffff;
                    cursor = packed >>> 16;
                    break;
            }
            // Scene codes skip the soft key and redraw setup below, and clearing the stack means
            // back never returns from a scene to a saved state.
            if (newState >= 100) {
                stackTop = 0;
                SceneManager.changeScene(newState);
            } else {
                switch (newState) {
                    case 5:
                        // Slot 2 is -1, the value for which resolveStrings labels entries from
                        // ResourceCache.values. Slot 3 carries the cursor restored from the stack
                        // (0 otherwise), and pushState and update read it back.
                        stateArgs =
                                MenuBridge.dispatch(0,
                                        new Object[]{
                                                ResourceCache.ids,
                                                new int[]{
                                                        Bits.powerOfTwo
                                                                (ResourceCache
                                                                        .ids
                                                                        .length) - 1,
                                                        Bits.powerOfTwo
                                                                (ResourceCache
                                                                        .ids
                                                                        .length) - 1,
                                                        -1, cursor
                                                },
                                                null
                                        }, null);
                        int centerX = GameLoop.halfScreenWidth;
                        int centerY = GameLoop.halfScreenHeight;
                        // Places the menu at the screen centre, passing the stateArgs returned by
                        // the first call as the target.
                        MenuBridge.dispatch(1,
                                new Object[]{
                                        new int[]{
                                                centerX, centerY, 0, 0, 240
                                        }
                                }, stateArgs);
                        softKeyMode = 1;
                        // Two buttons split the screen at half its height. The second is shortened
                        // by 80 on screens taller than 320, else by 40; for example, height 480
                        // gives (240, width, 160).
                        GameCanvas.gameButtons = new ResourceRef[2];
                        GameCanvas.gameButtons[0] =
                                GameCanvas.instance.addButton(0, GameCanvas.instance.getWidth(), GameCanvas.instance.getHeight() >> 1);

                        GameCanvas.gameButtons[1] =
                                GameCanvas.instance.addButton(GameCanvas.instance.getHeight() >> 1, GameCanvas.instance.getWidth(),
                                        (GameCanvas.instance
                                                .getHeight() >> 1) -
                                                (GameCanvas.instance.getHeight() > 320
                                                        ? 80
                                                        : 40));
                        break;
                    case 7:
                        GameLoop.startThread();
                        break;
                    case 8:
                        softKeyMode = 17;
                        soundPrompt =
                                new SpriteImage(ResourceCache.loadBytes
                                        (570622240));
                        break;
                    case 10:
                        stackTop = 0;
                        // Starts the next phase with no saved states and no held keys carried
                        // over.
                        SoftKeys.keysDown = 0;
                        break;
                    case 11:
                        // Frees every flow and the scene, then collects garbage before flagging
                        // launchRequested.
                        GameFlow.release();
                        MainMenu.release();
                        ShowcaseFlow.release();
                        SceneManager.unload();
                        System.gc();
                        launchRequested = true;
                        break;
                    case 13:
                        TextMenu.ready = false;
                        stackTop = 0;
                        break;
                }
                // Soft key bit 4 is added whenever a saved state exists to return to.
                if (stackTop > 0)
                    softKeyMode |= 4;
                SoftKeys.setSoftKeyMode(softKeyMode);
                TextMenu.needsRedraw = true;
                GameLoop.needsFullRedraw = true;
            }
        } while (newState == 1);
        state = newState;
    }

    /**
     * Reads back and confirm once, decides nextState, and calls runState when it is nonzero, then
     * passes the frame time to the active menu. In scene states, SceneManager.updateScene chooses
     * the next code.
     */
    public static void update(int dt) {
        boolean backPressed = SoftKeys.isKeyHeld(0x800000);
        boolean confirmPressed = SoftKeys.isKeyHeld(0x1000000);
        // Any nonzero nextState runs that transition.
        int nextState = 0;
        if (state >= 100)
            nextState = SceneManager.updateScene(dt);
        else {
            // Back returns to a saved state if there is one. On the sound prompt (8) without one,
            // it continues with sound off.
            if (backPressed) {
                if (stackTop > 0)
                    nextState = 1;
                else if (state == 8) {
                    SoundPlayer.enabled = false;
                    soundPrompt = null;
                    nextState = 7;
                }
            }
            if (confirmPressed) {
                // A transition already chosen saves the current state first, so back can return
                // to it.
                if (nextState != 0)
                    pushState();
                switch (state) {
                    case 5:
                        // Confirm on the menu selects the index entry under the cursor (slot 3 of
                        // the menu's int array), moves to loading state 6, and removes the two
                        // buttons added on entering state 5.
                        ResourceCache
                                .selectByName
                                        (ResourceCache.names[((int[]) stateArgs[1])[3]]);
                        nextState = 6;
                        TextMenu.ready = false;
                        for (int i = 0; i < GameCanvas.gameButtons.length; i++) {
                            GameCanvas.instance.removeButton(GameCanvas.gameButtons[i]);
                        }
                        GameCanvas.gameButtons = null;
                        break;
                }
            }
            switch (state) {
                case 2:
                    // Assigned directly rather than through runState, so state 3 gets no entry
                    // setup and its loading runs on the following update.
                    state = 3;
                    break;
                case 3:
                    // Loads the index before anything else that reads resources.
                    ResourceCache.loadIndex();
                    GameLoop.readAppProperties();
                    GameLoop
                            .resizeBuffers(GameLoop.canvas.getWidth(), GameLoop.canvas.getHeight());
                    GameLoop.probeStream();
                    TextMenu.setMode(0);
                    font =
                            new TextFont
                                    (144116433666703726L);
                    TextMenu.renderer = font;
                    nextState = 5;
                    break;
                case 6:
                    // Loads every resource listed by the array resource, then fetches the three
                    // soft key labels.
                    ResourceCache
                            .loadAll(ResourceCache.getIntArray(621478167));
                    SoftKeys.okLabel =
                            ResourceCache.getString(570360107).toCharArray();
                    SoftKeys.rightLabel =
                            ResourceCache.getString(570360167).toCharArray();
                    SoftKeys.leftLabel =
                            ResourceCache.getString(570360137).toCharArray();
                    nextState = 8;
                    break;
                case 7:
                    // State 7 waits for GameLoop.gameThreads[0] to become null. Meanwhile the
                    // percentage is loadProgress * 100 / (loadTotal + 1); for example, 4 with
                    // loadTotal 7 gives 400 / 8 = 50.
                    if (GameLoop.gameThreads[0] == null) {
                        nextState = 9;
                    } else {
                        TextMenu.progressPercent =
                                (0 + ResourceCache.loadProgress) * 100 /
                                        (loadTotal + 1);
                    }
                    break;
                case 8:
                    // Key 0x400000 leaves the sound prompt with sound on, the mirror of back.
                    if (SoftKeys.isKeyHeld(0x400000)) {
                        SoundPlayer.enabled = true;
                        soundPrompt = null;
                        nextState = 7;
                    }
                    break;
                case 9:
                    nextState = 10;
                    break;
                case 10:
                    nextState = 100;
                    break;
                case 11:
                    nextState = 13;
                    break;
            }
        }
        // runState also handles code 1 (return to a saved state) and scene codes.
        if (nextState != 0)
            runState(nextState);
        // While a menu is active, it gets the frame time on every update. Scenes update TextMenu
        // themselves, as they paint it.
        if (stateArgs != null && state < 100) {
            MenuBridge.dispatch(3,
                    new Object[]{
                            new int[]{dt}
                    }, stateArgs);
        }
    }

    /**
     * Scene states render through SceneManager and return before the menu is drawn. Other states
     * draw their own screen and then the active menu on top.
     */
    public static void paint(Graphics g) {
        if (state >= 100) {
            SceneManager.render(g);
            return;
        } else {
            switch (state) {
                case 2:
                case 3:
                case 6:
                case 11:
                    ClipStack.resetClip(g);
                    ClipStack.fillBackground(g);
                    // White text, horizontally centred and anchored at the top (17 = HCENTER |
                    // TOP), shown while the state does its loading work.
                    g.setColor(16777215);
                    g.drawString("...",
                            GameLoop.halfScreenWidth,
                            GameLoop.screenHeight / 2,
                            17);
                    break;
                case 7:
                    GameLoop.needsFullRedraw = true;
                    break;
                case 8:
                    ClipStack.resetClip(g);
                    ClipStack.fillBackground(g);
                    if (soundPrompt != null)
                        soundPrompt.drawWithAnchor(g,
                                GameLoop.halfScreenWidth,
                                GameLoop.halfScreenHeight, 3);
                    g.setColor(16777215);
                    break;
            }
        }
        if (stateArgs != null) {
            MenuBridge.dispatch(2,
                    new Object[]{g}, stateArgs);
        }
    }

    /**
     * Needs stateArgs from state 5, because the cursor comes from slot 3 of its int array.
     */
    public static void pushState() {
        // the menu cursor is saved in the upper 16 bits
        stack[stackTop++] = state | ((int[]) stateArgs[1])[3] << 16;
    }

    /**
     * Enables sound only around the play call, so this sound plays even when sound is off. It then
     * builds a Launcher for the demo number on the MIDlet and starts it.
     */
    public static void launchDemo(int demoNumber) {
        if (!SoundPlayer.enabled) {
            SoundPlayer.enabled = true;
            SoundPlayer.play(184549677, false);
            SoundPlayer.enabled = false;
        }
        System.out.println("***** Constructing launcher demo number=" +
                demoNumber + " *****");
        launcher = new Launcher(GameLoop.midlet, demoNumber);
        System.out.println("***** Launching launcher.startApp()");
        launcher.startApp();
    }

    /**
     * Loads the resources listed by one array resource and sets loadTotal to 7, the figure state 7
     * uses for its percentage.
     */
    public static void loadResources() {
        Utils.sleep(20L);
        int[] essential = ResourceCache.getIntArray(621478168);
        ResourceCache.getIntArray(621478144);
        loadTotal = 7;
        ResourceCache.loadAll(essential);
        ResourceCache.discardAfterRead = true;
        ResourceCache.discardAfterRead = false;
    }

    /**
     * Type 0 builds one label per id in args[0]. Type 1 builds a title and subtitle from the id
     * pair in args[5], or returns null when that slot is null. Other types return null.
     * Non-negative ids go through ResourceCache.getString and negative ones index constStrings;
     * for example, -2 reads constStrings[2].
     */
    public static Object[] resolveStrings(int type, Object[] args) {
        if (type == 0) {
            int labelSource = ((int[]) args[1])[2];
            int[] ids = (int[]) args[0];
            String[] strings = new String[ids.length];
            for (int i = 0; i < strings.length; i++) {
                String text = null;
                // With label source -1, as runState sets for state 5, the index's values label
                // entries by position; a null value falls back to the id.
                if (labelSource == -1)
                    text = ResourceCache.values[i];
                if (text == null) {
                    // negative references index the constant strings
                    int ref = ids[i];
                    text = ref >= 0 ? ResourceCache.getString(ref)
                            : constStrings[-ref];
                }
                strings[i] = text;
            }
            return strings;
        }
        if (type == 1) {
            Object refs = args[5];
            if (refs == null)
                return null;
            int[] pair = (int[]) refs;
            int titleId = pair[0];
            int subtitleId = pair[1];
            String title = titleId >= 0 ? ResourceCache.getString(titleId)
                    : constStrings[-titleId];
            String subtitle = subtitleId >= 0 ? ResourceCache.getString(subtitleId)
                    : constStrings[-subtitleId];
            return new String[]{
                    title, subtitle
            };
        }
        return null;
    }
}
