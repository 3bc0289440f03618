/*
 * Runs a MIDP canvas whose background thread advances a state value and a mode value while paint
 * draws the current mode. State 1 loads sounds, 2 ticks on every pass, 3 is the pause while
 * hidden, and 4 quits the midlet. Modes 0, 3 and 5 count step through a timed loading sequence and
 * then enter nextMode; mode 2 cycles logo images; modes 1, 4 and 7 pass keys to the Options menu;
 * mode 6 steps IntroController and MatchRenderer while replaying a scripted key sequence for
 * durationMs; mode 8 runs a Stage scene. run and paint both synchronize on lock, and the volatile
 * painting flag keeps them from overlapping a frame.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class GameMode extends BaseCanvas implements Runnable {
    /**
     * Set by the constructor; run calls its quit once the state reaches 4.
     */
    public static ProjectMain midlet;
    /**
     * The loop in run keeps going while this is non-null, so stop ends it after the current pass.
     */
    private static Thread thread;
    /**
     * Becomes true in setState(1); until then paint draws nothing.
     */
    private static boolean ready;
    /**
     * 1 loads sounds on the next pass of run, 2 ticks, 3 is entered through handleHide and left
     * through handleShow, 4 quits.
     */
    private static int state;
    public static int mode;
    private static Image logoImage;
    /**
     * -1 before the first logo; tick moves it through 0, 1 and 2 and leaves mode 2 once it reaches
     * 3.
     */
    private static int logoIndex;
    /**
     * Millisecond clock cut to int when the current logo appeared; tick subtracts it from the same
     * cut clock, so the difference stays right across a wrap.
     */
    private static int logoTimer;
    /**
     * Counts up once per tick in modes 0, 3 and 5 from -2; Options.load runs at 0 and isStepDone
     * ends the sequence at stepLimit + 2.
     */
    private static int step;
    private static int stepLimit;
    private static int nextMode;
    private static int delay;
    public static int selection = -1;
    /**
     * Cleared before each loading step; if it is nonzero afterwards, tick runs the same step
     * again.
     */
    public static int pending;
    public static boolean showFps;
    /**
     * Shared by the run thread and paint, hence volatile; while true, run skips its repaint and a
     * second paint returns at once.
     */
    private static volatile boolean painting;
    /**
     * Milliseconds each logo stays on screen.
     */
    private static final int logoDelay = 3000;
    public static boolean flashing = false;
    /**
     * Starts at -1 so the decrement in tick never reaches 0 until handleShow sets it to 12; twelve
     * ticks after a resume the sounds are loaded again.
     */
    private static int countdown = -1;
    private Object lock = new Object();
    /**
     * paint skips any frame less than 80 ms after the last drawn one, capping drawing at about 12
     * frames a second.
     */
    private long lastPaintTime = System.currentTimeMillis();
    private boolean showBorder = true;
    public boolean showDebug = false;
    /**
     * Set on the first mode 6 tick; with durationMs it times the end of the scripted run and the
     * progress shown in mode 6.
     */
    private static long startTime = -1L;
    private static long durationMs = 25000L;
    static boolean started = false;
    static boolean introDone = false;
    /**
     * Set when the scripted run ends; paint then keeps the mode 5 panel at its later steps and no
     * longer draws the flashing menu.
     */
    private static boolean scrollRight = false;
    /**
     * True while mode 6 replays the key script; cleared once durationMs has passed.
     */
    private static boolean introRunning = true;
    /**
     * paint shows progress fixed at 33 while this counts down from 5 past 0, six frames, before
     * the bar starts to move.
     */
    private static int blinkCount = 5;
    /**
     * Index of the scripted key now pressed or awaited; -1 until mode 6 starts the script.
     */
    private static int sequenceIndex = -1;
    /**
     * Time of the last scripted press or release; starting at -1 makes entry 0 press on the first
     * scripted tick.
     */
    private static long lastToggleTime = -1L;
    private static boolean keyHeld = false;
    // Key codes replayed automatically while the intro runs
    private static int[] keySequence = new int[]{-7, -7, -5, -5, -5,
                                                 -3, -5, 48, -3, -4,
                                                 -1, -2, -5, 48};
    /**
     * Extra milliseconds a scripted key stays down: its release comes holdTimes plus waitTimes
     * after the press. For entry 4, key -5 is pressed 2000 ms after the previous release and
     * released 2300 ms after its own press.
     */
    private static long[] holdTimes = new long[]{0L, 0L, 0L, 0L, 300L,
                                                 0L, 0L, 400L, 100L, 0L,
                                                 0L, 0L, 200L, 400L};
    /**
     * Milliseconds after the previous release before the entry's key is pressed.
     */
    private static long[] waitTimes = new long[]{0L, 1000L, 2000L, 2000L,
                                                 2000L, 1000L, 2000L, 2000L,
                                                 3000L, 200L, 400L, 200L,
                                                 200L, 2000L};

    /**
     * Every helper is initialised before enterMode(0); setState(1) then marks the canvas ready so
     * the first pass of run loads the sounds and moves to state 2.
     */
    public GameMode(ProjectMain midlet) {
        GameMode.midlet = midlet;
        SoundPlayer.init(midlet, this);
        ResourceLoader.init(midlet);
        TrigMath.init();
        IntroController.init();
        GameTables.init();
        DataTable.init();
        FrameComposer.init(midlet);
        Options.init(this);
        MatchRenderer.init();
        enterMode(0);
        setState(1);
    }

    /**
     * Synchronized so two calls can't both see thread as null and start two loops.
     */
    public final synchronized void start() {
        if (thread == null) {
            thread = new Thread(this);
            thread.start();
        }
    }
    
    /**
     * run checks thread once per pass, so the loop ends after the pass in progress.
     */
    public final synchronized void stop() {
        thread = null;
    }
    
    public final void keyRepeated(int key) { }
    
    /**
     * Only clears the key in SoundPlayer; bits set in a scene's keyMask are not cleared here.
     */
    public final void keyReleased(int key) {
        SoundPlayer.setKey(key, false);
    }
    
    /**
     * In mode 8 with an active scene, a key becomes one bit ORed into the scene's keyMask; digits
     * 5, 2, 8, 4 and 6 give the same bits as codes -5, -1, -2, -3 and -4, so pressing 4 sets 32
     * just as -3 does, and other keys add nothing. Elsewhere the key is recorded in SoundPlayer.
     * IntroController sees every key either way.
     */
    public final void keyPressed(int key) {
        if (mode == 8 && Options.scene.active) {
            Stage scene = Options.scene;
            int bit;
            if (key == -1) {
                bit = 8;
            } else if (key == -2) {
                bit = 16;
            } else if (key == -3) {
                bit = 32;
            } else if (key == -4) {
                bit = 64;
            } else if (key == -5) {
                bit = 4;
            } else if (key == -6) {
                bit = 1;
            } else if (key == -7) {
                bit = 2;
            } else {
                // Number keys act as a directional pad
                byte digit = key >= KEY_NUM0 && key <= KEY_NUM9 ? (byte)(key - KEY_NUM0) : (byte)-1;
                if (digit == 5) {
                    bit = 4;
                } else if (digit == 2) {
                    bit = 8;
                } else if (digit == 8) {
                    bit = 16;
                } else if (digit == 4) {
                    bit = 32;
                } else if (digit == 6) {
                    bit = 64;
                } else {
                    bit = 0;
                }
            }
            scene.keyMask = (byte)(scene.keyMask | bit);
        } else {
            SoundPlayer.setKey(key, true);
        }
        IntroController.handleInput(key);
    }
    
    public final void hideNotify() { handleHide(0); }
    
    public final void showNotify() { handleShow(0); }
    
    /**
     * Pauses only from state 2 and only when SoundPlayer.stopPlayback returns true; hideNotify
     * passes 0 and paint passes 3.
     */
    public static void handleHide(int key) {
        if (state == 2 && SoundPlayer.stopPlayback(key)) {
            setState(3);
        }
    }
    
    /**
     * Resumes only from state 3 when SoundPlayer.resetKeys returns true, clearing held keys so
     * none carry over the pause and starting the 12-tick countdown that reloads the sounds.
     */
    public static void handleShow(int key) {
        if (state == 3 && SoundPlayer.resetKeys(key)) {
            SoundPlayer.keyState = 0;
            SoundPlayer.pressedKeys = 0;
            setState(2);
            countdown = 12;
        }
    }

    /**
     * Each pass takes lock, sleeps about 10 ms, does one state step, sleeps again, then releases
     * lock before asking for a repaint so paint can take it. An exception escaping the loop ends
     * the thread.
     */
    public final void run() {
        try {
            while (thread != null) {
                synchronized (lock) {
                    try {
                        Thread.sleep(10L);
                        Thread.yield();
                        Thread.yield();
                    } catch (Exception e) { }
                    
                    // Key state is refreshed before the step and pushed after it.
                    SoundPlayer.updateKeyState();
                    if (state == 1) {
                        // State 1 lasts a single pass: after loading, the state is already 2, so
                        // tick also runs in this same pass.
                        loadSounds();
                        setState(2);
                        System.gc();
                        System.gc();
                    }
                    if (state == 2) tick(SoundPlayer.consumeReset());
                    if (state == 4) {
                        // quit runs while lock is held; stop then ends the loop after this pass.
                        midlet.quit();
                        stop();
                    }
                    SoundPlayer.pushKeyState();
                    
                    try {
                        Thread.sleep(10L);
                        Thread.yield();
                        Thread.yield();
                    } catch (Exception e) { }
                }
                // serviceRepaints waits until the requested paint has run, so ticks and frames
                // alternate.
                if (!painting) { repaint(); serviceRepaints(); }
            }
        } catch (Exception e) { }
    }

    public final void paint(Graphics graphics) {
        // Returns before taking lock when a frame is already being drawn.
        if (painting) return;
        
        synchronized (lock) {
            long currentTime = System.currentTimeMillis();
            // A frame under 80 ms after the last drawn one is skipped, after a garbage collection
            // and a short sleep.
            if (currentTime - lastPaintTime < 80L) {
                System.gc();
                try {
                    Thread.sleep(5L);
                } catch (Exception e) { }
                return;
            }
            
            lastPaintTime = System.currentTimeMillis();
            
            try {
                if (ready) {
                    // Losing visibility pauses through handleHide; being shown again in state 3
                    // tries to resume.
                    if (!isShown()) handleHide(3);
                    else if (state == 3) handleShow(3);

                    if (!painting) {
                        // Set before drawing and cleared after, so run holds back its repaint
                        // meanwhile.
                        painting = true;
                        
                        switch (state) {
                            case 2:
                                switch (mode) {
                                    case 0:
                                    case 3:
                                        // Modes 0 and 3 draw the loading panel at the current
                                        // step.
                                        Options.drawPanel(graphics, step, stepLimit);
                                        break;
                                    case 1:
                                    case 4:
                                        Options.drawMenu(graphics);
                                        break;
                                    case 2:
                                        // Mode 2 draws a white background with the logo centred at
                                        // (88, 102).
                                        graphics.setGrayScale(255);
                                        graphics.fillRect(0, 0, 176, 204);
                                        if (logoImage != null) {
                                            graphics.setClip(0, 0, 176, 204);
                                            int yOff = 102;
                                            // For logo 1, unless viewType is 1, the bottom 20.5%
                                            // of the image is clipped off and the image moved down
                                            // by half that so the shown part stays centred: for a
                                            // 200-pixel image yOff is 102 + 41 / 2 = 122, the clip
                                            // starts at y 22 for 159 rows, centred near 102.
                                            if (logoIndex == 1 && Options.viewType != 1) {
                                                yOff = 102 + logoImage.getHeight() * 205 / 1000 / 2;
                                                graphics.setClip(0, yOff - logoImage.getHeight() / 2, 176, logoImage.getHeight() * 795 / 1000);
                                            }
                                            graphics.drawImage(logoImage, 88, yOff, Graphics.HCENTER | Graphics.VCENTER);
                                        }
                                        break;
                                    case 5:
                                        // While the script runs the panel step is capped at
                                        // (stepLimit - 2) / 3, 4 for a limit of 16; once it has
                                        // ended with scrollRight set, the step is raised to at
                                        // least (stepLimit - 2) * 2 / 3, which is 9.
                                        if (introRunning) {
                                            Options.drawPanel(graphics, step > (stepLimit - 2) / 3 ? (stepLimit - 2) / 3 : step, stepLimit);
                                        } else if (scrollRight) {
                                            Options.drawPanel(graphics, step < (stepLimit - 2 << 1) / 3 ? (stepLimit - 2 << 1) / 3 : step, stepLimit);
                                        } else {
                                            Options.drawPanel(graphics, step, stepLimit);
                                        }
                                        // The menu is drawn over the panel once flashing is set at
                                        // loading step 5, but not after the scripted run has
                                        // ended.
                                        if (!scrollRight && flashing) {
                                            Options.drawMode = 1;
                                            Options.drawMenu(graphics);
                                        }
                                        break;
                                    case 6:
                                        // A render failure is ignored so the progress bar is still
                                        // drawn.
                                        try { MatchRenderer.render(graphics); } catch (Exception e) { }
                                        if (introRunning) {
                                            if (blinkCount >= 0) {
                                                blinkCount--;
                                                Options.drawProgress(graphics, 33, 100);
                                            } else {
                                                // Progress then moves from 33 toward 66 over
                                                // durationMs: 12500 ms into 25000 gives 33 + 1250000
                                                // / 25000 / 3 = 33 + 16 = 49.
                                                Options.drawProgress(graphics, (int)(33L + (System.currentTimeMillis() - startTime) * 100L / durationMs / 3L), 100);
                                            }
                                        }
                                        break;
                                    case 7:
                                        // Mode 7 draws the match behind the menu only while
                                        // drawMode is above 0.
                                        if (Options.drawMode > 0) {
                                            try { MatchRenderer.render(graphics); } catch (Exception e) { }
                                        }
                                        Options.drawMenu(graphics);
                                        break;
                                    case 8:
                                        if (Options.scene.active) {
                                            Options.scene.draw(graphics);
                                        }
                                        break;
                                }
                                
                                // A black box at the top left holds the frame-rate label.
                                if (showFps) {
                                    graphics.setClip(0, 0, 176, 204);
                                    graphics.setColor(0, 0, 0);
                                    graphics.fillRect(0, 0, 48, 16);
                                    graphics.setColor(255, 255, 255);
                                    graphics.drawString("" + 0 + " fps", 0, 0, Graphics.TOP | Graphics.LEFT);
                                }
                                break;
                            // Any state other than 2 shows a black screen.
                            default:
                                graphics.setColor(0);
                                graphics.setClip(0, 0, 176, 204);
                                graphics.fillRect(0, 0, 176, 204);
                                break;
                        }
                        
                        if (showDebug) Options.drawPanel(graphics, 10, 20);
                        // Blacks out the 4-pixel strip below the 176 by 204 play area.
                        if (showBorder) {
                            graphics.setColor(0);
                            graphics.setClip(0, 204, 176, 4);
                            graphics.fillRect(0, 204, 176, 4);
                        }
                        
                        painting = false;
                        try {
                            Thread.sleep(5L);
                            Thread.yield();
                        } catch (Exception e) { }
                    }
                }
            } catch (Exception e) { painting = false; }
        }
    }
    
    /**
     * Every state change first drops the pending key state.
     */
    public static void setState(int newState) {
        SoundPlayer.keyState = 0;
        state = newState;
        switch (newState) {
            // State 1 only marks the canvas ready; run does the loading.
            case 1:
                ready = true;
                break;
            case 2:
                Options.drawMode = 5;
                break;
            // Pausing in mode 6 either queues a switch to mode 7 for the next tick, by clearing
            // counters[1] and setting pendingIntro, when screenState is not 128, or else shows
            // card 128 unless lastKey is -56, 2 or 7.
            case 3:
                MatchRenderer.redrawNeeded = true;
                if (mode == 6) {
                    if (IntroController.screenState != 128) {
                        Options.counters[1] = 0;
                        IntroController.pendingIntro = true;
                    } else if (Options.lastKey != -56 && Options.lastKey != 2 && Options.lastKey != 7) {
                        IntroController.showCard(128, -1, -1, -1);
                    }
                }
                break;
        }
    }
    
    /**
     * Clears both key values so a key held across the switch does nothing in the new mode. Modes
     * 0, 3 and 5 start step at -2, so the load at step 0 comes on the second tick and, with
     * stepLimit 16, isStepDone ends the mode on the 20th tick unless a step repeats.
     */
    public static void enterMode(int newMode) {
        SoundPlayer.keyState = 0;
        SoundPlayer.pressedKeys = 0;
        mode = newMode;
        switch (mode) {
            case 0:
                step = -2; delay = 2; stepLimit = 16; nextMode = 1;
                break;
            case 2:
                // Restarts the logo sequence; its first tick loads Options and logo 0.
                logoIndex = -1; logoImage = null;
                break;
            case 3:
                Options.reset();
                step = -2; delay = 1; stepLimit = 16; nextMode = 4;
                SoundPlayer.stopPlayer();
                break;
            case 4:
                Options.pendingAction = -1;
                Options.finish();
                break;
            case 5:
                System.gc();
                System.gc();
                Options.reset();
                step = -2; delay = 3; pending = 0; stepLimit = 16; nextMode = 6;
                flashing = false;
                SoundPlayer.stopPlayer();
                break;
            case 6:
                // When Options is already loaded, begin is called and nothing else is set up.
                if (Options.loaded) { Options.begin(); return; }
                break;
            case 7:
                if (IntroController.introType == 3) Options.setView(3);
                else Options.setView(0);
                break;
            case 8:
                // Builds the scene's sprites on first use, makes one sprite per slot from
                // spriteIds, resets the scene to frame 0, and creates the left and right sprites
                // from slots 0 and 4.
                FrameComposer.setLayer(1);
                Stage scene;
                if ((scene = Options.scene).spriteSet == null) scene.createSprites();
                for (int i = 0; i < scene.spriteSlots.length; i++) {
                    scene.spriteSlots[i] = FrameComposer.createSprite(scene.spriteIds[i], null);
                }
                scene.frameIndex = 0;
                scene.active = true;
                scene.spriteCount = 0;
                scene.setFrame(0);
                FrameComposer.setPosition(scene.positions[0]);
                scene.leftSprite = FrameComposer.createSpriteAt(scene.spriteSlots[0], null, scene.baseY - 10, (short)124);
                scene.rightSprite = FrameComposer.createSpriteAt(scene.spriteSlots[4], null, scene.baseY - 10, (short)124);
                break;
        }
    }

    /**
     * reset is the flag taken from SoundPlayer in run and goes to the menu and the intro.
     */
    private static void tick(boolean reset) {
        // One game step per pass of run while in state 2; countdown reaching 0 here reloads the
        // sounds after a resume.
        SoundPlayer.updateKeyState();
        if (--countdown == 0) loadSounds();
        
        switch (mode) {
            case 0:
            case 3:
            case 5:
                step++;
                pending = 0;
                // Step 0 does the loading; if it throws or sets pending, step goes back to -1 so
                // the next increment retries step 0.
                if (step == 0) {
                    try {
                        switch (mode) {
                            case 0:
                            case 3:
                            case 5:
                                Options.load();
                                MatchRenderer.releaseResources();
                                break;
                        }
                        if (pending != 0) { step = -1; }
                    } catch (Exception e) { step = -1; }
                }

                // Once done, selection is cleared and nextMode entered; no step work runs on that
                // tick.
                if (isStepDone()) {
                    selection = -1;
                    enterMode(nextMode);
                    scrollRight = false;
                } else if (step >= 0 && step < stepLimit) {
                    switch (mode) {
                        case 0:
                        case 3:
                            Options.selectItem(delay, step, selection, 0);
                            break;
                        // Mode 5 spreads its work over steps: 0 to 5 select menu items, with step
                        // 5 switching to view 4 and starting the flashing menu; 6 to 12 load
                        // stages 0 to 6; 13 to 15 show frames 0 to 2.
                        case 5:
                            if (step < 6) {
                                Options.selectItem(delay, step, selection, 0);
                                if (step == 5) { Options.setView(4); flashing = true; }
                            } else if (step < 13) {
                                MatchRenderer.loadStage(step - 6);
                            } else if (step < 16) {
                                IntroController.showFrame(step - 13);
                            }
                            Thread.yield();
                            break;
                    }
                }
                // A step that set pending is held back by one, so the same step runs again next
                // tick.
                if (pending != 0 && step > 0) step--;
                break;
            // Mode 7 forces drawMode to 1 and then handles input like modes 1 and 4.
            case 7:
                Options.drawMode = 1;
                // falls through
            case 1:
            case 4:
                Options.updateMenu(SoundPlayer.keyState, reset);
                // Keys are consumed so one press acts only once.
                SoundPlayer.keyState = 0;
                break;
            case 2:
                // Elapsed milliseconds since the current logo appeared, from the int-cut clock.
                int timeDelta = (int)System.currentTimeMillis() - logoTimer;
                int action = -1;

                if (logoIndex < 0) Options.load();
                // The first tick, with logoIndex -1, advances at once to /logo0.png; after that
                // each logo stays logoDelay ms, and reaching index 3 enters mode 3.
                if (timeDelta > logoDelay || logoIndex < 0) {
                    logoIndex++;
                    logoImage = null;
                    if (logoIndex >= 3) {
                        action = 3;
                    } else {
                        logoImage = ResourceLoader.loadImage("/logo" + logoIndex + ".png");
                    }
                    logoTimer = (int)System.currentTimeMillis();
                }
                if (action >= 0) enterMode(3);
                break;
            case 6:
                // A pendingIntro set while pausing moves to mode 7 on the next tick.
                if (IntroController.pendingIntro) {
                    IntroController.pendingIntro = false;
                    enterMode(7);
                } else if (introRunning) {
                    // The first scripted tick starts the clock and the key script.
                    if (!started) {
                        startTime = System.currentTimeMillis();
                        sequenceIndex = 0;
                        started = true;
                    }
                    
                    // IntroController steps between the press check and the release check, so it
                    // sees a press on the tick it happens.
                    if (!keyHeld && System.currentTimeMillis() > lastToggleTime + waitTimes[sequenceIndex]) {
                        SoundPlayer.setKey(keySequence[sequenceIndex], true);
                        keyHeld = true;
                        lastToggleTime = System.currentTimeMillis();
                    }
                    
                    IntroController.step(reset);
                    
                    if (keyHeld && System.currentTimeMillis() > lastToggleTime + holdTimes[sequenceIndex] + waitTimes[sequenceIndex]) {
                        SoundPlayer.setKey(keySequence[sequenceIndex], false);
                        keyHeld = false;
                        lastToggleTime = System.currentTimeMillis();
                        sequenceIndex++;
                    }
                    
                    // After durationMs control passes to mode 5 directly, without enterMode, at
                    // step 0, so the next increment to 1 skips the step 0 load and the panel
                    // resumes with scrollRight keeping it at its later steps.
                    if (System.currentTimeMillis() - startTime > durationMs) {
                        mode = 5;
                        step = 0;
                        IntroController.screenState = 0;
                        introRunning = false;
                        scrollRight = true;
                        DataTable.state[0] = 8471;
                        DataTable.state[1] = 16007;
                        DataTable.state[2] = 0;
                        introDone = true;
                    }
                } else {
                    IntroController.step(reset);
                }
                // MatchRenderer updates on every mode 6 tick, whether or not the script is
                // running.
                MatchRenderer.update();
                break;
            case 8:
                if (Options.scene.active) {
                    // Sleeps 100 ms while holding lock, slowing the scene to at most about ten
                    // updates a second.
                    try { Thread.sleep(100L); } catch (Exception e) { }
                    Options.scene.update();
                } else {
                    // A finished scene sets layer 3 and returns to mode 4.
                    FrameComposer.setLayer(3);
                    enterMode(4);
                }
                break;
        }
        SoundPlayer.pushKeyState();
    }

    /**
     * Asks SoundPlayer for six tracks named snd0 to snd5.
     */
    private static void loadSounds() {
        String[] files = new String[6];
        for (int i = 0; i < 6; i++) { files[i] = "snd" + i; }
        SoundPlayer.loadTracks(files, 6);
    }

    /**
     * True two ticks after step reaches stepLimit: at 18 when the limit is 16.
     */
    public static boolean isStepDone() {
        return step >= stepLimit + 2;
    }
}
